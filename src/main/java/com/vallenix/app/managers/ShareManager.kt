/*
 * Sends the WebView's current URL to other apps through a system chooser, using the page title as
 * subject and chooser title, and does nothing when the WebView or its URL is null.
 */
package com.vallenix.app.managers

import android.content.Context
import android.content.Intent
import android.webkit.WebView

class ShareManager(private val context: Context) {

    fun sharePage(webView: WebView?) {
        val url = webView?.url ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, webView.title)
            putExtra(Intent.EXTRA_TEXT, url)
        }
        context.startActivity(Intent.createChooser(intent, webView.title))
    }
}
