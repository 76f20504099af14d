/*
 * Serves the app's SQLite tables through a content provider. A UriMatcher maps each path to a
 * code. query reads either from a table or from derived subqueries that add joined and computed
 * columns. insert, bulkInsert, update and delete write only to the four base tables. Every write
 * that changes rows calls notifyChanged, which notifies each URI whose rows could depend on the
 * written table, so cursors registered by query refresh.
 */
package com.melrolin.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The app's data: channels, episodes, tags and chapters, under DB.AUTHORITY. Projection,
 * selection and sort order are used as the callers pass them (sort orders may end in "LIMIT n").
 * Episode rows carry their channel's ch_title and ch_imageurl; channel rows carry the counts
 * ch_count, ch_newcount and ch_leptime worked out from their episodes.
 */
public class PodProvider extends ContentProvider {

	/**
	 * Codes returned by sMatcher; the two *_W_TAGS codes are read-only views, which table()
	 * rejects.
	 */
	private static final int CHANNEL = 1, CHANNEL_W_TAGS = 2, EPISODE = 3, EPISODE_W_TAGS = 4, TAG = 5, CHAPTER = 6;
	private static final String CHAPTER_TABLE = "chapter";

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(DB.AUTHORITY, "channel", CHANNEL);
		sMatcher.addURI(DB.AUTHORITY, "channel_w_tags", CHANNEL_W_TAGS);
		sMatcher.addURI(DB.AUTHORITY, "episode", EPISODE);
		sMatcher.addURI(DB.AUTHORITY, "episode_w_tags", EPISODE_W_TAGS);
		sMatcher.addURI(DB.AUTHORITY, "tag", TAG);
		sMatcher.addURI(DB.AUTHORITY, "chapter", CHAPTER);
	}

	// Channel rows with their episode counts; _id stays the channel's.
	private static final String CHANNEL_SOURCE = "(SELECT channel.*,"
			+ " (SELECT COUNT(*) FROM episode WHERE ep_parent = channel._id) AS ch_count,"
			+ " (SELECT COUNT(*) FROM episode WHERE ep_parent = channel._id AND ep_splaylist = 1) AS ch_newcount,"
			+ " (SELECT MAX(ep_pubtime) FROM episode WHERE ep_parent = channel._id) AS ch_leptime"
			+ " FROM channel)";
	// Episode rows with their channel's title and image; _id stays the episode's.
	private static final String EPISODE_SOURCE = "(SELECT episode.*, ch_title, ch_imageurl FROM episode"
			+ " LEFT JOIN (SELECT _id AS c_id, ch_title, ch_imageurl FROM channel) ON c_id = ep_parent)";
	/**
	 * An inner join gives one row per tag of each channel: a channel with two tags appears twice,
	 * and a channel with no tags does not appear.
	 */
	private static final String CHANNEL_W_TAGS_SOURCE = "(SELECT c.*, tg_name FROM " + CHANNEL_SOURCE
			+ " AS c JOIN tag ON tg_feed = c._id)";
	/**
	 * Episodes reach tags through their parent channel, so each episode repeats once per tag of
	 * its channel.
	 */
	private static final String EPISODE_W_TAGS_SOURCE = "(SELECT e.*, tg_name FROM " + EPISODE_SOURCE
			+ " AS e JOIN tag ON tg_feed = e.ep_parent)";

	private DBHelper mHelper;

	@Override
	public boolean onCreate() {
		// Shares one helper with every other caller of DBHelper.getInstance in the process.
		mHelper = DBHelper.getInstance(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String source;
		switch (sMatcher.match(uri)) {
			case CHANNEL: source = CHANNEL_SOURCE; break;
			case CHANNEL_W_TAGS: source = CHANNEL_W_TAGS_SOURCE; break;
			case EPISODE: source = EPISODE_SOURCE; break;
			case EPISODE_W_TAGS: source = EPISODE_W_TAGS_SOURCE; break;
			case TAG: source = "tag"; break;
			case CHAPTER: source = CHAPTER_TABLE; break;
			default: throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A null or empty projection selects every column. Example: projection {_id, ch_title},
		// selection "ch_disabled = ?" and sort "ch_title LIMIT 5" give SELECT _id, ch_title FROM
		// (…) WHERE ch_disabled = ? ORDER BY ch_title LIMIT 5.
		StringBuilder sql = new StringBuilder("SELECT ")
				.append(projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection))
				.append(" FROM ").append(source);
		if (!TextUtils.isEmpty(selection))
			sql.append(" WHERE ").append(selection);
		if (!TextUtils.isEmpty(sortOrder))
			sql.append(" ORDER BY ").append(sortOrder);
		Cursor c = mHelper.getReadableDatabase().rawQuery(sql.toString(), selectionArgs);
		// Registers on the queried URI, so a notifyChange on it from notifyChanged makes observers
		// requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sMatcher.match(uri);
		// CONFLICT_IGNORE returns -1 when a unique column already holds the value. A repeated feed
		// link or episode hash therefore returns null and sends no notification.
		long id = mHelper.getWritableDatabase().insertWithOnConflict(table(match), null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (id == -1)
			return null;
		notifyChanged(match);
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Rows whose unique key (ch_feedlink, ep_hash, tag or chapter) is already stored are skipped.
	 * Returns the number of rows actually inserted.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int match = sMatcher.match(uri);
		String table = table(match);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		// The whole batch runs in one transaction, so the rows commit together, and an exception
		// rolls all of them back.
		db.beginTransaction();
		try {
			for (ContentValues cv : values)
				if (db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1)
					count++;
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Notifies once per batch, and not at all when every row was a duplicate.
		if (count > 0)
			notifyChanged(match);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = sMatcher.match(uri);
		// Only the four base tables are writable; a *_w_tags or unmatched URI throws from table().
		int count = mHelper.getWritableDatabase().update(table(match), values, selection, selectionArgs);
		if (count > 0)
			notifyChanged(match);
		return count;
	}

	/**
	 * Deleting channels also deletes their episodes and tags.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sMatcher.match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			if (match == CHANNEL) {
				// The channel selection becomes a subquery, so the episodes and tags of exactly
				// those channels are deleted first, while the channel rows still exist to match.
				// The same selectionArgs bind in all three deletes. With no selection, every
				// channel, episode and tag is removed.
				String channels = "(SELECT _id FROM channel" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")";
				db.delete("episode", "ep_parent IN " + channels, selectionArgs);
				db.delete("tag", "tg_feed IN " + channels, selectionArgs);
			}
			count = db.delete(table(match), selection, selectionArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0)
			notifyChanged(match);
		return count;
	}

	private static String table(int match) {
		switch (match) {
			case CHANNEL: return "channel";
			case EPISODE: return "episode";
			case TAG: return "tag";
			case CHAPTER: return CHAPTER_TABLE;
			default: throw new IllegalArgumentException("Not writable: " + match);
		}
	}

	// Channel rows count their episodes, episode rows carry channel columns, and the *_w_tags
	// rows depend on tags: a write notifies every URI whose rows it changes.
	private void notifyChanged(int match) {
		ContentResolver cr = getContext().getContentResolver();
		// Chapters feed no other URI, so only their own URI is notified.
		if (match == CHAPTER) {
			cr.notifyChange(DB.Chapter.CONTENT_URI, null);
			return;
		}
		// An episode write leaves tags untouched, so the tag URI is skipped. Channel and tag
		// writes still notify the episode URIs, because episode rows carry channel columns and
		// join tags.
		if (match != EPISODE)
			cr.notifyChange(DB.Tag.CONTENT_URI, null);
		cr.notifyChange(DB.Channel.CONTENT_URI, null);
		cr.notifyChange(DB.Channel.CONTENT_URI_W_TAGS, null);
		cr.notifyChange(DB.Episode.CONTENT_URI, null);
		cr.notifyChange(DB.Episode.CONTENT_URI_W_TAGS, null);
	}

	public static class DBHelper extends SQLiteOpenHelper {
		// The file name AbstractBridge.getDatabaseFile and the export provider read.
		private static final String DATABASE_FILE = "db.db";
		private static DBHelper sInstance;
		private final Context mContext;

		/**
		 * Always keeps the application context. A call with a different application context
		 * replaces the cached helper.
		 */
		public static synchronized DBHelper getInstance(Context context) {
			Context app = context.getApplicationContext();
			if (sInstance == null || sInstance.mContext != app)
				sInstance = new DBHelper(app);
			return sInstance;
		}

		private DBHelper(Context context) {
			super(context, DATABASE_FILE, null, DB.DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE ch_feedlink is what lets insert's CONFLICT_IGNORE drop a duplicate
			// channel; likewise ep_hash for episodes.
			db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, ch_title TEXT,"
					+ " ch_description TEXT, ch_feedlink TEXT UNIQUE, ch_weblink TEXT, ch_imageurl TEXT,"
					+ " ch_etag TEXT, ch_stacktrace TEXT, ch_disabled INTEGER, ch_autod INTEGER,"
					+ " ch_climit INTEGER, ch_lastcheck INTEGER, ch_notif INTEGER)");
			db.execSQL("CREATE TABLE episode (_id INTEGER PRIMARY KEY AUTOINCREMENT, ep_title TEXT,"
					+ " ep_description TEXT, ep_pubtime INTEGER, ep_parent INTEGER, ep_payment TEXT,"
					+ " ep_hash TEXT UNIQUE, ep_dur INTEGER, ep_history INTEGER, ep_url TEXT, ep_type TEXT,"
					+ " ep_size INTEGER, ep_error TEXT, ep_splaylist INTEGER, ep_listened INTEGER,"
					+ " ep_position INTEGER, ep_queue INTEGER, ep_mask INTEGER, ep_is_download_locked INTEGER,"
					+ " ep_playlist INTEGER, ep_isvideo INTEGER)");
			// Indexes ep_parent, which the channel count subqueries and the channel delete filter
			// on.
			db.execSQL("CREATE INDEX episode_parent ON episode (ep_parent)");
			// A tag name can appear once per channel; the same name on two channels makes two
			// rows.
			db.execSQL("CREATE TABLE tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, tg_name TEXT,"
					+ " tg_feed INTEGER, UNIQUE (tg_name, tg_feed))");
			// A chapter is unique per episode key and start time, so reading the same chapters
			// again adds nothing.
			db.execSQL("CREATE TABLE " + CHAPTER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cp_ep TEXT,"
					+ " cp_tt TEXT, cp_st INTEGER, cp_lk TEXT, cp_im TEXT, UNIQUE (cp_ep, cp_st))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
