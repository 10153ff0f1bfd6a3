/*
 * Asks whether to turn on fingerprint sign-in and hands the answer back to the activity that
 * started it. Only the enable button writes the biometric setting; declining leaves the stored
 * setting unchanged. Leaving by Back never reaches finishWithChoice, so the offer is not marked
 * shown and the caller gets the default cancelled result.
 */
package com.allara.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.allara.app.databinding.ActivityBiometricOfferBinding

/**
 * Offers fingerprint sign-in. Either choice marks the offer as shown and returns RESULT_OK with
 * biometric_enabled.
 */
class BiometricOfferActivity : AppCompatActivity() {

    companion object {
        /**
         * Key the caller reads from the result Intent; it is true only after the enable button.
         */
        const val EXTRA_BIOMETRIC_ENABLED = "biometric_enabled"
    }

    private lateinit var binding: ActivityBiometricOfferBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeSentryDiagnostics.activityCreated("BiometricOfferActivity")
        binding = ActivityBiometricOfferBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupWhiteStatusBar()

        binding.btnEnableBiometric.setOnClickListener {
            PinManager.setBiometricEnabled(this, true)
            finishWithChoice(true)
        }
        binding.btnNoThanks.setOnClickListener {
            finishWithChoice(false)
        }
    }

    private fun finishWithChoice(enabled: Boolean) {
        PinManager.markBiometricOfferShown(this)
        setResult(RESULT_OK, Intent().putExtra(EXTRA_BIOMETRIC_ENABLED, enabled))
        finish()
    }
}
