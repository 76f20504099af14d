/*
 * List fragment that displays search series through a SearchSeriesAdapter. Data may arrive before
 * the fragment is attached: setData stores it and fills the list only once isAdded() holds, and
 * onActivityCreated fills it with whatever was stored. The adapter is created on the first fill
 * and afterwards updated in place.
 */
package com.melrolin.subscribe.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.melrolin.R;

import java.util.ArrayList;

public class SearchFragmentPodlist extends ListFragment {
    /**
     * Taken from the activity in onCreate and used only when the adapter is first created.
     */
    private Context mContext;

    private ArrayList<SearchSeries> mData;

    private SearchSeriesAdapter mAdapter = null;

    public SearchFragmentPodlist() {
    }

    /**
     * The first call builds the adapter from result; later calls push mData instead, which both
     * callers pass as result anyway.
     */
    private void fillListView(ArrayList<SearchSeries> result) {
        if (mAdapter == null) {
            mAdapter = new SearchSeriesAdapter(mContext, result);
            setListAdapter(mAdapter);
        } else {
            mAdapter.setData(mData);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fillListView(mData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_podlist, container, false);
    }

    public void setData(ArrayList<SearchSeries> result) {
        mData = result;
        // Before attachment the data is only stored; onActivityCreated shows it later.
        if (isAdded()) {
            fillListView(mData);
        }
    }
}
