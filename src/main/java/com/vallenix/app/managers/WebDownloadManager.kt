/*
 * Turns a WebView download event into a system DownloadManager job that saves into the public
 * Downloads folder, then shows a toast that names the file.
 */
package com.vallenix.app.managers

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

class WebDownloadManager(private val context: Context) {

    fun handleDownload(webView: WebView, url: String, userAgent: String, contentDisposition: String, mimetype: String) {
        // A filename in Content-Disposition wins, else one is built from the URL and MIME type;
        // for example, "attachment; filename=a.pdf" gives a.pdf.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mimetype)
            addRequestHeader("User-Agent", userAgent)
            // Passes on the WebView's stored cookies for this URL so that a download needing the
            // page's session still works; the header is skipped when there are none.
            CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
            setTitle(fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        context.getSystemService(DownloadManager::class.java).enqueue(request)
        Toast.makeText(context, "Downloading $fileName", Toast.LENGTH_SHORT).show()
    }
}
