/*
 * Lets a developer pick which web front end a dev build loads, then moves on to the welcome
 * screen. The two option views act as a radio pair through selectQa, which also shows the URL
 * field only for the QA choice; qaSelected holds the pick that save reads. save checks a typed QA
 * URL, stores the chosen address through ConfigManager, and relaunches WelcomeActivity with the
 * original launch context and a flag so it does not open this selector again.
 */
package com.allara.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.allara.app.databinding.ActivityDevDeploymentBinding

/**
 * Dev builds only: chooses the web front end, master or a QA stand typed by URL, before the first
 * start.
 */
class DevDeploymentActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDevDeploymentBinding
    private var qaSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeSentryDiagnostics.activityCreated("DevDeploymentActivity")
        binding = ActivityDevDeploymentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupWhiteStatusBar(includeImeInsets = true)

        binding.masterOption.setOnClickListener { selectQa(false) }
        binding.qaOption.setOnClickListener { selectQa(true) }
        binding.saveButton.setOnClickListener { save() }
        // Master is the default, so the URL field starts hidden.
        selectQa(false)
    }

    private fun selectQa(qa: Boolean) {
        qaSelected = qa
        binding.masterOption.isSelected = !qa
        binding.qaOption.isSelected = qa
        binding.qaUrlContainer.visibility = if (qa) View.VISIBLE else View.GONE
    }

    private fun save() {
        val webViewUrl = if (qaSelected) {
            // Missing text becomes an empty string, which parses with no scheme and fails the
            // check below; surrounding spaces are trimmed before both the check and the save.
            val typed = binding.qaUrlInput.text?.toString()?.trim().orEmpty()
            val uri = Uri.parse(typed)
            // Only an http(s) URL with a host is accepted; anything else keeps the screen open.
            if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank()) {
                binding.qaUrlInput.error = getString(R.string.qa_url_error)
                return
            }
            typed
        } else {
            "https://${SmsAppLinkResolver.DEBUG_MASTER_HOST}"
        }
        ConfigManager.saveDevDeployment(this, webViewUrl)

        val welcomeIntent = LaunchSourceLogger.copyLaunchContext(
            intent,
            Intent(this, WelcomeActivity::class.java)
        )
        welcomeIntent.putExtra(WelcomeActivity.EXTRA_SKIP_DEPLOYMENT_SELECTOR, true)
        startActivity(welcomeIntent)
        finish()
    }
}
