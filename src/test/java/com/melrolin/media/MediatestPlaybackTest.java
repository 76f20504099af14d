package com.melrolin.media;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import com.melrolin.App;
import com.melrolin.CommonMethods;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.CastUtils;
import com.melrolin.utils.Misc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Playback through PlaybackService as the app binds it, with the real player on WAV files the test writes. */
@RunWith(RobolectricTestRunner.class)
public class MediatestPlaybackTest {
    private Application app;
    private PlaybackService service;
    private MediaControllerCompat controller;
    private long channel;
    private final List<PlaybackStateCompat> states = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Host.bindPlaybackService(app);
        controller = new MediaControllerCompat(app, PlaybackService.token);
        // The real player runs far faster than real time here, so the published states are kept.
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state);
            }
        });
        ContentValues ch = new ContentValues();
        ch.put("ch_title", "Chan");
        ch.put("ch_feedlink", "http://127.0.0.1/feed");
        channel = Long.parseLong(app.getContentResolver().insert(DB.Channel.CONTENT_URI, ch).getLastPathSegment());
    }

    /** A downloaded episode: an 8-bit 4 kHz mono WAV of the given length in the download folder. */
    private long episode(String title, int queue, int seconds, boolean video) throws Exception {
        String url = "http://127.0.0.1/" + title + (video ? ".mp4" : ".wav");
        ContentValues ep = new ContentValues();
        ep.put("ep_title", title);
        ep.put("ep_url", url);
        ep.put("ep_hash", title);
        ep.put("ep_parent", channel);
        ep.put("ep_pubtime", queue);
        ep.put("ep_queue", queue);
        ep.put("ep_isvideo", video ? 1 : 0);
        long id = Long.parseLong(app.getContentResolver().insert(DB.Episode.CONTENT_URI, ep).getLastPathSegment());
        File f = new File(App.getInstance().getDownloadDir(), Misc.makeFileName(url, title));
        f.getParentFile().mkdirs();
        int n = 4000 * seconds;
        try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            o.writeBytes("RIFF");
            o.writeInt(Integer.reverseBytes(36 + n));
            o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16));
            o.writeInt(Integer.reverseBytes(0x10001)); // PCM, mono
            o.writeInt(Integer.reverseBytes(4000));
            o.writeInt(Integer.reverseBytes(4000));
            o.writeInt(Integer.reverseBytes(0x80001)); // block 1, 8 bits
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(n));
            for (int i = 0; i < n; i++) o.write(128 + (int) (60 * Math.sin(i / 5.0)));
        }
        return id;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; states " + states, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private boolean reached(int state) {
        for (PlaybackStateCompat s : states) if (s.getState() == state) return true;
        return false;
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    private long position() {
        return controller.getPlaybackState().getPosition();
    }

    private long column(long id, String column) {
        try (Cursor c = app.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{column}, "_id = ?",
                new String[]{String.valueOf(id)}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private void mediaButton(int action, int code) {
        service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), 0, 1);
    }

    @Test
    public void playFromDownloadsControlsSaveAndResume() throws Exception {
        long one = episode("One", 1, 900, false);
        long two = episode("Two", 2, 900, false);
        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        TextView title = main.findViewById(R.id.fragment1).findViewById(R.id.title);
        // With no cast session the downloads list plays locally.
        assertFalse(CastUtils.castIfConnected(main, CastUtils.getCastContext(main), one));
        CommonMethods.play(main, one, false);
        waitFor(() -> reached(STATE_PLAYING) && "One".contentEquals(title.getText()));
        assertEquals(one, Playback.currentId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(3, shadowOf(service).getLastForegroundNotification().actions.length);

        controller.getTransportControls().pause();
        waitFor(() -> state() == STATE_PAUSED);
        controller.getTransportControls().seekTo(40000);
        waitFor(() -> position() == 40000);
        // A headset "next" press and release is one fast-forward of the default 30 s.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor(() -> position() == 70000);
        controller.getTransportControls().rewind();
        waitFor(() -> position() == 60000);
        controller.getTransportControls().sendCustomAction("com.melrolin.INCREASE_SPEED", null);
        waitFor(() -> Math.abs(controller.getPlaybackState().getPlaybackSpeed() - 1.2f) < 0.01f);

        controller.getTransportControls().sendCustomAction("com.melrolin.SKIP_NEXT", null);
        waitFor(() -> Playback.currentId() == two && "Two".contentEquals(title.getText()));
        waitFor(() -> column(one, "ep_position") == 60000);
        assertEquals(5000, column(one, "ep_listened"));
        assertEquals(one, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastplayed", 0));

        states.clear();
        CommonMethods.play(main, one, false);
        waitFor(() -> Playback.currentId() == one && reached(STATE_PLAYING));
        for (PlaybackStateCompat s : states) if (s.getState() == STATE_PLAYING) assertTrue(s.getPosition() >= 60000);
    }

    @Test
    public void endOfLastEpisodeStopsAndDeletesTheDownload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("delete_when_listened", true).commit();
        episode("One", 1, 60, false);
        long last = episode("Two", 2, 20, false);
        File file = new File(App.getInstance().getDownloadDir(), Misc.makeFileName("http://127.0.0.1/Two.wav", "Two"));
        CommonMethods.play(app, last, false);
        waitFor(() -> Playback.sWillBeDeleted == last);
        waitFor(() -> state() != STATE_PLAYING && state() != PlaybackStateCompat.STATE_BUFFERING);
        assertEquals(last, Playback.currentId());
        waitFor(() -> !file.exists());
    }

    @Test
    public void sleepTimerPausesAfterFifteenMinutes() throws Exception {
        long one = episode("One", 1, 1800, false);
        CommonMethods.play(app, one, false);
        waitFor(() -> reached(STATE_PLAYING));
        Playback.sleep = System.currentTimeMillis() + 15 * 60000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(STATE_PLAYING, state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals(STATE_PAUSED, state());
        assertEquals(Long.MAX_VALUE, Playback.sleep);
    }

    @Test
    public void browseTreeVoiceSearchSpeedBoundsAndVideo() throws Exception {
        long one = episode("One", 1, 30, false);
        long two = episode("Two", 2, 30, false);
        long video = episode("Clip", 3, 5, true);
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected);
        List<String> ids = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem item : children) ids.add(item.getMediaId());
            }
        });
        waitFor(() -> ids.size() >= 3);
        assertTrue(ids.containsAll(List.of("com.melrolin.media.podcasts", "com.melrolin.media.episodes",
                "com.melrolin.media.downloads")));
        browser.subscribe("com.melrolin.media.downloads", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem item : children) titles.add(item.getMediaId() + "=" + item.getDescription().getTitle());
            }
        });
        waitFor(() -> titles.size() >= 2);
        assertEquals(List.of(one + "=One", two + "=Two"), titles);

        controller.getTransportControls().playFromSearch("two", null);
        waitFor(() -> Playback.currentId() == two && reached(STATE_PLAYING));

        // Speed: +0.2 steps up to 3.0, then back to 1.0; never below 1.0.
        for (int i = 0; i < 10; i++) controller.getTransportControls().sendCustomAction("com.melrolin.INCREASE_SPEED", null);
        waitFor(() -> Math.abs(Playback.getPlaybackSpeed(app) - 3.0f) < 0.01f);
        assertFalse(Playback.canIncreaseSpeed(app));
        controller.getTransportControls().sendCustomAction("com.melrolin.INCREASE_SPEED", null);
        waitFor(() -> Playback.getPlaybackSpeed(app) == 1.0f);
        controller.getTransportControls().sendCustomAction("com.melrolin.DECREASE_SPEED", null);
        waitFor(() -> Playback.getPlaybackSpeed(app) == 1.0f && !Playback.canDecreaseSpeed(app));

        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        CommonMethods.playVideo(main, video, false);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(VideoPlayer.class, started).setup();
        waitFor(() -> state() == STATE_STOPPED);
    }
}
