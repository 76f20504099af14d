// Stand-in for Firebase Cloud Messaging's message (firebase-messaging resolves only in part from Maven Central):
// a message built from the extras FCM delivers. It has a Notification when the extras hold notification keys
// (gcm.notification.* or the short gcm.n.* form).
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    private final Bundle bundle;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Notification getNotification() {
        if (notification == null) {
            for (String key : bundle.keySet()) {
                if (key.startsWith("gcm.notification.") || key.startsWith("gcm.n.")) {
                    notification = new Notification(bundle);
                    break;
                }
            }
        }
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String clickAction;
        private final String channelId;
        private final String color;

        Notification(Bundle b) {
            title = get(b, "title");
            body = get(b, "body");
            clickAction = get(b, "click_action");
            channelId = get(b, "android_channel_id");
            color = get(b, "color");
        }

        private static String get(Bundle b, String key) {
            String value = b.getString("gcm.notification." + key);
            return value != null ? value : b.getString("gcm.n." + key);
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getColor() {
            return color;
        }
    }
}
