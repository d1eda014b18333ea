/*
 * Starts MainActivity under Robolectric with internet marked available, then prints the title
 * text, whether the offline panel is visible and the URL the WebView loaded.
 */
package com.vallenix.app

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

/** Not a test: the start command. Robolectric, as Android, starts the app online. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // Must come before setup, because the activity checks connectivity while it starts.
        online(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The WebView is found as the first child of the swipe layout rather than by id.
        println("title: " + activity.findViewById<TextView>(R.id.tvTitle).text +
            "\noffline view shows: " + activity.findViewById<View>(R.id.offlineView).isShown +
            "\nWebView loads: " + (activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).getChildAt(0) as WebView).url)
    }
}
