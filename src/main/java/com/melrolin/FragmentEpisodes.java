/*
 * Shows a searchable, filtered list of episodes, with a header for the filter's category and a
 * footer button that opens the subscribe screen. A Filter object holds the query state. The loader
 * builds its CursorLoader from that state. The search view, tag items and played toggle change it
 * and then restart loader 0, so every change runs through onCreateLoader into onLoadFinished and
 * the adapter. Context menu actions look up the chosen episode by row id and pass it to
 * CommonMethods. A tap opens the episode browser with the same query. The adapter and header are
 * built in onCreate, before onActivityCreated attaches them to the list.
 */
package com.melrolin;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melrolin.adapters.EpisodeAdapter;
import com.melrolin.database.DB;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.utils.Events;

import de.greenrobot.event.EventBus;

/**
 * A fragment with ListView
 */
public class FragmentEpisodes extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Group id that tags this fragment's context menu entries, so onContextItemSelected can ignore
	 * entries added by other fragments in the same activity.
	 */
	private final int MENU_GROUP = R.id.fragment_episodes1_unique_id;
	private LinearLayout mHeader;
	private TextView mHeaderText;
	private EpisodeAdapter mAdapter;
	private Filter mFilter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View footerView =
			getLayoutInflater().inflate(
				R.layout.footer_episode_series_list,
				getListView(),
				false);

		View addMoreButton = footerView.findViewById(R.id.add_more_button);
		addMoreButton.setOnClickListener((v) -> addMoreButtonClicked());

		// Header and footer are added while the list has no adapter, and then mAdapter is set, so
		// the list wraps it with these views; older ListView versions refuse header views once a
		// plain adapter is set.
		setListAdapter(null);

		// Both extra views are added as not selectable, so taps on them are not treated as list
		// items.
		getListView(). addHeaderView(mHeader, null, false);
		getListView().addFooterView(footerView, null, false);

		getListView().setFooterDividersEnabled(false);
		setListAdapter(mAdapter);
		getListView().setFastScrollEnabled(true);
		registerForContextMenu(getListView());

		// Loader 0 is the only loader; the menu and search handlers restart this same id to query
		// again with the changed filter.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to each fragment in turn; returning false for
		// another group lets the fragment that built the menu handle the item.
		if (item.getGroupId() != MENU_GROUP) {
			return false;
		}

		ContextMenu.ContextMenuInfo menuInfo;
		menuInfo = item.getMenuInfo();

		// The episode row is read first, by the list item's _id, because share needs its URL,
		// stream needs its video flag and the channel action needs its parent id.
		ContentResolver cr = getActivity().getContentResolver();
		Cursor c_ep = cr.query(
			DB.Episode.CONTENT_URI,
			null,
			"_id = ?", new String[] {
			String.valueOf(((AdapterView.AdapterContextMenuInfo) menuInfo).id)
		}, null);
		// The row may be gone (a refresh deleted it) while the menu was open: nothing to act on.
		if (!c_ep.moveToFirst()) {
			c_ep.close();
			return true;
		}
		String episodeLink =
			c_ep.getString(c_ep.getColumnIndex("ep_url"));
		boolean isVideo =
			(1 == c_ep.getShort(c_ep.getColumnIndex("ep_isvideo")));
		long channelID =
			c_ep.getLong(c_ep.getColumnIndex("ep_parent"));
		c_ep.close();

		// Item ids match those added in onCreateContextMenu; an id not listed here still returns
		// true after the lookup.
		switch (item.getItemId()) {
			case 177: // download
				CommonMethods.download(
					getActivity().getApplicationContext(),
					((AdapterView.AdapterContextMenuInfo) menuInfo).id);
				break;
			case 178: // stream
				if (isVideo) {
					CommonMethods.playVideo(getActivity(), ( (AdapterView.AdapterContextMenuInfo) menuInfo).id, false);
				} else {
					CommonMethods.stream(getActivity(), ((AdapterView.AdapterContextMenuInfo) menuInfo).id);
				}
				break;
			case 180: // show all episodes of the channel
				CommonMethods.showAllEpisodesForChannel(getActivity(), channelID);
				break;
			case 179: // toggle played state
				CommonMethods.togglePlayed(
					getActivity().getApplicationContext(),
					((AdapterView.AdapterContextMenuInfo) menuInfo).id);
				break;
			case 181: // share
				ShareCompat.IntentBuilder.from(getActivity())
					.setSubject(getString (R.string.share_episode_recommendation_subject))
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

		// Registered here and unregistered in onDestroy, so time format events reach this fragment
		// for its whole life, even while its view is gone.
		EventBus.getDefault().register(this);

		// The episodes filter supplies every part of the query and the header text, and it is read
		// again on each loader restart.
		mFilter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, getActivity().getApplicationContext());

		// Inflated without a parent and attached in onActivityCreated; its text view is updated in
		// onLoadFinished.
		mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.listitem_generic_header, null);
		mHeaderText = mHeader.findViewById(R.id.textView1);
		// The adapter starts with no cursor; onLoadFinished supplies one.
		mAdapter = new EpisodeAdapter(getActivity(), null, 0);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(MENU_GROUP, 177, 0, R.string.perform_download);
		menu.add(MENU_GROUP, 178, 0, R.string.stream);
		menu.add(MENU_GROUP, 180, 0, R.string.menu_show_all_episodes);
		menu.add(MENU_GROUP, 179, 0, R.string.menu_show_toggle_played);
		menu.add(MENU_GROUP, 181, 0, R.string.menu_share_media);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The list query passes App.NEW_LIMIT into getOrder, while onListItemClick sends the
		// browser the order built with null instead.
		CursorLoader loader = new CursorLoader(getActivity(), mFilter.getUri(), mFilter.getProjection(),
			mFilter.getSelection(), mFilter.getSelectionArgs(), mFilter.getOrder(App.NEW_LIMIT));
		// Content changes trigger at most one reload per 800 ms.
		loader.setUpdateThrottle(App.LOAD_THROTTLE);
		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.episode_options, menu);

		mFilter.addTagsToMenu(menu);

		MenuItem item = menu.findItem(R.id.menuaction_search);

		SearchView sv = (SearchView) item.getActionView();
		// A search text already held by the filter is restored by expanding the search action and
		// filling in the text.
		String filterString = mFilter.getTextSearch();
		if (!TextUtils.isEmpty(filterString)) {
			menu.findItem(R.id.menuaction_search).expandActionView();
			sv.setQuery(filterString, true);
		}

		// The listener is attached only after the restored query is set, so the restore does not
		// call it; after that, every edit and submit stores the text and restarts loader 0, which
		// rebuilds the query in onCreateLoader.
		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String text) {
				mFilter.setTextSearch(text);
				getLoaderManager().restartLoader(0, null, FragmentEpisodes.this);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String text) {
				mFilter.setTextSearch(text);
				getLoaderManager().restartLoader(0, null, FragmentEpisodes.this);
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_episodes, container, false);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * EventBus calls this on the main thread for this event type; the adapter rebuilds its time
	 * formatter and redraws its rows.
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
		// The intent carries this list's uri, selection, arguments and order, along with the
		// tapped row's _id as startID.
		Intent intent = new Intent(getActivity(), ActivityEpisodeBrowser.class);
		intent.setData(mFilter.getUri());
		intent.putExtra("startID", id);
		intent.putExtra("sortorder", mFilter.getOrder(null));
		intent.putExtra("selection", mFilter.getSelection());
		intent.putExtra("selectionArgs", mFilter.getSelectionArgs());
		startActivity(intent);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The filter is passed to the adapter with the cursor; the header text is hidden whenever
		// the filter has no category description.
		mAdapter.swapCursor(data, mFilter);
		mHeaderText.setText(mFilter.getCategoryDescription());
		mHeaderText.setVisibility((null == mFilter.getCategoryDescription() ? View.GONE : View.VISIBLE));

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor here keeps the adapter off a cursor that the loader is about to
		// close.
		mAdapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// A tag item's title is the tag itself, stored in the filter before the new query.
			case R.id.menu_tagitem:
				mFilter.setCurrentTag((String) item.getTitle());
				getLoaderManager().restartLoader(0, null, this);
				break;
			case R.id.menuitem_hidelistened:
				// Swaps selection id 1 and 0, so the item flips between the two;
				// onPrepareOptionsMenu then sets the matching title, so id 1 shows the show-played
				// title.
				mFilter.setCurrentSelection(
					(mFilter.getCurrentSelectionId() == 1
						? 0
						: 1));
				getLoaderManager().restartLoader(0, null, this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		if (mFilter.getCurrentSelectionId() != 1) {
			menu.findItem(R.id.menuitem_hidelistened).setTitle(R.string.menu_hide_played);
		} else if (mFilter.getCurrentSelectionId() == 1) {
			menu.findItem(R.id.menuitem_hidelistened).setTitle(R.string.menu_show_played);
		}
	}

    /**
     * Footer button handler; it opens the subscribe activity in a new task.
     */
    private void addMoreButtonClicked(){
        Intent intent = new Intent(getContext(), ActivitySubscribe.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
