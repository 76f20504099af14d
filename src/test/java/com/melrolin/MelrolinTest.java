/*
 * Starts the main activity under Robolectric and checks what a user meets first: which tabs the
 * pager offers under given preferences, that a fresh install goes on to the welcome screen, that
 * notification actions select their tab, and that a local broadcast shows its text. Every test
 * reaches the activity through start, after setUp has run.
 */
package com.melrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MelrolinTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test builds its activity, so every Melrolin instance below is created
        // after this call.
        Host.bindPlaybackService(app);
    }

    private Melrolin start(Intent intent) {
        Melrolin activity = Robolectric.buildActivity(Melrolin.class, intent).setup().get();
        // setup() runs create, start and resume, but work those steps post to the main looper runs
        // only when the looper is idled; without this, the pager and its adapter could be checked
        // before that work ran.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String titles(Melrolin activity) {
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        StringBuilder titles = new StringBuilder();
        // Each title is followed by '|', so three tabs give "Podcasts|Episodes|Downloads|" with a
        // trailing bar.
        for (int i = 0; i < adapter.getCount(); i++) titles.append(adapter.getPageTitle(i)).append('|');
        return titles.toString();
    }

    @Test
    public void startsWithTheTabsAndTheEulaOnAFreshInstall() {
        Melrolin activity = start(new Intent(app, Melrolin.class));
        assertEquals("Podcasts|Episodes|Downloads|", titles(activity));
        // Nothing in this test sets eula_accepted (ScreensData does), and the next started
        // activity is expected to be ActivityWelcome.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityWelcome.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void fourthTabFollowsClassicModeAndStreamsPlaylist() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("playlist_streams", true).commit();
        assertEquals("Podcasts|Episodes|Downloads|Streams|", titles(start(new Intent(app, Melrolin.class))));
        // playlist_streams is still true here, so the change of the fourth title from Streams to
        // Playlist shows that classic_mode takes precedence over it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("classic_mode", true).commit();
        assertEquals("Podcasts|Episodes|Downloads|Playlist|", titles(start(new Intent(app, Melrolin.class))));
    }

    @Test
    public void notificationActionsOpenTheirTabsAndMessagesShow() {
        Melrolin activity = start(new Intent(Melrolin.ACTION_DOWNLOADS).setClass(app, Melrolin.class));
        ViewPager pager = activity.findViewById(R.id.pager);
        // ACTION_DOWNLOADS selects page 2, the third tab; a later intent passed through
        // onNewIntent moves the same pager to page 1.
        assertEquals(2, pager.getCurrentItem());
        activity.onNewIntent(new Intent(Melrolin.ACTION_EPISODES).setClass(app, Melrolin.class));
        assertEquals(1, pager.getCurrentItem());

        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(App.INTENT_MELROLIN_NOTIFICATION).putExtra(Intent.EXTRA_TEXT, "Cannot write"));
        // The broadcast reaches the receiver through the main looper, so the message view updates
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(R.id.notificationmsg);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Cannot write", message.getText().toString());
    }
}
