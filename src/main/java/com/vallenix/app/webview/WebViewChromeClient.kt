/*
 * Forwards load progress and file chooser requests to the host as plain callbacks, keeping the
 * pending file callback so the host can answer it once the user has picked.
 */
package com.vallenix.app.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebViewChromeClient(
    private val onProgressChanged: (Int) -> Unit,
    private val onShowFileChooser: (FileChooserParams?) -> Unit
) : WebChromeClient() {

    /**
     * The host answers this with the picked URIs, or with null to cancel.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) = onProgressChanged.invoke(newProgress)

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // An earlier request still waiting is answered first, so every request gets one answer.
        mFilePathCallback?.onReceiveValue(null)
        mFilePathCallback = filePathCallback
        onShowFileChooser.invoke(fileChooserParams)
        // True tells the WebView the request is taken and its callback will be answered later.
        return true
    }
}
