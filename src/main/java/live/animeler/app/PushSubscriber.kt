/*
 * Registers the device's FCM token with the site's push subscribe endpoint and sends the web
 * view's cookies with it, so the server can tie the token to the logged-in session. Every entry
 * point ends in sync. sync builds a signature from login state and token, and skips the post when
 * neither has changed unless the call is forced. Posts run on one background thread, and inFlight
 * lets only one run at a time. A missing token starts an FCM fetch, which calls sync again once a
 * token arrives.
 */
package live.animeler.app

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * FCM token'ı sitenin push cihaz listesine kaydeder (oturum çerezi ile).
 */
object PushSubscriber {
    private const val TAG = "AnimelerPush"
    private const val SUBSCRIBE_URL = "https://portal.example/api/push/subscribe"

    private val io = Executors.newSingleThreadExecutor()
    /**
     * Stops posts from overlapping. A sync that arrives while a post is running is dropped, not
     * queued.
     */
    private val inFlight = AtomicBoolean(false)

    @Volatile
    private var lastToken: String? = null

    /**
     * Signature of the last successful post. Because a failed post never updates it, the next call
     * tries again.
     */
    @Volatile
    private var lastCookieSig: String? = null

    /** Token yenilendiğinde */
    fun onTokenRefresh(context: Context, token: String) {
        lastToken = token
        sync(context.applicationContext, force = true)
    }

    /** Web’de giriş/çıkış sonrası: token aynı kalsa bile çerez değiştiyse tekrar gönder */
    fun syncIfSessionChanged(context: Context) {
        sync(context.applicationContext, force = false)
    }

    fun refreshTokenThenSync(context: Context) {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) {
                    lastToken = token
                    sync(context.applicationContext, force = true)
                }
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "FCM token alınamadı: ${e.message}")
            }
    }

    private fun sync(context: Context, force: Boolean) {
        val token = lastToken
        val cookie = try {
            CookieManager.getInstance().getCookie("https://portal.example") ?: ""
        } catch (_: Exception) {
            ""
        }
        // Only the presence of the aml_user cookie counts. Logging in or out changes the
        // signature, but other cookie changes do not. For example, a logged-in user with token
        // "abc" gives "1:abc".
        val loggedIn = cookie.contains("aml_user=")
        val sig = "${if (loggedIn) 1 else 0}:${token ?: ""}"
        if (!force && sig == lastCookieSig) return
        // With no token yet, refreshTokenThenSync fetches one and re-enters sync with force=true.
        if (token.isNullOrBlank()) {
            refreshTokenThenSync(context)
            return
        }
        if (!inFlight.compareAndSet(false, true)) return
        io.execute {
            try {
                val ok = postSubscribe(token, cookie)
                if (ok) lastCookieSig = sig
                Log.i(TAG, "subscribe ok=$ok loggedIn=$loggedIn")
            } catch (e: Exception) {
                Log.w(TAG, "subscribe fail: ${e.message}")
            } finally {
                inFlight.set(false)
            }
        }
    }

    private fun postSubscribe(token: String, cookie: String): Boolean {
        val body = JSONObject()
            .put("token", token)
            .put("platform", "android")
            .put("isApp", true)
            .put("userAgent", "AnimelerApp/1.1.2 Android")
            .toString()
        val conn = URL(SUBSCRIBE_URL).openConnection() as HttpURLConnection
        conn.connectTimeout = 12000
        conn.readTimeout = 12000
        conn.requestMethod = "POST"
        conn.doOutput = true
        // Redirects are not followed, so a 3xx response fails the 2xx check below and counts as
        // unsuccessful.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Origin", "https://portal.example")
        conn.setRequestProperty("Referer", "https://portal.example/")
        if (cookie.isNotBlank()) {
            conn.setRequestProperty("Cookie", cookie)
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        conn.disconnect()
        return code in 200..299
    }
}
