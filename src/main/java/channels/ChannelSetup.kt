/*
 * Builds the high-importance channel for new-episode notifications in steps. prepare must run
 * before applySettings, because soundAttributes is lateinit and reading it earlier throws
 * UninitializedPropertyAccessException. Android keeps a channel's sound, vibration and lights as
 * they were when it was registered with NotificationManager, so configure and applySettings must
 * be applied to the channel before registration. Later changes to these are ignored.
 */
package channels

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.provider.Settings
import live.animeler.app.AnimelerApp

/**
 * Yeni bölüm bildirimlerinin kanalı: pushlar yüksek öncelikli, gruplu ve bazen resimli gelir.
 */
object ChannelSetup {
    private lateinit var soundAttributes: AudioAttributes

    /** Builds the audio attributes that [applySettings] gives the channel's sound. */
    fun prepare() {
        soundAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }

    /**
     * IMPORTANCE_HIGH lets a notification make sound and show as a heads-up.
     */
    fun createEpisodesChannel(): NotificationChannel = NotificationChannel(
        AnimelerApp.CHANNEL_EPISODES,
        "Yeni bölümler",
        NotificationManager.IMPORTANCE_HIGH
    )

    /** What the user reads in the settings, and what the lock screen and launcher show. */
    fun configure(channel: NotificationChannel) {
        channel.description = "Yeni bölüm ve duyuru bildirimleri"
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        channel.setShowBadge(true)
    }

    /** How a push alerts: the default sound, vibration and the light. */
    fun applySettings(channel: NotificationChannel) {
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, soundAttributes)
        channel.enableVibration(true)
        channel.enableLights(true)
    }
}
