/*
 * At process start this initializes Firebase, then on Android 8.0 and later builds the episodes
 * notification channel through ChannelSetup and registers it with the system.
 */
package live.animeler.app

import android.app.Application
import android.app.NotificationManager
import android.os.Build
import channels.ChannelSetup
import com.google.firebase.FirebaseApp

class AnimelerApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // On a device a merged-manifest provider does this; FirebaseMessaging needs it.
        FirebaseApp.initializeApp(this)
        ensureChannels()
    }

    private fun ensureChannels() {
        // Notification channels exist only from API 26, so older versions skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        ChannelSetup.prepare()
        val channel = ChannelSetup.createEpisodesChannel()
        ChannelSetup.configure(channel)
        ChannelSetup.applySettings(channel)
        mgr.createNotificationChannel(channel)
    }

    companion object {
        /**
         * The messaging service builds its notifications with this channel ID, so both places must
         * use the same value.
         */
        const val CHANNEL_EPISODES = "animeler_episodes"
    }
}
