/*
 * Decides where a launch goes. Dev builds without a saved deployment go to DevDeploymentActivity,
 * and launches with a PIN or an app-link extra go straight to MainActivity. Only the remaining
 * launches see the welcome layout, whose login button also opens MainActivity. Each path forwards
 * the current intent's launch context and finishes this activity.
 */
package com.allara.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.allara.app.databinding.ActivityWelcomeBinding

class WelcomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWelcomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeSentryDiagnostics.activityCreated("WelcomeActivity")
        // Captured before any redirect, so every branch below has already recorded the launch
        // intent.
        PushOpenContextStore.captureLaunchIntent(this, intent)

        if (
            ConfigManager.isDevBuild(this) &&
            !intent.getBooleanExtra(EXTRA_SKIP_DEPLOYMENT_SELECTOR, false) &&
            !ConfigManager.hasSavedDevDeployment(this)
        ) {
            startActivity(
                LaunchSourceLogger.copyLaunchContext(
                    intent,
                    Intent(this, DevDeploymentActivity::class.java)
                )
            )
            finish()
            return
        }

        if (PinManager.hasPin(this) || SmsAppLinkResolver.isAppLinkIntent(intent)) {
            startMainActivity()
            finish()
            return
        }

        binding = ActivityWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupStatusBar()

        binding.loginButton.setOnClickListener {
            // Переходим на главный экран
            startMainActivity()
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Replacing the stored intent lets startMainActivity copy the newest launch context;
            // only the PIN and app-link check is repeated here.
            setIntent(intent)
        }
        PushOpenContextStore.captureLaunchIntent(this, intent)

        if (PinManager.hasPin(this) || SmsAppLinkResolver.isAppLinkIntent(intent)) {
            startMainActivity()
            finish()
        }
    }

    private fun startMainActivity() {
        val mainIntent = LaunchSourceLogger.copyLaunchContext(
            intent,
            Intent(this, MainActivity::class.java)
        )
        // For app links, CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task,
        // which then receives the link through onNewIntent.
        if (SmsAppLinkResolver.isAppLinkIntent(intent)) {
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(mainIntent)
    }

    private fun setupStatusBar() {
        // Используем extension функцию
        setupWhiteStatusBar()
    }

    companion object {
        const val EXTRA_SKIP_DEPLOYMENT_SELECTOR = "extra_skip_deployment_selector"
    }
}
