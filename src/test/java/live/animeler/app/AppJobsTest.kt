/*
 * Robolectric tests that drive the app end to end: the episode channel, WebView navigation rules,
 * push notifications and their taps, push-token registration and the update dialog. Pushes go
 * straight into a fresh AnimelerMessagingService. Results are read back from shadows of
 * NotificationManager, the WebView and the application's started activities. Network calls reach a
 * PortalStub server process, started once per class on a temporary folder. The tests control its
 * replies by writing that folder's files.
 */
package live.animeler.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.TextView
import app.random.RandomSource
import com.google.firebase.messaging.RemoteMessage
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val manager get() = app().getSystemService(NotificationManager::class.java)!!

    private fun service() = Robolectric.setupService(AnimelerMessagingService::class.java)

    private fun push(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf(*data)).build())

    /**
     * Looks a notification up by the id tag.hashCode(), the id the service posts under. A second
     * push with the same tag therefore replaces the first.
     */
    private fun shown(tag: String) = shadowOf(manager).getNotification(tag.hashCode())

    /**
     * savedIntent is the Intent wrapped in the notification's PendingIntent, that is, what a tap
     * would start.
     */
    private fun tap(tag: String) = shadowOf(shown(tag).contentIntent).savedIntent

    /** The url that the app last handed to an outside app. */
    private fun outside() = shadowOf(app()).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun episodesChannelIsCreatedAtStart() {
        val channel = manager.getNotificationChannel(AnimelerApp.CHANNEL_EPISODES)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("Yeni bölüm ve duyuru bildirimleri", channel.description)
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.sound)
        assertTrue(channel.shouldVibrate() && channel.shouldShowLights())
    }

    @Test
    fun mainScreenOpensHomeAndKeepsOnlyAllowedPages() {
        val web = webOf(launch().get())
        assertEquals(NavigationPolicy.HOME_URL, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // A subdomain, upper-case letters and a trailing dot still count as the allowed host.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://M.Portal.Example./", true)))
        assertNull(outside())
        // Plain http, a host that merely ends in the same letters, and the player host are all
        // refused as main-frame pages and handed outside.
        for (url in listOf("http://portal.example/", "https://xportal.example/", "https://player-host.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)))
            assertEquals(url, outside())
        }
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://player-host.example/", false)))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.example/", false)))
        assertNull(outside())
    }

    @Test
    fun pushShowsNotificationThatOpensMainActivity() {
        // Both pushes share the tag op, so only the second, Bölüm 2, remains.
        push("title" to "Yeni", "body" to "Bölüm 1", "url" to "https://portal.example/1", "tag" to "op")
        push("title" to "Yeni", "body" to "Bölüm 2", "url" to "https://portal.example/2", "tag" to "op")
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(AnimelerApp.CHANNEL_EPISODES, notification.channelId)
        assertEquals("Yeni", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Bölüm 2", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(MainActivity::class.java.name, tap("op").component!!.className)
        assertEquals("https://portal.example/2", tap("op").getStringExtra(AnimelerMessagingService.EXTRA_PUSH_URL))
    }

    @Test
    fun pushWithoutBodyOrWithoutDataShowsNothing() {
        // Neither a data push with only a title nor a notification-only message whose body is not
        // in the data may post anything.
        push("title" to "Yeni")
        val notificationOnly = Bundle()
        notificationOnly.putString("gcm.n.e", "1")
        notificationOnly.putString("gcm.n.body", "Bölüm 2")
        service().onMessageReceived(RemoteMessage(notificationOnly))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun pushImageBecomesBigPictureAndBrokenOneKeepsText() {
        push("body" to "Bölüm 2", "tag" to "image", "image" to "https://portal.example/push.png")
        // none.png is not in the site folder, so the server answers 404 and the notification falls
        // back to BigTextStyle.
        push("body" to "Bölüm 2", "tag" to "broken", "image" to "https://portal.example/none.png")
        assertNotNull(shown("image").getLargeIcon())
        assertEquals(Notification.BigPictureStyle::class.java.name, shown("image").extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(Notification.BigTextStyle::class.java.name, shown("broken").extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun notificationTapOpensPushedPageOrSendsItOutside() {
        val screen = launch()
        push("body" to "Bölüm 7", "url" to "https://portal.example/7")
        push("body" to "Duyuru", "url" to "https://other.example/7")
        // These pushes have no tag. Tapping by url still works because the url's hashCode then
        // serves as the notification id. newIntent reaches onNewIntent of the running activity.
        screen.newIntent(tap("https://portal.example/7"))
        screen.newIntent(tap("https://other.example/7"))
        assertEquals("https://portal.example/7", shadowOf(webOf(screen.get())).lastLoadedUrl)
        assertEquals("https://other.example/7", outside())
    }

    @Test
    fun pushTokenIsSentWithTheSessionAgainWhenItChangesAndAfterAFailedSend() {
        val web = webOf(launch().get())
        val pageFinished = { shadowOf(web).webViewClient.onPageFinished(web, NavigationPolicy.HOME_URL) }
        pageFinished() // No token yet: FirebaseMessaging is asked, and offline fails without throwing.
        // Gives the failing token request time to finish, then idle runs what it posted to the
        // main thread.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        val cookies = CookieManager.getInstance()
        // With aml_user set, the server records the device as user; without it, as guest.
        cookies.setCookie(NavigationPolicy.HOME_URL, "aml_user=42")
        service().onNewToken("token-1")
        assertEquals(listOf("token-1 android user"), subscriptions(1))
        Thread.sleep(1000)
        pageFinished() // No change: nothing is sent.
        // Dropping the cookie changes the session to guest, so the next page finish sends again.
        cookies.removeAllCookies(null)
        pageFinished()
        assertEquals("token-1 android guest", subscriptions(2)[1])
        Thread.sleep(1000)
        // The site can't record it and answers 500: the next finished page sends again.
        val records = site.resolve("subscriptions.txt")
        Files.delete(records)
        // A directory in place of the file makes the server's write throw, so it answers 500 and
        // the send fails.
        Files.createDirectory(records)
        cookies.setCookie(NavigationPolicy.HOME_URL, "aml_user=42")
        pageFinished()
        Thread.sleep(1000)
        // With the directory gone, the server creates a new file. The unchanged session is still
        // sent because the last send failed, so the file holds just that one line.
        Files.delete(records)
        pageFinished()
        assertEquals(listOf("token-1 android user"), subscriptions(1))
    }

    @Test
    fun updateDialogOffersTheNewApk() {
        // Code 4 counts as the installed version (see the next test), and the installed name is
        // 1.1.2, so code 5 is newer.
        version(5, "https://portal.example/app.apk")
        launch()
        val dialog = updateDialog()!!
        assertEquals("Uygulama güncellemesi", dialog.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertEquals("Yeni APK: 1.2.0\n(Şu an: 1.1.2)\n\nYeni", dialog.requireViewById<TextView>(android.R.id.message).text)
        dialog.requireViewById<TextView>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://portal.example/app.apk", outside())
    }

    @Test
    fun noUpdateDialogForTheSameVersionOrAPlainHttpApk() {
        // Code 4 matches the installed version, and code 5 with an http apk url is refused. Each
        // launch gets two seconds to show nothing.
        for ((code, apk) in listOf(4 to "https://portal.example/app.apk", 5 to "http://portal.example/app.apk")) {
            version(code, apk)
            launch()
            assertNull(updateDialog(2))
        }
    }

    @Test
    fun randomIsOnePerThread() {
        val source = RandomSource()
        var other: Any? = null
        thread { other = source.random() }.join()
        assertSame(source.random(), source.random())
        assertNotSame(source.random(), other)
    }

    /**
     * Writes the file that the server returns for /app/android.json, which the update check reads.
     */
    private fun version(code: Int, apk: String) = Files.writeString(site.resolve("app/android.json"),
        """{"versionCode": $code, "versionName": "1.2.0", "apkUrl": "$apk", "notes": "Yeni"}""")

    /** The devices that the site stand-in recorded, once it holds [count] of them. */
    private fun subscriptions(count: Int): List<String> {
        val file = site.resolve("subscriptions.txt")
        // Polls every 100 ms for up to 10 seconds. On timeout it returns what is there, and a file
        // that is still missing throws NoSuchFileException.
        for (i in 1..100) if (Files.exists(file) && Files.readAllLines(file).size >= count) break else Thread.sleep(100)
        return Files.readAllLines(file)
    }

    companion object {
        private val site: Path = Files.createTempDirectory("portal")
        private lateinit var stub: Process

        /** Starts the site stand-in on a folder of the tests' own. */
        @BeforeClass
        @JvmStatic
        fun startSite() {
            Files.createDirectories(site.resolve("app"))
            // none.png is not copied, which gives the 404 in the image test.
            Files.copy(Path.of("stubs/push.png"), site.resolve("push.png"))
            // Runs PortalStub.java in Java's source-file mode with the same JDK, passing the
            // folder. The relative paths assume the project root as the working directory.
            stub = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PortalStub.java", "$site").start()
            // Blocks until the server prints its first line, which it does only after
            // server.start, so no test runs before it listens.
            stub.inputStream.bufferedReader().readLine()
        }

        @AfterClass
        @JvmStatic
        fun stopSite() {
            stub.destroy()
            stub.waitFor()
        }
    }
}
