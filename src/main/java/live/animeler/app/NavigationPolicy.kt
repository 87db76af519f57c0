/*
 * Decides whether a URL may load inside the app's web view. Only https URLs qualify: main frames
 * must be on an app host, while sub-frames may also use an embed host. Hosts are normalized by
 * hostOf before matching, and subdomains of listed hosts also match.
 */
package live.animeler.app

import android.net.Uri

/**
 * Yalnızca güvenilir domainler uygulama içinde açılır.
 */
object NavigationPolicy {
    const val HOME_URL = "https://portal.example/"

    private val appHosts = setOf(
        "portal.example",
        "www.portal.example",
    )

    /** iframe'lerde ayrıca izin verilen hostlar */
    private val embedHosts = setOf(
        "player-host.example",
        "www.player-host.example",
        "challenges.cloudflare.com",
    )

    fun isHttps(uri: Uri?): Boolean =
        uri?.scheme.equals("https", ignoreCase = true)

    /**
     * Lowercases the host and strips a trailing dot, so "Portal.Example." compares equal to
     * "portal.example".
     */
    fun hostOf(uri: Uri?): String? = uri?.host?.lowercase()?.trim()?.trimEnd('.')

    fun isAppHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        // The suffix check needs a leading dot, so "a.portal.example" matches but
        // "xportal.example" does not.
        return appHosts.any { appHost ->
            host == appHost || host.endsWith(".$appHost")
        }
    }

    fun isEmbedHost(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        return embedHosts.any { h ->
            host == h || host.endsWith(".$h")
        }
    }

    fun allowMainFrame(uri: Uri?): Boolean {
        if (!isHttps(uri)) return false
        return isAppHost(hostOf(uri))
    }

    fun allowSubFrame(uri: Uri?): Boolean {
        if (!isHttps(uri)) return false
        val host = hostOf(uri) ?: return false
        return isAppHost(host) || isEmbedHost(host)
    }

    /**
     * isMainFrame picks the stricter host list. A null uri fails isHttps and returns false on
     * either path.
     */
    fun shouldHandleInternally(uri: Uri?, isMainFrame: Boolean): Boolean {
        return if (isMainFrame) allowMainFrame(uri) else allowSubFrame(uri)
    }
}
