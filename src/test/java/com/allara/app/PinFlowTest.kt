/*
 * Drives the PIN screens by clicks: welcome routing, PIN setup with a repeat step, the biometric
 * offer, unlock with limited attempts, the exit dialog and the delete key turning into a
 * fingerprint key. PinActivity starts with a mode extra and digits are typed on the keypad
 * buttons. Results are read from the activity shadow, and results of started activities are fed
 * back through receiveResult.
 */
package com.allara.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PinFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ordered so the list index equals the digit on the key.
     */
    private val digitKeys = listOf(
        R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
        R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9
    )

    private fun pinScreen(mode: String): PinActivity {
        val intent = Intent(app, PinActivity::class.java).putExtra(PinActivity.EXTRA_MODE, mode)
        return Robolectric.buildActivity(PinActivity::class.java, intent).setup().get()
    }

    private fun type(activity: Activity, pin: String) {
        // digit - '0' turns a character such as '7' into index 7.
        pin.forEach { digit -> activity.findViewById<View>(digitKeys[digit - '0']).performClick() }
    }

    @Test
    fun welcomeLoginOpensMainScreenAndSavedPinSkipsWelcome() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.loginButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)

        // With a saved PIN the welcome screen forwards to MainActivity at once and finishes.
        PinManager.savePin(app, "1234")
        val skipped = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component!!.className)
        assertTrue(skipped.isFinishing)
    }

    @Test
    fun setupSavesRepeatedPinAndReturnsPinSavedAfterTheOffer() {
        val activity = pinScreen(PinActivity.MODE_INSTALLATION)
        type(activity, "1234")
        // The second entry is the repeat step; a match saves the PIN.
        type(activity, "1234")
        assertTrue(PinManager.verifyPin(app, "1234"))

        // Robolectric reports biometrics as available, so the offer comes before the result.
        val offer = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BiometricOfferActivity::class.java.name, offer.intent.component!!.className)
        // The setup screen sets its result only after the offer reports back.
        shadowOf(activity).receiveResult(offer.intent, Activity.RESULT_OK, Intent())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("pin_saved", false))
    }

    @Test
    fun setupWithDifferentRepeatSavesNothing() {
        val activity = pinScreen(PinActivity.MODE_INSTALLATION)
        type(activity, "1234")
        // A mismatched repeat saves nothing and leaves the screen open for another try.
        type(activity, "5678")
        assertFalse(PinManager.hasPin(app))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backOnRepeatStartsSetupAgainThatAnswersTheFirstCaller() {
        val activity = pinScreen(PinActivity.MODE_INSTALLATION)
        type(activity, "1234")
        // Back during the repeat step restarts setup rather than just closing.
        activity.onBackPressed()

        val restarted = shadowOf(activity).nextStartedActivity
        assertEquals(PinActivity.MODE_INSTALLATION, restarted.getStringExtra(PinActivity.EXTRA_MODE))
        // FORWARD_RESULT makes the new setup screen answer the caller of this one.
        assertTrue(restarted.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unlockAcceptsRightPinCountsDownWrongOnesAndClearsPinAtTheLimit() {
        PinManager.savePin(app, "1234")
        // Marking the offer as shown keeps it from starting before the unlock result.
        PinManager.markBiometricOfferShown(app)
        val unlocked = pinScreen(PinActivity.MODE_ENTER)
        type(unlocked, "1234")
        assertEquals(Activity.RESULT_OK, shadowOf(unlocked).resultCode)

        val deviceId = DeviceManager.getDeviceId(app)
        val locked = pinScreen(PinActivity.MODE_ENTER)
        type(locked, "0000")
        // One wrong entry leaves four of five attempts.
        assertEquals(4, PinManager.getRemainingAttempts(app))
        // Five more wrong entries run past the limit, so the PIN is cleared, the device id rotates
        // and the screen closes as canceled.
        repeat(5) { type(locked, "0000") }

        assertFalse(PinManager.hasPin(app))
        assertNotEquals(deviceId, DeviceManager.getDeviceId(app))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(locked).resultCode)
        assertTrue(locked.isFinishing)
    }

    @Test
    fun exitDialogConfirmReturnsCanceledWithLogout() {
        PinManager.savePin(app, "1234")
        val activity = pinScreen(PinActivity.MODE_ENTER)
        activity.findViewById<View>(R.id.btnExit).performClick()
        // The confirm button is looked up on the latest AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnConfirmExit).performClick()

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The logout extra tells the caller to sign out rather than treat this as a plain cancel.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("logout", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offerNoThanksStoresAndReturnsTheDecline() {
        val offer = Robolectric.buildActivity(BiometricOfferActivity::class.java).setup().get()
        offer.findViewById<View>(R.id.btnNoThanks).performClick()

        // Declining still returns RESULT_OK; the choice is in the biometric_enabled extra, and the
        // offer is not shown again.
        assertEquals(Activity.RESULT_OK, shadowOf(offer).resultCode)
        assertFalse(shadowOf(offer).resultIntent.getBooleanExtra("biometric_enabled", true))
        assertFalse(PinManager.isBiometricEnabled(app))
        assertFalse(PinManager.shouldShowBiometricOffer(app))
    }

    @Test
    fun enabledBiometricsTurnDeleteKeyIntoFingerprintKeyThatOpensThePrompt() {
        PinManager.savePin(app, "1234")
        val pin = pinScreen(PinActivity.MODE_ENTER)
        // With the offer not yet marked shown, enter mode starts it first; its intent is reused to
        // build the offer screen.
        val request = shadowOf(pin).nextStartedActivityForResult
        val offer = Robolectric.buildActivity(BiometricOfferActivity::class.java, request.intent).setup().get()
        offer.findViewById<View>(R.id.btnEnableBiometric).performClick()
        assertTrue(PinManager.isBiometricEnabled(app))
        assertTrue(shadowOf(offer).resultIntent.getBooleanExtra("biometric_enabled", false))

        // Feeding the offer's result back into the PIN screen switches its delete key.
        shadowOf(pin).receiveResult(request.intent, shadowOf(offer).resultCode, shadowOf(offer).resultIntent)
        val deleteKey = pin.findViewById<ImageView>(R.id.btnDelete)
        // createdFromResId tells which drawable the key now shows.
        assertEquals(R.drawable.ic_fingerprint_no_background, shadowOf(deleteKey.drawable).createdFromResId)

        deleteKey.performClick()
        // Tapping the key opens the biometric prompt, recorded as biometry_prompt_shown.
        assertEquals("biometry_prompt_shown", NativeSentryDiagnostics.lastRecordedForTests()!!.name)
    }
}
