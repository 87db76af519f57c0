/*
 * Hosts the site in a single full-screen WebView and routes every navigation through
 * NavigationPolicy. Allowed loads stay in the WebView, and refused main-frame links open in an
 * outside app. A url from a notification tap is loaded on a cold start, and again through
 * onNewIntent when the activity already runs. That url is the push extra, or else the intent data.
 * Each finished page lets PushSubscriber resend the push registration if the web session changed.
 */
package live.animeler.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        setContentView(web)
        // The site, its embedded players and its challenge page need JavaScript and DOM storage.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load the request itself, and true cancels it.
                if (NavigationPolicy.shouldHandleInternally(request.url, request.isForMainFrame)) return false
                // Refused links go to an outside app; refused subframe loads are only blocked.
                if (request.isForMainFrame) openOutside(request.url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // A web login or logout may have changed the session.
                PushSubscriber.syncIfSessionChanged(this@MainActivity)
            }
        }
        // A launcher intent carries no url, so a cold start loads the home page.
        openPushed(intent, NavigationPolicy.HOME_URL)
        UpdateChecker.check(this)
        // Without this permission no push can show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The null fallback keeps the current page when a refused url is sent outside.
        openPushed(intent, null)
    }

    /** Loads the pushed url when the policy allows it, else opens it outside and loads [fallback]. */
    private fun openPushed(intent: Intent?, fallback: String?) {
        val url = intent?.getStringExtra(AnimelerMessagingService.EXTRA_PUSH_URL) ?: intent?.dataString
        val uri = url?.let(Uri::parse)
        if (NavigationPolicy.allowMainFrame(uri)) {
            // url!! assumes allowMainFrame refuses a null uri.
            web.loadUrl(url!!)
            return
        }
        if (uri != null) openOutside(uri)
        if (fallback != null) web.loadUrl(fallback)
    }

    private fun openOutside(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            // Bağlantıyı açacak uygulama yoksa sessizce geç
        }
    }
}
