/*
 * Turns a Firebase notification payload into a posted system notification. showFcmNotification
 * registers the default push channel, then uses the payload's own channel id if it has one. It
 * builds an intent that opens Melrolin, marked for featured podcasts when the click action asks
 * for it, and posts the notification under one fixed id.
 */
package com.melrolin.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.melrolin.Melrolin
import com.melrolin.R

object NotificationsUtils {

    /**
     * Every push reuses this id, so a new message replaces the one still shown instead of
     * stacking.
     */
    private const val FCM_NOTIFICATION_ID = 43
    private const val CHANNEL_ID_FCM = "com_melrolin_notification_channel_push"

    private fun createNotificationChannelFcm(context: Context): String {
        // Channels exist only from Android O on. Creating a channel that already exists with the
        // same values does nothing, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID_FCM, "Push", NotificationManager.IMPORTANCE_DEFAULT)
            channel.setShowBadge(false)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        return CHANNEL_ID_FCM
    }

    /**
     * A string such as "#FF0000" parses to its ARGB int. Null, empty or malformed input such as
     * "red-ish" falls back to the theme accent color.
     */
    private fun parseFcmColor(context: Context, color: String?): Int {
        if (!color.isNullOrEmpty()) {
            try {
                return Color.parseColor(color)
            } catch (e: Exception) {
            }
        }
        return ContextCompat.getColor(context, R.color.theme_classic_accent)
    }

    fun showFcmNotification(context: Context, notification: RemoteMessage.Notification) {
        var channelId = createNotificationChannelFcm(context)
        // A channel id sent with the message takes precedence over the default push channel
        val messageChannelId = notification.channelId
        if (!messageChannelId.isNullOrEmpty()) {
            channelId = messageChannelId
        }
        val intent = Intent(context, Melrolin::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val target = notification.clickAction
        // Only the substring matters, so a click action like "open/featured-podcasts" sets the
        // action. Any other value opens the activity with no action.
        if (target.isNullOrEmpty().not() && target!!.contains("featured-podcasts")) {
            intent.action = "ACTION_SHOW_FEATURED_PODCASTS"
        }

        // Android 12 and later require a mutability flag, and FLAG_IMMUTABLE stops the receiver
        // from filling in the intent.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.app_icon_notification_logo_new)
            .setColor(parseFcmColor(context, notification.color))
            .setAutoCancel(true)
        NotificationManagerCompat.from(context).notify(FCM_NOTIFICATION_ID, builder.build())
    }
}
