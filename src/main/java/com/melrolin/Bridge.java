package com.melrolin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.Formatter;

import com.melrolin.database.DB;
import com.melrolin.database.PodProvider;
import com.melrolin.utils.Misc;

import streams.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Bridge extends AbstractBridge{
	/**
	 * While true, copied download files are not deleted from the free version's provider.
	 */
	private boolean test = true;

	public Bridge(Context context){
		super(context);
	}

	/**
	 * Channels are merged first, building a map from their old ids to local ids, and then episodes
	 * are re-parented through that map. Always returns false.
	 */
	private boolean import_database_version_8(File db_file) throws Exception {

		SQLiteDatabase sourceDb = SQLiteDatabase.openOrCreateDatabase(db_file, null); // throws
		SQLiteDatabase db = PodProvider.DBHelper.getInstance(getApplicationContext()).getWritableDatabase();

		final String CHANNELS_TABLE_NAME = "channel";
		final String EPISODES_TABLE_NAME = "episode";
		Map<Long,Long> chIDsOldNew = new HashMap<>();
		Cursor cursor = null;

		try {
			db.beginTransaction();

			cursor = sourceDb.query(CHANNELS_TABLE_NAME, null, null, null, null, null, null);
			while (cursor.moveToNext()) {

				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor,row);

				long oldchannelId = row.getAsLong(BaseColumns._ID);
				row.remove(BaseColumns._ID);

				try {
					// CONFLICT_IGNORE returns -1 for a duplicate, and the existing row is then
					// found by ch_feedlink. For example, old channel 7 whose feed already exists
					// locally as 42 maps 7 to 42. If no row matches, longForQuery throws
					// SQLiteDoneException, a SQLiteException caught below, and that channel's
					// episodes are skipped.
					long newchannelId = db.insertWithOnConflict(CHANNELS_TABLE_NAME, null, row, SQLiteDatabase.CONFLICT_IGNORE);
					// an already subscribed feed keeps its channel, which takes the episodes
					if (newchannelId == -1)
						newchannelId = DatabaseUtils.longForQuery(db, "SELECT _id FROM " + CHANNELS_TABLE_NAME + " WHERE ch_feedlink = ?", new String[]{row.getAsString("ch_feedlink")});
					chIDsOldNew.put(oldchannelId,newchannelId);
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
			cursor = sourceDb.query(EPISODES_TABLE_NAME, null, null, null, null, null, null);

			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor,values);
				long oldPodId = values.getAsLong("ep_parent");

				// Episodes whose old parent was never mapped are dropped.
				if (!chIDsOldNew.containsKey(oldPodId))
					continue;

				values.remove("ep_parent");
				values.remove(BaseColumns._ID);
				values.put("ep_parent",chIDsOldNew.get(oldPodId));

				try {
					db.insertWithOnConflict(EPISODES_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}

			db.setTransactionSuccessful();

		} finally {
			// Commits only if setTransactionSuccessful was reached; an exception outside the
			// per-row catches rolls back the whole merge.
			db.endTransaction();
			if (cursor != null)
				cursor.close();
			sourceDb.close();
		}

		// Observers are notified only after the transaction ends, so they reload committed data.
		getApplicationContext().getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
		getApplicationContext().getContentResolver().notifyChange(DB.Channel.CONTENT_URI, null);

		return false;
	}

	/**
	 * Returns true only when at least one channel row was inserted. A missing provider (null
	 * cursor), any exception or zero inserts give false.
	 */
	private boolean import_from_ait_podka_classic() {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(Uri.parse("content://ait.podka.database.PodcastProvider/channel"), null, null, null, null);
			// Sized by row count and filled by cursor position, so every slot is set.
			ContentValues[] channels = new ContentValues[cursor.getCount()];
			while (cursor.moveToNext()) {
				String title = cursor.getString(cursor.getColumnIndex("ch_title"));
				ContentValues channel = new ContentValues();
				channel.put("ch_title", title);
				channel.put("ch_feedlink", cursor.getString(cursor.getColumnIndex("ch_feedlink")));
				channels[cursor.getPosition()] = channel;
			}
			if (mContext.getContentResolver().bulkInsert(DB.Channel.CONTENT_URI, channels) < 1)
				throw new Exception("no subscriptions");
		} catch (Exception ignored) {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {
			}
			return false;
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception ignored) {
			}
		}
		return true;
	}

	@Override
	public boolean isAitPodkaInstalled() {
		return Misc.isPackageInstalled("ait.podka", getApplicationContext());
	}
	
	/**
	 * Looks for a listing row whose second column is size and parses its first column as a byte
	 * count. Gives -1 when that row is absent or unparsable, or the provider is missing.
	 */
	public long sizeOfDataInFreeVersion()  {
		Cursor cursor = null;
		long size = -1;
		try {
			cursor = mContext.getContentResolver().query(Uri.parse("content://ait.podka.export.data/"), null, null, null, null);
			while (cursor != null && cursor.moveToNext()){
				String type = cursor.getString(1);
				String file = cursor.getString(0);
				if ("size".equals(type)) {
					size = Long.parseLong(file);
					break;
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return size;
	}

	@Override
	public void startImportActivity(Activity openerActivity) {
		Intent intent = new Intent(openerActivity, ActivityImportFreeVersion.class);
		openerActivity.startActivity(intent);
	}

	public boolean importFromFreeVersion(ImportCallback callback) throws Exception {
		Cursor cursor = null;
		long bytes_all = 0;
		try {
			cursor = mContext.getContentResolver().query(Uri.parse("content://ait.podka.export.data/"), null, null, null, null);
			while (cursor != null && cursor.moveToNext()){
				String type = cursor.getString(1);
				String file = cursor.getString(0);
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				// On the database row an IOException, including a name rejected by resolveInside,
				// aborts the whole import. Exceptions of other types propagate for every row.
				try {
					Uri uri = Uri.parse("content://ait.podka.export.data/" + type + "/" + file);
					switch (type) {
						case "download":
							File downloadFile = resolveInside(App.getInstance().getDownloadDir(), file);
							inputStream = mContext.getContentResolver().openInputStream(uri);
							outputStream = new FileOutputStream(downloadFile);
							bytes_all += (StreamUtils.copy(inputStream, outputStream));
							if (!test) mContext.getContentResolver().delete(uri, null, null);
							break;
						case "database": {
							File databaseFile = resolveInside(getApplicationContext().getExternalCacheDir(), file);
							inputStream = mContext.getContentResolver().openInputStream(uri);
							outputStream = new FileOutputStream(databaseFile);
							bytes_all += (StreamUtils.copy(inputStream, outputStream));
							import_database_version_8(databaseFile);
							break;
						}
						case "settings":
							break;
					}
				} catch (IOException e) {
					// only failures of a download are skipped
					if ("database".equals(type))
						throw e;
					e.printStackTrace();
				} finally {
					try {
						if(inputStream != null)
							inputStream.close();
						if(outputStream != null)
							outputStream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				callback.progress(Formatter.formatFileSize(mContext, bytes_all) + " imported");
			}
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return false;
	}

	/**
	 * Rejects names that resolve outside baseDir. For example, base /data/x/cache with name
	 * ../a.db gives /data/x/a.db, which lacks the prefix /data/x/cache/ and throws. The appended
	 * separator keeps /data/x/cachefoo from matching.
	 */
	private static File resolveInside(File baseDir, String name) throws IOException {
		File target = new File(baseDir, name);
		String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		if (!target.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid file name: " + name);
		return target;
	}

	@Override
	public boolean importFromClassic(ImportCallback callback) {
		// Returns true only when the classic app is installed and its channels were imported;
		// every other path subscribes the defaults and returns false.
		if (isAitPodkaInstalled()) {
			if (import_from_ait_podka_classic())
				return true;
			else {
				subscribeDefaults();
				return false;
			}
		} else {
			subscribeDefaults();
			return false;
		}
	}


}
