/*
 * Checks the storage rules of PinManager against the pin_prefs file it writes. The tests cover
 * hashed PINs and the migration of plain ones, the attempt counter's floor and reset, and the
 * exit-time timeout with its migration from a string format. They also cover what clearPin removes
 * and when the biometric offer appears.
 */
package com.allara.app

import android.content.Context
import android.hardware.biometrics.BiometricManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class PinManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("pin_prefs", Context.MODE_PRIVATE)

    private fun exitedMinutesAgo(minutes: Long) {
        // The extra second puts the exit just past the whole-minute mark, so 10 and 11 test either
        // side of the limit.
        prefs.edit().putLong("last_exit_time_ms", System.currentTimeMillis() - minutes * 60_000 - 1_000).commit()
    }

    @Test
    fun verifyNeedsTheStoredPin() {
        // With nothing stored, no PIN matches.
        assertFalse(PinManager.verifyPin(app, "1234"))
        PinManager.savePin(app, "1234")
        assertTrue(PinManager.verifyPin(app, "1234"))
        assertFalse(PinManager.verifyPin(app, "4321"))
        // The stored value must not hold the PIN digits in plain form.
        assertFalse(prefs.getString("pin", null)!!.contains("1234"))
    }

    @Test
    fun plainPinSavedBeforeHashingStillUnlocksAndIsStoredHashed() {
        // Writes a PIN in plain form, as kept before hashing.
        prefs.edit().putString("pin", "1234").commit()
        // A wrong PIN does not unlock it.
        assertFalse(PinManager.verifyPin(app, "4321"))
        assertTrue(PinManager.verifyPin(app, "1234"))
        // A correct entry unlocks and rewrites the value hashed, and the hashed value keeps
        // working.
        assertFalse(prefs.getString("pin", null)!!.contains("1234"))
        assertTrue(PinManager.verifyPin(app, "1234"))
    }

    @Test
    fun remainingAttemptsAreClampedAtZero() {
        // Seven failures against five attempts would go negative, but the count stops at 0.
        repeat(7) { PinManager.incrementFailedAttempts(app) }
        assertEquals(0, PinManager.getRemainingAttempts(app))
        PinManager.resetAttempts(app)
        assertEquals(5, PinManager.getRemainingAttempts(app))
    }

    @Test
    fun pinIsRequiredFromElevenWholeMinutesAway() {
        // With no exit time recorded, no PIN is required.
        assertFalse(PinManager.shouldRequirePinDueToTimeout(app))
        exitedMinutesAgo(10)
        assertFalse(PinManager.shouldRequirePinDueToTimeout(app))
        exitedMinutesAgo(11)
        assertTrue(PinManager.shouldRequirePinDueToTimeout(app))
        // An exit time in the future does not require the PIN.
        prefs.edit().putLong("last_exit_time_ms", System.currentTimeMillis() + 60 * 60_000).commit()
        assertFalse(PinManager.shouldRequirePinDueToTimeout(app))
    }

    @Test
    fun legacyStringExitTimeIsMigratedToMillis() {
        // The legacy value is a local date-time string without zone, 20 minutes back.
        val legacy = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .format(Date(System.currentTimeMillis() - 20 * 60_000))
        prefs.edit().putString("last_exit_time", legacy).commit()

        assertTrue(PinManager.shouldRequirePinDueToTimeout(app))
        // Reading the legacy value writes the millisecond key.
        assertTrue(prefs.getLong("last_exit_time_ms", -1L) > 0L)
    }

    @Test
    fun clearPinResetsEverythingButTheMigrationFlag() {
        PinManager.savePin(app, "1234")
        PinManager.saveUserName(app, "Анна")
        PinManager.setBiometricEnabled(app, true)
        PinManager.saveLastExitTime(app)
        // The migration flag is set last to show it survives clearPin.
        PinManager.markRnPinMigrationDone(app)

        PinManager.clearPin(app)
        assertFalse(PinManager.hasPin(app))
        assertEquals(null, PinManager.getUserName(app))
        assertFalse(PinManager.isBiometricEnabled(app))
        assertFalse(prefs.contains("last_exit_time_ms"))
        assertTrue(PinManager.isRnPinMigrationDone(app))
    }

    @Test
    fun biometricOfferShowsOnlyWhenAvailableNotEnabledAndNotShown() {
        // Robolectric reports biometrics as available by default, and nothing is enabled or shown
        // yet.
        assertTrue(PinManager.shouldShowBiometricOffer(app))
        PinManager.setBiometricEnabled(app, true)
        assertFalse(PinManager.shouldShowBiometricOffer(app))
        PinManager.setBiometricEnabled(app, false)
        PinManager.markBiometricOfferShown(app)
        assertFalse(PinManager.shouldShowBiometricOffer(app))

        PinManager.clearPin(app)
        // Availability is turned off through the Robolectric BiometricManager shadow.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertFalse(PinManager.shouldShowBiometricOffer(app))
    }
}
