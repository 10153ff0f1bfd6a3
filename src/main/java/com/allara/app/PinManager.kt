package com.allara.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.biometric.BiometricManager
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Менеджер для работы с PIN-кодом и биометрической аутентификацией.
 * Использует SharedPreferences для сохранения PIN и настроек.
 */
object PinManager {

  private const val PREFS_NAME = "pin_prefs"
  private const val KEY_PIN = "pin"
  private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
  private const val KEY_LAST_ATTEMPT_TIME = "last_attempt_time"
  private const val KEY_USER_NAME = "user_name"
  private const val KEY_LAST_EXIT_TIME = "last_exit_time"
  private const val KEY_LAST_EXIT_TIME_MS = "last_exit_time_ms"
  private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
  private const val KEY_BIOMETRIC_OFFER_SHOWN = "biometric_offer_shown"
  private const val KEY_PIN_SETUP_IN_PROGRESS = "pin_setup_in_progress"
  private const val KEY_RN_PIN_MIGRATION_DONE = "rn_pin_migration_done"
  /**
   * verifyPin never reads the failure counter; this limit only shapes getRemainingAttempts.
   */
  private const val MAX_ATTEMPTS = 5
  private const val MAX_OFFLINE_TIME_MINUTES = 10
  private const val PIN_LENGTH = 4
  private const val PIN_HASH_PREFIX = "pbkdf2:"

  private fun getPrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }

  /**
   * Проверяет наличие сохранённого PIN.
   */
  fun hasPin(context: Context): Boolean {
    return getPrefs(context).getString(KEY_PIN, null) != null
  }

  /**
   * Сохраняет PIN. Сбрасывает флаг setup и счётчик попыток.
   */
  fun savePin(context: Context, pin: String) {
    val prefs = getPrefs(context)
    prefs.edit().putString(KEY_PIN, hashPin(pin, newSalt())).apply()
    prefs.edit().putInt(KEY_FAILED_ATTEMPTS, 0).apply()
    setPinSetupInProgress(context, false)
  }

  /**
   * Проверяет, находится ли запуск в режиме setup.
   */
  fun isPinSetupInProgress(context: Context): Boolean {
    return getPrefs(context).getBoolean(KEY_PIN_SETUP_IN_PROGRESS, false)
  }

  /**
   * Устанавливает флаг setup.
   */
  fun setPinSetupInProgress(context: Context, inProgress: Boolean) {
    getPrefs(context).edit().putBoolean(KEY_PIN_SETUP_IN_PROGRESS, inProgress).apply()
  }

  /**
   * Проверяет введенный PIN.
   */
  fun verifyPin(context: Context, pin: String): Boolean {
    // With no stored PIN, every input returns false.
    val storedPin = getPrefs(context).getString(KEY_PIN, null) ?: return false
    if (!storedPin.startsWith(PIN_HASH_PREFIX)) {
      // A PIN saved before hashing is plain text; a match stores it hashed.
      if (storedPin != pin) return false
      getPrefs(context).edit().putString(KEY_PIN, hashPin(pin, newSalt())).apply()
      return true
    }
    val salt = Base64.decode(storedPin.removePrefix(PIN_HASH_PREFIX).substringBefore(':'), Base64.NO_WRAP)
    return MessageDigest.isEqual(hashPin(pin, salt).toByteArray(), storedPin.toByteArray())
  }

  private fun newSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

  /**
   * Stored form of a PIN: "pbkdf2:" + Base64 salt + ":" + Base64 PBKDF2 hash.
   */
  private fun hashPin(pin: String, salt: ByteArray): String {
    val spec = PBEKeySpec(pin.toCharArray(), salt, 10000, 256)
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
    return PIN_HASH_PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
  }

  /**
   * Возвращает оставшиеся попытки.
   */
  fun getRemainingAttempts(context: Context): Int {
    val attempts = getPrefs(context).getInt(KEY_FAILED_ATTEMPTS, 0)
    // The counter is never capped, so clamp it: seven failures give 0, not -2.
    return (MAX_ATTEMPTS - attempts).coerceAtLeast(0)
  }

  /**
   * Увеличивает счётчик попыток неудачного ввода.
   */
  fun incrementFailedAttempts(context: Context) {
    val prefs = getPrefs(context)
    val current = prefs.getInt(KEY_FAILED_ATTEMPTS, 0)
    // No upper bound is applied here; callers decide when to stop accepting input.
    prefs.edit().putInt(KEY_FAILED_ATTEMPTS, current + 1).apply()
  }

  /**
   * Сбрасывает счётчик неудачных попыток.
   */
  fun resetAttempts(context: Context) {
    getPrefs(context).edit().putInt(KEY_FAILED_ATTEMPTS, 0).apply()
  }

  /**
   * Проверяет, нужно ли запрашивать PIN из-за оффлайн-таймаута.
   *
   * Формат хранения повсеместный:
   * - `last_exit_time_ms` (Long) — источник истины.
   * - `last_exit_time` (String) — дубль на API 26+.
   */
  fun shouldRequirePinDueToTimeout(context: Context): Boolean {
    val prefs = getPrefs(context)

    val storedTimeMs = prefs.getLong(KEY_LAST_EXIT_TIME_MS, -1L)
    // -1 marks a missing value; zero or negative is also treated as missing and falls back to the
    // string key. If neither key is usable, the method returns false.
    val resolvedTimeMs = if (storedTimeMs > 0L) {
      storedTimeMs
    } else {
      // Миграция старого формата: ISO-локальное время без TZ в SharedPreferences может быть некорректно интерпретирован без явного флага миграции.
      val legacyMs = parseLegacyIsoLocalDateTimeToEpochMs(prefs.getString(KEY_LAST_EXIT_TIME, null))
        ?: return false

      // The parsed legacy value is written back as millis, so later calls skip parsing.
      prefs.edit().putLong(KEY_LAST_EXIT_TIME_MS, legacyMs).apply()
      legacyMs
    }

    return try {
      val now = System.currentTimeMillis()
      // Integer division floors: 10 min 59 s gives 10, which is not > 10, so the PIN is required
      // only from 11 whole minutes. A clock set back yields a negative delta and false.
      val deltaMinutes = (now - resolvedTimeMs) / 60000L
      deltaMinutes > MAX_OFFLINE_TIME_MINUTES
    } catch (e: Exception) {
      false
    }
  }

  /**
   * Сохраняет время входа в фон.
   */
  fun saveLastExitTime(context: Context) {
    val prefs = getPrefs(context)
    val nowMs = System.currentTimeMillis()

    // The millis key is the one the timeout check reads; the string is secondary.
    val editor = prefs.edit().putLong(KEY_LAST_EXIT_TIME_MS, nowMs)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Сохраняем также строковое время на API 26+.
      try {
        // A failure here is swallowed; the millis value is still saved by the apply below.
        editor.putString(KEY_LAST_EXIT_TIME, PinTimeApi26.nowIsoString())
      } catch (e: Exception) {
        // ignore
      }
    }

    editor.apply()
  }

  private fun parseLegacyIsoLocalDateTimeToEpochMs(value: String?): Long? {
    // Null or blank text yields null, and the caller then returns false.
    if (value.isNullOrBlank()) return null

    // The patterns are tried in order, milliseconds first. DateFormat.parse(String) need not
    // consume the whole text, so the second pattern also matches a value carrying a fraction and
    // drops it.
    val formats = arrayOf(
      "yyyy-MM-dd'T'HH:mm:ss.SSS",
      "yyyy-MM-dd'T'HH:mm:ss"
    )

    for (pattern in formats) {
      try {
        // A new instance is made per call because SimpleDateFormat holds mutable state. Strict
        // parsing rejects out-of-range fields such as month 13. No zone is set, so the text is
        // read in the device's default time zone.
        val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
        val parsed: Date = format.parse(value) ?: continue
        return parsed.time
      } catch (e: Exception) {
        // try next pattern
      }
    }

    return null
  }

  /**
   * Очищает время входа в фон.
   */
  fun clearLastExitTime(context: Context) {
    // Removing both keys makes shouldRequirePinDueToTimeout return false until the next save.
    getPrefs(context).edit().remove(KEY_LAST_EXIT_TIME_MS).remove(KEY_LAST_EXIT_TIME).apply()
  }

  /**
   * Сохраняет имя пользователя.
   */
  fun saveUserName(context: Context, userName: String) {
    getPrefs(context).edit().putString(KEY_USER_NAME, userName).apply()
  }

  /**
   * Возвращает сохранённое имя пользователя.
   */
  fun getUserName(context: Context): String? {
    return getPrefs(context).getString(KEY_USER_NAME, null)
  }

  // =========================================================================
  // Биометрическая аутентификация
  // =========================================================================

  /**
   * Проверяет, включена ли биометрическая аутентификация.
   */
  fun isBiometricEnabled(context: Context): Boolean {
    return getPrefs(context).getBoolean(KEY_BIOMETRIC_ENABLED, false)
  }

  /**
   * Проверяет, доступна ли биометрия на устройстве средствами OS.
   */
  fun isBiometricAvailable(context: Context): Boolean {
    val biometricManager = BiometricManager.from(context)
    // API 30+ asks specifically for strong biometrics; older levels use the no-argument check.
    val canAuthenticate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    } else {
      @Suppress("DEPRECATION")
      biometricManager.canAuthenticate()
    }
    // Any status other than success, such as nothing enrolled, counts as unavailable.
    val available = canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS

    Log.d(
      "PinManager",
      "Biometric availability check (API ${Build.VERSION.SDK_INT}): canAuth=$canAuthenticate, available=$available"
    )

    return available
  }

  /**
   * Включает или отключает биометрическую аутентификацию.
   */
  fun setBiometricEnabled(context: Context, enabled: Boolean) {
    getPrefs(context).edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
  }

  /**
   * Проверяет, нужно ли показать предложение включить биометрию.
   */
  fun shouldShowBiometricOffer(context: Context): Boolean {
    val prefs = getPrefs(context)
    val enabled = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
    val offerShown = prefs.getBoolean(KEY_BIOMETRIC_OFFER_SHOWN, false)
    val available = isBiometricAvailable(context)
    // The offer shows until it is marked shown, and never when biometrics are already enabled or
    // unavailable.
    val result = !enabled && !offerShown && available

    Log.d(
      "PinManager",
      "shouldShowBiometricOffer: enabled=$enabled, offerShown=$offerShown, available=$available, result=$result"
    )

    return result
  }

  /**
   * Помечает, что предложение включить биометрическую аутентификацию уже показано. Повторно не показывает.
   */
  fun markBiometricOfferShown(context: Context) {
    getPrefs(context).edit().putBoolean(KEY_BIOMETRIC_OFFER_SHOWN, true).apply()
  }

  // =========================================================================
  // Cleanup
  // =========================================================================

  /**
   * Очищает данные PIN.
   */
  fun clearPin(context: Context) {
    // All changes go through one editor with one apply. Biometric flags reset to false, so the
    // offer can appear again. The migration flag is kept, so the migration does not rerun.
    val editor = getPrefs(context).edit()
    editor.remove(KEY_PIN)
    editor.remove(KEY_FAILED_ATTEMPTS)
    editor.remove(KEY_LAST_ATTEMPT_TIME)
    editor.remove(KEY_USER_NAME)
    editor.remove(KEY_LAST_EXIT_TIME_MS)
    editor.remove(KEY_LAST_EXIT_TIME)
    editor.putBoolean(KEY_BIOMETRIC_ENABLED, false)
    editor.putBoolean(KEY_BIOMETRIC_OFFER_SHOWN, false)
    editor.putBoolean(KEY_PIN_SETUP_IN_PROGRESS, false)
    editor.apply()
  }

  /**
   * true если миграция PIN из RN AsyncStorage уже отработала.
   */
  fun isRnPinMigrationDone(context: Context): Boolean {
    return getPrefs(context).getBoolean(KEY_RN_PIN_MIGRATION_DONE, false)
  }

  /**
   * отметить что миграция RN AsyncStorage → native SharedPreferences
   * не должна запускаться повторно.
   */
  fun markRnPinMigrationDone(context: Context) {
    getPrefs(context).edit().putBoolean(KEY_RN_PIN_MIGRATION_DONE, true).apply()
  }

  /**
   * Проверяет валидность PIN (длина 4 символа).
   */
  fun validatePinLength(pin: String): Boolean {
    // Only the length is checked, not that the characters are digits.
    return pin.length == PIN_LENGTH
  }

  /**
   * Возвращает максимальное количество попыток.
   */
  fun getMaxAttempts(): Int {
    return MAX_ATTEMPTS
  }

  /**
   * Возвращает длину PIN (всегда 4).
   */
  fun getPinLength(): Int {
    return PIN_LENGTH
  }
}
