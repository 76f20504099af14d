/*
 * Drives ServiceDownload end to end under Robolectric against an in-process HTTP server, Media,
 * which serves byte arrays, honours a "bytes=N-" Range and can stall one chosen file half way
 * until its gate latch opens. Each test inserts channel and episode rows through the content
 * provider and calls CommonMethods.download. deliver() then hands the started-service intents to a
 * ServiceDownload instance, building a new one when the last has stopped itself. until() polls a
 * condition while advancing the main looper. onLooper() and handled() synchronise with the
 * service's own command looper, and DownloadCompleted events are gathered by Completed on the
 * EventBus.
 */
package com.melrolin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.utils.Events;
import com.melrolin.utils.Misc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** ServiceDownload runs Download against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsServiceTest {

    /** Serves the test's files, honouring Range; the "slow" one sends half, then waits for the gate. */
    static class Media {
        /**
         * Bound to port 0 on the loopback address so the system picks a free port; url() reads the
         * chosen port back, so every URL must be built after construction.
         */
        final HttpServer server;
        /**
         * Keyed by request path; a path with no entry gets a 404 with no body.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * One entry per request, in arrival order, holding path, Range header and Authorization
         * header, so tests can check the first request's credentials and the offset a resumed
         * download asks for.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        /**
         * The stalled handler thread waits here for the rest of the slow file; tearDown counts it
         * down so a handler still blocked at the end of a test is released.
         */
        final CountDownLatch gate = new CountDownLatch(1);
        /**
         * Path of the file to stall; left null, no request is stalled.
         */
        String slow;

        Media() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each exchange its own thread, so the fast file is still served
            // while the slow one's handler is blocked on the gate.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", this::handle);
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        private void handle(HttpExchange ex) {
            String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
            requests.add(path + " range=" + range + " auth=" + ex.getRequestHeaders().getFirst("Authorization"));
            byte[] body = files.get(path);
            try (OutputStream out = ex.getResponseBody()) {
                if (body == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                // Only the "bytes=N-" form is read: "bytes=150000-" becomes 150000; without the
                // header the body starts at 0.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                // The declared length counts from the requested offset: 300000 bytes resumed at
                // 150000 send 150000 bytes with status 206.
                ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                // Only a request for the slow path that starts at 0 stops at body.length / 2, so
                // 300000 stops at 150000; for any other request half equals from, the first write
                // is empty and there is no wait, so a resumed download is never stalled.
                int half = path.equals(slow) && from == 0 ? body.length / 2 : from;
                out.write(body, from, half - from);
                // Flushed before waiting so the client has the first half and the test can see the
                // file reach exactly that length.
                out.flush();
                if (half > from) gate.await();
                out.write(body, half, body.length - half);
            } catch (Exception ignored) {
                // the client went away
            }
        }
    }

    /**
     * Public, with a public onEvent method, because this EventBus finds handlers by that method
     * name and parameter type; ids is copy-on-write since events arrive on download threads while
     * the test thread reads it.
     */
    public static class Completed {
        final List<Long> ids = new CopyOnWriteArrayList<>();

        public void onEvent(Events.DownloadCompleted e) {
            ids.add(e.downloadId);
        }
    }

    /**
     * Returns the new channel's id, parsed from the URI the insert returns.
     */
    static long channel(Context c, String feedlink) {
        ContentValues cv = new ContentValues();
        cv.put("ch_title", "Show");
        cv.put("ch_feedlink", feedlink);
        return ContentUris.parseId(c.getContentResolver().insert(DB.Channel.CONTENT_URI, cv));
    }

    /**
     * The hash comes from the title, so distinct titles give distinct hashes; with the URL it
     * names the downloaded file in file(). A null queue leaves ep_queue unset.
     */
    static long episode(Context c, long channel, String title, String url, Long queue) {
        ContentValues cv = new ContentValues();
        cv.put("ep_parent", channel);
        cv.put("ep_title", title);
        cv.put("ep_url", url);
        cv.put("ep_hash", "h" + title.hashCode());
        cv.put("ep_pubtime", System.currentTimeMillis());
        cv.put("ep_queue", queue);
        return ContentUris.parseId(c.getContentResolver().insert(DB.Episode.CONTENT_URI, cv));
    }

    /**
     * Returns the column as text, null for SQL NULL, and "no row" when the id is absent, so a
     * missing row never passes an assertNull.
     */
    static String value(Context c, long id, String column) {
        try (Cursor cur = c.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{column}, "_id = ?",
                new String[]{String.valueOf(id)}, null)) {
            return cur.moveToFirst() ? cur.getString(0) : "no row";
        }
    }

    static File file(Context c, long id) {
        // Builds the path from the row's own URL and hash with Misc.makeFileName, the name the
        // test expects the download to be written under.
        return new File(App.getInstance().getDownloadDir(), Misc.makeFileName(value(c, id, "ep_url"), value(c, id, "ep_hash")));
    }

    static void write(File f, int length) throws Exception {
        // Writes length zero bytes, for a file whose size is all that matters.
        Files.write(f.toPath(), new byte[length]);
    }

    /**
     * Gives up after 60 seconds of real time. Each round advances the main looper by 50 ms of
     * virtual time so posted work runs, then sleeps 10 ms so background download threads can
     * progress.
     */
    static void until(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The next command started for ServiceDownload (other services the app starts are skipped). */
    static Intent nextCommand(Application app) {
        Intent i;
        // getNextStartedService removes intents as it returns them, so intents for other services
        // are dropped for good.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (ServiceDownload.class.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // A fixed pattern per seed, so two files differ and a corrupted or shifted write fails
        // assertArrayEquals; for seed 2, index 1 holds 33.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    private Application app;
    private Media media;
    private ServiceController<ServiceDownload> service;
    private final Completed completed = new Completed();
    /**
     * Blocks ServiceDownload's command looper in the second test; tearDown releases it so that
     * thread can end.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * The last start id handed to onStartCommand, which stopped() compares with the service's
     * stopSelf id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // made before two downloads start at once: App.getDownloadDir's check-then-mkdirs can fail for one of two racing threads
        App.getInstance().getDownloadDir();
        media = new Media();
        EventBus.getDefault().register(completed);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(completed);
        media.gate.countDown();
        hold.countDown();
        if (service != null) service.destroy();
        media.server.stop(0);
    }

    /** Hands the commands the app started to ServiceDownload, a new instance once the last one stopped itself. */
    private void deliver() {
        Intent i;
        while ((i = nextCommand(app)) != null) {
            // Once the previous instance stopped itself, a later command goes to a newly created
            // instance, as Android would start one.
            if (service == null || stopped()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(ServiceDownload.class).create();
            }
            // Each command gets a larger start id than the last.
            service.get().onStartCommand(i, 0, ++startId);
        }
    }

    /** As Android decides it: stopSelf() stops the service, stopSelf(id) only when id is the latest start id. */
    private boolean stopped() {
        org.robolectric.shadows.ShadowService s = shadowOf(service.get());
        return s.isStoppedBySelf() && (s.getStopSelfId() == 0 || s.getStopSelfId() == startId);
    }

    /** Posts to ServiceDownload's command looper. */
    private void onLooper(Runnable r) throws Exception {
        // Reads ServiceDownload's private mSecondLooper by reflection, so renaming that field
        // breaks these tests.
        java.lang.reflect.Field looper = ServiceDownload.class.getDeclaredField("mSecondLooper");
        looper.setAccessible(true);
        new android.os.Handler((Looper) looper.get(service.get())).post(r);
    }

    /** Waits until ServiceDownload's command looper has run the commands handed to it. */
    private void handled() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The looper runs posted work in order, so the latch opens only after every command queued
        // before it has been handled.
        onLooper(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    @Test
    public void downloadsTwoEpisodesThenStopsAndResumesTheSlowOneWithRange() throws Exception {
        // 40000 bytes for the fast file; the slow file's 300000 stall at 150000.
        byte[] fastBytes = bytes(40000, 1), slowBytes = bytes(300000, 2);
        media.files.put("/fast.mp3", fastBytes);
        media.files.put("/slow.mp3", slowBytes);
        media.slow = "/slow.mp3";
        long ch = channel(app, media.url("/feed.xml"));
        // The credentials are stored for the feed's URL; the check on the first request's
        // Authorization header shows they are sent for that feed's episodes.
        Misc.savePodcastCredentials(app, media.url("/feed.xml"), "user", "secret");
        long fast = episode(app, ch, "Fast", media.url("/fast.mp3"), null);
        long slow = episode(app, ch, "Slow", media.url("/slow.mp3"), null);

        // Both commands are queued before deliver(), so one service instance receives both.
        CommonMethods.download(app, fast);
        CommonMethods.download(app, slow);
        deliver();

        until("fast one done", () -> completed.ids.contains(fast));
        assertNull(value(app, fast, "ep_error"));
        assertArrayEquals(fastBytes, Files.readAllBytes(file(app, fast).toPath()));
        assertEquals(String.valueOf(fastBytes.length), value(app, fast, "ep_size"));
        until("slow one half way", () -> file(app, slow).length() == slowBytes.length / 2);
        // While running, ep_error holds the app's downloading string and ep_size already holds the
        // full length.
        assertEquals(app.getString(R.string.downloading), value(app, slow, "ep_error"));
        assertEquals(String.valueOf(slowBytes.length), value(app, slow, "ep_size"));
        // Both rows were inserted with a null queue and have been given one.
        assertTrue(value(app, slow, "ep_queue") != null && value(app, fast, "ep_queue") != null);
        assertTrue(media.requests.get(0).endsWith("auth=Basic dXNlcjpzZWNyZXQ="));

        // The progress notification sums the running downloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the slow download is still running, so the summed progress is 150000 of 300000.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20790);
        assertEquals(slowBytes.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(slowBytes.length / 2, n.extras.getInt(Notification.EXTRA_PROGRESS));

        // Stop it as the Downloads tab does, then let the server go on: the rest is dropped.
        Intent stop = new Intent(app, ServiceDownload.class);
        stop.putExtra("stop", true);
        stop.putExtra("id", slow);
        app.startService(stop);
        deliver();
        // The stop must be handled before the gate opens, so the bytes the server goes on to send
        // are dropped instead of completing the file.
        handled();
        media.gate.countDown();
        until("cancelled", () -> "cancelled".equals(value(app, slow, "ep_error")));
        // The file's length at cancellation is the offset the resumed request must ask for.
        long partial = file(app, slow).length();
        assertTrue(partial < slowBytes.length);
        // Only the fast download raised DownloadCompleted; the cancelled one did not.
        assertEquals(1, completed.ids.size());

        // Media serves a request starting past 0 without stalling, so the resumed download
        // completes and must ask for bytes from the partial length on.
        CommonMethods.download(app, slow);
        deliver();
        until("slow one done", () -> completed.ids.contains(slow));
        assertNull(value(app, slow, "ep_error"));
        assertArrayEquals(slowBytes, Files.readAllBytes(file(app, slow).toPath()));
        assertTrue(media.requests.toString(), media.requests.contains("/slow.mp3 range=bytes=" + partial + "- auth=Basic dXNlcjpzZWNyZXQ="));
    }

    @Test
    public void aDownloadAskedForAsTheLastOneEndsIsNotDropped() throws Exception {
        // First stalls at 100000 of its 200000 bytes; second is small and never stalls.
        media.files.put("/first.mp3", bytes(200000, 3));
        media.files.put("/second.mp3", bytes(30000, 4));
        media.slow = "/first.mp3";
        long ch = channel(app, media.url("/feed.xml"));
        long first = episode(app, ch, "First", media.url("/first.mp3"), null);
        long second = episode(app, ch, "Second", media.url("/second.mp3"), null);
        CommonMethods.download(app, first);
        deliver();
        handled();
        until("first one half way", () -> file(app, first).length() == 100000);

        // The second command waits in the looper while the first download ends.
        onLooper(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        CommonMethods.download(app, second);
        deliver();
        media.gate.countDown();
        until("first one done", () -> completed.ids.contains(first));
        // The first download has ended, but the queued second command carries a newer start id, so
        // the service must not count as stopped.
        assertFalse(stopped());
        hold.countDown();
        until("second one done", () -> completed.ids.contains(second));
        // With both done and no command waiting, the service has stopped itself for its latest
        // start id.
        assertTrue(stopped());
    }

    @Test
    public void queueValuesAndFailuresAreWrittenToTheRow() throws Exception {
        long ch = channel(app, media.url("/feed.xml"));
        // All three URLs are missing on the server, so each download that is attempted fails with
        // a 404.
        long queued = episode(app, ch, "Queued", media.url("/missing.mp3"), 5_000_000L);
        long appended = episode(app, ch, "Appended", media.url("/missing2.mp3"), null);
        long onTop = episode(app, ch, "OnTop", media.url("/missing3.mp3"), null);

        // Recorded before the downloads so time-based queue and history values can be checked
        // against it.
        long before = System.currentTimeMillis();
        CommonMethods.download(app, queued);
        CommonMethods.download(app, appended);
        deliver();
        until("both failed", () -> String.valueOf(value(app, appended, "ep_error")).startsWith("HTTP 404")
                && String.valueOf(value(app, queued, "ep_error")).startsWith("HTTP 404"));
        // A queue value set before downloading is kept.
        assertEquals("5000000", value(app, queued, "ep_queue"));
        // A row with no queue value is given one no earlier than the download call, and ep_history
        // is set the same way.
        assertTrue(Long.parseLong(value(app, appended, "ep_queue")) >= before);
        assertTrue(Long.parseLong(value(app, appended, "ep_history")) >= before);

        // "New downloads on top": 0x20000 below the smallest queue value.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("downloads_top", true)
                .putBoolean("require_wifi_always", true).commit();
        CommonMethods.download(app, onTop);
        deliver();
        until("refused", () -> app.getString(R.string.core_reason_wifi_required).equals(value(app, onTop, "ep_error")));
        // With the smallest queue value at 5000000, the new row gets 5000000 − 131072 = 4868928.
        assertEquals(String.valueOf(5_000_000L - 0x20000), value(app, onTop, "ep_queue"));
        // Only the two 404 requests were made: the Wi-Fi-only preference refused the third before
        // it went out, and its ep_size stays unset.
        assertEquals(2, media.requests.size());
        assertTrue(completed.ids.isEmpty());
        assertNull(value(app, onTop, "ep_size"));
    }
}
