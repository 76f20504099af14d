/*
 * Builds the list of playable audio episodes for a media browser client off the main thread and
 * delivers it through the Result given to the constructor. In classic mode it selects non-video
 * episodes with ep_playlist set, ordered by that column. Otherwise it selects those with ep_queue
 * set, ordered by the downloads filter, or by ep_queue when the filter gives no order. Each row
 * becomes a playable item whose media id is its _id. onPostExecute sends the list, which is empty
 * when the cursor is null or has no rows.
 */
package com.melrolin.media.playback;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.melrolin.Filter;
import com.melrolin.database.DB;
import com.melrolin.settings.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaItemLoader extends AsyncTask<Void, Void, Void> {
    private List<MediaBrowserCompat.MediaItem> list;
    private Context context;
    /**
     * sendResult is called once, in onPostExecute, after the background query finishes.
     */
    private MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result;

    public MediaItemLoader(Context context, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result){
        this.context = context;
        this.result = result;
        list = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Cursor cursor = null;
        String where;
        String sort;
        // The chosen column is used both as the IS NOT NULL test and in the sort.
        if (PrefUtils.getClassicMode(context)) {
            where = "ep_playlist";
            sort = "ep_playlist" + " ASC";
        } else {
            Filter downloadedFilter = Filter
                    .FilterFactory
                    .getFilter(Filter.FilterFactory.type.downloads, context);
            sort = downloadedFilter.getOrder(null);
            // An empty or null order from the filter falls back to queue position ascending.
            if (TextUtils.isEmpty(sort)) {
                sort = "ep_queue" + " ASC";
            }
            where = "ep_queue";
        }
        // Rows whose ep_isvideo is NULL are also left out, since comparing NULL with "1" in SQL
        // yields NULL rather than true.
        cursor = context.getContentResolver().query(
                DB.Episode.CONTENT_URI,
                null,
                where + " IS NOT NULL AND " +
                        "ep_isvideo" + " != ?",
                new String[] {"1"},
                sort);
        while (cursor != null && cursor.moveToNext()) {
            MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder()
                    .setMediaId(cursor.getString(cursor.getColumnIndex("_id")))
                    .setTitle(cursor.getString(cursor.getColumnIndex("ep_title")))
                    .setDescription(cursor.getString(cursor.getColumnIndex("ep_description")))
                    .setSubtitle(cursor.getString(cursor.getColumnIndex("ch_title")));

            try {
                // A null image URL makes Uri.parse throw; the catch swallows it, so the item is
                // still added, only without an icon.
                descriptionBuilder.setIconUri(Uri.parse(cursor.getString(cursor.getColumnIndex("ch_imageurl"))));
            } catch (Exception e) {
            }

            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                    descriptionBuilder.build(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            list.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }

        return null;
    }
    @Override
    protected void onPostExecute(Void v) {
        result.sendResult(list);
    }
}
