/*
 * Receives Firebase Cloud Messaging pushes and passes any notification payload to
 * NotificationsUtils for display.
 */
package com.melrolin.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melrolin.utils.NotificationsUtils

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Messages that carry only data, with no notification block, show nothing here.
        message.notification?.let { notification ->
            NotificationsUtils.showFcmNotification(this, notification)
        }
    }

    override fun onNewToken(token: String) {}
}
