/*
 * Holds the WebView across activity recreation, so the same instance and page survive a
 * configuration change.
 */
package com.vallenix.app.viewmodel

import android.webkit.WebView
import androidx.lifecycle.ViewModel

class WebViewModel : ViewModel() {
    var webView: WebView? = null
}
