/*
 * Shows downloaded episodes in a drag-sortable list fed by a cursor loader built from the
 * downloads filter. A multi-select action mode deletes, shares, exports, resets, reorders or plays
 * the checked episodes. onCreate must build the filter, adapter and handler before
 * onActivityCreated starts the loader and the refresh loop that redraws rows every 450 ms while
 * downloads run. Sorting follows the filter's current choice. In manual sort, the shown order is
 * first written into ep_queue on a disk thread and the loader is then restarted. EventBus handlers
 * react to setting and network changes on the main thread.
 */
package com.melrolin;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.mobeta.android.dslv.DragSortListView;
import com.melrolin.adapters.DownloadsAdapter;
import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.AppExecutors;
import com.melrolin.utils.CastUtils;
import com.melrolin.utils.Events;
import com.melrolin.utils.Misc;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

import de.greenrobot.event.EventBus;

public class FragmentDownloads extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.MultiChoiceModeListener {

    private final int MENU_GROUP = R.id.fragment_download_unique_id;
    /**
     * Delay in milliseconds between two runs of mPoster, used both for its first post and for each
     * re-post.
     */
    private final long REFRESH_INTERVAL = 450;
    /**
     * Request code passed to requestPermissions for the export; onRequestPermissionsResult matches
     * on it.
     */
    private final int PERMISSIONS_REQUEST_STORAGE = 245;
    /**
     * The action mode last seen in onActionItemClicked, kept so ExportFiles can close it after a
     * successful export.
     */
    private ActionMode mode = null;
    /**
     * While true, onItemCheckedStateChanged returns at once, so checkPositions can check many rows
     * with a single adapter and menu update.
     */
    boolean disableCheckListener = false;
    private static final String TAG = "FragmentDownloads";
    private DownloadsAdapter mAdapter;
    private Context mContext;
    private Filter mFilter;
    private boolean isManualSort;
    private boolean mClassicMode;
    /**
     * Stays null if the download dir could not be stat'ed in onCreate; onLoadFinished then skips
     * the disk space line.
     */
    private StatFs mStatFs = null;
    private String mFreeSpace;
    private String mUsedSpace;
    private TextView vDiskSpace;
    private Handler mHandler;
    // Periodically refreshes the list while downloads are running
    private final Runnable mPoster = new Runnable() {
        @Override
        public void run() {
            // Redraws only while a download runs and the fragment is shown, but the loop below
            // re-posts itself in every case, so it keeps ticking until onDestroy removes it.
            if (ServiceDownload.ongoingDownloads
                    && isVisible() && getUserVisibleHint()) {
                // notifyDataSetChanged during a drag would cancel the drag, so that tick is
                // skipped.
                if (getListView() != null &&  !isDragging((DragSortListView)getListView())) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            // Removing before posting keeps at most one pending copy of the runnable, even if it
            // was also posted from elsewhere.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };


    /**
     * True while a row is dragged: a data set change then would cancel the drag. DragSortListView
     * keeps its drag state private (0 = idle), so it is read by reflection.
     */
    private static boolean isDragging(DragSortListView listView) {
        try {
            java.lang.reflect.Field dragState = DragSortListView.class.getDeclaredField("mDragState");
            dragState.setAccessible(true);
            return dragState.getInt(listView) != 0;
        } catch (ReflectiveOperationException e) {
            // If the field cannot be read, the list is treated as idle, so refreshing goes on as
            // before.
            return false;
        }
    }

    private boolean canShowMoveToTopBottomAction() {
        // Moving to top or bottom acts on one episode and only makes sense when the order is
        // manual, so both must hold.
        return isManualSort && getListView().getCheckedItemIds().length == 1;
    }

    /**
     * Replaces the current selection with the given list positions. HashSet order is arbitrary, so
     * whichever position comes last re-enables the listener, and only that final check reaches
     * onItemCheckedStateChanged. That one call then reads the complete set of checked ids.
     * Example: for {2, 5, 7} in that order, the checks of 2 and 5 are ignored and the check of 7
     * syncs all three ids into the adapter, menu and subtitle.
     */
    private void checkPositions(final Set<Integer> positions) {
        disableCheckListener = true;
        getListView().clearChoices();
        List<Integer> elements = new ArrayList<Integer>(positions);
        int iSize = elements.size();
        for (int i = 0; i < iSize; i++) {
            if ((iSize - 1) == i)
                disableCheckListener = false;
            getListView().setItemChecked(elements.get(i), true);
        }
        // With no positions the loop never clears the flag, so it is cleared here.
        disableCheckListener = false;
    }

    private void invalidateManualSortOption() {
        // Dragging is enabled only when the filter's current sort is the manual one; other sorts
        // would ignore any drag.
        isManualSort = mFilter.isCurrentSelectionManualSort();
        ((DragSortListView)getListView()).setDragEnabled(isManualSort);
    }


    /**
     * Pushes one episode beyond the lowest or highest ep_queue value among all queued episodes, in
     * steps of 1000. With queue values 5000..9000, top=true gives 10000 and top=false gives 4000.
     * With no queued episodes the start value is -1, giving 999 or -1001.
     */
    private void moveToTopOrBottom(final long xID, final boolean top) {

        long lastQueuePosition = -1;
        // Every episode with a queue value, ascending, so the first row holds the smallest value
        // and the last row the largest.
        Cursor latestQ = getActivity().getContentResolver().query(
                DB.Episode.CONTENT_URI,
                null,
                "ep_queue IS NOT NULL",
                null,
                "ep_queue ASC"
        );

        if (top) {
            if (latestQ.moveToLast())
                lastQueuePosition = latestQ.getLong(latestQ.getColumnIndex("ep_queue"));
            lastQueuePosition += 1 * 1000; //increase
        } else {
            if (latestQ.moveToFirst())
                lastQueuePosition = latestQ.getLong(latestQ.getColumnIndex("ep_queue"));
            lastQueuePosition += -1 * 1000; //decrease
        }
        latestQ.close();

        ContentValues updateValues = new ContentValues(1);

        updateValues.put("ep_queue", lastQueuePosition);
        getActivity().getContentResolver().update(
                DB.Episode.CONTENT_URI,
                updateValues,
                "_id = ?",
                new String[]{String.valueOf(xID)});


    }

    /**
     * Writes the currently shown order into ep_queue so a later manual sort starts from it. Rows
     * get values 10,000 apart, ending 10,000 below the current time. Example: 3 rows queried at
     * time T get T-30000, T-20000 and T-10000 in cursor order. Each row costs one provider update.
     */
    private void reorderPlaylistDatabaseWise() {
        ContentResolver resolver = getActivity().getContentResolver();

        Cursor playlistCursor = resolver.query(
                mFilter.getUri(),
                mFilter.getProjection(),
                mFilter.getSelection(),
                mFilter.getSelectionArgs(),
                mFilter.getOrder(null));

        // Places the cursor before the first row so the moveToNext loop visits every row, the
        // first one included.
        playlistCursor.moveToPosition(-1);

        long queuePosition = System.currentTimeMillis() - (playlistCursor.getCount() * 10 * 1000);
        String episodeId;
        ContentValues updateValues;
        while (playlistCursor.moveToNext()) {
            episodeId =                     playlistCursor.getString(playlistCursor.getColumnIndex("_id"));
            updateValues = new ContentValues();
            updateValues.put("ep_queue", queuePosition);
            resolver.update(
                    DB.Episode.CONTENT_URI,
                    updateValues,
                    "_id = ?",
                    new String[]{episodeId});
            queuePosition += 10 * 1000;
        }
        playlistCursor.close();

    }

    /**
     * Restarts every download the adapter reports as incomplete; nothing happens before the
     * adapter exists. The toast, when asked for, tells whether anything was resumed.
     */
    private void resumeIncompleteDownloads(boolean showToast) {
        if (mAdapter != null) {
            Set<Long> ids = mAdapter.getIncompleteDownloads();
            for (long xId : ids) {
                CommonMethods.download(mContext, xId);
            }
            if (showToast)
                Toast.makeText(getActivity(),
                        ids.size() > 0 ?
                                R.string.toast_resuming_downloads :
                                R.string.toast_no_pending_downloads_to_resume,
                        Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as resumeIncompleteDownloads but limited to the adapter's incomplete, not-cancelled set
     * and silent. It is used for automatic resumes on network change.
     */
    private void resumeIncompleteNotCanceledDownloads() {
        if (mAdapter != null) {
            Set<Long> ids = mAdapter.getIncompleteNotCancelledDownloads();
            for (long xId : ids) {
                CommonMethods.download(mContext, xId);
            }
        }
    }

    /**
     * Requeries and reorder data when the sort option changed
     */
    private void updateSortOrder() {

        // Runs first on the calling main thread because it touches the list view; isManualSort is
        // then read by the disk task.
        invalidateManualSortOption();

        // Reorder and deal with the loader on the correct threads.
        AppExecutors.getInstance().getDiskIO().execute(() -> {

            // Only the manual order needs persisting; other sorts are applied by the loader's
            // ORDER BY.
            if (isManualSort)
                reorderPlaylistDatabaseWise();

            // The loader restarts only after the rewrite finishes, so the new query sees the
            // updated ep_queue values. A loader that was never created is left alone.
            AppExecutors.getInstance().getMainThread().execute(() -> {
                if (getLoaderManager().getLoader(0) != null)
                    getLoaderManager().restartLoader(0, null, FragmentDownloads.this);
            });
        });
    }


    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        this.mode = mode;
        // ListFragment throws IllegalStateException when its content view is gone; the mode is
        // then closed and the click counts as handled.
        try {
            getListView();
        } catch(IllegalStateException e) {
            mode.finish();
            return true;
        }
        // Ids of all checked rows; the move and play cases use only the first, which their menu
        // items allow only for a single selection.
        long[] selectedIds = getListView().getCheckedItemIds();
        Context context = getActivity().getApplicationContext();

        switch (item.getItemId()) {

            case R.id.item1:

                /*
                 *  delete files
                 */
                for (long xID : selectedIds) {
                    CommonMethods.deletePodcast(getActivity().getApplicationContext(), xID);
                }

                mode.finish(); // dismiss
                return true;

            case R.id.item2:
                /*
                 * share files
                 */
                ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(getActivity())
                        .setType("*/*");

                for (File file : mAdapter.getCheckedFiles()) {
                    shareBuilder.addStream(FileProvider.getUriForFile(
                            mContext,
                            "com.melrolin.share.files",
                            file)
                    );
                }
                shareBuilder.setChooserTitle(R.string.share_with)
                        .startChooser();

                // Breaking rather than finishing keeps the selection alive after sharing, and the
                // method returns false.
                break;
            case R.id.item4:

                // The select-listened, select-old and select-all actions replace the selection
                // through checkPositions and keep the mode open.
                checkPositions(mAdapter.getListenedPositions());

                break;
            case R.id.item5:
                checkPositions(mAdapter.getOldPositions());

                break;

            case R.id.item6:
                checkPositions(new HashSet<>(mAdapter.getCursorPositions()));
                break;

            case R.id.item7:
                /*
                 * Export files
                 */
                new MaterialDialog.Builder(getActivity())
                        .positiveText(android.R.string.ok)
                        .onPositive((dialog, action) -> {

                            final int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            // Without storage permission, the export is started later from
                            // onRequestPermissionsResult once the user grants it.
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

                                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSIONS_REQUEST_STORAGE);

                            } else if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                                new ExportFiles().execute();
                        })
                        .negativeText(android.R.string.cancel)
                        .title(R.string.downloads_dialog_export_title)
                        .content(getString(R.string.downloads_dialog_export_message,
                                String.valueOf(getListView().getCheckedItemCount()),
                                Formatter.formatShortFileSize(mContext, mAdapter.getCheckedDiskUsage()),
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS))).show();

                // The mode is not finished here; ExportFiles closes it only after an export
                // without errors.
                return true;


            case R.id.item8:
                /*
                 *  reset the listened position
                 */
                CommonMethods.resetListenedPosition(context, selectedIds);

                mode.finish(); // dismiss
                return true;
            case R.id.item9:
                // item9 passes top=false, so the episode gets a value below the smallest ep_queue;
                // item10 passes true and moves it above the largest.
                moveToTopOrBottom(selectedIds[0], false);
                mode.finish();
                return true;
            case R.id.item10:
                moveToTopOrBottom(selectedIds[0], true);
                mode.finish();
                return true;

            case R.id.item11:
                CommonMethods.playVideo(getActivity(), selectedIds[0], false);
                mode.finish();
                return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any adapter set through ListFragment is dropped; the adapter is attached straight to the
        // DragSortListView below.
        setListAdapter(null);

        vDiskSpace = getView().findViewById(R.id.textView1);

        ((DragSortListView)getListView()).setAdapter(mAdapter);

        //prepare the loader.  Either re-connect with an existing one, or start a new one.

        getLoaderManager().initLoader(0, null, this);
        // Starts the refresh loop of mPoster, which keeps re-posting itself until onDestroy.
        mHandler.postDelayed(mPoster,REFRESH_INTERVAL);

      /*
     *  Enable the action mode for multiple selection
     */
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Long-pressing a row now opens the action mode handled by this class's
        // MultiChoiceModeListener methods.
        getListView().setMultiChoiceModeListener(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy. The onEventMainThread methods depend on this
        // registration.
        EventBus.getDefault().register(this);
        mClassicMode = PrefUtils.getClassicMode(getActivity());

        mContext = getActivity().getApplicationContext();

        try {
            // A failure is only logged and leaves mStatFs null, which disables the disk space
            // stats.
            mStatFs = new StatFs(App.getInstance().getDownloadDir().toString()); // Initialize StatFs on the download dir
        } catch (Exception e) {
            e.printStackTrace();
        }

        mFilter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.downloads, getActivity().getApplicationContext());

        // mAdapter must exist before onActivityCreated attaches it to the list and before the
        // loader delivers data.
        mAdapter = DownloadsAdapter.getInstance(getActivity());

        // Created on the main thread in onCreate, so mPoster runs on that thread.
        mHandler = new Handler();

        mClassicMode = PrefUtils.getClassicMode(mContext);

        setHasOptionsMenu(true);

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.downloads_amode, menu);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String sortOrder = null;

        // The filter's order is used when it gives one; an empty or missing order falls back to
        // ascending ep_queue.
        if (mFilter != null) sortOrder = mFilter.getOrder(null);
        if (TextUtils.isEmpty(sortOrder)) sortOrder = "ep_queue ASC";

        AsyncTaskLoader<Cursor> loader = new CursorLoader(getActivity(),
                mFilter.getUri(), mFilter.getProjection(), mFilter.getSelection(), mFilter.getSelectionArgs(), sortOrder);
         // The loader reloads at most once every 200 ms, however often the provider reports
         // changes.
         loader.setUpdateThrottle(200);
        return loader;
    }

    /**
     * Inflates the options menu and adds the sort options
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.download_options, menu);

        // Sort entries are added as checkable items and the active one is marked, so
        // onOptionsItemSelected can read the chosen sort from the item title.
        mFilter.addCheckableSortToMenu(menu);
        mFilter.checkActiveSortOption(menu);

        // Brings drag enabling in line with the filter whenever the menu is rebuilt.
        invalidateManualSortOption();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloads, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends event delivery here; the refresh loop is stopped just after.
        EventBus.getDefault().unregister(this);
        // Ends the refresh loop started in onActivityCreated.
        mHandler.removeCallbacks(mPoster);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the adapter's checked ids when the mode closes, so rows stop showing as selected.
        mAdapter.setItemChecked(new long[]{});
    }

    public void onEventMainThread(Events.PlaylistsAndTabsSettingChanged setting) {
        Timber.tag(TAG).d("onEventMainThread PlaylistsAndTabsSettingChanged");
        // The new value changes what tapping a ready audio row does in onListItemClick, and is
        // passed on to the adapter.
        mClassicMode = PrefUtils.getClassicMode(getActivity());
        if(mAdapter!=null) {
            mAdapter.setClassicMode(mClassicMode);
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if(disableCheckListener) return;
        // The adapter always receives the full set of checked ids, not just the row that changed,
        // so it matches the list after every change.
        long [] checkedIds = getListView().getCheckedItemIds();
        mAdapter.setItemChecked(checkedIds);


        // The move items are enabled only for exactly one checked row, because moveToTopOrBottom
        // takes a single id.
        mode.getMenu().findItem(R.id.item9).setEnabled( checkedIds.length == 1);
        mode.getMenu().findItem(R.id.item10).setEnabled( checkedIds.length == 1);

        // The play video item appears only when exactly one row is checked and that episode is a
        // ready video.
        boolean showVideo =checkedIds.length==1 && (mAdapter.getState(checkedIds[0]) ==  DownloadsAdapter.viewstate.ready_video);
        mode.getMenu().findItem(R.id.item11).setVisible(showVideo);
        mode.getMenu().findItem(R.id.item11).setEnabled(showVideo);

        // The subtitle shows the disk usage of the checked episodes, formatted as a short size.
        mode.setSubtitle(Formatter.formatShortFileSize(mContext, mAdapter.getCheckedDiskUsage()));

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        DownloadsAdapter.viewstate state = mAdapter.getState(id);

        // When a cast session takes the episode, nothing else happens; otherwise the row's state
        // decides the action.
        if (!CastUtils.castIfConnected(mContext, CastUtils.getCastContext(mContext), id)) {

            switch (state) {
                case ready_audio:
                    getListView().smoothScrollToPosition(position);

                    if (mClassicMode) {
                        // In classic mode a visible status message marks the episode as in the
                        // secondary queue, so the tap flips that membership instead of playing.
                        boolean isSecondary = v.findViewById(R.id.status_message).getVisibility() != View.GONE;
                        CommonMethods.toggleSecondaryQueue(mContext, id, !isSecondary);
                    } else {
                        CommonMethods.play(getActivity(), id, false);
                    }
                    break;
                case ready_video:
                    CommonMethods.playVideo(getActivity(), id, false);
                    getListView().smoothScrollToPosition(position);
                    break;
                case downloading:
                    // A tap on a running download asks ServiceDownload to stop it, with the
                    // episode id as an extra.
                    Intent i = new Intent(getActivity(), ServiceDownload.class);
                    i.putExtra("stop", true);
                    i.putExtra("id", id);
                    getActivity().startService(i);
                    break;
                case retryable:
                    CommonMethods.download(getActivity().getApplicationContext(), id);
                    break;
            }
        }



    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The adapter gets the new cursor before the disk stats, so list data shows even if the
        // stats fail below.
        mAdapter.swapCursor(data);
        if (mStatFs != null) {
            try {
                mStatFs.restat(App.getInstance().getDownloadDir().toString());
                // Free space is available blocks times block size: 1000 blocks of 4096 bytes give
                // 4,096,000 bytes.
                long availableBlocks = mStatFs.getAvailableBlocks();
                long blockSize = mStatFs.getBlockSize();
                long size = 0;
                // Used space adds up the lengths of the files directly inside the download dir;
                // subfolders are not walked. If listFiles returns null, the exception is caught
                // and the old text stays.
                for (File file : App.getInstance().getDownloadDir().listFiles()) {
                    size += file.length();
                }

                mFreeSpace = Formatter.formatShortFileSize(mContext, availableBlocks * blockSize);
                mUsedSpace = Formatter.formatShortFileSize(mContext, size);

                // update disk space refresh
                if (PrefUtils.getShowSpaceLeft(mContext))
                    vDiskSpace.setText(getString(R.string.downloads_disk_space_stats, mUsedSpace, mFreeSpace));
                else
                    vDiskSpace.setText(null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it no longer reads from data the loader is releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sortitem:
                // The chosen sort is identified by the menu item's title, which must match a name
                // the filter knows.
                mFilter.setCurrentSelection((String) item.getTitle());
                item.setChecked(true);
                // Requeries the cursor
                Toast.makeText(getActivity(), R.string.toast_reordering, Toast.LENGTH_SHORT).show();
                updateSortOrder();
                break;
            case R.id.menu_tagitem:
                mFilter.setCurrentTag((String) item.getTitle());
                // A tag change only alters the query, so a loader restart is enough with no
                // reordering.
                getLoaderManager().restartLoader(0, null, this);
                break;
            case R.id.menuitem_resume:
                // The same menu item pauses while a download runs and resumes otherwise.
                if (ServiceDownload.ongoingDownloads) {
                    getActivity().startService(new Intent("sa", null, getActivity(), ServiceDownload.class));
                    Toast.makeText(getActivity(), R.string.toast_pausing_downloads, Toast.LENGTH_SHORT).show();
                } else {
                    resumeIncompleteDownloads(true);
                }
                break;
        }
        // Every case falls through to the superclass, so its result is what is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Move to top and bottom are shown only for a single selection in manual sort. Their
        // enabled state is kept in step by onItemCheckedStateChanged.
        boolean canShow = canShowMoveToTopBottomAction();
        menu.findItem(R.id.item9).setVisible(canShow);
        menu.findItem(R.id.item10).setVisible(canShow);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes pass through to the superclass call above untouched.
        if (requestCode == PERMISSIONS_REQUEST_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted, export the files
                new ExportFiles().execute();

            } else {
                // permission denied
                Toast.makeText(getActivity(), R.string.toast_downloads_export_permission_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Moves each checked downloaded file to an export location built from its episode data and
     * then removes the download record. The checked list is read on the main thread before the
     * background loop runs.
     */
    private class ExportFiles extends AsyncTask<Void, Void, Void> {
        private List<File> checkedFiles;
        private Exception exception;

        @Override
        protected void onPreExecute() {
            // The snapshot is taken before the background work, so later selection changes do not
            // affect this export.
            checkedFiles = mAdapter.getCheckedFiles();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Walks the download dir rather than the checked list, so only checked files that
            // still exist in that dir are exported.
            for (File file : App.getInstance().getDownloadDir().listFiles()) {
                if (checkedFiles.contains(file)) {
                    String fileName = file.getName();

                    //Get episode id
                    long xID = Misc.mapFiletoID(mContext, fileName);

                    //Find the episode with that id
                    Cursor episodeCursor = mContext.getContentResolver().query(
                            DB.Episode.CONTENT_URI,
                            null,
                            "_id = ?",
                            new String[]{String.valueOf(xID)},
                            null
                    );
                    //Get channel title, episode url, episode pubtime
                    if (episodeCursor.moveToFirst()) {

                        String channelTitle = episodeCursor.getString(episodeCursor.getColumnIndex("ch_title"));
                        String epurl = episodeCursor.getString(episodeCursor.getColumnIndex("ep_url"));
                        long epPubtime = episodeCursor.getLong(episodeCursor.getColumnIndex("ep_pubtime"));

                        //build the export file from episode url, channel title and pubtime
                        try {
                            File newFile = Misc.makeFileForExport(epurl, channelTitle, epPubtime);

                            // renameTo returns false, for example when the target is on another
                            // filesystem. FileUtils.moveFile (copy, then delete) is then used instead.
                            if (!file.renameTo(newFile)) {
                                // If this move also throws, the IOException is recorded below and
                                // the episode is not deleted.
                                org.apache.commons.io.FileUtils.moveFile(file, newFile);
                            }

                            CommonMethods.deletePodcast(getActivity().getApplicationContext(), xID);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Only the last failure is kept; the loop goes on with the remaining
                            // files.
                            exception = e;
                        }
                    }
                    episodeCursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A failed export keeps the selection and tells why.
            if (exception == null) {
                if (mode != null) {
                    mode.finish();
                }
            } else
                Toast.makeText(mContext, "" + exception.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Resumes interrupted downloads when the device is on Wi-Fi, the Wi-Fi auto-resume setting is
     * on, and nothing is downloading now. Cancelled downloads stay stopped.
     */
    public void onEventMainThread(Events.NetworkStateChangedDelayed notUsed) {
        if (Misc.isOnWifi(mContext) &&
                PrefUtils.getRequireWifiAuto(mContext) &&
                !ServiceDownload.ongoingDownloads) {
            Timber.tag(TAG).d("NetworkStateChangedDelayed resumeIncompleteNotCanceledDownloads");
            resumeIncompleteNotCanceledDownloads();
        }
    }

    /**
     * Rebuilds the filter from the factory and reapplies its sort through updateSortOrder. It does
     * nothing before a sort selection exists.
     */
    public void onEventMainThread(Events.SettingReverseDownloadSortingChanged notUsed) {
        if(mFilter!=null && mFilter.getCurrentSelection()!=null) {
            mFilter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.downloads, getActivity().getApplicationContext());
            updateSortOrder();
        }
    }
}
