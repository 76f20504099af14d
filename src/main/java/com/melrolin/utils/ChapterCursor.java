/*
 * Counts an episode's chapter rows once, in the constructor, and keeps only that count. Chapters
 * added later are not seen by an existing instance.
 */
package com.melrolin.utils;

import android.content.Context;
import android.database.Cursor;

import com.melrolin.database.DB;

/**
 * The chapters of one episode: the rows of the chapter table whose cp_ep is the episode's hash.
 */
public class ChapterCursor {

    private int mCount;

    public ChapterCursor(String hash, Context context) {
        // A null hash, or a null cursor, leaves mCount at 0, so hasChapters returns false.
        if (hash == null) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(DB.Chapter.CONTENT_URI,
                new String[]{"cp_st"}, "cp_ep = ?", new String[]{hash}, null);
        if (cursor != null) {
            mCount = cursor.getCount();
            cursor.close();
        }
    }

    public boolean hasChapters() {
        return mCount > 0;
    }
}
