/*
 * Lists the episodes whose ep_playlist column is set, ordered ascending by that value: a
 * CursorLoader feeds a StreamsAdapter on a DragSortListView, whose footer button opens
 * ActivitySubscribe. A long press starts a multi-select action mode. Its items act on the checked
 * episode ids or re-check rows by adapter position, and when exactly one row is checked they can
 * move it before the first or after the last playlist entry. The list is always ordered by
 * ep_playlist, so choosing a sort in the options menu sets it on the Filter and then renumbers
 * ep_playlist for every matching row on a background task.
 */
package com.melrolin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.mobeta.android.dslv.DragSortListView;
import com.melrolin.adapters.StreamsAdapter;
import com.melrolin.database.DB;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.utils.CastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentSecondPlaylist extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AbsListView.MultiChoiceModeListener {
    private static final String TAG = "FragmentSecondPlaylist";
    private final int MENU_GROUP = R.id.fragment_playlist_unique_id;
    private StreamsAdapter mAdapter;
    private Filter mFilter;
    /**
     * While true, onItemCheckedStateChanged returns at once; checkPositions sets it so that bulk
     * re-checking does not refresh the adapter and menu for every row.
     */
    boolean disableCheckListener = false;
    /**
     * Application context captured in onCreate and used by the cast check in onListItemClick.
     */
    private Context mContext;

    /**
     * Move to top and bottom act only on checkedItems[0], so they are offered only when exactly
     * one id is checked.
     */
    private boolean canShowMoveToTopBottomAction() {
        return getListView().getCheckedItemIds().length == 1;
    }

    /**
     * Clears all choices, then checks the given positions. The listener is re-enabled just before
     * the last setItemChecked, so only that final call updates the adapter and menu; with no
     * positions it is re-enabled after the loop.
     */
    private void checkPositions(Set<Integer> positions) {
        disableCheckListener = true;
        getListView().clearChoices();
        List<Integer> positionsList = new ArrayList<>(positions);
        final int listSize = positionsList.size();
        for (int i = 0; i < listSize; i++) {

            if (listSize - 1 == i) {
                disableCheckListener = false;
            }
            getListView().setItemChecked(positionsList.get(i), true);
        }
        disableCheckListener = false;
    }

    /**
     * Reads the smallest or largest ep_playlist across all playlist rows and places the episode
     * 1000 beyond it. Example: values 2000, 5000 and 9000 give 10000 for bottom and 1000 for top.
     * With no rows the start stays -1, giving 999 or -1001.
     */
    private void moveToTopOrBottom(long episodeId, boolean addToBottom) {
        final ContentResolver resolver = getActivity().getContentResolver();
        // This query ignores mFilter and uses the loader's selection and order, so first and last
        // are the rows shown first and last.
        final Cursor cursor = resolver.query(DB.Episode.CONTENT_URI, null, "ep_playlist IS NOT NULL", null, "ep_playlist ASC");
        long playlistValue = -1;
        long newPlaylistValue;
        long UNIT = 1000;
        if (addToBottom) {
            if (cursor.moveToLast()) {
                playlistValue = cursor.getLong(cursor.getColumnIndex("ep_playlist"));
            }
            newPlaylistValue = playlistValue + UNIT;
        } else {
            if (cursor.moveToFirst()) {
                playlistValue = cursor.getLong(cursor.getColumnIndex("ep_playlist"));
            }
            newPlaylistValue = playlistValue - UNIT;
        }
        cursor.close();
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("ep_playlist", newPlaylistValue);
        getActivity().getContentResolver().update(DB.Episode.CONTENT_URI, contentValues, "_id = ?", new String[]{String.valueOf(episodeId)});
    }

    /**
     * Writes new ep_playlist values in the order of the current Filter's query, so the loader,
     * which sorts only by ep_playlist, shows that order. Values start count times 10000 below the
     * current time in milliseconds and rise by 10000 per row; with three rows at time T they
     * become T-30000, T-20000 and T-10000. Each row is a separate update.
     */
    private void reorderPlaylistDatabaseWise() {
        ContentResolver resolver = getActivity().getContentResolver();
        final Cursor cursor = resolver.query(DB.Episode.CONTENT_URI, mFilter.getProjection(),
                mFilter.getSelection(), mFilter.getSelectionArgs(),
                mFilter.getOrder(null));
        cursor.moveToPosition(-1);
        long offset = System.currentTimeMillis() - (cursor.getCount() * 10 * 1000);
        while (cursor.moveToNext()) {
            String podId = cursor.getString(cursor.getColumnIndex("_id"));
            ContentValues contentValues = new ContentValues();
            contentValues.put("ep_playlist", offset);
            resolver.update(DB.Episode.CONTENT_URI, contentValues, "_id = ?",
                    new String[]{podId});
            offset = offset + (10 * 1000);
        }
        cursor.close();
    }

    private void addMoreButtonClicked() {
        Intent i = new Intent(getContext(), ActivitySubscribe.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    // /////////////////
    // ///Overridden methods
    // ////////////////

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Checked ids are read once before the switch; the select actions below replace the
        // choices, and the move actions rely on exactly one id being present.
        long[] checkedItems = getListView().getCheckedItemIds();
        Context context = getActivity().getApplicationContext();
        switch (item.getItemId()) {
            case R.id.item1:
                CommonMethods.deleteFromPlaylist(context, checkedItems);
                break;
            case R.id.item4:
                // The select actions re-check rows by adapter position through checkPositions and
                // return false, which leaves the action mode open.
                checkPositions(mAdapter.getListenedPositions());
                break;
            case R.id.item5:
                checkPositions(mAdapter.getOldPositions());
                break;
            case R.id.item6:
                Set<Integer> allItems = new HashSet<>(
                        mAdapter.getCursorPositions());
                checkPositions(allItems);
                break;
            case R.id.item11:
                CommonMethods.clearSecondaryPlaylist(context);
                break;
            case R.id.item8:
                CommonMethods.resetListenedPosition(context, checkedItems);
                break;
            case R.id.item9:
                moveToTopOrBottom(checkedItems[0], false);
                mode.finish();
                return true;
            case R.id.item10:
                moveToTopOrBottom(checkedItems[0], true);
                mode.finish();
                return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The footer is added before the adapter is set, which ListView required on releases
        // before API 19, and it is marked not selectable.
        View footerView = getLayoutInflater().inflate(R.layout.footer_episode_series_list, getListView(), false);
        footerView.findViewById(R.id.add_more_button).setOnClickListener(v -> addMoreButtonClicked());
        getListView().addFooterView(footerView, null, false);
        getListView().setFooterDividersEnabled(false);

        // Loader 0 reports back to this fragment; onLoadFinished swaps its cursor into mAdapter.
        getLoaderManager().initLoader(0, null, this);
        ((DragSortListView) getListView()).setAdapter(mAdapter);

        // Modal multi-choice makes a long press open the action mode whose callbacks this fragment
        // implements.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFilter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.secondaryplaylist, getActivity().getApplicationContext());
        // The adapter starts without a cursor and stays empty until the loader delivers one.
        mAdapter = new StreamsAdapter(getActivity(), null, 0);
        setHasOptionsMenu(true);
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.playlist_amode, menu);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Same selection and ascending order as moveToTopOrBottom, so list position follows
        // ep_playlist rather than the Filter's sort.
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                DB.Episode.CONTENT_URI, null, "ep_playlist IS NOT NULL", null, "ep_playlist ASC");
        // Throttling to 200 ms limits how often the loader re-queries when its content changes.
        cursorLoader.setUpdateThrottle(200);
        return cursorLoader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops menuitem_categories from the menu, then adds the playlist options and the Filter's
        // sort entries.
        menu.removeItem(R.id.menuitem_categories);
        inflater.inflate(R.menu.playlist_options, menu);
        mFilter.addSortToMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist, container, false);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mAdapter.setItemChecked(new long[0]);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                          boolean checked) {
        if (disableCheckListener) {
            return;
        }
        long[] checkedItems = getListView().getCheckedItemIds();
        mAdapter.setItemChecked(checkedItems);
        mode.getMenu().findItem(R.id.item9).setEnabled(checkedItems.length == 1);
        mode.getMenu().findItem(R.id.item10).setEnabled(checkedItems.length == 1);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // When a cast session takes the episode, local playback and the scroll are skipped.
        if (CastUtils.castIfConnected(mContext, CastUtils.getCastContext(), id)) {
            return;
        }
        CommonMethods.play(getActivity(), id, false);
        getListView().smoothScrollToPosition(position);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader resets, so the adapter does not keep one
        // the loader is closing.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sortitem) {
            // The sort item's title names the sort to apply; the toast is shown on the UI thread
            // before the rewrite starts in the background.
            mFilter.setCurrentSelection((String) item.getTitle());
            Toast.makeText(getActivity(), R.string.reordering,
                    Toast.LENGTH_SHORT).show();
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    reorderPlaylistDatabaseWise();
                    return null;
                }
            }.execute();

        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean canShow = canShowMoveToTopBottomAction();
        menu.findItem(R.id.item9).setVisible(canShow);
        menu.findItem(R.id.item10).setVisible(canShow);
        return false;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }
}
