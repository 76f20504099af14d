/*
 * Hosts a list fragment of per-channel settings rows. The activity passes its intent extras
 * unchanged as the fragment's arguments. The fragment loads channels with a CursorLoader, using
 * the intent's uri or else the channel table, plus the selection, arguments and sort order from
 * those extras. It hands each cursor to ChanSettingsAdapter and, after the first load only,
 * scrolls to the row for the startID extra. Permission results are passed on to PermissionUtil.
 */
package com.melrolin;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melrolin.adapters.ChanSettingsAdapter;
import com.melrolin.database.DB;
import com.melrolin.utils.PermissionUtil;

public class ActivityChanSettings extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chansettings);

        // commitAllowingStateLoss lets the transaction run even after the activity state has been
        // saved, at the risk of the change being lost on restore.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.linearLayout1, Fragment.instantiate(this, SettingsFragment.class.getName(), getIntent().getExtras()))
                .commitAllowingStateLoss();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onNavigateUp() {
        NavUtils.navigateUpFromSameTask(this);
        return super.onNavigateUp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public static class SettingsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Created in onCreate with no cursor; the loader supplies cursors later.
         */
        private ChanSettingsAdapter mAdapter;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setListAdapter(null); // clear any previous adapter first
            setListAdapter(mAdapter);
            // Uses loader id 0. onCreateLoader reads getArguments() directly rather than the args
            // passed here.
            getLoaderManager().initLoader(0, getArguments(), this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new ChanSettingsAdapter(getActivity(), null, 0, this.getFragmentManager(), this);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // A null projection loads all channel columns. The filter and order come from the
            // arguments, over the list's uri when the intent names one.
            Uri uri = getActivity().getIntent().getData();
            CursorLoader cursorLoader = new CursorLoader(getActivity(), uri != null ? uri : DB.Channel.CONTENT_URI, null
                    , getArguments().getString("selection"), (String[]) getArguments().getCharSequenceArray("selectionArgs")
                    , getArguments().getString("sortorder"));
            // A throttle of 0 means content changes trigger a reload with no delay.
            cursorLoader.setUpdateThrottle(0);
            return cursorLoader;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_channels, container, false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            ((ChanSettingsAdapter) getListAdapter()).swapCursor(null);
        }

        /**
         * True until the first cursor arrives, so later reloads leave the user's scroll position
         * alone.
         */
        boolean firstLoad = true;

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            ((ChanSettingsAdapter) getListAdapter()).swapCursor(data);
            if(firstLoad){
                // startID defaults to 0 when absent, and the adapter maps that id to a list
                // position.
                int selection = ((ChanSettingsAdapter) getListAdapter()).getPositionById(getArguments().getLong("startID"));
                getListView().smoothScrollToPosition(selection);
                firstLoad=false;
            }
        }
    }
}
