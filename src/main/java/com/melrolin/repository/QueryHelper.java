/*
 * Answers small questions about channels and episodes through the content resolver. The feed list
 * reads rows directly, and every other check goes through count. count asks for a single COUNT(*)
 * column under a selection and reads its first row. A null cursor gives an empty list or 0, so
 * callers see false or zero rather than an error when the provider returns nothing.
 */
package com.melrolin.repository;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melrolin.database.DB;

import java.util.ArrayList;
import java.util.List;

/**
 * Small counts and checks over the app's data, through the content resolver.
 */
public class QueryHelper {

	public static List<String> getSubscriptionsFeeds(Context context) {
		List<String> feeds = new ArrayList<>();
		Cursor c = context.getContentResolver().query(DB.Channel.CONTENT_URI, new String[]{"ch_feedlink"}, null, null, null);
		if (c == null)
			return feeds;
		// Column 0 is the only projected column, so each row adds one channel's feed link; no
		// channels gives an empty list.
		while (c.moveToNext())
			feeds.add(c.getString(0));
		c.close();
		return feeds;
	}

	public static boolean isSubscribed(Context context, String feedUrl) {
		// String.valueOf turns a null feedUrl into the text "null", so the query still runs with a
		// bound argument and simply finds no match.
		return count(context, DB.Channel.CONTENT_URI, "ch_feedlink = ?", new String[]{String.valueOf(feedUrl)}) > 0;
	}

	public static boolean isDownloadLocked(Context context, long episodeId) {
		return count(context, DB.Episode.CONTENT_URI, "_id = ? AND ep_is_download_locked = 1", new String[]{String.valueOf(episodeId)}) > 0;
	}

	public static int getNumberOfSubscriptions(Context context) {
		return count(context, DB.Channel.CONTENT_URI, null, null);
	}

	public static int getNumberOfEpisodesInStreamsPlaylist(Context context) {
		return count(context, DB.Episode.CONTENT_URI, "ep_playlist IS NOT NULL", null);
	}

	public static int getNumberOfEpisodesWithPlayProgress(Context context) {
		return count(context, DB.Episode.CONTENT_URI, "ep_listened > 0", null);
	}

	private static int count(Context context, Uri uri, String selection, String[] args) {
		Cursor c = context.getContentResolver().query(uri, new String[]{"COUNT(*)"}, selection, args, null);
		if (c == null)
			return 0;
		// moveToFirst is false on a cursor with no rows, which is read as a count of 0 rather than
		// an error.
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return n;
	}
}
