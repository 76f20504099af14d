package com.melrolin.monet;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.ListView;

import com.melrolin.App;
import com.melrolin.adapters.DownloadsAdapter;
import com.melrolin.database.DB;
import com.melrolin.utils.AppExecutors;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test data of the monet tests, written through the app's provider; waiting for the app's disk thread. */
final class MonetDb {
    private static int channels;

    static long channel(Context context, String feed) {
        ContentValues ch = new ContentValues();
        ch.put("ch_title", "Show");
        ch.put("ch_feedlink", feed != null ? feed : "http://127.0.0.1/feed" + (++channels));
        Uri uri = context.getContentResolver().insert(DB.Channel.CONTENT_URI, ch);
        return Long.parseLong(uri.getLastPathSegment());
    }

    static void episode(Context context, long channel, int n, String column, int value) {
        ContentValues ep = new ContentValues();
        ep.put(column, value);
        ep.put("ep_title", "Episode " + n);
        ep.put("ep_parent", channel);
        ep.put("ep_hash", "hash" + n);
        ep.put("ep_url", "http://127.0.0.1/e" + n + ".mp3");
        context.getContentResolver().insert(DB.Episode.CONTENT_URI, ep);
    }

    /** A queued download as the Downloads list shows it (FragmentDownloads' query). */
    static DownloadsAdapter.ViewHolder downloadRow(Activity host) {
        episode(host, channel(host, null), 1, "ep_queue", 1);
        DownloadsAdapter adapter = DownloadsAdapter.getInstance(host);
        adapter.changeCursor(host.getContentResolver().query(DB.Episode.CONTENT_URI, null, "ep_queue IS NOT NULL", null, null));
        return (DownloadsAdapter.ViewHolder) adapter.getView(0, null, new ListView(host)).getTag();
    }

    /** App keeps its preference store in a static field that outlives a test: start from an empty one. */
    static void freshPrefs(Context context) {
        App.getSharedPreferences(context).edit().clear().commit();
    }

    /** Lets the tasks queued on the app's single disk thread run to their end. */
    static void drainDiskIO() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AppExecutors.getInstance().getDiskIO().execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("disk thread stuck");
    }
}
