/*
 * Turns a feed link into a subscription. Validation and the blacklist check run on the caller's
 * thread. The disk executor then looks for a channel row with that link, inserts one if none
 * exists, posts SubscribedToSeries and starts a refresh. A true result only means the request was
 * accepted; the insert happens later, in the background.
 */
package com.melrolin.subscribe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrolin.R;
import com.melrolin.RefreshWorker;
import com.melrolin.blacklist.FeedsBlacklistManager;
import com.melrolin.database.DB;
import com.melrolin.parser.ParserFactory;
import com.melrolin.utils.AppExecutors;
import com.melrolin.utils.Events;

import de.greenrobot.event.EventBus;

/**
 * Subscribing to a feed link: a channel row titled need_refresh, then a refresh of the feeds
 * still waiting for their first parse.
 */
public class SubscribeUtils {

	public interface SubscribeListener {
		void onSubscribe(String url, boolean subscribed);
	}

	/**
	 * Validates the link and subscribes off the main thread.
	 *
	 * @return false when the link is invalid or blacklisted
	 */
	public static boolean subscribe(Context context, String url) {
		final String feedlink;
		try {
			feedlink = ParserFactory.validateLink(url).toString();
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (!FeedsBlacklistManager.canImportFeed(feedlink))
			return false;
		// The background task keeps the application context, so an Activity passed in is not held
		// after it closes.
		final Context appContext = context.getApplicationContext();
		AppExecutors.getInstance().getDiskIO().execute(() -> {
			Cursor c = appContext.getContentResolver().query(DB.Channel.CONTENT_URI, new String[]{"_id"},
					"ch_feedlink = ?", new String[]{feedlink}, null);
			boolean subscribed = c.moveToFirst();
			c.close();
			// A second subscribe to the same link inserts no new row, but the event and the
			// refresh still run.
			if (!subscribed) {
				ContentValues cv = new ContentValues();
				cv.put("ch_feedlink", feedlink);
				cv.put("ch_title", appContext.getString(R.string.need_refresh));
				appContext.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
			}
			EventBus.getDefault().post(new Events.SubscribedToSeries(feedlink));
			RefreshWorker.run(appContext, true);
		});
		return true;
	}
}
