/*
 * Persists playback progress for an episode on the disk executor: records it as last played in
 * preferences and writes position, duration and a listened figure to its episode row.
 */
package com.melrolin.media.playback;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melrolin.database.DB;
import com.melrolin.utils.AppExecutors;

public class TrackSaver {
    private final ContentResolver res;
    private final SharedPreferences prefs;

    public TrackSaver(Context context) {
        this.res = context.getContentResolver();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void save(long id, long position, long duration) {
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            prefs.edit().putLong("lastplayed", id).apply();
            ContentValues cv = new ContentValues();
            cv.put("ep_position", position);
            cv.put("ep_dur", duration);
            // The percentage is rounded, then scaled by 100: position 30000 of duration 120000
            // gives 25, stored as 2500.
            cv.put("ep_listened", (int)(Math.round(((((double)position / (double)duration) * 100))) * 100L));
            res.update(DB.Episode.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
        });
    }
}
