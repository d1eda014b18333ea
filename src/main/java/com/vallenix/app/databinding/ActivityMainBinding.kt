/*
 * Looks up each view of the main layout once by id and keeps it in a field, so callers reach views
 * without repeated lookups. The offline panel gets its own small binding over the offlineView
 * subtree, and its retry button is searched only inside that subtree.
 */
package com.vallenix.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallenix.app.R

/** The view binding of activity_main.xml, written by hand as this build has no generator. */
class ActivityMainBinding(val root: View) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val btnShare: Button = root.findViewById(R.id.btnShare)
    val btnRefresh: Button = root.findViewById(R.id.btnRefresh)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
    val swipeRefresh: SwipeRefreshLayout = root.findViewById(R.id.swipeRefresh)
    val offlineView = OfflineViewBinding(root.findViewById(R.id.offlineView))

    companion object {
        // Inflates with a null parent, so the caller must attach the returned root itself, for
        // example as the activity content.
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}

class OfflineViewBinding(val root: View) {
    val btnRetry: Button = root.findViewById(R.id.btnRetry)
}
