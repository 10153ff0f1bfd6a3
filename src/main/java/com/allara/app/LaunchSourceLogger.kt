/*
 * Labels how the app was launched and carries that label onto a forwarded intent.
 * copyLaunchContext copies extras, data, action and categories from the incoming intent, then
 * stamps the resolved source and a push flag. resolveSource checks, in order, an existing source
 * extra, push-like extra keys, a data URI, and the main/launcher pair, and returns "unknown"
 * otherwise. A stamped source is checked first, so resolving a copied intent again keeps its
 * original label.
 */
package com.allara.app

import android.content.Intent
import android.os.Bundle

object LaunchSourceLogger {
    const val EXTRA_NATIVE_LAUNCH_SOURCE = "konsol_native_launch_source"
    const val EXTRA_NATIVE_LAUNCH_FROM_PUSH = "konsol_native_launch_from_push"

    fun copyLaunchContext(from: Intent?, to: Intent): Intent {
        from?.extras?.let { to.putExtras(it) }
        from?.data?.let { to.data = it }
        from?.action?.let { to.action = it }
        from?.categories?.forEach { category -> to.addCategory(category) }

        val source = resolveSource(from)
        to.putExtra(EXTRA_NATIVE_LAUNCH_SOURCE, source)
        to.putExtra(EXTRA_NATIVE_LAUNCH_FROM_PUSH, source == "push")

        return to
    }

    fun resolveSource(intent: Intent?): String {
        if (intent == null) return "unknown"

        intent.getStringExtra(EXTRA_NATIVE_LAUNCH_SOURCE)?.let {
            // A blank stamped value is ignored and detection goes on.
            if (it.isNotBlank()) return it
        }

        // Push markers are checked before data, so a notification intent that carries a URI is
        // labelled "push", not "deeplink".
        if (hasPushMarkers(intent.extras)) return "push"
        if (intent.data != null) return "deeplink"

        val categories = intent.categories ?: emptySet()
        if (
            intent.action == Intent.ACTION_MAIN &&
            categories.contains(Intent.CATEGORY_LAUNCHER)
        ) {
            return "launcher"
        }

        return "unknown"
    }

    private fun hasPushMarkers(extras: Bundle?): Boolean {
        val keys = extras?.keySet() ?: return false

        // Only key names are checked, never their values. The "from" and "google."/"gcm." checks
        // are case-sensitive, while the id and click_action names ignore case.
        return keys.any { key ->
            key == "google.message_id" ||
                    key == "google.sent_time" ||
                    key == "from" ||
                    key.startsWith("google.") ||
                    key.startsWith("gcm.") ||
                    key.equals("pushId", ignoreCase = true) ||
                    key.equals("push_id", ignoreCase = true) ||
                    key.equals("notificationId", ignoreCase = true) ||
                    key.equals("notification_id", ignoreCase = true) ||
                    key.equals("click_action", ignoreCase = true)
        }
    }
}
