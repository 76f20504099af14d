package com.melrolin.monet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melrolin.R;
import com.melrolin.ratings.AskRateHelper;
import com.melrolin.settings.PrefUtils;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.utils.Events;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rate prompt: events reach a shown BaseActivity, AskRateHelper counts, waits, and shows its pre-prompt. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    private DialogFragment prompt(FragmentActivity activity, Object event) throws Exception {
        EventBus.getDefault().post(event);
        MonetDb.drainDiskIO();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AskRateDialogFragment");
    }

    @Before
    public void fresh() {
        MonetDb.freshPrefs(app);
    }

    @Test
    public void playbackStartBringsPromptOnceThenWaits() throws Exception {
        long channel = MonetDb.channel(app, null);
        for (int i = 0; i < 25; i++) MonetDb.episode(app, channel, i, "ep_listened", 100);
        ActivitySubscribe activity = Robolectric.buildActivity(ActivitySubscribe.class).setup().get();

        DialogFragment dialog = prompt(activity, new Events.PlaybackStarted(1));
        assertNotNull("no rate prompt", dialog);
        assertEquals(1, PrefUtils.getRatePromptPlaybackStartedDisplayCount(app));
        assertTrue(System.currentTimeMillis() - PrefUtils.getRatePromptDisplayTimestamp(app) < HOUR);
        dialog.requireView().findViewById(R.id.contact_support_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(prompt(activity, new Events.PlaybackStarted(1)));

        // the 10th subscription may ask too, but only once 48 hours have passed since the last prompt
        for (int i = 1; i < 10; i++) MonetDb.channel(app, null);
        assertNull(prompt(activity, new Events.SubscribedToSeries("http://127.0.0.1/feed")));
        PrefUtils.setRatePromptDisplayTimestamp(app, System.currentTimeMillis() - 49 * HOUR);
        dialog = prompt(activity, new Events.SubscribedToSeries("http://127.0.0.1/feed"));
        assertNotNull(dialog);
        assertEquals(1, PrefUtils.getRatePromptSubscribedToSeriesDisplayCount(app));
        dialog.requireView().findViewById(R.id.rate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void waitsAfterPromptAndAfterCrash() {
        long now = System.currentTimeMillis();
        assertTrue(AskRateHelper.INSTANCE.canAskRate(0, 0));
        assertFalse(AskRateHelper.INSTANCE.canAskRate(now - 47 * HOUR, 0));
        assertTrue(AskRateHelper.INSTANCE.canAskRate(now - 48 * HOUR, 0));
        assertFalse(AskRateHelper.INSTANCE.canAskRate(0, now - HOUR));
        assertFalse(AskRateHelper.INSTANCE.canAskRatePlaybackStarted(0, 0, 24, 0));
        assertFalse(AskRateHelper.INSTANCE.canAskRateEpisodeDownloaded(0, 0, 5, 1));
        assertTrue(AskRateHelper.INSTANCE.canAskRateEpisodeAddedToStreamList(0, 0, 2, 0));
    }
}
