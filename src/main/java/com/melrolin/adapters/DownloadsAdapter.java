/*
 * Binds downloaded-episode rows from a cursor to list items, showing either a finished layout
 * (size, percent listened, playlist or delete status) or a progress layout, chosen by comparing
 * the episode file's length on disk with its recorded size. Each bind records a per-id viewstate
 * and cancel flag, which getState, isCancelled and the incomplete-download queries read later, so
 * those answers cover only rows that have been bound. Drag-and-drop and removal leave the cursor
 * untouched and instead rewrite a list-position-to-cursor-position mapping that getView, getItem
 * and getItemId consult. Drop also writes new ep_queue times to the database in the background.
 * Swapping or changing the cursor clears the mapping and the removed positions, since both only
 * make sense against the cursor they were built on.
 */
package com.melrolin.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.cursoradapter.widget.CursorAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.melrolin.App;
import com.melrolin.CommonMethods;
import com.melrolin.R;
import com.melrolin.customviews.LockUnlockButton;
import com.melrolin.database.DB;
import com.melrolin.database.PodProvider;
import com.melrolin.media.playback.Playback;
import com.melrolin.premium.MembershipUtils;
import com.melrolin.premium.PremiumHelper;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.FileUtils;
import com.melrolin.utils.ImageUtils;
import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;
import com.melrolin.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DownloadsAdapter extends CursorAdapter implements DragSortListView.DragSortListener {
	
	/**
	 * Returned by getListPosition for a cursor position that remove has hidden from the list.
	 */
	private static final int REMOVED = -1;

	/**
	 * Episode file per id, built once from ep_url and ep_hash; cleared when the download directory
	 * changes so paths are rebuilt under the new directory.
	 */
	private LongSparseArray<File> mFileCache = new LongSparseArray<>();

	/**
	 * State computed by the last bindView for each episode id; ids never bound have no entry.
	 */
	private LongSparseArray<viewstate> mViewStates = new LongSparseArray<>();

	/**
	 * Whether the row's ep_error was exactly "cancelled" at its last bind.
	 */
	private LongSparseArray<Boolean> mViewCancelState = new LongSparseArray<>();

	/**
	 * Ids chosen through setItemChecked; checked rows show a check icon instead of the channel
	 * image.
	 */
	private Set<Long> mChecked = new HashSet<>();
	
	/**
	 * Sparse map from list position to cursor position; a missing key means both are equal, which
	 * is why every lookup uses get(pos, pos) and cleanMapping drops identity entries.
	 */
	private SparseIntArray mListMapping = new SparseIntArray();
	
	/**
	 * Cursor positions hidden by remove; getCount subtracts how many there are from the cursor's
	 * count.
	 */
	private ArrayList <Integer> mRemovedCursorPositions = new ArrayList<>();

	private Context mContext;

	private final int colorListened;
	private final int colorAccent;
	private final int colorAccentLight;
	private final int colorPrimary;
	private final int colorSecondary;

	private final String dlMessage;

	private ImageLazy mImageLazy;

	private boolean classicmode;

	public enum viewstate {

		downloading, 
		retryable, 
		undefined, 
		ready_video, 
		ready_audio
		
	}
	
	public static class ViewHolder {
		
		public TextView title;
		public TextView subtitle;
		public TextView statusMessage;
		public ImageView icon;
		public ProgressBar pbar;

		public File downloaddir;
		public long id;
		public LockUnlockButton lockUnlockButton;
		public TextView downloadProgressTextView;

	}

	/**
	 * Theme colours are read from the passed context, while strings, preferences and image loading
	 * use the application context kept in mContext.
	 */
	private DownloadsAdapter(Context context, Cursor cursor, int flags) {

		super(context, cursor, flags);

		colorListened = UiUtils.attributeToColor(context, R.attr.themedBodyText3Color);
		mContext = context.getApplicationContext();
		colorAccent = UiUtils.attributeToColor(context,R.attr.colorAccent);
		colorAccentLight = UiUtils.attributeToColor(context, R.attr.themedAccentLightColor);
		colorPrimary = UiUtils.attributeToColor(context, R.attr.themedBodyText1Color);
		colorSecondary = UiUtils.attributeToColor(context, R.attr.themedBodyText2Color);

		dlMessage = mContext.getString(R.string.downloading);
		mImageLazy = ImageLazy.getInstance(mContext);
		
		classicmode = PrefUtils.getClassicMode(mContext);

	}
	
	/**
	 * Deletes entries whose key equals their value, leaving only real displacements. Keys are
	 * gathered first and deleted in a second loop because deleting while walking by index would
	 * shift the later indexes.
	 */
	private void cleanMapping() {
		
		final ArrayList <Integer> revert_to_same = new ArrayList<>();
		
		final int mapsize = mListMapping.size();
		
		for (int i = 0; i < mapsize; i++) {
			if (mListMapping.keyAt(i) == mListMapping.valueAt(i))
				revert_to_same.add(mListMapping.keyAt(i));
		}
		
		final int sameCount = revert_to_same.size();
		
		for (int i = 0; i < sameCount; i++)
			mListMapping.delete(revert_to_same.get(i));
		
	}

	/**
	 * Starts without a cursor; rows appear once swapCursor or changeCursor supplies one.
	 */
	public static DownloadsAdapter getInstance(Context context) {
		
		return new DownloadsAdapter(context, null, 0);
		
	}
	
	private void resetMappings() {
		
		mListMapping.clear();
		mRemovedCursorPositions.clear();
		
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		
		final ViewHolder holder = (ViewHolder) view.getTag();
		final String title = cursor.getString(cursor.getColumnIndex("ep_title"));
		
		cursor.getString(cursor.getColumnIndex("ch_title"));
		final String errorstring = cursor.getString(cursor.getColumnIndex("ep_error"));
		// A non-empty ep_error other than the localized downloading message counts as finished, so
		// such a row is never shown as downloading even if its file was written recently.
		final boolean finished = !TextUtils.isEmpty(errorstring) && !errorstring.equals(dlMessage);
		final boolean cancelled = "cancelled".equals(errorstring);
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final long episode_size = cursor.getLong(cursor.getColumnIndex("ep_size"));
		final int isvideo = 1 == cursor.getShort(cursor.getColumnIndex("ep_isvideo")) ? 1 : 0;
		final int listened = cursor.getInt(cursor.getColumnIndex("ep_listened"));
		final String imageurl = cursor.getString(cursor.getColumnIndex("ch_imageurl"));
		final String enclosure_hash = cursor.getString(cursor.getColumnIndex("ep_hash"));

		// ep_listened divided by 100 gives the percent shown, e.g. 4550 yields 45 followed by the
		// percent-listened string.
		final int nearestp = cursor.getInt(cursor.getColumnIndex("ep_listened")) / 100;
		String percent = String.valueOf(nearestp) + context.getString(R.string.percent_listened);

		long playlist = cursor.getLong(cursor.getColumnIndex("ep_playlist"));
		boolean inplaylist = playlist > 0;

		boolean lock = 1 == cursor.getShort(cursor.getColumnIndex("ep_is_download_locked"));

		boolean checked;
		
		if (mChecked.contains(id))
			checked = true;
		else
			checked = false;
		
		boolean hasbeenplayed;
		
		if (listened > 0)
			hasbeenplayed = true;
		else
			hasbeenplayed = false;
		
		if (!checked)
			mImageLazy.submit(new ImageLazy.ListItemImageLoader(imageurl, holder.icon, mContext));
		else
			holder.icon.setImageDrawable(ImageUtils.getColoredVectorDrawable(mContext, R.drawable.ic_checked_list_item_selection, colorAccent));
		
		String newtitle;
		
		if (isvideo == 1) {
			
			newtitle =
				Phrase.from(mContext, R.string.podcast_list_item_video_title).
			        put("episode_title", title).
			        format().
			    toString();
			
		} else
			newtitle = title;
		
		holder.id = id;
		// Progress bar max and progress are both byte counts narrowed to int.
		holder.pbar.setMax((int) episode_size);
		holder.title.setText(newtitle);
		holder.statusMessage.setText(errorstring);
		holder.title.setTextColor(hasbeenplayed ? colorListened : colorPrimary);

		mViewCancelState.put(id, cancelled);
		
		// Only an unseen id starts as undefined; an existing state is kept until the branches
		// below overwrite it.
		if (mViewStates.get(id) == null)
			mViewStates.put(id, viewstate.undefined);

		// The holder remembers the directory it was bound under; when the app's current directory
		// differs, all cached paths are dropped and rebuilt.
		File newdowndir = App.getInstance().getDownloadDir();
		
		if (null != newdowndir) {
			
			if (!newdowndir.equals(holder.downloaddir)) {
				
				mFileCache.clear();
				holder.downloaddir = App.getInstance().getDownloadDir();
				
			}
			
		}
		
		File downloaddir = holder.downloaddir;
		File listfile = mFileCache.get(id);
		
		if (listfile == null) {
			
			String listfilename = Misc.makeFileName(cursor.getString(cursor.getColumnIndex("ep_url")), enclosure_hash);
			listfile = new File(downloaddir, listfilename);
			
			mFileCache.put(id, listfile);
			
		}
		
		long dlsize;

		// The file length is read into dlsize here and compared with ep_size, e.g. 50,000,000
		// bytes on disk against an ep_size of 48,000,000 selects the finished layout.
		if ( (mViewStates.get(id) == viewstate.ready_video) &&
			 (mViewStates.get(id) == viewstate.ready_audio)
			 || (dlsize = listfile.length()) >= episode_size) {
			
			holder.pbar.setVisibility(View.GONE);
			holder.title.setMaxLines(2);
			holder.downloadProgressTextView.setVisibility(View.GONE);


			// In classic mode a playlist entry shows the in-playlist label where the status line
			// would be.
			if (classicmode && inplaylist) {

				holder.statusMessage.setTextColor(colorAccentLight);
				holder.statusMessage.setVisibility(View.VISIBLE);
				holder.statusMessage.setText(R.string.in_playlist);

			} else {

				holder.statusMessage.setVisibility(View.GONE);

			}

			holder.subtitle.setVisibility(View.VISIBLE);

            String subtitletextstring = "";
			
			if (episode_size > 0)
				subtitletextstring = Formatter.formatShortFileSize(holder.subtitle.getContext(), episode_size);
				
			long playingid = Playback.currentId();
			
			int playingcolor;
			
			// The playing episode gets the accent colour outside classic mode; other rows use the
			// listened or primary colour.
			if (playingid == id && !classicmode) 
				playingcolor = colorAccent;
			else {
				
				if (hasbeenplayed)
					playingcolor = colorListened;
				else
					playingcolor = colorPrimary;
				
			}
			
			holder.title.setTextColor(playingcolor);

			// With nearestp at 0 a space takes the place of the percent text, so "12 MB 45%
			// listened" becomes "12 MB  ".
			String subtitlestring = String.format("%s %s%s", subtitletextstring, nearestp > 0 ? percent : Character.valueOf(' '), "");
			holder.subtitle.setText(subtitlestring);

			// A pending deletion overrides the playlist label set above.
			if (id == Playback.sWillBeDeleted) {

				holder.statusMessage.setVisibility(View.VISIBLE);
				holder.statusMessage.setText(R.string.will_be_deleted);

			}
			
			if (isvideo == 1)
				mViewStates.put(id, viewstate.ready_video);
			else
				mViewStates.put(id, viewstate.ready_audio);
			
		} else {

			holder.pbar.setProgress((int) dlsize);
			holder.pbar.setVisibility(View.VISIBLE);
			holder.statusMessage.setVisibility(View.VISIBLE);
			holder.statusMessage.setTextColor(colorSecondary);
			holder.downloadProgressTextView.setVisibility(View.VISIBLE);

			String downloadprogresstext = "";

			if (episode_size > 0)
				downloadprogresstext = String.valueOf(dlsize / 1024 / 1024) + "/" + FileUtils.humanReadableByteCountNoDecimalPoint(episode_size);

			holder.downloadProgressTextView.setText(downloadprogresstext);
			holder.title.setMaxLines(1);
			holder.subtitle.setVisibility(View.GONE);
			
			// Unfinished rows whose file changed within the last 60 seconds count as downloading;
			// a file last written two minutes ago becomes retryable.
			if (!(finished) && System.currentTimeMillis() - listfile.lastModified() <= 60000) {
				
				mViewStates.put(id, viewstate.downloading);
				holder.title.setMaxLines(1);

			} else {

				mViewStates.put(id, viewstate.retryable);
				holder.title.setMaxLines(1);

			}
			
		}


		holder.lockUnlockButton.setChecked(lock);

		// For non-members the button does not toggle itself; a click unlocks a locked download and
		// unticks it, or opens the upgrade screen. Members send the button's checked state as the
		// new lock.
		final boolean finalPremiumMember = MembershipUtils.isPremiumMember(context);
		
		if (!finalPremiumMember)
			holder.lockUnlockButton.setAutoToggleEnabled(false);

		holder.lockUnlockButton.setOnClickListener(
			v -> {

				if (finalPremiumMember)
					CommonMethods.lockUnlockDownloadAsync(
						context.getApplicationContext(), id, holder.lockUnlockButton.isChecked());

				else if (lock) {

					CommonMethods.lockUnlockDownloadAsync(
						context.getApplicationContext(), id, false);

					holder.lockUnlockButton.setChecked(false);

				} else {

					PremiumHelper.showUpgradeScreen(context.getApplicationContext());

				}

			});

	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		
		// The mapping is reset after the new cursor is in place, since old positions refer to the
		// previous rows.
		super.changeCursor(cursor);
		resetMappings();
		
	}
	
	@Override
	public void drag(final int from, final int to) {
		
		return;
		
	}
	
	/**
	 * Shifts mapping entries between from and to by one, then puts the dragged cursor position at
	 * to. E.g. with an empty mapping, drop(1, 3) gives cursorfrom 1, positions 1 and 2 take cursor
	 * rows 2 and 3, position 3 takes row 1, so the list shows rows 0, 2, 3, 1.
	 */
	@Override
	public void drop(int from, final int to) {
		
		if (from == to)
			return;

		int cursorfrom = mListMapping.get(from, from);
		
		if (from > to) { // moved up
			
			for (int i = from; i > to; i--)
				mListMapping.put(i, mListMapping.get(i - 1, i - 1));
			
		} else {// moved down
			
			for (int i = from; i < to; i++)
				mListMapping.put(i, mListMapping.get(i + 1, i + 1));
			
		}
		
		mListMapping.put(to, cursorfrom);
		
		// Ids are read through getItemId, so they follow the updated mapping and skip removed
		// rows.
		final LinkedList <Long> newOrder = new LinkedList<>();
		
		for (int i = 0; i < getCount(); i++)
			newOrder.add(getItemId(i));
		
		final ContentResolver cr = mContext.getContentResolver();
		final SQLiteDatabase db = PodProvider.DBHelper.getInstance(mContext).getWritableDatabase();

		new AsyncTask <Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Queue times are spaced ten seconds apart and end ten seconds before now, e.g.
				// three items get now-30s, now-20s and now-10s, storing the displayed order as
				// rising ep_queue values.
				long queuetime = System.currentTimeMillis() - (newOrder.size() * 10 * 1000);
				final ContentValues newvals = new ContentValues();
				db.beginTransaction();

				for (long item_id : newOrder) {

					newvals.put("ep_queue", queuetime);
					db.update("episode", newvals, "_id = ?", new String[] { String.valueOf(item_id) });
					newvals.clear();
					queuetime += 10 * 1000;

				}

				db.setTransactionSuccessful();
				db.endTransaction();
				cr.notifyChange(DB.Episode.CONTENT_URI, null);
				return null;

			};

		}.execute();

		// Runs on the calling thread right after the task is started, without waiting for the
		// database write.
		cleanMapping();
		notifyDataSetChanged();
		
	}

	/**
	 * Sums the on-disk length of each checked episode file; a file that does not exist adds 0.
	 */
	public long getCheckedDiskUsage() {
		
		long usage = 0;
		
		for (File file : getCheckedFiles())
			usage += file.length();
		
		return usage;
		
	}
	
	/**
	 * Builds paths from the current download directory rather than mFileCache, so it covers
	 * checked rows that were never bound; it moves the adapter's cursor position.
	 */
	public List<File> getCheckedFiles() {
		
		List<File> checkedfiles = new ArrayList<>();
		File downloaddir = App.getInstance().getDownloadDir();
		Cursor cur = getCursor();
		cur.moveToPosition(-1);
		
		while (cur.moveToNext()) {
			
			if (mChecked.contains(cur.getLong(cur.getColumnIndex("_id")))) {
				
				checkedfiles.add(new File(downloaddir,
						Misc.makeFileName(cur.getString(cur.getColumnIndex("ep_url")),
								cur.getString(cur.getColumnIndex("ep_hash")))));
				
			}
			
		}
		
		return checkedfiles;
		
	}
	
	@Override
	public int getCount() {
		
		return super.getCount() - mRemovedCursorPositions.size();
		
	}
	
	/**
	 * Converts a list position to its cursor position; unmapped positions map to themselves.
	 */
	public int getCursorPosition(int index) {

		return mListMapping.get(index, index);

	}
	
	public ArrayList <Integer> getCursorPositions() {
		
		final ArrayList <Integer> positions = new ArrayList<>();
		
		// Cursor positions in displayed order, one per visible row.
		for (int i = 0, sz = getCount(); i < sz; i++)
			positions.add(mListMapping.get(i, i));
		
		return positions;
		
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		return super.getDropDownView(mListMapping.get(position, position), convertView, parent);
		
	}
	
	/**
	 * Collects bound ids whose state is undefined or retryable; unbound ids are skipped and a
	 * missing cursor gives an empty set.
	 */
	public Set<Long> getIncompleteDownloads() {
		
		final Set<Long> incompletedl = new HashSet<>();
		final Cursor cursor = getCursor();
		
		if (cursor == null)
			return incompletedl;
		
		cursor.moveToPosition(-1);
		
		while (cursor.moveToNext()) {
			
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			viewstate state = mViewStates.get(id);
			
			if (state != null && state != viewstate.ready_audio && state != viewstate.ready_video && state != viewstate.downloading)
				incompletedl.add(id);
			
		}
		
		return incompletedl;
		
	}
	
	/**
	 * Same test as getIncompleteDownloads, but also drops ids whose last bind saw the cancelled
	 * marker.
	 */
	public Set<Long> getIncompleteNotCancelledDownloads() {
		
		final Set<Long> incompletedl = new HashSet<>();
		final Cursor cursor = getCursor();

		cursor.moveToPosition(-1);
		
		while (cursor.moveToNext()) {
			
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			viewstate state = mViewStates.get(id);
			Boolean cancelled = mViewCancelState.get(id);

			if (state != null && state != viewstate.ready_audio && state != viewstate.ready_video && state != viewstate.downloading)
				if (cancelled == null || !cancelled)
					incompletedl.add(id);
			
		}
		
		return incompletedl;
		
	}
	
	@Override
	public Object getItem(int i) {
		
		return super.getItem(mListMapping.get(i, i));
		
	}
	
	@Override
	public long getItemId(int position) {
		
		return super.getItemId(mListMapping.get(position, position));
		
	}

	/**
	 * Inverse of getCursorPosition: REMOVED for hidden rows, the mapping key whose value is
	 * cursorpos if one exists, otherwise cursorpos itself.
	 */
	public int getListPosition(int cursorpos) {

		if (mRemovedCursorPositions.contains(cursorpos))
			return REMOVED;
		
		int listpos = mListMapping.indexOfValue(cursorpos);
		
		if (listpos < 0)
			return cursorpos;
		
		return mListMapping.keyAt(listpos);
		
	}
	
	/**
	 * Returns cursor positions, not list positions, of rows with ep_listened at 9500 or more,
	 * which is 95 percent on the scale used in bindView.
	 */
	public Set<Integer> getListenedPositions() {
		
		final Set<Integer> listened = new HashSet<>();
		final Cursor cursor = getCursor();
		cursor.moveToPosition(-1);
		
		while (cursor.moveToNext())
			if (cursor.getInt(cursor.getColumnIndex("ep_listened")) >= 9500)
				listened.add(cursor.getPosition());
		
		return listened;
		
	}
	
	/**
	 * Old means published at least 10.5 days ago, i.e. 907,200,000 ms before now, comparing
	 * ep_pubtime as milliseconds; results are cursor positions.
	 */
	public Set<Integer> getOldPositions() {
		
		final Set<Integer> old = new HashSet<>();
		final Cursor cursor = getCursor();
		cursor.moveToPosition(-1);

		while (cursor.moveToNext())
			if (cursor.getLong(cursor.getColumnIndex("ep_pubtime")) <= (System.currentTimeMillis() - (10.5 * (1000 * 60 * 60 * 24))))
				old.add(cursor.getPosition());
		
		return old;
		
	}
	
    /**
     * Ids not yet bound report undefined.
     */
    public viewstate getState (long id) {
    	
		if (mViewStates.get(id) != null)
			return mViewStates.get(id);
		else
			return viewstate.undefined;
		
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The list position is translated so the view is built from the mapped cursor row.
		return super.getView(mListMapping.get(position, position), convertView, parent);
		
	}

	/**
	 * False for ids that have not been bound.
	 */
	public boolean isCancelled(long id) {
		
		Boolean cancelled = mViewCancelState.get(id);
		return cancelled != null? cancelled : false;
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.listitem_downloads, parent, false);
		final ViewHolder holder = new ViewHolder();

		holder.icon = view.findViewById(R.id.icon_series);
		holder.title = view.findViewById(R.id.title);
		holder.subtitle = view.findViewById(R.id.subtitle);
		holder.statusMessage = view.findViewById(R.id.status_message);
		holder.downloadProgressTextView = view.findViewById(R.id.download_progress_text_view);
		holder.pbar = view.findViewById(R.id.progressBar1);
		holder.lockUnlockButton = view.findViewById(R.id.lock_unlock_button);
		// The directory at creation time lets bindView detect a later change and clear the file
		// cache.
		holder.downloaddir = App.getInstance().getDownloadDir();

		view.setTag(holder);

		return view;

	}

	/**
	 * Hides the row by recording its cursor position, then shifts later mappings up by one and
	 * drops the last key. E.g. five unmapped rows, remove(1): row 1 is recorded, getCount becomes
	 * 4, positions 1 to 3 take rows 2 to 4, key 4 is deleted, and the list shows 0, 2, 3, 4.
	 */
	@Override
	public void remove(final int position) {
		
		int cursorpos = mListMapping.get(position, position);
		
		if (!mRemovedCursorPositions.contains(cursorpos))
			mRemovedCursorPositions.add(cursorpos);
		
		final int sz = getCount();
		
		for (int i = position; i < sz; i++)
			mListMapping.put(i, mListMapping.get(i + 1, i + 1));
		
		mListMapping.delete(sz);
		cleanMapping();
		notifyDataSetChanged();
		
	}
	
	/**
	 * Restores cursor order and unhides removed rows without touching the cursor.
	 */
	public void reset() {
		
		resetMappings();
		notifyDataSetChanged();
		
	}
	
	/**
	 * Redraws only when the mode actually changes.
	 */
	public void setClassicMode(boolean classicMode) {
		
		if (classicmode != classicMode ) {
			
			classicmode = classicMode;
			notifyDataSetChanged();
			
		}
		
	}
	
	/**
	 * Replaces the whole checked set rather than adding to it; an empty array unchecks every row.
	 */
	public void setItemChecked(long[] ids) {
		
		mChecked.clear();
		
		for (long id : ids)
			mChecked.add(id);
		
		notifyDataSetChanged();
		
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		
		final Cursor oldcursor = super.swapCursor(newCursor);
		resetMappings();

		return oldcursor;
		
	}
	
}
