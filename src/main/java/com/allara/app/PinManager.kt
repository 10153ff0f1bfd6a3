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
 * –ú–Ķ–Ĺ–Ķ–ī–∂–Ķ—Ä –ī–Ľ—Ź —Ä–į–Ī–ĺ—ā—č —Ā PIN-–ļ–ĺ–ī–ĺ–ľ –ł –Ī–ł–ĺ–ľ–Ķ—ā—Ä–ł—á–Ķ—Ā–ļ–ĺ–Ļ –į—É—ā–Ķ–Ĺ—ā–ł—Ą–ł–ļ–į—Ü–ł–Ķ–Ļ.
 * –ė—Ā–Ņ–ĺ–Ľ—Ć–∑—É–Ķ—ā SharedPreferences –ī–Ľ—Ź —Ā–ĺ—Ö—Ä–į–Ĺ–Ķ–Ĺ–ł—Ź PIN –ł –Ĺ–į—Ā—ā—Ä–ĺ–Ķ–ļ.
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
   * –ü—Ä–ĺ–≤–Ķ—Ä—Ź–Ķ—ā –Ĺ–į–Ľ–ł—á–ł–Ķ —Ā–ĺ—Ö—Ä–į–Ĺĺ–Ĺ–ĺ–≥–ĺ PIN.
   */
  fun hasPin(context: Context): Boolean {
    return getPrefs(context).getString(KEY_PIN, null) != null
  }

  /**
   * –°–ĺ—Ö—Ä–į–Ĺ—Ź–Ķ—ā PIN. –°–Ī—Ä–į—Ā—č–≤–į–Ķ—ā —Ą–Ľ–į–≥ setup –ł —Ā—á—Ď—ā—á–ł–ļ –Ņ–ĺ–Ņ—č—ā–ĺ–ļ.
   */
  fun savePin(context: Context, pin: String) {
    val prefs = getPrefs(context)
    prefs.edit().putString(KEY_PIN, hashPin(pin, newSalt())).apply()
    prefs.edit().putInt(KEY_FAILED_ATTEMPTS, 0).apply()
    setPinSetupInProgress(context, false)
  }

  /**
   * –ü—Ä–ĺ–≤–Ķ—Ä—Ź–Ķ—ā, –Ĺ–į—Ö–ĺ–ī–ł—ā—Ā—Ź –Ľ–ł –∑–į–Ņ—É—Ā–ļ –≤ —Ä–Ķ–∂–ł–ľ–Ķ setup.
   */
  fun isPinSetupInProgress(context: Context): Boolean {
    return getPrefs(context).getBoolean(KEY_PIN_SETUP_IN_PROGRESS, false)
  }

  /**
   * –£—Ā—ā–į–Ĺ–į–≤–Ľ–ł–≤–į–Ķ—ā —Ą–Ľ–į–≥ setup.
   */
  fun setPinSetupInProgress(context: Context, inProgress: Boolean) {
    getPrefs(context).edit().putBoolean(KEY_PIN_SETUP_IN_PROGRESS, inProgress).apply()
  }

  /**
   * –ü—Ä–ĺ–≤–Ķ—Ä—Ź–Ķ—ā –≤–≤–Ķ–ī–Ķ–Ĺ–Ĺ—č–Ļ PIN.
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
   * –í–ĺ–∑–≤—Ä–į—Č–į–Ķ—ā –ĺ—Ā—ā–į–í–ľ–Ķ—Ā—ā–Ĺ—č–Ķ –Ņ–ĺ–Ņ—č—ā–ľ–ł.
   */
  fun getRemainingAttempts(context: Context): Int {
    val attempts = getPrefs(context).getInt(KEY_FAILED_ATTEMPTS, 0)
    // The counter is never capped, so clamp it: seven failures give 0, not -2.
    return (MAX_ATTEMPTS - attempts).coerceAtLeast(0)
  }

  /**
   * –£–≤–Ķ–Ľ–ł—á–ł–≤–į–Ķ—ā —Ā—á—Ď—ā—á–ł–ļ –Ņ–ĺ–Ņ—č—ā–ĺ–ļ –Ĺ–Ķ—É–ī–į—á–Ĺ–ĺ–≥–ĺ –≤–≤–ĺ–ī–į.
   */
  fun incrementFailedAttempts(context: Context) {
    val prefs = getPrefs(context)
    val current = prefs.getInt(KEY_FAILED_ATTEMPTS, 0)
    // No upper bound is applied here; callers decide when to stop accepting input.
    prefs.edit().putInt(KEY_FAILED_ATTEMPTS, current + 1).apply()
  }

  /**
   * –°–Ī—Ä–į—Ā—č–≤–į–Ķ—ā —Ā—á—Ď—ā—á–ł–ļ –Ĺ–Ķ—É–ī–į—á–Ĺ—č—Ö –Ņ–ĺ–Ņ—č—ā–ĺ–ļ.
   */
  fun resetAttempts(context: Context) {
    getPrefs(context).edit().putInt(KEY_FAILED_ATTEMPTS, 0).apply()
  }

  /**
   * –ü—Ä–ĺ–≤–Ķ—Ä—Ź–Ķ—ā, –Ĺ—É–∂–Ĺ–ĺ –Ľ–ł –Ņ–ĺ—Ä—ā—Ā–ļ–ł–Ľ PIN –ł–∑-–∑–į –ĺ—Ą—Ą–Ľ–į–Ļ–Ĺ-—ā–į–Ļ–ľ–į—É—ā–į.
   *
   * –§–ĺ—Ä–ľ–į—ā —Ö—Ä–į–Ĺ–Ķ–Ĺ–ł—Ź –Ņ–ĺ–≤—Ā–Ķ–ľ–Ķ—Ā—ā–Ĺ—č–Ļ:
   * - `last_exit_time_ms` (Long) ‚ÄĒ –ł—Ā—ā–ĺ—á–Ĺ–ł–ļ –ł—Ā—ā–ł–Ĺ—č.
   * - `last_exit_time` (String) ‚ÄĒ –ī—É–Ī–Ľ—Ć –Ĺ–į API 26+.
   */
  fun shouldRequirePinDueToTimeout(context: Context): Boolean {
    val prefs = getPrefs(context)

    val storedTimeMs = prefs.getLong(KEY_LAST_EXIT_TIME_MS, -1L)
    // -1 marks a missing value; zero or negative is also treated as missing and falls back to the
    // string key. If neither key is usable, the method returns false.
    val resolvedTimeMs = if (storedTimeMs > 0L) {
      storedTimeMs
    } else {
      // –ú–ł–≥—Ä–į—Ü–ł—Ź —Ā—ā–į—Ä–ĺ–≥–ĺ —Ą–ĺ—Ä–ľ–į—ā–į: ISO-–Ľ–ĺ–ļ–į–Ľ—Ć–Ĺ–ĺ–Ķ –≤—Ä–Ķ–ľ—Ź –Ī–Ķ–∑ TZ –≤ SharedPreferences –ľ–ĺ–∂–Ķ—ā –Ī—č—ā—Ć –Ĺ–Ķ–ļ–ĺ—Ä—Ä–Ķ–ļ—ā–Ĺ–ĺ –ł–Ĺ—ā–Ķ—Ä–Ņ—Ä–Ķ—ā–ł—Ä–ĺ–≤–į–Ĺ –Ī–Ķ–∑ —Ź–≤–Ĺ–ĺ–≥–ĺ —Ą–Ľ–į–≥–į –ľ–ł–≥—Ä–į—Ü–ł–ł.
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
   * –°–ĺ—Ö—Ä–į–Ĺ—Ź–Ķ—ā –≤—Ä–Ķ–ľ—Ź –≤—Ö–ĺ–ī–į –≤ —Ą–ĺ–Ĺ.
   */
  fun saveLastExitTime(context: Context) {
    val prefs = getPrefs(context)
    val nowMs = System.currentTimeMillis()

    // The millis key is the one the timeout check reads; the string is secondary.
    val editor = prefs.edit().putLong(KEY_LAST_EXIT_TIME_MS, nowMs)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // –°–ĺ—Ö—Ä–į–Ĺ—Ź–Ķ–ľ —ā–į–ļ–∂–Ķ —Ā—ā—Ä–ĺ–ļ–ĺ–≤–ĺ–Ķ –≤—Ä–Ķ–ľ—Ź –Ĺ–į API 26+.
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
   * –ě—á–ł—Č–į–Ķ—ā –≤—Ä–Ķ–ľ—Ź –≤—Ö–ĺ–ī–į –≤ —Ą–ĺ–Ĺ.
   */
  fun clearLastExitTime(context: Context) {
    // Removing both keys makes shouldRequirePinDueToTimeout return false until the next save.
    getPrefs(context).edit().remove(KEY_LAST_EXIT_TIME_MS).remove(KEY_LAST_EXIT_TIME).apply()
  }

  /**
   * –°–ĺ—Ö—Ä–į–Ĺ—Ź–Ķ—ā –ł–ľ—Ź –Ņ–ĺ–Ľ—Ć–∑–ĺ–≤–į—ā–Ķ–Ľ—Ź.
   */
  fun saveUserName(context: Context, userName: String) {
    getPrefs(context).edit().putString(KEY_USER_NAME, userName).apply()
  }

  /**
   * –í–ĺ–∑–≤—Ä–į—Č–į–Ķ—ā —Ā–ĺ—Ö—Ä–į–Ĺ—Ď–Ĺ–Ĺ–ĺ–Ķ –ł–ľ—Ź –Ņ–ĺ–Ľ—Ć–∑–ĺ–≤–į—ā–Ķ–Ľ—Ź.
   */
  fun getUserName(context: Context): String? {
    return getPrefs(context).getString(KEY_USER_NAME, null)
  }

  // =========================================================================
  // –Ď–ł–ĺ–ľ–Ķ—ā—Ä–ł—á–Ķ—Ā–ļ–į—Ź –į—É—ā–Ķ–Ĺ—ā–ł—Ą–ł–ļ–į—Ü–ł—Ź
  // =========================================================================

  /**
   * –ü—Ä–ĺ–≤–Ķ—Ä—Ź–Ķ—ā, –≤–ļ–Ľ—é—á–Ķ–Ĺ–į –Ľ–ł –Ī–ł–ĺ–ľ–Ķ—ā—Ä–ł—á–Ķ—Ā–ļ–į—Ź –į—É—ā–Ķ–Ĺ—ā–ł—Ą–ł–ļ–į—Ü–ł—Ź.
   */
  fun isBiometricEnabled(context: Context): Boolean {
    return getPrefs(context).getBoolean(KEY_BIOMETRIC_ENABLED, false)
  }

  /**
   * –ü—Ä–ĺ–≤–Ķ—Ä—Ź–Ķ—ā, –ī–ĺ—Ā—ā—É–Ņ–Ĺ–į –Ľ–ł –Ī–ł–ĺ–ľ–Ķ—ā—Ä–ł—Ź –Ĺ–į —É—Ā—ā—Ä–ĺ–Ļ—Ā—ā–≤–Ķ —Ā—Ä–Ķ–ī—Ā—ā–≤–į–ľ–ł OS.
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
   * –í–ļ–Ľ—é—á–į–Ķ—ā –ł–Ľ–ł –ĺ—ā–ļ–Ľ—é—á–į–Ķ—ā –Ī–ł–ĺ–ľ–Ķ—ā—Ä–ł—á–Ķ—Ā–ļ—É—é –į—É—ā–Ķ–Ĺ—ā–ł—Ą–ł–ļ–į—Ü–ł—é.
   */
  fun setBiometricEnabled(context: Context, enabled: Boolean) {
    getPrefs(context).edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
  }

  /**
   * –ü—Ä–ĺ–≤–Ķ—Ä—Ź–Ķ—ā, –Ĺ—É–∂–Ĺ–ĺ –Ľ–ł –Ņ–ĺ–ļ–į–∑–į—ā—Ć –Ņ—Ä–Ķ–ī–Ľ–ĺ–∂–Ķ–Ĺ–ł–Ķ –≤–ļ–Ľ—é—á–ł—ā—Ć –Ī–ł–ĺ–ľ–Ķ—ā—Ä–ł—é.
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
   * –ü–ĺ–ľ–Ķ—á–į–Ķ—ā, —á—ā–ĺ –Ņ—Ä–Ķ–ī–Ľ–ĺ–∂–Ķ–Ĺ–ł–Ķ –≤–ļ–Ľ—é—á–ł—ā—Ć –Ī–ł–ĺ–ľ–Ķ—ā—Ä–ł—á–Ķ—Ā–ļ—É—é –į—É—ā–Ķ–Ĺ—ā–ł—Ą–ł–ļ–į—Ü–ł–Ľ. –ü–ĺ–≤—ā–ĺ—Ä–Ĺ–ĺ –Ĺ–Ķ –Ņ–ĺ–ļ–į–∑—č–≤–į–Ķ—ā.
   */
  fun markBiometricOfferShown(context: Context) {
    getPrefs(context).edit().putBoolean(KEY_BIOMETRIC_OFFER_SHOWN, true).apply()
  }

  // =========================================================================
  // Cleanup
  // =========================================================================

  /**
   * –ě—á–ł—Č–į–Ķ—ā –ī–į–Ĺ–Ĺ—č–Ķ PIN.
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
   * true –Ķ—Ā–Ľ–ł –ľ–ł–≥—Ä–į—Ü–ł—Ź PIN –ł–∑ RN AsyncStorage —É–∂–Ķ –ĺ—ā—Ä–į–Ī–ĺ—ā–į–Ľ–į.
   */
  fun isRnPinMigrationDone(context: Context): Boolean {
    return getPrefs(context).getBoolean(KEY_RN_PIN_MIGRATION_DONE, false)
  }

  /**
   * –ĺ—ā–ľ–Ķ—ā–ł—ā—Ć —á—ā–ĺ –ľ–ł–≥—Ä–į—Ü–ł—Ź RN AsyncStorage ‚Üí native SharedPreferences
   * –Ĺ–Ķ –ī–ĺ–Ľ–∂–Ĺ–į –∑–į–Ņ—É—Ā–ļ–į—ā—Ć—Ā—Ź –Ņ–ĺ–≤—ā–ĺ—Ä–Ĺ–ĺ.
   */
  fun markRnPinMigrationDone(context: Context) {
    getPrefs(context).edit().putBoolean(KEY_RN_PIN_MIGRATION_DONE, true).apply()
  }

  /**
   * –ü—Ä–ĺ–≤–Ķ—Ä—Ź–Ķ—ā –≤–į–Ľ–ł–ī–Ĺ–ĺ—Ā—ā—Ć PIN (–ī–Ľ–ł–Ĺ–į 4 —Ā–ł–ľ–≤–ĺ–Ľ–į).
   */
  fun validatePinLength(pin: String): Boolean {
    // Only the length is checked, not that the characters are digits.
    return pin.length == PIN_LENGTH
  }

  /**
   * –í–ĺ–∑–≤—Ä–į—Č–į–Ķ—ā –ľ–į–ļ—Ā–ł–ľ–į–Ľ—Ć–Ĺ–ĺ–Ķ –ļ–ĺ–Ľ–ł—á–Ķ—Ā—ā–≤–ĺ –Ņ–ĺ–Ņ—č—ā–ĺ–ļ.
   */
  fun getMaxAttempts(): Int {
    return MAX_ATTEMPTS
  }

  /**
   * –í–ĺ–∑–≤—Ä–į—Č–į–Ķ—ā –ī–Ľ–ł–Ĺ—É PIN (–≤—Ā–Ķ–≥–ī–į 4).
   */
  fun getPinLength(): Int {
    return PIN_LENGTH
  }
}
