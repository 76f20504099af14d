/*
 * Holds one channel row in public fields. The id constructor fills them from the content provider
 * with a single-row query; the no-argument constructor leaves them at their defaults.
 */
package com.melrolin.database;

import android.content.Context;
import android.database.Cursor;

/**
 * A channel row as the parsers and DatabaseWriter use it. id is -1 while the channel is not
 * stored yet.
 */
public class Channel {
	public long id = -1;
	public String title, description, feedlink, weblink, imageurl, etag;
	public int cachelimit;
	// The last refresh failed: a stored exception or ch_lastcheck -1.
	public boolean isError;

	public Channel(long id, Context context) {
		// If no row matches, every field keeps its default and id stays -1.
		load(context, "_id = ?", String.valueOf(id));
	}

	/** A channel not stored yet (id -1); ParserFactory fills it from the feed link. */
	public Channel() {
	}

	private void load(Context context, String selection, String arg) {
		Cursor c = context.getContentResolver().query(DB.Channel.CONTENT_URI, null, selection, new String[]{arg}, null);
		if (c == null)
			return;
		if (c.moveToFirst()) {
			id = c.getLong(c.getColumnIndexOrThrow("_id"));
			title = c.getString(c.getColumnIndexOrThrow("ch_title"));
			description = c.getString(c.getColumnIndexOrThrow("ch_description"));
			feedlink = c.getString(c.getColumnIndexOrThrow("ch_feedlink"));
			weblink = c.getString(c.getColumnIndexOrThrow("ch_weblink"));
			imageurl = c.getString(c.getColumnIndexOrThrow("ch_imageurl"));
			etag = c.getString(c.getColumnIndexOrThrow("ch_etag"));
			cachelimit = c.getInt(c.getColumnIndexOrThrow("ch_climit"));
			// Example: a NULL stack trace with ch_lastcheck 1000 gives false, while a stored stack
			// trace or a ch_lastcheck of -1 gives true.
			isError = !c.isNull(c.getColumnIndexOrThrow("ch_stacktrace"))
					|| c.getLong(c.getColumnIndexOrThrow("ch_lastcheck")) == -1;
		}
		// Reached whether or not a row matched, so the cursor is closed on both paths.
		c.close();
	}
}
