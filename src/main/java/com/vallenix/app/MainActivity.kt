/*
 * Hosts one WebView that browses a single site, with pull-to-refresh, share, downloads, file
 * uploads and an offline screen. The WebView lives in WebViewModel, so setupWebView reuses it,
 * reattaches it under swipeRefresh and binds new clients whose callbacks drive the progress bar,
 * title and offline view. NetworkMonitor is used in two ways: it is checked before reloads, and it
 * pushes connectivity changes that hide or show the offline view. File chooser requests go from
 * WebViewChromeClient to fileChooserLauncher, which answers and then clears mFilePathCallback. The
 * WebView is destroyed only when the activity is finishing.
 */
package com.vallenix.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.vallenix.app.databinding.ActivityMainBinding
import com.vallenix.app.managers.ShareManager
import com.vallenix.app.managers.WebDownloadManager
import com.vallenix.app.network.NetworkMonitor
import com.vallenix.app.viewmodel.WebViewModel
import com.vallenix.app.webview.WebViewChromeClient
import com.vallenix.app.webview.WebViewClientImpl

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val viewModel: WebViewModel by viewModels()
    
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var shareManager: ShareManager
    private lateinit var downloadManager: WebDownloadManager
    
    /**
     * Set by onError during a load and reset by onPageStarted, so that onPageFinished leaves the
     * offline view up for a failed page.
     */
    private var isPageError = false
    private lateinit var chromeClient: WebViewChromeClient

    /**
     * Registered as a field because registerForActivityResult must be called before the activity
     * reaches the started state.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val data: Intent? = result.data
            // A single pick arrives in data.data and several picks arrive in clipData, so choosing
            // three images yields an array of three URIs; if neither is set, results stays null
            // and null is passed on.
            val results: Array<Uri>? = if (data?.data != null) {
                arrayOf(data.data!!)
            } else {
                data?.clipData?.let { clipData ->
                    Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                }
            }
            chromeClient.mFilePathCallback?.onReceiveValue(results)
        } else {
            chromeClient.mFilePathCallback?.onReceiveValue(null)
        }
        // Cleared after answering so the next chooser request starts with no stale callback.
        chromeClient.mFilePathCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // A condition that is always false lets the splash screen close as soon as the first frame
        // is ready.
        splashScreen.setKeepOnScreenCondition { false }
        
        networkMonitor = NetworkMonitor(this)
        shareManager = ShareManager(this)
        downloadManager = WebDownloadManager(this)

        setupUI()
        setupWebView()
        setupBackNavigation()
        observeConnectivity()
    }

    private fun setupUI() {
        binding.btnShare.setOnClickListener { shareManager.sharePage(viewModel.webView) }
        binding.btnRefresh.setOnClickListener { reloadWebView() }
        binding.offlineView.btnRetry.setOnClickListener { reloadWebView() }
        binding.swipeRefresh.setOnRefreshListener { reloadWebView() }
    }

    /**
     * When online, this reloads the current page, or loads the home page if nothing has loaded
     * yet. When offline, it stops the refresh spinner, shows a toast and shows the offline view.
     */
    private fun reloadWebView() {
        if (networkMonitor.isCurrentlyConnected()) {
            binding.offlineView.root.visibility = View.GONE
            if (viewModel.webView?.url != null) {
                viewModel.webView?.reload()
            } else {
                viewModel.webView?.loadUrl("https://www.appsite.example/")
            }
        } else {
            binding.swipeRefresh.isRefreshing = false
            Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show()
            showOfflineView()
        }
    }

    private fun setupWebView() {
        // The WebView is kept in the ViewModel and only created once; each activity sets its own
        // listener and clients on it so that page events reach its views.
        run {
            // Remote debugging of web contents is enabled only when the app is built as
            // debuggable.
            WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

            // The settings, listener and clients below are applied again on every call, even when
            // an existing WebView is reused.
            viewModel.webView = (viewModel.webView ?: WebView(this)).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    
                    // Security Hardening
                    allowFileAccess = false
                    allowContentAccess = false
                    
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    builtInZoomControls = true
                    displayZoomControls = false
                    cacheMode = WebSettings.LOAD_DEFAULT
                }
                
                CookieManager.getInstance().setAcceptCookie(true)
                // Third-party cookie acceptance is a per-WebView setting, so this WebView is
                // passed explicitly.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                
                // Downloads are handed to WebDownloadManager; the content length argument is
                // ignored.
                setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                    downloadManager.handleDownload(this, url, userAgent, contentDisposition, mimetype)
                }
                
                // Progress below 100 shows the bar at that value, so 45 shows it at 45. Progress
                // of 100 hides the bar and stops the swipe spinner.
                chromeClient = WebViewChromeClient(
                    onProgressChanged = { progress ->
                        if (progress < 100) {
                            binding.progressBar.visibility = View.VISIBLE
                            binding.progressBar.progress = progress
                        } else {
                            binding.progressBar.visibility = View.GONE
                            binding.swipeRefresh.isRefreshing = false
                        }
                    },
                    onShowFileChooser = { params ->
                        val intent = params?.createIntent()
                        if (intent != null) {
                            fileChooserLauncher.launch(intent)
                        } else {
                            // If no chooser intent can be built, the pending callback is answered
                            // with null at once so the page is not left waiting.
                            chromeClient.mFilePathCallback?.onReceiveValue(null)
                            chromeClient.mFilePathCallback = null
                        }
                    }
                )
                webChromeClient = chromeClient
                
                // onPageFinished hides the offline view only when onError did not fire during that
                // load, since onPageStarted cleared the flag.
                webViewClient = WebViewClientImpl(
                    context = this@MainActivity,
                    onPageStarted = {
                        binding.progressBar.visibility = View.VISIBLE
                        binding.offlineView.root.visibility = View.GONE
                        isPageError = false
                    },
                    onPageFinished = { title ->
                        binding.progressBar.visibility = View.GONE
                        binding.swipeRefresh.isRefreshing = false
                        binding.tvTitle.text = title
                        if (!isPageError) {
                            binding.offlineView.root.visibility = View.GONE
                        }
                    },
                    onError = {
                        isPageError = true
                        showOfflineView()
                    }
                )
            }
        }

        (viewModel.webView?.parent as? ViewGroup)?.removeView(viewModel.webView)
        // The line above detaches the WebView from its previous parent, because a view can have
        // only one parent. The swipe container is then emptied so that it holds just this WebView.
        binding.swipeRefresh.removeAllViews()
        binding.swipeRefresh.addView(viewModel.webView)

        // A first load happens only when the WebView has no URL, so a reused WebView keeps its
        // page and history.
        if (viewModel.webView?.url == null) {
            if (networkMonitor.isCurrentlyConnected()) {
                viewModel.webView?.loadUrl("https://www.appsite.example/")
            } else {
                showOfflineView()
            }
        }
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first walks the WebView's own history before falling through to the default
                // handling.
                if (viewModel.webView?.canGoBack() == true) {
                    viewModel.webView?.goBack()
                } else {
                    // Disabled first so the re-dispatched press reaches the default handling
                    // instead of this callback again, and enabled after it for when the user returns.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    private fun observeConnectivity() {
        // Changes are applied through runOnUiThread because views may only be touched on the main
        // thread.
        networkMonitor.startMonitoring { isConnected ->
            runOnUiThread {
                if (isConnected) {
                    // On reconnect, a reload happens only if the offline view is showing, so a
                    // page that is displayed normally is not reloaded.
                    if (binding.offlineView.root.visibility == View.VISIBLE) {
                        binding.offlineView.root.visibility = View.GONE
                        reloadWebView()
                    }
                } else if (viewModel.webView?.url != null) {
                    showOfflineView()
                }
            }
        }
    }

    private fun showOfflineView() {
        binding.swipeRefresh.isRefreshing = false
        binding.progressBar.visibility = View.GONE
        binding.offlineView.root.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Monitoring stops on every destroy, including rotation, and the next onCreate starts it
        // again for the new activity.
        networkMonitor.stopMonitoring()
        // On a configuration change the WebView stays in the ViewModel for the next activity. It
        // is destroyed and dropped only when the activity is really finishing.
        if (isFinishing) {
            viewModel.webView?.destroy()
            viewModel.webView = null
        }
    }
}
