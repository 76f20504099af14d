/*
 * Adapts a list of SearchSeries for a ListView. getView reuses a recycled SearchSeriesItem row
 * when one is passed in and creates one otherwise.
 */
package com.melrolin.subscribe.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Rows of the search list, one SearchSeriesItem each. A null list shows nothing.
 */
public class SearchSeriesAdapter extends BaseAdapter {
    private final Context mContext;
    private ArrayList<SearchSeries> mData;

    public SearchSeriesAdapter(Context context, ArrayList<SearchSeries> data) {
        mContext = context;
        mData = data;
    }

    /**
     * Only swaps the reference; the list shows the new rows once notifyDataSetChanged runs.
     */
    public void setData(ArrayList<SearchSeries> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view never asks getItem or getView for a
        // position.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public SearchSeries getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the data is replaced and do not identify a
        // series.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView of any other type is not reused, and a new row is built instead.
        SearchSeriesItem item = convertView instanceof SearchSeriesItem
                ? (SearchSeriesItem) convertView : new SearchSeriesItem(mContext);
        item.bind(getItem(position));
        return item;
    }
}
