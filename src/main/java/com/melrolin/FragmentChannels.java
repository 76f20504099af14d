/*
 * Shows the user's podcast channels in a RecyclerView, drawing rows from a CursorLoader whose uri,
 * projection, selection, arguments and order all come from one channels Filter. Each load is
 * converted to channel items, then showData wraps them in a header and footer and hands them to
 * the adapter. Sponsored series load on a background thread and are merged into the adapter when
 * they arrive and again after every later data update. A long press records the pressed channel,
 * which onContextItemSelected then acts on; tag and sort picks from the options menu change the
 * filter and restart loader 0.
 */
package com.melrolin;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolin.adapters.ChannelItem;
import com.melrolin.adapters.ChannelsAdapter;
import com.melrolin.adapters.ChannelsDbConverter;
import com.melrolin.campaigns.CampaignsAnalytics;
import com.melrolin.campaigns.CampaignsEngine;
import com.melrolin.database.Channel;
import com.melrolin.database.DB;
import com.melrolin.dialogs.TextDialog;
import com.melrolin.models.playerfm.Series;
import com.melrolin.parser.FeedManager;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.subscribe.SubscribeUtils;
import com.melrolin.utils.AppExecutors;
import com.melrolin.utils.Events;
import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import de.greenrobot.event.EventBus;

public class FragmentChannels extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private RecyclerView recyclerView;
	private ChannelsAdapter adapter;
	private Filter mFilter;
	/**
	 * Every item this fragment adds carries this group, so onContextItemSelected can pass over
	 * items from other fragments' context menus.
	 */
	private final int MENU_GROUP = R.id.fragment_channel_unique_id;
	/**
	 * Null until the first context menu opens; every context action reads the channel stored here.
	 */
	private Channel mLastContextMenuChannelItem = null;
	/**
	 * Written on the loader thread and read on the main thread; stays null until the campaign
	 * query finishes.
	 */
	private List<Series> sponsoredSeries;
	/**
	 * Kept only so onDestroy can cancel a load still in progress.
	 */
	private Future<?> sponsoredContentLoader;
	private TextView emptyView;

	private void addMoreButtonClicked() {
		Intent intent = new Intent(getContext(), ActivitySubscribe.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Runs on a single-thread executor and posts to the adapter only for a non-empty list; if the
	 * list arrives before the first load, showData adds it later.
	 */
	private void loadSponsoredContent() {
		sponsoredContentLoader = AppExecutors.getInstance().getThreads(1).submit(() -> {
			CampaignsEngine engine = new CampaignsEngine(getActivity());

			sponsoredSeries = engine.getTopSponsoredSeries();

			if (!sponsoredSeries.isEmpty()) {
				AppExecutors.getInstance().getMainThread().execute(() -> adapter.addSponsoredContent(sponsoredSeries));
			}
		});
	}

	/**
	 * Passing the filter's uri, order, selection and arguments lets the browser walk the same
	 * channel set as this list, starting at the clicked id.
	 */
	private void onListItemClick(long channelId)
	{
		Intent intent = new Intent(getActivity(), ActivityChanBrowser.class);
		intent.setData(mFilter.getUri());
		intent.putExtra("startID", channelId);		
		intent.putExtra("sortorder", mFilter.getOrder(null));
		intent.putExtra("selection", mFilter.getSelection());
  	intent.putExtra("selectionArgs", mFilter.getSelectionArgs());
		startActivity(intent);
	}

	private void setupList()
	{
		// The four callbacks handle a row click, the add-more button, a subscribe on a sponsored
		// series (by id) and an impression of one.
		adapter = new ChannelsAdapter(
				getActivity(),
				this,
				channel -> {
					onListItemClick(channel.getId());
					return null;
				},
				() -> {
					addMoreButtonClicked();
					return null;
				},
				(seriesId, pos) -> {
					// A subscribe tap before the sponsored list has loaded is ignored.
					if (sponsoredSeries == null) {
						return;
					}

					// The first series whose id matches is subscribed and logged; the rest are not
					// checked.
					for (Series series : sponsoredSeries) {
						if (series.id.equals(seriesId)) {
							SubscribeUtils.subscribe(getActivity(), series.currentURL);

							CampaignsAnalytics.sponsoredContentSubscribe(series, CampaignsAnalytics.Placement.PODCASTS);

							break;
						}
					}
				},
				series -> {
					CampaignsAnalytics.sponsoredContentImpression(series, CampaignsAnalytics.Placement.PODCASTS);
				}
		);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Header and footer are always added, even for no rows, so the empty view depends on the
	 * channel rows alone.
	 */
	private void showData(List<ChannelItem.Channel> data) {
		List<ChannelItem> items = new ArrayList<>();

		items.add(ChannelItem.Header.INSTANCE);
		items.addAll(data);
		items.add(ChannelItem.Footer.INSTANCE);

		if (data.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}

		CharSequence category = mFilter.getCategoryDescription();
		adapter.setFilterName(category == null ? null : category.toString());
		adapter.updateData(items, mFilter);

		// Sponsored content is applied again after each data update once it has loaded.
		if (sponsoredSeries != null) {
			adapter.addSponsoredContent(sponsoredSeries);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Returning false leaves items from other groups to the next handler.
		if (item.getGroupId() != MENU_GROUP) {
			return false;
		}

		switch (item.getItemId()) {
			case R.id.menu_categorize_feed:
			{
				Intent intent = new Intent(getActivity(), ActivityTagEditor.class);
				intent.putExtra("startID", mLastContextMenuChannelItem.id);
				intent.putExtra("sortorder", mFilter.getOrder(null));
				startActivity(intent);
				break;
			}
			case R.id.menu_show_description:
			{
				TextDialog.newInstance(null, mLastContextMenuChannelItem.description).show(getFragmentManager(), null);
				break;
			}
			case R.id.menu_refresh_feed:
			{
				Toast.makeText(getActivity(), Phrase.from(getString(R.string.toast_refreshing_podcast)).put("podcast_title", mLastContextMenuChannelItem.title).format(), Toast.LENGTH_SHORT).show();

				// Network access and the content resolver update run off the main thread. A failed
				// refresh is recorded on the channel (FeedManager.parse); networking not being
				// allowed is only logged.
				new Thread(new Runnable() {
					public void run()
					{
						try {
							Misc.isNetworkingAllowedOrThrow(getActivity(), false);

							ContentValues values = new ContentValues();
							values.putNull("ch_etag");
							values.putNull("ch_lastcheck");
							// The etag and last-check columns are cleared for this channel alone,
							// matched by _id, and this update must finish before parse runs, since
							// both run in order on this thread.
							getActivity().getContentResolver().update(DB.Channel.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(mLastContextMenuChannelItem.id)});

							FeedManager.parse(getActivity(), mLastContextMenuChannelItem.feedlink);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				
				break;
			}
			case R.id.menu_chanitem_settings: {
        Intent intent = new Intent(getActivity(), ActivityChanSettings.class);
        // The selection may name tg_name, which only the filter's uri (channel_w_tags) has.
        intent.setData(mFilter.getUri());
        intent.putExtra("startID", mLastContextMenuChannelItem.id);
        intent.putExtra("sortorder", mFilter.getOrder(null));
        intent.putExtra("selection", mFilter.getSelection());
        intent.putExtra("selectionArgs", mFilter.getSelectionArgs());
        startActivity(intent);
        break;
      }

			case R.id.menu_share_chan:
			{
				ShareCompat.IntentBuilder.from(getActivity()).setSubject(getString(R.string.podcast_recommendation)).setText(mLastContextMenuChannelItem.feedlink).setType("text/plain").startChooser();
				break;
			}

			// Item id 166 is consumed with no action and still returns true.
			case 166:
			{
				break;
			}

			case R.id.menu_bulk_download_all: {
				// A cutoff of 0 selects all; the other download items pass a time in millis.
				CommonMethods.bulkDownload(getActivity(), mLastContextMenuChannelItem.id, 0);
				break;
			}
			case R.id.menu_bulk_download_last_day: {
				// The cutoff is now minus 24 hours.
				CommonMethods.bulkDownload(getActivity(), mLastContextMenuChannelItem.id, System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
				break;
			}
			case R.id.menu_bulk_download_last_week: {
				// The cutoff is now minus 7 days.
				CommonMethods.bulkDownload(getActivity(), mLastContextMenuChannelItem.id, System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 7);
				break;
			}

			case R.id.menu_bulk_mark_listened: {
				CommonMethods.markWholeChannelListened(getActivity().getApplicationContext(), mLastContextMenuChannelItem.id);
				break;
			}

			case R.id.menu_delete_feed:
			{
				CommonMethods.deletePodcastWithDialog(getActivity(), mLastContextMenuChannelItem.id);
				break;
			}
			
			// should never happen
			default:
			{
				// Any item in this group that has no case here ends in this exception.
				throw new IllegalArgumentException();
			}
		}	
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		EventBus.getDefault().register(this);
		// The filter has to exist before onViewCreated starts the loader and before the options
		// menu is built, since both read it.
		mFilter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, getActivity().getApplicationContext());      // get the filter

		setHasOptionsMenu(true);
	}			
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// Views without a tag get no menu; a tag that is present must be a Long channel id,
		// because it is cast.
		if (v.getTag() == null) {
			return;
		}
	
		// Loading the channel here gives isError for the refresh label and the fields every action
		// uses later.
		mLastContextMenuChannelItem = new Channel((Long) v.getTag(), getActivity());
		
		menu.add(MENU_GROUP, R.id.menu_categorize_feed, 0, R.string.categorize);
		menu.add(MENU_GROUP, R.id.menu_show_description, 0, R.string.show_description);
		menu.add(MENU_GROUP, R.id.menu_refresh_feed, 0, mLastContextMenuChannelItem.isError ? R.string.retry_refresh : R.string.refresh);
		menu.add(MENU_GROUP, R.id.menu_share_chan, 0, R.string.share);
		menu.add(MENU_GROUP, R.id.menu_chanitem_settings, 0, R.string.settings);
    // The submenu items use MENU_GROUP as well, so they pass through the same handler.
    SubMenu bulkActionsSubmenu = menu.addSubMenu(R.string.Bulk_Actions);
    bulkActionsSubmenu.clearHeader();
    bulkActionsSubmenu.add(MENU_GROUP, R.id.menu_bulk_download_all, 0, R.string.Download_all);
    bulkActionsSubmenu.add(MENU_GROUP, R.id.menu_bulk_download_last_day, 0, R.string.Download_last_day);
    bulkActionsSubmenu.add(MENU_GROUP, R.id.menu_bulk_download_last_week, 0, R.string.Download_last_week);
    bulkActionsSubmenu.add(MENU_GROUP, R.id.menu_bulk_mark_listened, 0, R.string.Mark_all_listened);
		menu.add(MENU_GROUP, R.id.menu_delete_feed, 0, R.string.Unsubscribe);

		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		CursorLoader cursorLoader = new CursorLoader(getActivity(), 
				mFilter.getUri(), mFilter.getProjection(),
				mFilter.getSelection(), mFilter.getSelectionArgs(), mFilter.getOrder(null));		
		
		// The throttle limits how often content changes reload the list.
		cursorLoader.setUpdateThrottle(App.LOAD_THROTTLE);
		return cursorLoader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.channel_options, menu);

		// The tag and sort entries added here come back to onOptionsItemSelected, which reads
		// their titles.
		mFilter.addTagsToMenu(menu);
		mFilter.addSortToMenu(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	
		return inflater.inflate(R.layout.fragment_channels_new, container, false);
	}

	@Override
	public void onDestroy() 
	{		
		EventBus.getDefault().unregister(this);

		// Passing true interrupts the campaign query if it is still running.
		if (sponsoredContentLoader != null) {
			sponsoredContentLoader.cancel(true);
		}
		
		super.onDestroy();
	}

	/**
	 * EventBus calls this on the main thread; the adapter is null until the view exists, so the
	 * event is then ignored.
	 */
	public void onEventMainThread(Events.TimeFormatSettingChanged e) 
	{
		if (adapter != null && getActivity() != null) {
			adapter.resetTimeFormatter(getActivity());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// After a reset only the header and footer show, and the empty view is made visible.
		showData(Collections.emptyList());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_tagitem) {
			// The menu title is the tag name itself; restarting loader 0 requeries with the new
			// selection.
			mFilter.setCurrentTag((String) item.getTitle());  	// change the filter tag
			getLoaderManager().restartLoader(0, null, this);
		}
		else if (item.getItemId() == R.id.menu_sortitem) {
			mFilter.setCurrentSelection((String) item.getTitle());	// change the selection
			getLoaderManager().restartLoader(0, null, this);
		}

		// The super result is returned even when a tag or sort item was handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		recyclerView = view.findViewById(R.id.list);
		emptyView = view.findViewById(R.id.empty);

		// The context menu has to be registered on the list for onCreateContextMenu to be called
		// on long presses.
		registerForContextMenu(recyclerView);

		setupList();

		// Loader id 0 must match the id that onOptionsItemSelected restarts.
		getLoaderManager().initLoader(0, null, this);

		loadSponsoredContent();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The cursor is converted to items here on the main thread, where the loader also closes
		// it, so a newer load or a reset cannot close it during the conversion.
		List<ChannelItem.Channel> data = ChannelsDbConverter.INSTANCE.convert(cursor);

		// The posted task renders the list that has already been converted, so it no longer needs
		// the cursor.
		AppExecutors.getInstance().getMainThread().execute(() -> showData(data));
	}
}
