/*
 * When a page closes its window, the activity destroys that WebView, or the bound popup if none is
 * given.
 */
package com.allara.app

import android.webkit.WebChromeClient
import android.webkit.WebView

class PopupChromeClient(
  private val activity: MainActivity,
  private val popup: WebView
) : WebChromeClient() {
  override fun onCloseWindow(window: WebView?) {
    activity.destroyPopupWebView(window ?: popup)
  }
}
