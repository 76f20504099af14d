/*
 * Resolves a spoken query to one episode id off the main thread and plays it through the
 * controller's transport controls. A blank query simply calls play. Otherwise the trimmed text,
 * wrapped in %, is matched with LIKE against episode and channel titles. Video episodes are left
 * out, and the newest by ep_pubtime wins.
 */
package com.melrolin.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

import com.melrolin.database.DB;

/**
 * Voice search ("play ..."): finds the newest audio episode whose title or podcast title holds
 * the spoken words and plays it through the session; an empty query resumes the last episode.
 */
public class AutoSearchEngine {
    private final Context context;
    private final MediaControllerCompat controller;

    public AutoSearchEngine(Context context, MediaControllerCompat controller) {
        this.context = context.getApplicationContext();
        this.controller = controller;
    }

    public void performSearch(final String query) {
        // A query made only of spaces counts as empty, so playback resumes instead of a search
        // that would match every title.
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(query.trim())) {
            controller.getTransportControls().play();
            return;
        }
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... voids) {
                // For example, " news " becomes "%news%". Any % or _ the user says becomes a LIKE
                // wildcard.
                String like = "%" + query.trim() + "%";
                Cursor c = context.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"_id"},
                        "(ep_title LIKE ? OR ch_title LIKE ?) AND ep_isvideo != ?",
                        new String[]{like, like, "1"},
                        "ep_pubtime DESC");
                Long id = null;
                if (c != null) {
                    if (c.moveToFirst()) {
                        id = c.getLong(0);
                    }
                    c.close();
                }
                return id;
            }

            @Override
            protected void onPostExecute(Long id) {
                // A null id, from no match or no cursor, leaves playback untouched.
                if (id != null) {
                    controller.getTransportControls().playFromMediaId(String.valueOf(id), null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
