package com.melrolin.monet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.melrolin.Melrolin;
import com.melrolin.fcm.MessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/** A push message reaches the declared messaging service, which shows a notification opening the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String EVENT = "com.google.firebase.MESSAGING_EVENT";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** Delivers a message the way the system does: a start of the service declared for the messaging event. */
    private Notification deliver(String... keyValues) throws Exception {
        List<ResolveInfo> declared = app.getPackageManager()
                .queryIntentServices(new Intent(EVENT).setPackage(app.getPackageName()), 0);
        assertEquals(1, declared.size());
        assertEquals(MessagingService.class.getName(), declared.get(0).serviceInfo.name);
        Intent message = new Intent(EVENT);
        for (int i = 0; i < keyValues.length; i += 2) message.putExtra(keyValues[i], keyValues[i + 1]);
        manager.cancelAll();
        MessagingService service = Robolectric.buildService(MessagingService.class, message).create().startCommand(0, 1).get();
        // the message is handled on the service's worker thread, which stops the service when done
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        return notifications.getNotification(43);
    }

    private Intent tap(Notification n) throws Exception {
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushShowsNotificationWhoseTapOpensMainScreen() throws Exception {
        Notification n = deliver("gcm.notification.title", "New episodes", "gcm.notification.body", "Listen now");
        assertNotNull(n);
        assertEquals("New episodes", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Listen now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = tap(n);
        assertEquals(Melrolin.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getAction());
    }

    @Test
    public void featuredPodcastsTargetAndDataOnlyMessage() throws Exception {
        Notification n = deliver("gcm.n.title", "Featured", "gcm.n.body", "Picked for you",
                "gcm.n.click_action", "https://127.0.0.1/featured-podcasts");
        assertEquals(Melrolin.ACTION_SHOW_FEATURED_PODCASTS, tap(n).getAction());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        assertNull(deliver("from", "x"));
    }
}
