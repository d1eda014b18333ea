/*
 * Turns WebView events into three host callbacks: load started, load finished with the page title,
 * and an error callback. The error callback is raised only for the main frame, so a failed image
 * or script does not mark the whole page as failed. Links are routed by scheme alone.
 */
package com.vallenix.app.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Reports page events; web links stay in the WebView, others open in the app that handles them. */
class WebViewClientImpl(
    private val context: Context,
    private val onPageStarted: () -> Unit,
    private val onPageFinished: (String?) -> Unit,
    private val onError: () -> Unit
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) = onPageStarted.invoke()

    /**
     * Hands over the view's title, not the URL, so the host can show the page title.
     */
    override fun onPageFinished(view: WebView?, url: String?) = onPageFinished.invoke(view?.title)

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) onError()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // False means the WebView loads the link itself.
        val uri = request?.url ?: return false
        if (uri.scheme == "http" || uri.scheme == "https") return false
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            // No installed app handles this link.
        }
        // True even when no app was found, so the WebView never tries to load a non-web scheme.
        return true
    }
}
