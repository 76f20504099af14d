/*
 * Runs the subscribe and refresh paths end to end against a real local HTTP server that serves
 * feed bodies from a map. Each test registers bodies on that server, drives the subscribe screens,
 * RefreshWorker or FeedManager.parse directly, then calls settle so queued disk-IO and main-looper
 * work finishes before it reads the results back through the content provider. setUp must run
 * first: WorkManager needs its test setup, and the playback service must be bound before any
 * activity starts. Expected rows come back sorted by the queried column, so the asserted lists are
 * in alphabetical order.
 */
package com.melrolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.melrolin.database.DB;
import com.melrolin.databinding.FragmentSubscribeSubscribeBinding;
import com.melrolin.parser.FeedManager;
import com.melrolin.subscribe.ActivityExternalSubscriber;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.subscribe.FragmentSubscribe;
import com.melrolin.utils.AppExecutors;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Subscribing by URL or melrolin:// link, refreshing, and the parsing rules under them. */
@RunWith(RobolectricTestRunner.class)
public class FeedsRefreshTest {

    /**
     * Channel header shared by the RSS bodies; the description is entity-escaped markup, which the
     * first test expects stored as plain "About rss".
     */
    static final String RSS_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\""
            + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\" xmlns:psc=\"http://podlove.org/simple-chapters\">"
            + "<channel><title>Rss Show</title><link>http://example.org/</link><description>About &lt;b&gt;rss&lt;/b&gt;</description>"
            + "<itunes:image href=\"http://example.org/cover.png\"/>";
    /**
     * Three dated items whose durations exercise three formats: 1:02:03 is 3723 s (3723000 ms), a
     * bare 95 is 95000 ms and 5:07 is 307000 ms; only r2 carries chapters.
     */
    static final String RSS_ITEMS = item("r1", "Mon, 01 Jan 2024 10:00:00 +0000", "<itunes:duration>1:02:03</itunes:duration>")
            + item("r2", "Tue, 02 Jan 2024 10:00:00 +0000", "<itunes:duration>95</itunes:duration><psc:chapters version=\"1.2\">"
            + "<psc:chapter start=\"00:00:00.000\" title=\"Intro\"/><psc:chapter start=\"00:01:30.500\" title=\"Main\" href=\"http://example.org/m\"/></psc:chapters>")
            + item("r3", "Wed, 03 Jan 2024 10:00:00 +0000", "<itunes:duration>5:07</itunes:duration>");
    /**
     * Two Atom entries with "Z" timestamps and enclosure links but no duration, so their stored
     * duration is 0.
     */
    static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom Show</title>"
            + "<link href=\"http://example.org/atom\"/><subtitle>About atom</subtitle>"
            + entry("a1", "2024-02-01T10:00:00Z") + entry("a2", "2024-02-02T10:00:00Z") + "</feed>";

    /**
     * Each item gets an enclosure, and the parse tests treat that as required: a feed without
     * enclosures counts as a failure.
     */
    static String item(String id, String date, String extra) {
        return "<item><title>" + id + " title</title><guid>" + id + "</guid><pubDate>" + date + "</pubDate>"
                + "<enclosure url=\"http://example.org/" + id + ".mp3\" length=\"1000\" type=\"audio/mpeg\"/>" + extra + "</item>";
    }

    /**
     * The enclosure is an Atom link with rel="enclosure"; the third test strips these with a regex
     * to produce a feed with no episodes.
     */
    static String entry(String id, String date) {
        return "<entry><title>" + id + " title</title><id>" + id + "</id><updated>" + date + "</updated><summary>s</summary>"
                + "<link rel=\"enclosure\" href=\"http://example.org/" + id + ".mp3\" length=\"500\" type=\"audio/mpeg\"/></entry>";
    }

    /** path -> body, ETag (304 on a match), Basic auth under /private. */
    static class FeedServer {
        /**
         * Concurrent because tests write bodies from the test thread while handler threads read
         * them.
         */
        final Map<String, String> bodies = new ConcurrentHashMap<>();
        /**
         * Each entry is the path plus the If-None-Match header, recorded as "null" when it is
         * absent; access is synchronized because handlers run on pool threads.
         */
        final List<String> requests = new ArrayList<>();
        final HttpServer server;

        FeedServer() throws Exception {
            // Port 0 lets the OS pick a free port, so url() must read it back from the bound
            // address.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                String body = bodies.get(path);
                // The ETag is derived from the current body, so changing a body changes its tag,
                // and a missing body has no tag and never gets a 304.
                String etag = body == null ? null : "\"" + body.hashCode() + "\"";
                synchronized (requests) { requests.add(path + " " + ex.getRequestHeaders().getFirst("If-None-Match")); }
                int code = body == null ? 404 : 200;
                // Authorization is checked before the ETag, so a request under /private without
                // the matching Basic credentials gets 401 even when its tag would match.
                if (path.startsWith("/private") && !("Basic " + java.util.Base64.getEncoder().encodeToString(
                        "ann:secret".getBytes(StandardCharsets.UTF_8))).equals(ex.getRequestHeaders().getFirst("Authorization")))
                    code = 401;
                else if (etag != null && etag.equals(ex.getRequestHeaders().getFirst("If-None-Match")))
                    code = 304;
                // Only a 200 carries bytes; for 304, 401 and 404 the length of -1 below tells the
                // server to send no body.
                byte[] out = code == 200 ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
                if (etag != null) ex.getResponseHeaders().add("ETag", etag);
                ex.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "application/xml");
                // The length must match out, which is empty on any code other than 200.
                ex.sendResponseHeaders(code, code == 200 ? out.length : -1);
                ex.getResponseBody().write(out);
                ex.close();
            });
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }
    }

    /** Waits for the disk-IO thread; WorkManager starts work from the main looper. */
    static void settle() throws Exception {
        // Each round queues a marker on the disk-IO executor, waits up to 30 s for it to run, then
        // drains the main looper; three rounds let work that hops between the two finish, such as
        // a looper callback that queues disk work.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AppExecutors.getInstance().getDiskIO().execute(done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> rows(Uri uri, String column, String where) {
        List<String> out = new ArrayList<>();
        // The rows are ordered by the requested column, and a where of "1" selects every row.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, where, null, column)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    static String one(Uri uri, String column, String where) {
        List<String> all = rows(uri, column, where);
        // Uses the where clause as the failure message, so a miscount names the query that
        // returned it.
        assertEquals(where, 1, all.size());
        return all.get(0);
    }

    Application app;
    FeedServer srv;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must run before anything enqueues work, or WorkManager has no test instance to hand out.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        // Without this, binding to the playback service during activity setup would have no binder
        // to receive.
        Host.bindPlaybackService(app);
        srv = new FeedServer();
    }

    @After
    public void tearDown() {
        srv.server.stop(0);
    }

    private void subscribeThroughRssTab(ActivitySubscribe activity, String url, String user, String pass) throws Exception {
        Fragment rssTab = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentSubscribe) rssTab = f;
        FragmentSubscribeSubscribeBinding b = FragmentSubscribeSubscribeBinding.bind(rssTab.requireView());
        b.feedUrlEditText.setText(url);
        // The checkbox state follows user alone, so a null user subscribes without credentials.
        b.passwordProtectedFeedCheckBox.setChecked(user != null);
        if (user != null) {
            b.usernameEditText.setText(user);
            b.passwordEditText.setText(pass);
        }
        // The click only starts the subscription; settle waits for the fetch and the database
        // writes it queues.
        b.button1.performClick();
        settle();
    }

    /** RSS tab subscribes two feeds (one protected); refresh-all adds one, notifies, downloads; 304 adds none. */
    @Test
    public void subscribeByUrlThenRefresh() throws Exception {
        // Served under /private, so this feed loads only if the credentials typed in the form
        // reach the request.
        srv.bodies.put("/private/rss", RSS_HEAD + RSS_ITEMS + "</channel></rss>");
        srv.bodies.put("/atom", ATOM);
        ActivitySubscribe activity = Robolectric.buildActivity(ActivitySubscribe.class).setup().get();
        subscribeThroughRssTab(activity, srv.url("/private/rss"), "ann", "secret");
        subscribeThroughRssTab(activity, srv.url("/atom"), null, null);

        // Both channels exist after subscribing, which shows that the protected feed was
        // authenticated.
        assertEquals("[Atom Show, Rss Show]", rows(DB.Channel.CONTENT_URI, "ch_title", "1").toString());
        // Concatenates episode title, channel title and duration in ms; Atom entries have no
        // duration and store 0.
        assertEquals("[a1 title|Atom Show|0, a2 title|Atom Show|0, r1 title|Rss Show|3723000, r2 title|Rss Show|95000, r3 title|Rss Show|307000]",
                rows(DB.Episode.CONTENT_URI, "ep_title || '|' || ch_title || '|' || ep_dur", "1").toString());
        // The chapter start times come back in ms: 00:01:30.500 gives 90 s plus 500 ms, which is
        // 90500.
        assertEquals("[0|Intro, 90500|Main]", rows(DB.Chapter.CONTENT_URI, "cp_st || '|' || cp_tt", "1").toString());
        // The description has its decoded tags removed, and the image comes from itunes:image.
        assertEquals("About rss|http://example.org/cover.png", one(DB.Channel.CONTENT_URI,
                "ch_description || '|' || ch_imageurl", "ch_title = 'Rss Show'"));

        // a fourth item and a repeated one
        srv.bodies.put("/private/rss", RSS_HEAD + item("r4", "Thu, 04 Jan 2024 10:00:00 +0000", "") + RSS_ITEMS
                + item("r1", "Mon, 01 Jan 2024 10:00:00 +0000", "") + "</channel></rss>");
        // Turns on notifications and auto-download for every channel, and the matching global
        // preferences, so new episodes should trigger both.
        ContentValues cv = new ContentValues();
        cv.put("ch_notif", 1);
        cv.put("ch_autod", 1);
        app.getContentResolver().update(DB.Channel.CONTENT_URI, cv, null, null);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notifications", true).putBoolean("auto_download", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Refreshes every channel. Atom's body is unchanged, so any new episode can only come from
        // the RSS feed.
        RefreshWorker.run(app);
        settle();
        // The count goes from five to six: r4 is added, and both the repeated r1 and the re-served
        // items are recognized as existing.
        assertEquals(6, rows(DB.Episode.CONTENT_URI, "_id", "1").size());
        // Only the one new episode is flagged, not the ones already known.
        assertEquals("1", one(DB.Episode.CONTENT_URI, "count(*)", "ep_splaylist = 1"));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Rss Show", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Melrolin.ACTION_EPISODES, shadowOf(shown.get(0).contentIntent).getSavedIntent().getAction());
        // Auto-download starts the service once, for r4's id with the download flag set; the null
        // that follows shows there was no second start.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(one(DB.Episode.CONTENT_URI, "_id", "ep_title = 'r4 title'"), String.valueOf(download.getLongExtra("id", -1)));
        assertTrue(download.getBooleanExtra("download", false));
        assertNull(shadowOf(app).getNextStartedService());

        // unchanged: 304 to the stored ETags
        srv.requests.clear();
        RefreshWorker.run(app);
        settle();
        // Both channels now send the ETag they stored, and the server answers 304, so nothing is
        // parsed again.
        assertEquals(2, srv.requests.stream().filter(r -> !r.endsWith(" null")).count());
        assertEquals(6, rows(DB.Episode.CONTENT_URI, "_id", "1").size());
        // A 304 is not recorded as an error: no channel has a negative last check or a stack
        // trace.
        assertEquals("[]", rows(DB.Channel.CONTENT_URI, "_id", "ch_lastcheck < 0 OR ch_stacktrace IS NOT NULL").toString());
    }

    /** A melrolin:// link opens the RSS form with the feed URL; subscribing closes it. */
    @Test
    public void melrolinLinkSubscribes() throws Exception {
        srv.bodies.put("/atom", ATOM);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("melrolin://" + srv.url("/atom")));
        assertEquals(ActivityExternalSubscriber.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<ActivityExternalSubscriber> c = Robolectric.buildActivity(ActivityExternalSubscriber.class, view).setup();
        FragmentSubscribeSubscribeBinding b = FragmentSubscribeSubscribeBinding.bind(
                c.get().getSupportFragmentManager().findFragmentById(R.id.linearLayout1).requireView());
        assertEquals(srv.url("/atom"), b.feedUrlEditText.getText().toString());
        b.button1.performClick();
        settle();
        // A successful subscription finishes the external subscriber activity.
        assertTrue(c.get().isFinishing());
        assertEquals("Atom Show", one(DB.Channel.CONTENT_URI, "ch_title", "1"));
    }

    /** HTML, 404 or no enclosures mark only that channel with an error; a good parse clears it. */
    @Test
    public void failuresAreRecordedOnTheChannel() throws Exception {
        srv.bodies.put("/page.html", "<html><body><p>not a feed</p></body></html>");
        srv.bodies.put("/atom", ATOM);
        // Inserts channels with only a link and the placeholder title, as a pending subscription
        // would have.
        for (String link : new String[]{srv.url("/page.html"), srv.url("/missing"), srv.url("/atom")}) {
            ContentValues cv = new ContentValues();
            cv.put("ch_feedlink", link);
            cv.put("ch_title", app.getString(R.string.need_refresh));
            app.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
        }
        // The missing path returns 404 and the HTML page parses as no feed, so each should fail on
        // its own without stopping the Atom channel.
        RefreshWorker.run(app, true);
        settle();
        // Sorted by link, so "/missing" comes before "/page.html"; failed channels get a last
        // check of -1 plus a stack trace.
        assertEquals("[" + srv.url("/missing") + ", " + srv.url("/page.html") + "]", rows(DB.Channel.CONTENT_URI, "ch_feedlink",
                "ch_lastcheck = -1 AND ch_stacktrace IS NOT NULL").toString());
        assertEquals("Atom Show", one(DB.Channel.CONTENT_URI, "ch_title", "ch_lastcheck > 0"));

        // The same link now serves a valid feed, so reparsing it should rename the channel and
        // clear its error.
        srv.bodies.put("/page.html", ATOM.replace("Atom Show", "Fixed"));
        // FeedManager.parse returns 2 here, which is the number of entries in the feed.
        assertEquals(2, FeedManager.parse(app, srv.url("/page.html")));
        assertNull(one(DB.Channel.CONTENT_URI, "ch_stacktrace", "ch_title = 'Fixed'"));
        // Removes every enclosure link, leaving entries that cannot become episodes.
        srv.bodies.put("/atom", ATOM.replaceAll("<link rel=\"enclosure\"[^>]*>", ""));
        // With no enclosures the parse yields 0 episodes and records an error on the channel, even
        // though the request succeeded.
        assertEquals(0, FeedManager.parse(app, srv.url("/atom")));
        assertNotNull(one(DB.Channel.CONTENT_URI, "ch_stacktrace", "ch_title = 'Atom Show'"));
    }

    /** The channel's cache limit keeps only the newest episodes. */
    @Test
    public void cacheLimitKeepsNewest() throws Exception {
        srv.bodies.put("/rss", RSS_HEAD + RSS_ITEMS + "</channel></rss>");
        ContentValues cv = new ContentValues();
        cv.put("ch_feedlink", srv.url("/rss"));
        // Caps the channel at two episodes; the feed serves three.
        cv.put("ch_climit", 2);
        app.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
        assertEquals(2, FeedManager.parse(app, srv.url("/rss")));
        // r1 has the oldest pubDate, so it is the one left out.
        assertEquals("[r2 title, r3 title]", rows(DB.Episode.CONTENT_URI, "ep_title", "1").toString());
    }

    /** Threads started since before that wait idle for a pool's next task. */
    static long idlePoolThreads(Set<Thread> before) {
        // Counts threads started after the snapshot whose stack is blocked in
        // LinkedBlockingQueue.take, which is how an idle worker of a fixed or single-thread pool
        // waits; the server's cached pool waits on a SynchronousQueue and is not counted.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey())
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(LinkedBlockingQueue.class.getName())
                && f.getMethodName().equals("take"))).count();
    }

    /** A refresh pass leaves none of its pool's threads waiting behind it. */
    @Test
    public void refreshPassReleasesItsThreads() throws Exception {
        srv.bodies.put("/atom", ATOM);
        ContentValues cv = new ContentValues();
        cv.put("ch_feedlink", srv.url("/atom"));
        app.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
        settle();
        // Snapshotting after the first settle keeps the disk-IO and server threads that already
        // exist out of the count.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RefreshWorker.run(app);
        settle();
        assertEquals("Atom Show", one(DB.Channel.CONTENT_URI, "ch_title", "1"));
        // Pool shutdown is asynchronous, so the test polls for up to 30 s before asserting.
        long deadline = System.currentTimeMillis() + 30000;
        while (idlePoolThreads(before) > 0 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals(0, idlePoolThreads(before));
    }

    /** Atom times: "Z" is UTC in any device zone; a time just ahead of now falls back to the formats after it. */
    @Test
    public void atomDates() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone far from UTC makes a "Z" time read as local time land five hours off, so that
        // misreading would fail the test.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String today = day.format(new Date());
            // Puts a2 at the last second of today at offset -12:00, which is later than the
            // current time, so the full timestamp is not used and the test expects the date part
            // alone.
            srv.bodies.put("/atom", ATOM.replace("2024-02-02T10:00:00Z", today + "T23:59:59-1200"));
            ContentValues cv = new ContentValues();
            cv.put("ch_feedlink", srv.url("/atom"));
            app.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
            assertEquals(2, FeedManager.parse(app, srv.url("/atom")));
            // a1 is 2024-02-01T10:00:00 UTC (1706781600000 ms); a2 is expected to be midnight of
            // today in the GMT+05:00 default zone.
            assertEquals("[a1 title|1706781600000, a2 title|" + day.parse(today).getTime() + "]",
                    rows(DB.Episode.CONTENT_URI, "ep_title || '|' || ep_pubtime", "1").toString());
        } finally {
            // Restored in finally because the default zone is JVM-wide and would leak into later
            // tests.
            TimeZone.setDefault(zone);
        }
    }
}
