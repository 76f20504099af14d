/*
 * Covers app-level behaviour under Robolectric with a test WorkManager installed: refresh
 * scheduling and the maintenance job, OPML import, the first-run EULA, importing data from the
 * separate free app, the feed blacklist, and the feed validator page. Rows are created through the
 * app's content provider, and results are read back with helpers shared with FeedsRefreshTest. The
 * free-app import reads from FreeExport, a ContentProvider registered in the test under the
 * authority that Bridge queries, backed by a SQLite file and a download file made in the cache
 * directory.
 */
package com.melrolin;

import static com.melrolin.FeedsRefreshTest.one;
import static com.melrolin.FeedsRefreshTest.rows;
import static com.melrolin.FeedsRefreshTest.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.melrolin.backup.Backup;
import com.melrolin.blacklist.FeedsBlacklistManager;
import com.melrolin.database.DB;
import com.melrolin.settings.PrefUtils;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.subscribe.SubscribeUtils;
import com.melrolin.subscribe.search.SearchSeries;
import com.melrolin.utils.AppExecutors;
import com.melrolin.utils.Misc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scheduling, OPML import, first run, import from the free app, blacklist, validator page. */
@RunWith(RobolectricTestRunner.class)
public class FeedsAppTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installs the test WorkManager so the scheduling code can enqueue work and the test can
        // query it by unique name.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Host.bindPlaybackService(app);
    }

    private WorkInfo.State state(String uniqueName) throws Exception {
        // Returns the state of the last work under the unique name, or null when none was ever
        // enqueued.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    private void subscribed(String... links) {
        for (String link : links) {
            ContentValues cv = new ContentValues();
            cv.put("ch_feedlink", link);
            // Titles are "t " plus the link; the import test checks that a channel already present
            // keeps its title.
            cv.put("ch_title", "t " + link);
            app.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
        }
    }

    /** Interval setting schedules, "never" stops; power-connect queues a refresh; maintenance drops orphans. */
    @Test
    public void scheduling() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_refresh", "2hr").commit();
        // An interval value enqueues the unique periodic work, and "never" cancels it.
        Automatics.schedule(app);
        assertEquals(WorkInfo.State.ENQUEUED, state("periodicw"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_refresh", "never").commit();
        Automatics.schedule(app);
        assertEquals(WorkInfo.State.CANCELLED, state("periodicw"));

        // Connecting power enqueues the unique "refresh" work.
        new Automatics.PowerConnectReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(WorkInfo.State.ENQUEUED, state("refresh"));

        ContentValues ep = new ContentValues();
        ep.put("ep_url", "http://example.org/kept.mp3");
        ep.put("ep_hash", "h1");
        app.getContentResolver().insert(DB.Episode.CONTENT_URI, ep);
        File dir = App.getInstance().getDownloadDir();
        dir.mkdirs();
        // This file's name matches an episode row, so maintenance keeps it; the orphan has no row
        // and the cached file is in the external cache, so both go.
        File kept = new File(dir, Misc.makeFileName("http://example.org/kept.mp3", "h1"));
        File orphan = new File(dir, "h2.mp3");
        File cached = new File(app.getExternalCacheDir(), "stale.png");
        for (File f : new File[]{kept, orphan, cached}) assertTrue(f.createNewFile());
        ServiceMaintenance.enqueueWork(app);
        // Waits for the enqueued maintenance work before checking the files.
        settle();
        assertTrue(kept.exists());
        assertFalse(orphan.exists());
        assertFalse(cached.exists());
    }

    /** An OPML file with two outlines subscribes two feeds with their settings. */
    @Test
    public void opmlImport() throws Exception {
        String opml = "<?xml version='1.0' encoding='UTF-8'?><opml xmlns:pk=\"melrolin\" version=\"2.0\"><body>"
                + "<outline text=\"group\"><outline xmlUrl=\"http://example.org/a.xml\" pk:autodownload=\"1\" pk:cachelimit=\"5\" pk:notify=\"1\"/></outline>"
                + "<OUTLINE type=\"rss\" xmlUrl=\"feed://example.org/b.xml\"/></body></opml>";
        int count = new Backup(app).importOPMLFile(new ByteArrayInputStream(opml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, count);
        // The pk attributes land in ch_autod, ch_climit and ch_notif; the feed without them has
        // all three empty.
        assertEquals("[http://example.org/a.xml|1|5|1, http://example.org/b.xml|||]", rows(DB.Channel.CONTENT_URI,
                "ch_feedlink || '|' || ifnull(ch_autod, '') || '|' || ifnull(ch_climit, '') || '|' || ifnull(ch_notif, '')", "1").toString());
    }

    /** A fresh install shows the EULA; accepting subscribes the defaults, rejecting closes the app. */
    @Test
    public void firstRunShowsEula() throws Exception {
        // no network: the refresh of the defaults stops before going out
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // On a fresh install the main screen starts the welcome screen for a result.
        ActivityController<Melrolin> main = Robolectric.buildActivity(Melrolin.class).setup();
        ShadowActivity.IntentForResult eula = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(ActivityWelcome.class.getName(), eula.intent.getComponent().getClassName());
        assertEquals(ActivityWelcome.REQUEST_ID, eula.requestCode);

        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class, eula.intent).setup().get();
        // button2 accepts; the result is then handed back to the main screen, which subscribes the
        // default feeds with the need_refresh title.
        welcome.findViewById(R.id.button2).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(ActivityWelcome.EULA_ACCEPT, shadowOf(welcome).getResultCode());
        shadowOf(main.get()).receiveResult(eula.intent, ActivityWelcome.EULA_ACCEPT, null);
        settle();
        assertEquals(Arrays.asList("https://feeds.megaphone.fm/stuffyoumissedinhistoryclass", "https://feeds.megaphone.fm/stuffyoushouldknow"),
                rows(DB.Channel.CONTENT_URI, "ch_feedlink", "ch_title = '" + app.getString(R.string.need_refresh) + "'"));
        assertFalse(main.get().isFinishing());

        // Both preference stores are cleared so the next launch counts as a fresh install again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        App.getSharedPreferences(app).edit().clear().commit();
        Melrolin fresh = Robolectric.buildActivity(Melrolin.class).setup().get();
        ShadowActivity.IntentForResult eula2 = shadowOf(fresh).getNextStartedActivityForResult();
        ActivityWelcome welcome2 = Robolectric.buildActivity(ActivityWelcome.class, eula2.intent).setup().get();
        // button1 rejects, and the main screen finishes once it gets that result.
        welcome2.findViewById(R.id.button1).performClick();
        assertEquals(ActivityWelcome.EULA_REJECT, shadowOf(welcome2).getResultCode());
        shadowOf(fresh).receiveResult(eula2.intent, ActivityWelcome.EULA_REJECT, null);
        assertTrue(fresh.isFinishing());
    }

    /** The first-run EULA after a process restore into its screen: nothing has started WorkManager yet. */
    @Test
    public void eulaAcceptStartsWorkManagerOnDemand() throws Exception {
        // Clears the WorkManager instance that setUp installed, so accepting the EULA must
        // initialise it itself before enqueueing the single refresh.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        welcome.findViewById(R.id.button2).performClick();
        assertEquals(ActivityWelcome.EULA_ACCEPT, shadowOf(welcome).getResultCode());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh").get().size());
    }

    /** Stands for the free app's export provider (another program): lists a database and a download and serves their bytes. */
    public static class FreeExport extends ContentProvider {
        /**
         * Set by the test before the provider is registered; both files live in the app's cache
         * directory.
         */
        static File db, download;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"file", "type"});
            // The first row carries the total byte count as text under the type "size", which
            // sizeOfDataInFreeVersion returns.
            c.addRow(new Object[]{String.valueOf(db.length() + download.length()), "size"});
            c.addRow(new Object[]{download.getName(), "download"});
            c.addRow(new Object[]{db.getName(), "database"});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // A first path segment of "database" opens the database file; any other path opens the
            // download.
            return ParcelFileDescriptor.open("database".equals(uri.getPathSegments().get(0)) ? db : download,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The free app's channels, episodes and downloads are merged; a channel already here takes its episodes. */
    @Test
    public void importFromFreeVersion() throws Exception {
        subscribed("http://example.org/shared");
        // The one existing channel's id, which the free app's matching channel must reuse.
        long shared = Long.parseLong(one(DB.Channel.CONTENT_URI, "_id", "1"));
        File tmp = app.getCacheDir();
        FreeExport.db = new File(tmp, "free.db");
        FreeExport.download = new File(tmp, "h9.mp3");
        try (FileOutputStream out = new FileOutputStream(FreeExport.download)) { out.write(new byte[1234]); }
        SQLiteDatabase free = SQLiteDatabase.openOrCreateDatabase(FreeExport.db, null);
        free.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY, ch_title TEXT, ch_feedlink TEXT)");
        free.execSQL("CREATE TABLE episode (_id INTEGER PRIMARY KEY, ep_title TEXT, ep_parent INTEGER, ep_hash TEXT, ep_url TEXT)");
        free.execSQL("INSERT INTO channel VALUES (7, 'Shared', 'http://example.org/shared'), (8, 'Other', 'http://example.org/other')");
        // Episode 1 belongs to the shared channel, episode 2 to a new one, and episode 3 to
        // channel 99, which does not exist.
        free.execSQL("INSERT INTO episode VALUES (1, 'e1', 7, 'h7', 'http://x/1.mp3'), (2, 'e2', 8, 'h8', 'http://x/2.mp3'), (3, 'lost', 99, 'h0', 'http://x/0.mp3')");
        free.close();
        // Registers FreeExport under the authority Bridge reads from.
        Robolectric.setupContentProvider(FreeExport.class, "ait.podka.export.data");

        assertEquals(FreeExport.db.length() + 1234, new Bridge(app).sizeOfDataInFreeVersion());
        List<String> progress = new ArrayList<>();
        // Three progress messages come through the callback during the import.
        new Bridge(app).importFromFreeVersion(progress::add);
        assertEquals(3, progress.size());
        long other = Long.parseLong(one(DB.Channel.CONTENT_URI, "_id", "ch_feedlink = 'http://example.org/other'"));
        // e1 joins the existing channel, which keeps its own title; e2 gets the newly made "Other"
        // channel; the episode with no channel is not imported.
        assertEquals("[e1|" + shared + "|t http://example.org/shared, e2|" + other + "|Other]",
                rows(DB.Episode.CONTENT_URI, "ep_title || '|' || ep_parent || '|' || ch_title", "1").toString());
        // The download is copied into the download directory under its own name, all 1234 bytes.
        assertEquals(1234, new File(App.getInstance().getDownloadDir(), "h9.mp3").length());
    }

    /** A blacklist blocks subscribing, imports and search rows, and offers to remove a subscribed feed it matches. */
    @Test
    public void blacklist() throws Exception {
        subscribed("http://bad.example.org/feed", "http://good.example.org/feed");
        ActivitySubscribe activity = Robolectric.buildActivity(ActivitySubscribe.class).setup().get();
        try {
            // the empty item between commas and the trailing comma add no entry (one would match every feed)
            FeedsBlacklistManager.INSTANCE.initialize(app, "bad.example,, worse.example,");
            settle();
            // The subscribed feed matching "bad.example" is recorded for removal; the good one is
            // not.
            assertEquals("[http://bad.example.org/feed]", String.valueOf(PrefUtils.getBlacklistedFeedsToBeRemoved(app)));
            // Subscribing to a feed matching an entry is refused.
            assertFalse(SubscribeUtils.subscribe(app, "http://worse.example/x"));
            // An OPML outline matching the blacklist is skipped, so the import counts none.
            assertEquals(0, new Backup(app).importOPMLFile(new ByteArrayInputStream(
                    "<opml><body><outline xmlUrl=\"http://bad.example.org/2\"/></body></opml>".getBytes(StandardCharsets.UTF_8))));
            SearchSeries bad = new SearchSeries(), fine = new SearchSeries();
            bad.url = "http://bad.example.org/s";
            fine.url = "http://fine.example.org/s";
            List<SearchSeries> found = new ArrayList<>(Arrays.asList(bad, fine));
            // Removes matching search results from the list in place.
            FeedsBlacklistManager.filterSearchSeries(found);
            assertTrue(found.size() == 1 && found.get(0) == fine);

            FeedsBlacklistManager.checkPendingContentRemoval(activity);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Waits for a no-op task on that executor pool before checking that the flagged
            // channel is gone.
            AppExecutors.getInstance().getThreads(1).submit(() -> { }).get();
            assertEquals("[http://good.example.org/feed]", rows(DB.Channel.CONTENT_URI, "ch_feedlink", "1").toString());
            // Once the removal is done, the pending list is cleared to null.
            assertNull(PrefUtils.getBlacklistedFeedsToBeRemoved(app));
        } finally {
            // The manager is a shared INSTANCE, so an empty list is set back for later tests.
            FeedsBlacklistManager.INSTANCE.initialize(app, "");
        }
    }

    /** The validator page gets the feed URL as one encoded query value. */
    @Test
    public void validateFeedLoadsValidatorUrl() {
        Intent intent = new Intent(app, ActivityValidateFeed.class).setData(Uri.parse("http://127.0.0.1:8080/feed?a=1&b=2"));
        ActivityValidateFeed activity = Robolectric.buildActivity(ActivityValidateFeed.class, intent).setup().get();
        // The ?, & and = in the feed URL are percent-encoded, so the whole URL stays one value of
        // the validator's url parameter.
        assertEquals("http://feed1.w3.org/check.cgi?url=http%3A%2F%2F127.0.0.1%3A8080%2Ffeed%3Fa%3D1%26b%3D2",
                shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
    }
}
