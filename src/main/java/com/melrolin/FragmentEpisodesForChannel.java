/*
 * Lists the episodes whose ep_parent matches the channel id given in the fragment arguments,
 * newest publication time first. onCreate reads the arguments and builds the adapter.
 * onActivityCreated attaches the adapter and starts loader 0. onCreateLoader fixes the selection
 * and arguments that onListItemClick later passes to the episode browser. A shorter context menu
 * than the main list offers download, toggle played and share for a row looked up by its _id, and
 * a time format event redraws the rows.
 */
package com.melrolin;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melrolin.adapters.EpisodeAdapter;
import com.melrolin.database.DB;
import com.melrolin.utils.Events;

import de.greenrobot.event.EventBus;

/**
 * A fragment with ListView
 */
public class FragmentEpisodesForChannel extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * A group id separate from the main episode list fragment's keeps these menu entries apart
	 * from that fragment's.
	 */
	private final int MENU_GROUP = R.id.fragment_episodes2_unique_id;
	/**
	 * Channel row id from the arguments; 0 until onCreate runs.
	 */
	private long mID = 0;
	private String mTitle;
	private EpisodeAdapter mAdapter;

	/**
	 * Shared by the loader and the browser intent, so both order rows by ep_pubtime, newest first.
	 */
	private String mSortOrder = "ep_pubtime DESC ";
	/**
	 * Null until onCreateLoader fills them; onListItemClick reads them, and clicks only come after
	 * the loader started in onActivityCreated.
	 */
	private String mSelection = null;
	private String[] mSelectionArgs = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(mAdapter);
		registerForContextMenu(getListView());

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returning false for other groups lets another fragment handle its own entries.
		if (item.getGroupId() != MENU_GROUP) {
			return false;
		}
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ContentResolver cr = getActivity().getContentResolver();
		Cursor c_ep = cr.query(DB.Episode.CONTENT_URI, null, "_id = ?", new String[] { String.valueOf(menuInfo.id) }, null);
		// The row may be gone (a refresh deleted it) while the menu was open: nothing to act on.
		if (!c_ep.moveToFirst()) {
			c_ep.close();
			return true;
		}
		String episodeLink = c_ep.getString(c_ep.getColumnIndex("ep_url"));
		c_ep.close();
		// Ids match the three added in onCreateContextMenu.
		switch (item.getItemId()) {
			case 177: // download
				CommonMethods.download(getActivity().getApplicationContext(), menuInfo.id);
				break;
			case 179: // toggle played state
				CommonMethods.togglePlayed(getActivity().getApplicationContext(), menuInfo.id);
				break;
			case 181: // share
				ShareCompat.IntentBuilder.from(getActivity())
					.setSubject(getString(R.string.share_episode_recommendation_subject))
					.setText(episodeLink)
					.setType("text/plain")
					.setStream(Uri.parse(episodeLink))
					.startChooser();
				break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EventBus.getDefault().register(this);

		// Arguments must be set, since getArguments() is used without a check; a missing id reads
		// as 0.
		mID = getArguments().getLong("id");
		mTitle = getArguments().getString("title");
		mAdapter = new EpisodeAdapter(getActivity(), null, 0);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(MENU_GROUP, 177, 0, R.string.perform_download);
		menu.add(MENU_GROUP, 179, 0, R.string.menu_show_toggle_played);
		menu.add(MENU_GROUP, 181, 0, R.string.menu_share_media);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rebuilt each time the loader is created from mID; for example, id 42 gives selection
		// "ep_parent = ?" with args {"42"}.
		mSelection = "ep_parent = ?";
		mSelectionArgs = new String[] { String.valueOf(mID) };

		// _id supplies the row ids used by clicks and the context menu lookup.
		String[] projection = {
			"_id",
			"ep_title",
			"ep_pubtime",
			"ch_title",
			"ch_imageurl",
			"ep_queue",
			"ep_listened",
			"ep_isvideo",
			"ep_size",
			"ep_dur",
			"ep_splaylist",
			"ep_error"
		};
		CursorLoader loader = new CursorLoader(getActivity(), DB.Episode.CONTENT_URI,
			projection, mSelection, mSelectionArgs, mSortOrder);
		// An 800 ms limit between reloads on content changes.
		loader.setUpdateThrottle(App.LOAD_THROTTLE);
		return loader;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_episodes_channel, container, false);

	}
	@Override
	public void onDestroy() {

		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * EventBus calls this on the main thread; the adapter rebuilds its time formatter and redraws
	 * its rows.
	 */
	public void onEventMainThread(Events.TimeFormatSettingChanged o) {
		if (mAdapter != null) {
			mAdapter.initTimeFormatter();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The browser gets the same uri, selection, arguments and order as this list, with the
		// tapped row's _id as startID.
		Intent intent = new Intent(getActivity(), ActivityEpisodeBrowser.class);
		intent.putExtra("startID", id);
		intent.setData(DB.Episode.CONTENT_URI);
		intent.putExtra("sortorder", mSortOrder);
		intent.putExtra("selection", mSelection);
		intent.putExtra("selectionArgs", mSelectionArgs);

		startActivity(intent);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the old cursor from the adapter before the loader closes it.
		mAdapter.swapCursor(null);
	}
}
