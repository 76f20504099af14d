/*
 * Exercises the podcast content provider through the application's ContentResolver under
 * Robolectric, using the same Filter objects the list screens build their queries from. Every test
 * starts from setUp, which bulk-inserts two channels, one of them listed twice, and keeps their
 * row ids in a and b. The tests then add episodes and tags under those ids and check counts,
 * joins, ordering, cascading deletes and change notifications. The helper channel builds a channel
 * row and episode builds an episode row. idOf finds a channel's id by its feed link, and count
 * returns a query's row count and closes the cursor.
 */
package com.melrolin.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melrolin.Filter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** The provider as the app calls it: through the ContentResolver, with the fragments' Filter queries. */
@RunWith(RobolectricTestRunner.class)
public class PodProviderTest {
    private Context ctx;
    private ContentResolver cr;
    /**
     * Row ids of the Alpha and Beta channels, set in setUp. They serve as ep_parent for episodes
     * and as tg_feed for tags.
     */
    private long a, b;

    private static ContentValues channel(String feed, String title) {
        ContentValues cv = new ContentValues();
        cv.put("ch_feedlink", feed);
        cv.put("ch_title", title);
        return cv;
    }

    private static ContentValues episode(long parent, String hash, long pubtime) {
        ContentValues cv = new ContentValues();
        cv.put("ep_parent", parent);
        cv.put("ep_hash", hash);
        cv.put("ep_title", "ep " + hash);
        cv.put("ep_pubtime", pubtime);
        // Every episode starts with ep_splaylist set to 1. The second test nulls it for one
        // episode, and that changes both the channel's new count and the episode list.
        cv.put("ep_splaylist", 1);
        return cv;
    }

    private long idOf(String feed) {
        // Reads the first row without checking moveToFirst, so the feed must already exist.
        // setUp's duplicate insert leaves one row per link, so there is a single id to find.
        Cursor c = cr.query(DB.Channel.CONTENT_URI, new String[]{"_id"}, "ch_feedlink = ?", new String[]{feed}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private int count(Uri uri, String selection, String... args) {
        // A null projection asks for all columns; only the number of rows is used.
        Cursor c = cr.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        // the OPML import / default feeds path: one feed twice
        assertEquals(2, cr.bulkInsert(DB.Channel.CONTENT_URI, new ContentValues[]{
                channel("http://a/feed", "Alpha"), channel("http://b/feed", "Beta"), channel("http://a/feed", "Alpha")}));
        a = idOf("http://a/feed");
        b = idOf("http://b/feed");
    }

    @Test
    public void insertReturnsRowUriAndBulkInsertCountsOnlyNewRows() {
        Uri uri = cr.insert(DB.Channel.CONTENT_URI, channel("http://c/feed", "Gamma"));
        // insert returns a row URI whose last path segment is the new channel's _id, the same id a
        // query by feed link finds.
        assertEquals(idOf("http://c/feed"), Long.parseLong(uri.getLastPathSegment()));
        // a refresh: one hash twice in the batch, then the same feed again with one new episode
        assertEquals(2, cr.bulkInsert(DB.Episode.CONTENT_URI, new ContentValues[]{
                episode(a, "h1", 100), episode(a, "h2", 200), episode(a, "h1", 100)}));
        // Only h3 is new here, because h1 is already stored for this channel. The count is
        // therefore 1, and Alpha ends with h1, h2 and h3, which the next line checks as 3.
        assertEquals(1, cr.bulkInsert(DB.Episode.CONTENT_URI, new ContentValues[]{
                episode(a, "h1", 100), episode(a, "h3", 300)}));
        assertEquals(3, count(DB.Episode.CONTENT_URI, "ep_parent = ?", String.valueOf(a)));
    }

    @Test
    public void podcastsAndEpisodesQueriesOfTheFragments() {
        cr.bulkInsert(DB.Episode.CONTENT_URI, new ContentValues[]{
                episode(a, "h1", 100), episode(a, "h2", 200), episode(b, "h3", 300)});
        ContentValues played = new ContentValues();
        played.putNull("ep_splaylist");
        // Nulling ep_splaylist on h1 is what the later assertions depend on. Alpha keeps two
        // episodes but only one of them counts as new, and h1 drops out of the episode list.
        cr.update(DB.Episode.CONTENT_URI, played, "ep_hash = ?", new String[]{"h1"});

        Filter podcasts = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, ctx);
        podcasts.setCurrentSelection(1); // latest episode first
        Cursor c = cr.query(podcasts.getUri(), podcasts.getProjection(), podcasts.getSelection(),
                podcasts.getSelectionArgs(), podcasts.getOrder(null));
        // Both channels come back. Beta is first because its latest episode (300) is newer than
        // Alpha's latest (200).
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Beta", c.getString(c.getColumnIndexOrThrow("ch_title")));
        c.moveToNext();
        assertEquals("Alpha", c.getString(c.getColumnIndexOrThrow("ch_title")));
        // ch_count counts both of Alpha's episodes, while ch_newcount counts only h2, which still
        // has ep_splaylist set.
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("ch_count")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("ch_newcount")));
        // ch_leptime is Alpha's newest pubtime, 200 from h2.
        assertEquals(200, c.getLong(c.getColumnIndexOrThrow("ch_leptime")));
        c.close();

        Filter episodes = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, ctx);
        // With order 2 the rows run newest first: h3 at 300, then h2 at 200. h1, whose
        // ep_splaylist was cleared, is absent.
        c = cr.query(episodes.getUri(), episodes.getProjection(), episodes.getSelection(),
                episodes.getSelectionArgs(), episodes.getOrder(2));
        List<String> rows = new ArrayList<>();
        long firstId = -1;
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndexOrThrow("ep_title")) + "/" + c.getString(c.getColumnIndexOrThrow("ch_title")));
            // Keeps the _id of the first joined row, h3, to check below that the join exposes the
            // episode's id and not the channel's.
            if (firstId == -1) firstId = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        c.close();
        assertEquals("[ep h3/Beta, ep h2/Alpha]", rows.toString());
        // a bare _id is the episode's
        c = cr.query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(firstId)}, null);
        c.moveToFirst();
        assertEquals("h3", c.getString(c.getColumnIndexOrThrow("ep_hash")));
        c.close();
    }

    @Test
    public void deletingAChannelRemovesItsEpisodesAndTags() {
        cr.bulkInsert(DB.Episode.CONTENT_URI, new ContentValues[]{episode(a, "h1", 100), episode(b, "h2", 200)});
        for (long id : new long[]{a, b}) {
            ContentValues tag = new ContentValues();
            tag.put("tg_feed", id);
            tag.put("tg_name", "news");
            cr.insert(DB.Tag.CONTENT_URI, tag);
        }
        // The delete reports one channel row. The following counts show that a's episodes and tag
        // rows went with it.
        assertEquals(1, cr.delete(DB.Channel.CONTENT_URI, "_id = ?", new String[]{String.valueOf(a)}));
        assertEquals(0, count(DB.Episode.CONTENT_URI, "ep_parent = ?", String.valueOf(a)));
        assertEquals(0, count(DB.Tag.CONTENT_URI, "tg_feed = ?", String.valueOf(a)));
        // b's episode and tag remain, so each tag join still finds exactly one row named "news".
        assertEquals(1, count(DB.Episode.CONTENT_URI_W_TAGS, "tg_name = ?", "news"));
        assertEquals(1, count(DB.Channel.CONTENT_URI_W_TAGS, "tg_name = ?", "news"));
    }

    @Test
    public void anEpisodeWriteNotifiesChannelAndEpisodeLists() {
        cr.bulkInsert(DB.Episode.CONTENT_URI, new ContentValues[]{episode(a, "h1", 100)});
        ShadowContentResolver shadow = shadowOf(cr);
        // Drops the notifications from setUp and the bulk insert, so only the update's
        // notifications are checked.
        shadow.getNotifiedUris().clear();
        ContentValues cv = new ContentValues();
        cv.put("ep_listened", 10000);
        cr.update(DB.Episode.CONTENT_URI, cv, "ep_hash = ?", new String[]{"h1"});
        List<Uri> notified = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri n : shadow.getNotifiedUris()) notified.add(n.uri);
        // The message lists every notified URI, so a failure shows what was sent instead.
        assertTrue(notified.toString(), notified.contains(DB.Episode.CONTENT_URI));
        assertTrue(notified.toString(), notified.contains(DB.Channel.CONTENT_URI));
        assertTrue(notified.toString(), notified.contains(DB.Episode.CONTENT_URI_W_TAGS));
    }
}
