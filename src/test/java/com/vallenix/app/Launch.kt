package com.vallenix.app

import android.graphics.*
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.GraphicsMode

/** Not a test: the start command. Robolectric, as Android, starts the app online. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        online(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("title: " + activity.findViewById<TextView>(R.id.tvTitle).text +
            "\noffline view shows: " + activity.findViewById<android.view.View>(R.id.offlineView).isShown +
            "\nWebView loads: " + (activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).getChildAt(0) as WebView).url)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
