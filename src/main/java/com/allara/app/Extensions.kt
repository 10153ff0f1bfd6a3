/*
 * Lets an activity draw behind the system bars with dark icons on light bars, and pads its root
 * view so content stays clear of them. setupWhiteStatusBar turns off decor fitting, installs the
 * padding listener, then sets light status and navigation bar appearance.
 */
package com.allara.app

import android.app.Activity
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max

fun Activity.setupWhiteStatusBar(includeImeInsets: Boolean = false) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    applySystemBarsPadding(includeImeInsets)

    WindowCompat.getInsetsController(window, window.decorView)?.apply {
        isAppearanceLightStatusBars = true
    }

    WindowCompat.getInsetsController(window, window.decorView)?.apply {
        isAppearanceLightNavigationBars = true
    }
}

private fun Activity.applySystemBarsPadding(includeImeInsets: Boolean) {
    val content = window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
    // Pads the first child of the content frame, or the frame itself if no content view has been
    // set yet.
    val target = content.getChildAt(0) ?: content

    // Padding is captured once at setup and insets are added to it on every pass, so repeated
    // inset passes don't accumulate.
    val initialPadding = target.run {
        Insets.of(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    ViewCompat.setOnApplyWindowInsetsListener(target) { view, insets ->
        val systemInsets = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout()
        )
        // With includeImeInsets, the larger of bar and keyboard heights is used, e.g. 48 and 800
        // give 800, not 848.
        val bottomInset = if (includeImeInsets) {
            max(
                systemInsets.bottom,
                insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            )
        } else {
            systemInsets.bottom
        }

        view.setPadding(
            initialPadding.left + systemInsets.left,
            initialPadding.top + systemInsets.top,
            initialPadding.right + systemInsets.right,
            initialPadding.bottom + bottomInset
        )
        // Insets are returned unconsumed, so child views still receive them.
        insets
    }

    // Requests a pass so padding applies without waiting for the next inset change.
    ViewCompat.requestApplyInsets(target)
}
