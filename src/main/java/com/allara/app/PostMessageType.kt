package com.allara.app

/**
 * Типы PostMessage.
 */
enum class PostMessageType(val value: String) {
    /**
     * The values are wire identifiers matched exactly against the message type. Renaming one,
     * including the snake_case "user_name", breaks the other side.
     */
    LOGOUT("logout"),                    // пользователь вышел из аккаунта
    GET_FCM("getFCM"),                  // фронт запрашивает FCM-токен
    FCM_TOKEN("fcmToken"),               // фронт отдаёт токен

    // для bootstrap состояния WebView
    WEB_BOOTSTRAP_STARTED("webBootstrapStarted"),
    WEB_READY("webReady"),
    WEB_BOOTSTRAP_FAILED("webBootstrapFailed"),

    // Push open diagnostics loop
    GET_PUSH_OPEN_CONTEXT("getPushOpenContext"),
    GET_LAUNCH_SOURCE("getLaunchSource"),
    PUSH_OPEN_TRACKED("pushOpenTracked"),
    PUSH_OPEN_CONTEXT_ACK("pushOpenContextAck"),

    DOWNLOAD("downloadUrl"),            // запрос на скачивание
    AUTHORIZED("authorized"),            // авторизация успешна
    USER_NAME("user_name")               // имя пользователя
}
