/*
 * Builds the content-provider query pieces for one list screen (URI, selection clause, arguments,
 * sort order, projection) and fills its sort and category menus. FilterFactory.getFilter creates a
 * Filter, registers fixed Selection options for the list type in a map keyed by id, sets type,
 * then restores the saved option from the "filterprefs" preferences by its description. Callers
 * read getUri, getSelection, getSelectionArgs, getOrder and getProjection, which all use the
 * current option; a current tag and a text search each append a clause and an argument in matching
 * order. The tag list is static, shared by all instances, loaded on first construction and rebuilt
 * by refreshTagList.
 */
package com.melrolin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.melrolin.database.DB;
import com.melrolin.settings.PrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import logging.AppLogger;

@SuppressLint("UseSparseArrays")
public class Filter {

	/**
	 * Sentinel tag meaning no category filter; it is also the first entry of mTagList, so the
	 * categories menu offers it.
	 */
	private static final String EMPTY_TAG = "all categories";
	private static final String TAG = "Filter";

	public static final int DOWNLOADS_SORT_OPTION_WHEN_DOWNLOADED_ID = 3;

	/**
	 * Preferences file where each list type's chosen option is stored, keyed by type.name(), with
	 * the option's description as the value.
	 */
	static final String FILTERPREFS_FILE = "filterprefs";

	private Context mContext;
	/**
	 * Any value other than EMPTY_TAG adds a tg_name clause and switches getUri to the option's
	 * taguri.
	 */
	private String mCurrentTag = EMPTY_TAG;
	/**
	 * Keyed by Selection.id, so adding a second option with the same id replaces the first.
	 */
	private Map<Integer,Selection> mSelectionList;
	/**
	 * Null or empty means no title search.
	 */
	private String mTextSearch = null;
	/**
	 * Key into mSelectionList; stays 0 unless setCurrentSelection finds a match.
	 */
	private int mCurrentSelection = 0;
	public FilterFactory.type type;

	/**
	 * Static, so every Filter sees the same categories until refreshTagList runs again.
	 */
	private static List<String> mTagList;

	static class Selection {
		public int id;
		Uri uri = null;
		Uri taguri = null;
		String description = null;
		String longdescription = null;
		String order = "";
		String selection = "";
		String[] selectionArgs = null;
		String[] projection = null;
		/**
		 * Only the downloads option with id -1 sets this.
		 */
		boolean isManualSort;

		private Selection() {}
	}

	private void addSelection(Selection selection) {
		mSelectionList.put(selection.id,selection);
	}

	@SuppressLint("UseSparseArrays")
	private Filter(Context context) {
		mContext = context.getApplicationContext();
		mSelectionList = new HashMap<Integer,Selection>();
		if (mTagList == null)
			refreshTagList(context);
	}

	/**
	 * Returns array2 itself when array1 is null or empty, otherwise a new concatenated array; e.g.
	 * {"News"} and {"%x%"} give {"News", "%x%"}.
	 */
	private String[] appendSelectionArgs(String[] array1, String[] array2) {
		int length = (array1 == null) || (array1.length == 0) ? array2.length : array1.length + array2.length;

		if (length != array2.length)  {
			String[] result = new String[length];
			System.arraycopy(array1, 0, result, 0, array1.length);
			System.arraycopy(array2, 0, result, array1.length, array2.length);
			return result;
		} else {
			return array2;
		}
	}

	/**
	 * Uses "DISTINCT tg_name" as the projection, so each tag name is listed once.
	 */
	private static List<String> getDistinctTags(Context context) {
		List<String> list = new LinkedList<String>();
		Cursor cursor = context.getContentResolver().query(DB.Tag.CONTENT_URI,
				new String[] { "DISTINCT tg_name" },
				null, null, null);
		while(cursor.moveToNext())
			list.add(cursor.getString(0));
    	cursor.close();
    	return list;
	}

	/**
	 * All items share group 0 and the id menu_sortitem, so a click handler must tell them apart by
	 * title; they appear in HashMap iteration order. The exclusive checkable group makes a single
	 * choice, which checkActiveSortOption then marks.
	 */
	void addCheckableSortToMenu(Menu menu) {
		try {
			Menu sortsubmenu = menu.findItem(R.id.menuitem_sort).getSubMenu();
			for (Selection item : mSelectionList.values())
				sortsubmenu.add(0, R.id.menu_sortitem, 0, item.description);
			sortsubmenu.setGroupCheckable(0,true,true);
		} catch (NullPointerException e) {
			AppLogger.tag(TAG).e("addCheckableSortToMenu error: %s", e.getMessage());
		}
	}

	/**
	 * Same as addCheckableSortToMenu but leaves the items uncheckable.
	 */
	public void addSortToMenu(Menu menu) {
		try {
			Menu sortsubmenu = menu.findItem(R.id.menuitem_sort).getSubMenu();
			for (Selection item : mSelectionList.values())
				sortsubmenu.add(0, R.id.menu_sortitem, 0, item.description);
		} catch (NullPointerException e) {
			AppLogger.tag(TAG).e("addCheckableSortToMenu error: %s", e.getMessage());
		}
	}

	public void addTagsToMenu(Menu menu) {
		// A size of 1 means only EMPTY_TAG exists, so the categories item is removed instead of
		// offering a single choice.
		if (mTagList.size() == 1) {
			menu.removeItem(R.id.menuitem_categories);
			return;
		}
		try {
			Menu categorysubmenu = menu.findItem(R.id.menuitem_categories).getSubMenu();
			for (String string : mTagList)
				categorysubmenu.add(0, R.id.menu_tagitem, 0, string);
		} catch (NullPointerException e) {}
	}

	/**
	 * Matches by title against the current option's description and checks the first match; any
	 * failure, such as no current option, is logged.
	 */
	void checkActiveSortOption(Menu menu) {
		try {
		Menu subMenu = menu.findItem(R.id.menuitem_sort).getSubMenu();
		final String curOptionToLookFor = getCurrentSelection().description;
		final int curSize = subMenu.size();
		for (int i = 0; i < curSize; i++) {
			MenuItem item = subMenu.getItem(i);
			if (item.getTitle().equals(curOptionToLookFor)) {
				item.setChecked(true);
				return;
			}
		}
		} catch (Exception e) {
			AppLogger.tag(TAG).e("checkActiveSortOption error: %s", e.getMessage());
		}
	}

	/**
	 * Null when no category filter is active.
	 */
	public CharSequence getCategoryDescription() {
		if (!mCurrentTag.equals(EMPTY_TAG))
			return String.format("listing category %s", mCurrentTag);
		else
			return null;
	}

	public Selection getCurrentSelection() {
		return mSelectionList.get(mCurrentSelection);
	}

	/**
	 * Falls back to 0 when the current key has no option.
	 */
	public int getCurrentSelectionId() {
		return (mSelectionList.get(mCurrentSelection) != null) ? mSelectionList.get(mCurrentSelection).id : 0;
	}

	public String getCurrentTag() {
		return mCurrentTag;
	}

	/**
	 * Appends a LIMIT only for positive limits; e.g. "ep_pubtime DESC " with 20 gives "ep_pubtime
	 * DESC  LIMIT 20".
	 */
	public String getOrder(Integer limit) {
		String result = mSelectionList.get(mCurrentSelection).order;
		if (limit != null && limit > 0)
			result += " LIMIT " + limit;
		return result;
	}

	public String[] getProjection() {
		return mSelectionList.get(mCurrentSelection).projection;
	}

	/**
	 * Returns a string that is suitable for a selection string in a query.
	 */
	public String getSelection() {
		// Clauses are appended as base, tag, then text search; getSelectionArgs adds arguments in
		// that same order so each ? gets its value. E.g. unplayed episodes with tag "News" and
		// search "x" give "ifnull(ep_listened, '') = '' AND tg_name = ? AND ep_title LIKE ?".
		String result = mSelectionList.get(mCurrentSelection).selection;
		if (!mCurrentTag.equals(EMPTY_TAG))
			result += ((TextUtils.isEmpty(result)) ? "" : " AND ") + "tg_name = ?";
		if (!TextUtils.isEmpty(mTextSearch))
			if (type == FilterFactory.type.channels)
				result += (TextUtils.isEmpty(result) ? "" : " AND ") + "ch_title LIKE ?";
			else
				result += (TextUtils.isEmpty(result) ? "" : " AND ") + "ep_title LIKE ?";
		return result;
	}

	public String[] getSelectionArgs() {
		String[] first = null;
		String current = mCurrentTag;
		// Every option built by the factory leaves selectionArgs null, so the result is null when
		// neither tag nor search is set.
		first = mSelectionList.get(mCurrentSelection).selectionArgs;
		if (!current.equals(EMPTY_TAG))
			first = appendSelectionArgs(first,new String[] { current });
		if (!TextUtils.isEmpty(mTextSearch))
			first = appendSelectionArgs(first,new String[] { "%" + mTextSearch + "%" });
		return first;
	}

	public String getTextSearch() {
		return mTextSearch;
	}

	public Uri getUri() {
		// Only the channels, episodes and downloads selections set taguri. For the other type, a
		// tag other than EMPTY_TAG yields null here.
		if (mCurrentTag.equals(EMPTY_TAG))
			return mSelectionList.get(mCurrentSelection).uri;
		else
			return mSelectionList.get(mCurrentSelection).taguri;
	}

	public boolean isCurrentSelectionManualSort() {
		return getCurrentSelection().isManualSort;
	}

	/**
	 * Rebuilds the shared list with EMPTY_TAG first, then the tags from the database; every Filter
	 * instance sees the change.
	 */
	public static void refreshTagList(Context context) {
		mTagList = new ArrayList<String>();
		mTagList.add(EMPTY_TAG);
		List<String> distinctTags = getDistinctTags(context);
		for (String string : distinctTags)
			mTagList.add(string);
	}

	/**
	 * Looks the option up by id and saves its description under type.name(), so type must already
	 * be set; an unknown id changes nothing.
	 */
	public void setCurrentSelection(int id) {
		for (Map.Entry<Integer,Selection> item : mSelectionList.entrySet()) {
			if (item.getValue().id == id) {
				mCurrentSelection = item.getKey();
				mContext.getSharedPreferences(FILTERPREFS_FILE, Context.MODE_PRIVATE).edit()
					.putString(type.name(), item.getValue().description)
					.apply();
				break;
			}
		}
	}

	/**
	 * An unmatched description, such as null or a stale saved label, leaves the current option as
	 * it was.
	 */
	public void setCurrentSelection(String description) {
		for (Map.Entry<Integer,Selection> item : mSelectionList.entrySet()) {
			if (item.getValue().description.equals(description)) {
				mCurrentSelection = item.getKey();
				mContext.getSharedPreferences(FILTERPREFS_FILE, Context.MODE_PRIVATE).edit()
					.putString(type.name(), description)
					.apply();
				break;
			}
		}
	}

	public void setCurrentTag(String tag) {
		mCurrentTag = tag;
	}

	public void setTextSearch(String string) {
		mTextSearch = string;
	}

	public static class FilterFactory {
		public enum type {
			channels,
			episodes,
			downloads,
			secondaryplaylist
		};

		public static Filter getFilter(type type, Context context) {
			// The saved description is read before the options exist and applied once they are all
			// added.
			String prefSelection = context.getSharedPreferences(FILTERPREFS_FILE, Context.MODE_PRIVATE).getString(type.name(), null);

			Filter filter = new Filter(context);
			Selection selection;
			switch (type) {
			case channels:
			{
				selection = new Selection();
				selection.id = 0;
				selection.uri = DB.Channel.CONTENT_URI;
				selection.taguri = DB.Channel.CONTENT_URI_W_TAGS;
				selection.description = context.getString(R.string.channel_sort_option_alphabetically);
				selection.longdescription = null;
				// Sorts channel titles case-insensitively.
				selection.order = String.format("%s COLLATE NOCASE ASC", "ch_title");
				filter.addSelection(selection);

				selection = new Selection();
				selection.id = 1;
				selection.uri = DB.Channel.CONTENT_URI;
				selection.taguri = DB.Channel.CONTENT_URI_W_TAGS;
				selection.description = context.getString(R.string.channel_sort_option_latest);
				selection.longdescription = null;
				selection.order = "ch_leptime DESC ";
				filter.addSelection(selection);
			}
			break;
			case episodes:
			{
				// Shared by both episode options, so both queries return the same columns.
				final String[] projection = { "_id", "ep_title", "ep_pubtime", "ch_title", "ch_imageurl", "ep_queue", "ep_listened", "ep_isvideo", "ep_size", "ep_dur", "ep_splaylist", "ep_error" };

				selection = new Selection();
				selection.id = 0;
				selection.uri = DB.Episode.CONTENT_URI;
				selection.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				selection.description = context.getString(R.string.episodes_sort_option_latest);
				selection.longdescription = "latest episodes";
				selection.order = "ep_pubtime DESC ";
				selection.projection = projection;
				filter.addSelection(selection);

				selection = new Selection();
				selection.id = 1;
				selection.description = context.getString(R.string.episodes_filter_option_unplayed_only);
				selection.longdescription = "hiding listened episodes";
				selection.uri = DB.Episode.CONTENT_URI;
				selection.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				selection.order = "ep_pubtime DESC";
				// Treats both NULL and an empty ep_listened as unplayed.
				selection.selection = "ifnull(ep_listened, '') = ''";
				selection.projection = projection;
				filter.addSelection(selection);
			}
			break;
			case downloads:
			{
				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				// Using -1 keeps the manual option off key 0, so a filter with no restored choice
				// does not default to it.
				selection.id = -1;
				selection.description = context.getString(R.string.sort_order_manual);
				selection.selection = "ep_queue IS NOT NULL";
				selection.order = "ep_queue ASC";
				selection.isManualSort = true;
				filter.addSelection(selection);

				// An empty saved value or the deprecated manual label maps to this manual option,
				// so downloads start in manual order.
				if (TextUtils.isEmpty(prefSelection) || prefSelection.equals(context.getString(R.string.sort_order_manual_deprecated)))
					prefSelection = selection.description;

				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				selection.id = 0;
				selection.description = context.getString(R.string.episodes_sort_option_title_and_release_date);
				selection.selection = "ep_queue IS NOT NULL";
				selection.order = "ch_title COLLATE NOCASE ASC, ep_pubtime ASC";
				filter.addSelection(selection);

				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				selection.id = 1;
				selection.description = context.getString(R.string.episodes_sort_option_play_progress);
				selection.selection = "ep_queue IS NOT NULL";
				selection.order = "ep_listened ASC";
				filter.addSelection(selection);

				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				selection.id = 2;
				selection.description = context.getString(R.string.episodes_sort_option_release_date);
				selection.selection = "ep_queue IS NOT NULL";
				selection.order = "ep_pubtime ASC";
				filter.addSelection(selection);

				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				selection.id = DOWNLOADS_SORT_OPTION_WHEN_DOWNLOADED_ID;
				selection.description = context.getString(R.string.episodes_sort_option_download_time);
				selection.selection = "ep_queue IS NOT NULL";
				// Direction is read from preferences when the filter is built, so a changed
				// setting needs a new filter.
				selection.order = "ep_history" + (PrefUtils.getDownloadsTop(context) ? " DESC" : " ASC");
				filter.addSelection(selection);

				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				selection.id = 4;
				selection.description = context.getString(R.string.episodes_sort_option_size);
				selection.selection = "ep_queue IS NOT NULL";
				selection.order = "ep_size ASC";
				filter.addSelection(selection);

				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.taguri = DB.Episode.CONTENT_URI_W_TAGS;
				selection.id = 5;
				selection.description = context.getString(R.string.episodes_sort_option_random);
				selection.selection = "ep_queue IS NOT NULL";
				// RANDOM() reorders the rows on every query.
				selection.order = "RANDOM()";
				filter.addSelection(selection);
			}
			break;
			case secondaryplaylist:
			{
				// Options here set no taguri and filter on ep_playlist instead of ep_queue.
				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.id = 0;
				selection.description = context.getString(R.string.episodes_sort_option_title_and_release_date);
				selection.selection = "ep_playlist IS NOT NULL";
				selection.order = "ch_title COLLATE NOCASE ASC, ep_pubtime ASC";
				filter.addSelection(selection);

				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.id = 1;
				selection.description = context.getString(R.string.episodes_sort_option_play_progress);
				selection.selection = "ep_playlist IS NOT NULL";
				selection.order = "ep_listened ASC";
				filter.addSelection(selection);

				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.id = 2;
				selection.description = context.getString(R.string.episodes_sort_option_release_date);
				selection.selection = "ep_playlist IS NOT NULL";
				selection.order = "ep_pubtime ASC";
				filter.addSelection(selection);

				selection = new Selection();
				selection.uri = DB.Episode.CONTENT_URI;
				selection.id = 3;
				selection.description = context.getString(R.string.episodes_sort_option_random);
				selection.selection = "ep_playlist IS NOT NULL";
				selection.order = "RANDOM()";
				filter.addSelection(selection);
			}
			break;
			default:
				// Thrown for any enum value without a case above.
				throw new IllegalArgumentException();
			}
			// Set before setCurrentSelection, which uses type.name() as the preference key.
			filter.type = type;
			// Also rewrites the same description back to preferences; for non-download types with
			// nothing saved, the null description matches nothing and option 0 stays current.
			filter.setCurrentSelection(prefSelection);
			return filter;
		}
	}

}
