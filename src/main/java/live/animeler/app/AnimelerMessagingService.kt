/*
 * Receives push messages, turns those that carry a body into notifications that open MainActivity
 * with the message URL, and forwards refreshed tokens to PushSubscriber. onMessageReceived reads
 * title, body, URL, image and tag from the data payload, falling back to the notification payload.
 * It then hands these to show. show builds the PendingIntent, optionally fetches the image over
 * HTTP, and posts the notification under the hash of the tag, so messages sharing a tag replace
 * one another.
 */
package live.animeler.app

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

class AnimelerMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val n = message.notification

        val title = data["title"] ?: n?.title ?: getString(R.string.app_name)
        // With no body in either payload the message is dropped, whereas a missing title falls
        // back to the app name.
        val body = data["body"] ?: n?.body ?: return
        val rawUrl = data["url"] ?: data["click_action"] ?: "https://media.example"
        val url = rawUrl.trim()
        val image = data["image"]
        // The tag defaults to the URL, so two pushes for the same URL collapse into one
        // notification because the notify id is tag.hashCode().
        val tag = data["tag"] ?: url

        // Veri içermeyen notification mesajlarını atla
        if (n != null && data.isEmpty()) return

        show(title, body, url, image, tag)
    }

    override fun onNewToken(token: String) {
        PushSubscriber.onTokenRefresh(applicationContext, token)
    }

    private fun show(title: String, body: String, url: String, imageUrl: String?, tag: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Only https URLs become the intent data; any other value travels only in the
            // EXTRA_PUSH_URL extra.
            if (url.startsWith("https://")) {
                data = Uri.parse(url)
            }
            putExtra(EXTRA_PUSH_URL, url)
        }
        val pi = PendingIntent.getActivity(
            this,
            idGen.incrementAndGet(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, AnimelerApp.CHANNEL_EPISODES)
            .setSmallIcon(R.drawable.ic_stat_animeler)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setGroup(GROUP)

        val bmp = imageUrl?.let { loadBitmap(it) }
        // When the image loads, BigPictureStyle replaces the BigTextStyle set above, and the body
        // moves into the summary text.
        if (bmp != null) {
            builder
                .setLargeIcon(bmp)
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bmp)
                        .setSummaryText(body)
                )
        }

        try {
            NotificationManagerCompat.from(this).notify(tag.hashCode(), builder.build())
        } catch (e: SecurityException) {
            Log.w(TAG, "notify permission: ${e.message}")
        }
    }

    /**
     * Any failure, such as a malformed URL, a 6000 ms timeout or an exception while reading,
     * yields null, and the notification goes out without a picture.
     */
    private fun loadBitmap(url: String): Bitmap? = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 6000
        conn.readTimeout = 6000
        conn.instanceFollowRedirects = true
        conn.inputStream.use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) {
        null
    }

    companion object {
        private const val TAG = "AnimelerFcm"
        private const val GROUP = "animeler_push"
        const val EXTRA_PUSH_URL = "aml_push_url"
        /**
         * Starts at 1000 and is incremented once per shown notification, shared by every instance
         * of the service in the process.
         */
        private val idGen = AtomicInteger(1000)
    }
}
