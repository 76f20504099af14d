/*
 * Turns parsed channels, episodes and chapters into content-provider rows. Channel writes are
 * static one-shot calls. Episodes and their chapters are collected per instance by batchEpisode
 * and written together by writeEpisodeBatch, which must run after all entries are queued and which
 * empties both batches. The sanitizing converters also rewrite titles on the objects passed to
 * them.
 */
package com.melrolin.parser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.melrolin.database.Channel;
import com.melrolin.database.DB;
import com.melrolin.database.Episode;
import com.melrolin.database.PodloveSimpleChapters;
import com.melrolin.utils.Misc;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class DatabaseWriter{
	private Context mContext;
	/**
	 * Pending episode rows, kept in feed order until writeEpisodeBatch sorts and may trim them.
	 */
	private List<ContentValues> mEpisodeBatch = new LinkedList<>();
	private List<ContentValues> mChapterBatch = new LinkedList<>();

	public DatabaseWriter(Context context){
		mContext = context;
	}

	//sanitize
	private static ContentValues getContentValuesAndSanitize(Channel chan){
		ContentValues cv = new ContentValues();
		if (chan.title != null)
			chan.title = chan.title.replaceAll("\\p{Cntrl}", "").trim();
		cv.put("_id", chan.id);
		cv.put("ch_title", chan.title);
		cv.put("ch_description", chan.description);
		cv.put("ch_feedlink", chan.feedlink);
		cv.put("ch_weblink", chan.weblink);
		cv.put("ch_imageurl", chan.imageurl);
		cv.put("ch_etag", chan.etag);
		return cv;
	}

	private static void insertChan(Context context, Channel chan){
		ContentValues cv = getContentValuesAndSanitize(chan);
		// The id is nulled so the provider assigns one, and the new id is read back from the last
		// path segment of the returned URI.
		cv.putNull("_id");
		Uri chanUri = context.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
		chan.id = Long.valueOf(chanUri.getLastPathSegment());
	}

	private static void updateChan(Context context, Channel chan){
		ContentValues cv = getContentValuesAndSanitize(chan);
		context.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "ch_feedlink = ?", new String[]{chan.feedlink});
	}

	static void writeChan(Context context, Channel chan){
		if (chan.id == -1)
			insertChan(context, chan);
		else
			updateChan(context, chan);
	}

	static void writeLastChecked(Context context, Channel chan){
		ContentValues cv = new ContentValues(2);
		// Records a successful check and clears any stack trace stored by an earlier failure.
		cv.put("ch_lastcheck", System.currentTimeMillis());
		cv.putNull("ch_stacktrace");
		context.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "ch_feedlink = ?", new String[]{chan.feedlink});
	}

	static void writeParseError(Context context, String feedLink, Exception e){
		// Marks a failure: the etag is cleared, the last check is set to -1 and the exception is
		// stored Base64-serialized.
		ContentValues cv = new ContentValues(3);
		cv.putNull("ch_etag");
		cv.put("ch_lastcheck", -1);
		cv.put("ch_stacktrace", Misc.serializeToBase64(e));
		context.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "ch_feedlink = ?", new String[]{feedLink});
	}

	void batchEpisode(Episode e, final Channel chan){
		ContentValues ev = getContentValuesAndSanitize(e);
		// An episode is dropped without notice if it is not a podcast, has no enclosures, or its
		// first enclosure has no URL.
		if (e.isPodcast() && !e.enclosures.isEmpty()){
			Episode.Enclosure enc = e.enclosures.iterator().next();

			if (TextUtils.isEmpty(enc.url))
				return;

			ev.put("ep_isvideo", enc.isVideo ? 1 : 0);
			ev.put("ep_size", enc.size);
			ev.put("ep_url", enc.url);
			ev.put("ep_type", enc.type);
			ev.put("ep_splaylist", 1);
			// The hash identifies the episode: the feed link plus the guid, or the feed link plus
			// the enclosure URL when the guid is empty. Chapter rows link to the episode through
			// this hash.
			ev.put("ep_hash", Misc.md5(TextUtils.isEmpty(e.guid) ? chan.feedlink + enc.url : chan.feedlink + e.guid));

			if(e.chapters.size() > 0)
				mChapterBatch.addAll(getContentValuesAndSanitize
						(e.chapters, ev.getAsString("ep_hash")));

			mEpisodeBatch.add(new ContentValues(ev));
		}

	}

	int writeEpisodeBatch(final int limit) throws Exception {
		// An empty batch is an error, so a feed without podcast episodes fails the parse.
		if (mEpisodeBatch.isEmpty())
			throw new Exception("feed contains no podcasts");

		// parent id, used for trimming to the cache limit afterwards
		String feedAsParent = mEpisodeBatch.get(0).getAsString("ep_parent");

		ContentResolver resolver = mContext.getContentResolver();

		//prefilter
		if (limit > 0) {
			// Sorts the rows newest first by pubtime.
			Collections.sort(mEpisodeBatch, new Comparator<ContentValues>() {
				@Override
				public int compare(ContentValues lhs, ContentValues rhs) {
					long lhsPubtime = lhs.getAsLong("ep_pubtime"),
					rhsPubtime = rhs.getAsLong("ep_pubtime");
					return rhsPubtime < lhsPubtime ? -1 : rhsPubtime > lhsPubtime ? 1 : 0;
				}
			});

			Set<Long> set = new HashSet<Long>();
			for (ContentValues item : mEpisodeBatch) {
				set.add(item.getAsLong("ep_pubtime"));
			}

			// Trims only when there are at least limit distinct pubtimes and limit rows. With
			// limit 3, pubtimes 50, 40, 40, 30, 20 give 4 distinct values, so the rows 50, 40, 40
			// are kept. If all pubtimes are equal, every row is kept.
			if (set.size() >= limit && mEpisodeBatch.size() >= limit)
				mEpisodeBatch = mEpisodeBatch.subList(0, limit);

			set.clear();
		}

		int newEp = resolver.bulkInsert(DB.Episode.CONTENT_URI, mEpisodeBatch.toArray(new ContentValues[mEpisodeBatch.size()]));
		mEpisodeBatch.clear();
		try {
			// A constraint violation on the chapter rows is ignored, so the episode count is still
			// returned.
			resolver.bulkInsert(DB.Chapter.CONTENT_URI, mChapterBatch.toArray(new ContentValues[mChapterBatch.size()]));
		} catch (SQLiteConstraintException e) {
		}

		mChapterBatch.clear();

		// delete episodes older than the cache limit
		if (limit > 0) {
			Cursor c = resolver.query(DB.Episode.CONTENT_URI,
					new String[]{" DISTINCT(ep_pubtime) AS ep_pubtime"},
					"ep_parent = ?", new String[]{feedAsParent},
					"ep_pubtime DESC");

			// Position limit-1 holds the limit-th newest distinct pubtime. With limit 3 and stored
			// pubtimes 50, 40, 30, 20 it is 30, so only the row at 20 is deleted. With fewer
			// distinct values than limit, nothing is deleted.
			if (c.moveToPosition(limit - 1))
				resolver.delete(DB.Episode.CONTENT_URI, "ep_parent = ? AND ep_pubtime < ?",
						new String[]{feedAsParent, c.getString(c.getColumnIndex("ep_pubtime"))});
			c.close();
		}

		return newEp;
	}

	private static ContentValues getContentValuesAndSanitize(Episode e){
		ContentValues cv = new ContentValues();
		if (e.title != null)
			e.title = e.title.replaceAll("\\p{Cntrl}", "").trim();
		cv.put("ep_title", e.title);
		cv.put("ep_description", e.description);
		cv.put("ep_parent", e.parent);
		cv.put("ep_pubtime", e.pubtime);
		// The payment link is HTML-decoded on the episode itself as well as in the stored row.
		e.flattr = Html.fromHtml(e.flattr).toString();
		cv.put("ep_payment", e.flattr);
		cv.put("ep_dur", e.duration);
		return cv;
	}

	private static List<ContentValues> getContentValuesAndSanitize(Set<PodloveSimpleChapters> chapters, String episode_hash){
		List<ContentValues> chapterValues = new LinkedList<>();
		ContentValues cv;
		for(PodloveSimpleChapters chapter : chapters){
			cv = new ContentValues();
			if (chapter.title != null)
				chapter.title = chapter.title.replaceAll("\\p{Cntrl}", "").trim();
			cv.put("cp_ep", episode_hash);
			cv.put("cp_tt", chapter.title);
			cv.put("cp_st", chapter.time);
			cv.put("cp_lk", chapter.link);
			cv.put("cp_im", chapter.imageurl);
			chapterValues.add(cv);
		}
		return chapterValues;
	}
}
