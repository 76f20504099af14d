/*
 * Shared constants for a content-provider database: the provider authority, the schema version,
 * and the table name, content URIs and column names for the channel, episode, chapter and tag
 * tables. Each nested class implements BaseColumns, so it also inherits the standard _ID and
 * _COUNT column names. Column names carry a per-table prefix (ch_, ep_, tg_), which keeps them
 * distinct when tables are joined.
 */
package com.melrolin.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DB {
	public static final String AUTHORITY = "com.melrolin.database.PodProvider";

	public static final String DATABASE_NAME = "";
	public static final int DATABASE_VERSION = 9;

	/**
	 * The class only holds static constants, so an instance carries no state.
	 */
	public DB() {
	}

	/**
	 * Database table for Channel
	 */
	public static final class Channel implements BaseColumns {
		// TABLE
		public static final String TABLE_NAME = "channel";

		// URI
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channel");
		/**
		 * Differs from CONTENT_URI only in its path segment (channel_w_tags instead of channel).
		 */
		public static final Uri CONTENT_URI_W_TAGS = Uri.parse("content://" + AUTHORITY + "/channel_w_tags");
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/channel/");

		// Columns
		public static final String TITLE = "ch_title";
		public static final String DESCRIPTION = "ch_description";
		public static final String FEEDLINK = "ch_feedlink";
		public static final String WEBLINK = "ch_weblink";
		public static final String IMAGEURL = "ch_imageurl";
		public static final String ETAG = "ch_etag";
		/**
		 * The stored column is ch_stacktrace, so go by the string value, not the constant name,
		 * when writing raw SQL.
		 */
		public static final String EXCEPTION = "ch_stacktrace";
		public static final String DISABLED = "ch_disabled";
		public static final String AUTODOWNLOAD = "ch_autod";
		public static final String CACHE_LIMIT = "ch_climit";
		public static final String LASTCHECK = "ch_lastcheck";
		public static final String NOTIFICATIONS = "ch_notif";

		// Meta count
		public static final String META_COUNT = "ch_count";
		public static final String META_NEW_AFTER_REFRESH_COUNT = "ch_newcount";
		public static final String META_LASTEPISODETIME = "ch_leptime";
	}

	/**
	 * Database table Episode
	 */
	public static class Episode implements BaseColumns {
		// TABLE
		public static final String TABLE_NAME = "episode";

		// URI
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/episode");
		/**
		 * Built the same way as the channel URIs, with episode paths under the same authority.
		 */
		public static final Uri CONTENT_URI_W_TAGS = Uri.parse("content://" + AUTHORITY + "/episode_w_tags");
		/**
		 * Trailing slash so an episode row id can be appended, as with the channel base URI.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/episode/");

		// COLUMNS
		public static final String TITLE = "ep_title";
		public static final String DESCRIPTION = "ep_description";
		public static final String PUBTIME = "ep_pubtime";
		public static final String PARENT = "ep_parent";
		public static final String PAYMENT = "ep_payment";
		public static final String HASH = "ep_hash";
		public static final String DURATION = "";
		public static final String WHEN_DOWNLOADED = "ep_history";
		public static final String ENC_URL = "ep_url";
		public static final String ENC_TYPE = "ep_type";
		public static final String ENC_SIZE = "ep_size";
		public static final String DOWNLOADMESSAGE = "ep_error";
		/**
		 * This constant maps to column ep_splaylist, while SECONDARYPLAYLIST below maps to
		 * ep_playlist, so the two names do not match their columns one to one.
		 */
		public static final String IS_NEW_AFTER_REFRESH = "ep_splaylist";
		public static final String LISTENED = "ep_listened";
		public static final String POSITION = "ep_position";
		/**
		 * The download list is stored in column ep_queue.
		 */
		public static final String DOWNLOAD_LIST = "ep_queue";
		public static final String BITMASK = "ep_mask";
		public static final String IS_DOWNLOAD_LOCKED = "ep_is_download_locked";
		public static final String SECONDARYPLAYLIST = "ep_playlist";
		public static final String ISVIDEO = "ep_isvideo";
	}

	/**
	 * Deprecated chapter table.
	 */
	@Deprecated
	public static class Chapter implements BaseColumns {
		public static final String TABLE_NAME = "";

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/chapter");

		public static final String TITLE = "";
		public static final String START = "";
		public static final String IMAGE = "";
		public static final String LINK = "";
		public static final String EPISODE = "";
	}

	/**
	 * Database table Tag
	 */
	public static class Tag implements BaseColumns {
		// TABLE
		public static final String TABLE_NAME = "tag";

		// URI
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tag");
		/**
		 * Trailing slash so a tag row id can be appended, as with the other base URIs.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/tag/");

		// COLUMNS
		public static final String NAME = "tg_name";
		/**
		 * Column tg_feed holds the feed link for a tag row, next to tg_name.
		 */
		public static final String FEED = "tg_feed";

		// Meta count
		public static final String META_SHARED = "tg_shared";
	}
}
