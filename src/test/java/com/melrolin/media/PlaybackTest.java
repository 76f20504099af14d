/*
 * Drives playback end to end. The service is bound through Host, and a MediaControllerCompat on
 * its session token records every published state in states. Each test inserts a channel and
 * episodes whose audio is a generated WAV, either written to the download directory or served by a
 * local HttpServer. Playback is started from the UI or CommonMethods, then waitFor polls while
 * advancing the main looper. Assertions read the controller state, episode columns, preferences
 * and the player's texts. reached and playedFrom scan the recorded history, since intermediate
 * states can pass between polls.
 */
package com.melrolin.media;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.melrolin.ActivityEpisodeBrowser;
import com.melrolin.ActivityFullscreen;
import com.melrolin.App;
import com.melrolin.CommonMethods;
import com.melrolin.FragmentPlayerLarge;
import com.melrolin.Host;
import com.melrolin.Melrolin;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.media.playback.Playback;
import com.melrolin.utils.CastUtils;
import com.melrolin.utils.Misc;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Playback through PlaybackService as the app binds it, with the real player on WAV files the test writes or serves. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Application app;
    private SharedPreferences prefs;
    private PlaybackService service;
    private MediaControllerCompat controller;
    /**
     * Row id of this test's channel, used as ep_parent for every episode the test inserts.
     */
    private long channel;
    // the database may outlive a test: this test's feed link and episode hashes are its own
    private final String run = "-" + System.nanoTime();
    // The real player runs far faster than real time here, so every published state is kept.
    private final List<PlaybackStateCompat> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        service = Host.bindPlaybackService(app);
        // The controller attaches through PlaybackService's static token, so the service must be
        // bound on the line before.
        controller = new MediaControllerCompat(app, PlaybackService.token);
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state);
            }
        });
        ContentValues ch = new ContentValues();
        ch.put("ch_title", "Chan");
        ch.put("ch_feedlink", "http://127.0.0.1/feed/" + run);
        // The inserted row's URI ends in its _id, which becomes channel.
        channel = Long.parseLong(app.getContentResolver().insert(DB.Channel.CONTENT_URI, ch).getLastPathSegment());
    }

    /** The service ends with its test, as with the app's process on a device, so no player or tick of it runs on. */
    @After
    public void tearDown() {
        if (!service.isDestroyed()) service.onDestroy();
    }

    /** An 8-bit 4 kHz mono WAV. */
    private static byte[] wav(int seconds) {
        // One byte per sample at 4000 samples a second. For example, 900 seconds gives 3,600,000
        // data bytes, which the player shows as 15:00.
        int n = 4000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte RIFF/WAVE header, written little-endian. The RIFF size is 36 + n,
        // the whole file minus its first 8 bytes. The format chunk is 16 bytes. Each packed int
        // holds two 16-bit fields: PCM format and 1 channel, then block align 1 and 8 bits per
        // sample. The sample rate and byte rate are both 4000.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001)
                .putInt(4000).putInt(4000).putInt(0x80001).put("data".getBytes()).putInt(n);
        // The sine is centred on 128, the 8-bit silence level. An amplitude of 60 keeps every
        // sample between 68 and 188.
        for (int i = 0; i < n; i++) b.put((byte) (128 + (int) (60 * Math.sin(i / 5.0))));
        return b.array();
    }

    private long episode(String title, String url, int queue, boolean video) {
        ContentValues ep = new ContentValues();
        ep.put("ep_title", title);
        ep.put("ep_url", url);
        // The run suffix keeps hashes unique even if an earlier test's rows are still in the
        // database.
        ep.put("ep_hash", title + run);
        ep.put("ep_parent", channel);
        // pubtime doubles as the queue place. A place of 0 leaves ep_queue unset, as for the
        // streamed Live episode.
        ep.put("ep_pubtime", queue);
        if (queue > 0) ep.put("ep_queue", queue);
        ep.put("ep_isvideo", video ? 1 : 0);
        return Long.parseLong(app.getContentResolver().insert(DB.Episode.CONTENT_URI, ep).getLastPathSegment());
    }

    private File file(String title, boolean video) {
        // Builds the name from the same URL and hash that download gives the episode. Writing the
        // file and checking later whether it was deleted therefore use one path.
        return new File(App.getInstance().getDownloadDir(),
                Misc.makeFileName("http://127.0.0.1/" + title + (video ? ".mp4" : ".wav"), title + run));
    }

    /** A downloaded episode, in the download queue at the given place. */
    private long download(String title, int queue, int seconds, boolean video) throws IOException {
        long id = episode(title, "http://127.0.0.1/" + title + (video ? ".mp4" : ".wav"), queue, video);
        File f = file(title, video);
        // Creates the download directory if needed before the file is written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), wav(seconds));
        return id;
    }

    private void set(long id, String column, long value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        app.getContentResolver().update(DB.Episode.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
    }

    private long column(long id, String column) {
        try (Cursor c = app.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{column}, "_id = ?",
                new String[]{String.valueOf(id)}, null)) {
            // Returns -1 when no episode has this id.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after 30 seconds of wall time. The failure message carries every
        // recorded state.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; states " + states, System.currentTimeMillis() < end);
            // Advancing the main looper by 10 ms runs posted callbacks and ticks. The real sleep
            // lets the player's own threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private boolean reached(int state) {
        for (PlaybackStateCompat s : states) if (s.getState() == state) return true;
        return false;
    }

    /** Where playback first ran after the given state was published; -1 if it didn't. */
    private long playedFrom(int after) {
        // Returns the position of the first PLAYING state that follows the first occurrence of
        // after. For [BUFFERING, PLAYING at 60000, PLAYING at 61000] with after BUFFERING, it
        // returns 60000.
        boolean seen = false;
        for (PlaybackStateCompat s : states) {
            if (seen && s.getState() == STATE_PLAYING) return s.getPosition();
            seen |= s.getState() == after;
        }
        return -1;
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    private long position() {
        return controller.getPlaybackState().getPosition();
    }

    private void mediaButton(int action, int code) {
        // Delivers the key event the way a headset press reaches the service: as an
        // ACTION_MEDIA_BUTTON intent to onStartCommand.
        service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), 0, 1);
    }

    /** A view of the player shown in the main screen. */
    private static View shown(Melrolin main, int id) {
        // Looks only inside the fragment1 container, so ids repeated elsewhere on the main screen
        // are not matched.
        return main.findViewById(R.id.fragment1).findViewById(id);
    }

    private static String text(Melrolin main, int id) {
        return ((TextView) shown(main, id)).getText().toString();
    }

    @Test
    public void playFromDownloadsControlsSaveAndResume() throws Exception {
        // Two 900-second episodes, queued first and second.
        long one = download("One", 1, 900, false);
        long two = download("Two", 2, 900, false);
        ActivityController<Melrolin> screen = Robolectric.buildActivity(Melrolin.class).setup();
        Melrolin main = screen.get();
        // The mini player opens the medium one.
        shown(main, R.id.linearLayout4).performClick();
        // Lets the fragment change to the medium player finish before its views are used.
        shadowOf(Looper.getMainLooper()).idle();
        // With no cast session the downloads list plays locally.
        assertFalse(CastUtils.castIfConnected(main, CastUtils.getCastContext(main), one));
        CommonMethods.play(main, one, false);
        waitFor(() -> reached(STATE_PLAYING) && "One".equals(text(main, R.id.title)));
        assertEquals(one, Playback.currentId());
        // While playing, the foreground notification carries three actions.
        assertEquals(3, shadowOf(service).getLastForegroundNotification().actions.length);

        shown(main, R.id.playpausebutton).performClick();
        // Pausing saves the position.
        waitFor(() -> state() == STATE_PAUSED && prefs.getLong("lastplayed", 0) == one && column(one, "ep_position") > 0);
        controller.getTransportControls().seekTo(40000);
        waitFor(() -> "00:40".equals(text(main, R.id.textView2)));
        // The total reads 15:00, the 900-second file.
        assertEquals("15:00", text(main, R.id.textView3));
        // A headset "next" press and release is one fast-forward of the default 30 s.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        // 40000 plus the default 30 s step gives 70000. The control row then shows 01:10.
        waitFor(() -> position() == 70000 && "01:10".equals(text(main, R.id.textView2)));
        shown(main, R.id.button2).performClick();
        // button2 moves back 10 s to 60000. The state stays paused throughout.
        waitFor(() -> position() == 60000 && "01:00".equals(text(main, R.id.textView2)));
        assertEquals(STATE_PAUSED, state());
        shown(main, R.id.textView4).performClick();
        // One tap on the speed text raises the speed from 1.0x to 1.2x.
        waitFor(() -> "1.2x".equals(text(main, R.id.textView4)));

        // Back to the mini player; "next" plays the second of the queue, at the new speed.
        shown(main, R.id.linearLayout4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.getTransportControls().sendCustomAction("com.melrolin.SKIP_NEXT", null);
        waitFor(() -> Playback.currentId() == two && "Two".equals(text(main, R.id.title))
                && state() == STATE_PLAYING);
        assertEquals(1.2f, controller.getPlaybackState().getPlaybackSpeed(), 0.01f);
        // Skipping saves the position One was left at, 60000.
        waitFor(() -> column(one, "ep_position") == 60000);
        assertEquals(700, column(one, "ep_listened")); // 6.67 % in hundredths of a percent, steps of 100

        states.clear();
        CommonMethods.play(main, one, false);
        waitFor(() -> Playback.currentId() == one && reached(STATE_PLAYING));
        // Playing One again resumes near its saved 60 s. The 5-second tolerance allows for the
        // player advancing before the state is published.
        assertEquals(60000, playedFrom(STATE_BUFFERING), 5000);
        // "Previous" on the first of the queue starts it again from its beginning.
        controller.getTransportControls().pause();
        waitFor(() -> state() == STATE_PAUSED);
        states.clear();
        controller.getTransportControls().skipToPrevious();
        waitFor(() -> reached(STATE_PLAYING));
        assertEquals(one, Playback.currentId());
        assertEquals(0, playedFrom(STATE_BUFFERING), 5000);

        // Left and opened again, then left again: the player no longer follows the playback.
        screen.pause().stop().restart().resume();
        // Runs whatever the restart posted before the screen is stopped again.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop();
        controller.getTransportControls().sendCustomAction("com.melrolin.SKIP_NEXT", null);
        waitFor(() -> Playback.currentId() == two && state() == STATE_PLAYING);
        // Idling first means any pending update would have reached the screen. A title still
        // reading One therefore shows that none was made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One", text(main, R.id.title));
    }

    @Test
    public void continuousPlayToTheLastEpisodeThenStopsAndDeletesTheDownloads() throws Exception {
        // A synchronous executor runs any work the app enqueues on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        prefs.edit().putBoolean("delete_when_listened", true).commit();
        // The queue's order, not the rows': Two follows One. Two was left 5 s before its end, so it starts over.
        long last = download("Two", 2, 20, false);
        long first = download("One", 1, 20, false);
        set(last, "ep_position", 15000);
        CommonMethods.play(app, first, false);
        // After the last queued episode ends, the player settles paused on Two.
        waitFor(() -> Playback.currentId() == last && state() == STATE_PAUSED);
        // Two had 15000 saved, 5 s before its 20-second end. The first PLAYING after the skip
        // still reports about 0.
        assertEquals(0, playedFrom(STATE_SKIPPING_TO_NEXT), 5000);

        List<Long> deleted = new ArrayList<>();
        waitFor(() -> {
            // Robolectric records started services without running them. Each delete intent is
            // therefore drained here and handed to a fresh ServiceDownload by hand, until both
            // files are gone.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getBooleanExtra("delete", false)) {
                    deleted.add(i.getLongExtra("id", -1));
                    Robolectric.buildService(ServiceDownload.class).create().get().onStartCommand(i, 0, 1);
                }
            }
            return !file("One", false).exists() && !file("Two", false).exists();
        });
        assertTrue(deleted.contains(first) && deleted.contains(last));
    }

    @Test
    public void sleepTimerPausesAfterFifteenMinutes() throws Exception {
        long one = download("One", 1, 1800, false);
        CommonMethods.play(app, one, false);
        waitFor(() -> reached(STATE_PLAYING));
        // Sets the timer's deadline directly, 15 minutes from now.
        Playback.sleep = System.currentTimeMillis() + 15 * 60000;
        // After 14 minutes the deadline has not passed, so playback goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertEquals(STATE_PLAYING, state());
        // Another 62 seconds passes the 15-minute mark with a small margin. The pause that follows
        // resets sleep to Long.MAX_VALUE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals(STATE_PAUSED, state());
        assertEquals(Long.MAX_VALUE, Playback.sleep);
    }

    @Test
    public void browseTreeVoiceSearchOfAStreamSpeedBoundsAndVideo() throws Exception {
        long one = download("One", 1, 30, false);
        long two = download("Two", 2, 30, false);
        long video = download("Clip", 3, 1, true);
        byte[] body = wav(600);
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The episode's URL below reads the port back
        // from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Records each request path, so the test can check that streaming fetched /live.wav
            // from the server.
            requests.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            } catch (IOException stopped) {
                // the player stopped reading
            }
        });
        server.start();
        // Live has a network URL, queue place 0 and no file written.
        long live = episode("Live", "http://127.0.0.1:" + server.getAddress().getPort() + "/live.wav", 0, false);

        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected);
        List<String> ids = new CopyOnWriteArrayList<>();
        List<String> rows = new CopyOnWriteArrayList<>();
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                // Each load replaces the list, so only the latest children are checked.
                ids.clear();
                for (MediaBrowserCompat.MediaItem item : children) ids.add(item.getMediaId());
            }
        });
        // Classic mode and streams are off: no playlist or streams node.
        waitFor(() -> ids.size() >= 3);
        assertEquals(List.of("com.melrolin.media.podcasts", "com.melrolin.media.episodes",
                "com.melrolin.media.downloads"), ids);
        browser.subscribe("com.melrolin.media.downloads", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                rows.clear();
                for (MediaBrowserCompat.MediaItem item : children) rows.add(item.getMediaId() + "=" + item.getDescription().getTitle());
            }
        });
        waitFor(() -> rows.size() >= 2);
        // The downloads node lists One and Two by episode id. The video Clip, queued third, is not
        // among them.
        assertEquals(List.of(one + "=One", two + "=Two"), rows);

        // Voice search finds the episode not downloaded and streams it from its address.
        controller.getTransportControls().playFromSearch("live", null);
        waitFor(() -> Playback.currentId() == live && reached(STATE_PLAYING));
        assertTrue(Playback.songinfo.isStream);
        assertTrue(requests.contains("/live.wav"));

        // Speed: +0.2 steps up to 3.0, then back to 1.0; never below 1.0.
        for (int i = 0; i < 10; i++) controller.getTransportControls().sendCustomAction("com.melrolin.INCREASE_SPEED", null);
        // 1.0 plus ten steps of 0.2 reaches 3.0. At that point canIncreaseSpeed reports false.
        waitFor(() -> Math.abs(Playback.getPlaybackSpeed(app) - 3.0f) < 0.01f);
        assertFalse(Playback.canIncreaseSpeed(app));
        controller.getTransportControls().sendCustomAction("com.melrolin.INCREASE_SPEED", null);
        waitFor(() -> Playback.getPlaybackSpeed(app) == 1.0f);
        controller.getTransportControls().sendCustomAction("com.melrolin.DECREASE_SPEED", null);
        waitFor(() -> Playback.getPlaybackSpeed(app) == 1.0f && !Playback.canDecreaseSpeed(app));

        // A video episode opens VideoPlayer, which stops the audio, resumes at the saved spot and saves on pause.
        set(video, "ep_position", 3000);
        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        CommonMethods.playVideo(main, video, false);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started).setup().get();
        // Opening the video player stops the audio session, which the controller sees as STOPPED.
        waitFor(() -> state() == STATE_STOPPED);
        ModifiedVideoView view = player.findViewById(R.id.videoView1);
        waitFor(() -> shadowOf(view).getOnPreparedListener() != null);
        assertEquals(Uri.fromFile(file("Clip", true)).toString(), shadowOf(view).getVideoURIString());
        // The shadow video view neither loads the file nor prepares it. The test sets a 10-second
        // duration and fires onPrepared itself.
        shadowOf(view).setDuration(10000);
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        // On prepare the view seeks to the saved 3000 and starts.
        assertEquals(3000, view.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        view.seekTo(5000);
        view.pause();
        waitFor(() -> column(video, "ep_position") == 5000);
        // 5000 of 10000 ms is 50 %, which is 5000 in hundredths of a percent, the same unit as the
        // 700 above.
        assertEquals(5000, column(video, "ep_listened"));
        // In external mode another app plays it and this screen closes; its pause keeps the saved spot.
        ActivityController<VideoPlayer> outside = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(started).putExtra("external", true)).setup();
        waitFor(() -> outside.get().isFinishing());
        // Any thread started by the pause, and named with the default Thread- prefix, is joined.
        // The stored position can then be read only after such a thread has ended.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        outside.pause();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(30000);
        assertEquals(5000, column(video, "ep_position"));
        server.stop(0);
    }

    /** An item of the medium player's menu dialog, opened from its menu button when not showing. */
    private static View menuItem(Melrolin main, int id) {
        shadowOf(Looper.getMainLooper()).idle(); // a dismissed menu is removed first
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MediumPlayerMenuDialogFragment");
        // The menu is reopened from its button only when it is missing, has no dialog, or is not
        // showing.
        if (menu == null || menu.getDialog() == null || !menu.getDialog().isShowing()) {
            shown(main, R.id.button7).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MediumPlayerMenuDialogFragment");
        }
        return menu.requireDialog().findViewById(id);
    }

    private static Intent startedActivity(Melrolin main, Class<?> activity) {
        // Drains started activities until one of the given class turns up; the others are
        // discarded. Returns null if none matches.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (activity.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    @Test
    public void playerMenuSpeedEpisodeInfoFullscreenAndRemoveCurrent() throws Exception {
        long one = download("Menu", 1, 900, false);
        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        CommonMethods.play(main, one, false);
        waitFor(() -> reached(STATE_PLAYING));

        shown(main, R.id.linearLayout4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menuItem(main, R.id.playback_speed_increase).performClick();
        menuItem(main, R.id.playback_speed_increase).performClick();
        // Two increases take the speed from 1.0x to 1.4x, shown in both the menu and the player.
        waitFor(() -> "1.4x".equals(((TextView) menuItem(main, R.id.playback_speed)).getText().toString())
                && "1.4x".equals(text(main, R.id.textView4)));
        menuItem(main, R.id.playback_speed_decrease).performClick();
        // One decrease brings the speed back to 1.2.
        waitFor(() -> Math.abs(controller.getPlaybackState().getPlaybackSpeed() - 1.2f) < 0.01f);
        menuItem(main, R.id.playback_speed).performClick();
        // Tapping the speed label resets it to 1.0x.
        waitFor(() -> "1.0x".equals(((TextView) menuItem(main, R.id.playback_speed)).getText().toString())
                && Playback.getPlaybackSpeed(app) == 1.0f);

        menuItem(main, R.id.episode_info).performClick();
        assertEquals(one, startedActivity(main, ActivityEpisodeBrowser.class).getLongExtra("startID", -1));
        // Fullscreen shows the large player; its close ends that screen only.
        menuItem(main, R.id.fullscreen_carmode).performClick();
        ActivityFullscreen full = Robolectric.buildActivity(ActivityFullscreen.class,
                startedActivity(main, ActivityFullscreen.class)).setup().get();
        assertTrue(full.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FragmentPlayerLarge);
        // The close button finishes the fullscreen screen only; the main screen stays open.
        full.findViewById(R.id.close_button).performClick();
        assertTrue(full.isFinishing());
        assertFalse(main.isFinishing());

        // "Remove current" deletes the playing episode's download.
        menuItem(main, R.id.remove_current).performClick();
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (i.getBooleanExtra("delete", false) && i.getLongExtra("id", -1) == one) return true;
            return false;
        });
    }
}
