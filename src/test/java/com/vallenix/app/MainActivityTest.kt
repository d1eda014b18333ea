/*
 * Checks MainActivity under Robolectric by faking connectivity and then calling the WebView's
 * clients, the buttons, the back dispatcher and the lifecycle directly, reading the results from
 * shadow state. Each test calls start, which sets connectivity before setup because the activity
 * reads it while starting. The online helper rewrites the active network's capabilities in the
 * shadow ConnectivityManager, so both the immediate check and later callbacks see the change. The
 * clients are read from the live WebView each time, which also covers the instance kept across
 * recreation.
 */
package com.vallenix.app

import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Intent
import android.net.*
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.view.View
import android.webkit.*
import android.widget.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

private val cm get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

/**
 * Builds fresh capabilities on each call: with on set they hold INTERNET, otherwise they are
 * empty, which NetworkMonitor reads as offline.
 */
fun online(on: Boolean) {
    val caps = ShadowNetworkCapabilities.newInstance()
    if (on) shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://www.appsite.example/"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).getChildAt(0) as WebView

    private fun start(on: Boolean = true) {
        online(on)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun offlineShows() = activity.findViewById<View>(R.id.offlineView).isShown

    /**
     * A minimal main-frame GET request; the client under test reads only its URL and its
     * main-frame flag.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsHomeOnlineElseShowsOfflineView() {
        start()
        assertEquals(home to false, webView.url to offlineShows())
        // An offline start loads nothing, so the URL stays null and the offline panel shows.
        start(on = false)
        assertEquals(null to true, webView.url to offlineShows())
    }

    @Test
    fun progressAndTitle() {
        start()
        // A progress of 40 must show the bar at 40; onPageFinished then hides it and copies the
        // WebView title into tvTitle.
        webView.webChromeClient!!.onProgressChanged(webView, 40)
        val bar = activity.findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(true to 40, bar.isShown to bar.progress)
        webView.webViewClient.onPageFinished(webView, home)
        assertEquals(false to webView.title, bar.isShown to "${activity.findViewById<TextView>(R.id.tvTitle).text}")
    }

    @Test
    fun refreshReloadsOnlineElseShowsOfflineView() {
        start()
        click(R.id.btnRefresh)
        // Online, refresh reloads exactly once; after going offline, retry only shows a toast and
        // leaves the offline panel visible.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        online(false)
        click(R.id.btnRetry)
        assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast())
        assertTrue(offlineShows())
    }

    @Test
    fun mainPageErrorShowsOfflineViewThatStaysAfterFinish() {
        start()
        val client = webView.webViewClient
        client.onPageStarted(webView, home, null)
        // The error arrives between start and finish, and the later finish must not hide the panel
        // the error raised.
        client.onReceivedError(webView, request(home), null)
        client.onPageFinished(webView, home)
        assertTrue(offlineShows())
    }

    @Test
    fun lostConnectionShowsOfflineViewAndRegainedReloads() {
        start(on = false)
        online(true)
        // single() also checks that startup registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        // The first regain after an offline start loads home instead of reloading: the reload
        // count stays 0 here and is 1 only after the second regain.
        callback.onAvailable(cm.activeNetwork!!)
        assertEquals(home, webView.url)
        callback.onLost(cm.activeNetwork!!)
        assertTrue(offlineShows())
        callback.onAvailable(cm.activeNetwork!!)
        assertFalse(offlineShows())
        assertEquals(1, shadowOf(webView).reloadInvocations)
        controller.destroy()
        // Destroying the activity must unregister its network callback.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun shareSendsPageUrlThroughChooser() {
        start()
        click(R.id.btnShare)
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the send intent in EXTRA_INTENT, whose EXTRA_TEXT must be the page
        // URL.
        assertEquals(home, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun downloadEnqueuesRequestWithGuessedName() {
        start()
        // The filename a.pdf from Content-Disposition wins over the URL's last segment f; 9 is the
        // content length.
        shadowOf(webView).downloadListener.onDownloadStart(home + "f", "UA", "attachment; filename=a.pdf", "application/pdf", 9)
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        // Header 0 is the User-Agent, because it is added before any cookie header.
        assertEquals(listOf(home + "f", "a.pdf", "UA"), listOf("${request.uri}", request.title, request.requestHeaders[0].second))
        assertEquals("Downloading a.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserAnswersEachRequestOnce() {
        start()
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Two requests in a row: the second answers the first with null, and the picked result
        // then answers only the second, giving [null, [picked]].
        repeat(2) { webView.webChromeClient!!.onShowFileChooser(webView, { answers += it?.toList() }, params) }
        val picked = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(params.createIntent(), RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(null, listOf(picked)), answers)
    }

    @Test
    fun otherSchemesOpenOutsideAndWebLinksStay() {
        start()
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, request(home + "about")))
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request("mailto:a@appsite.example")))
        // A mailto link must leave the WebView and start a view intent carrying that same URI.
        assertEquals("mailto:a@appsite.example", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        start()
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // With history, back calls goBack once; without it, back finishes the activity, and the
        // callback stays enabled either way.
        assertTrue(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun recreationKeepsWebViewAndPage() {
        start()
        val kept = webView.apply { loadUrl(home + "page") }
        // Recreation must keep the same WebView and its last URL, and rebind its clients so that
        // an error still reaches the new activity's offline panel.
        controller.recreate()
        assertSame(kept, webView)
        assertEquals(home + "page", shadowOf(kept).lastLoadedUrl)
        kept.webViewClient.onReceivedError(kept, request(home), null)
        assertTrue(offlineShows())
        // Finishing first makes this destroy final rather than a configuration change, so the kept
        // WebView must be destroyed here.
        activity.finish()
        controller.destroy()
        assertTrue(shadowOf(kept).wasDestroyCalled())
    }
}
