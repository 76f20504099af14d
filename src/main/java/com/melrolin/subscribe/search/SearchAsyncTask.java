/*
 * Runs a series search off the main thread and hands the outcome to a callback on the main thread.
 * The background step picks its source by search type: for the popular type it converts series
 * from PlayerFmApi, otherwise it calls the query-and-language search on Api, and either list then
 * goes through FeedsBlacklistManager.filterSearchSeries before being returned. A lost context or
 * any exception yields null, which onPostExecute reports as error(); a non-null list goes to
 * complete(). Context and callback are held weakly, so a collected callback means nothing is
 * reported.
 */
package com.melrolin.subscribe.search;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.melrolin.blacklist.FeedsBlacklistManager;
import com.melrolin.models.playerfm.Series;
import com.melrolin.repository.Api;
import com.melrolin.repository.PlayerFmApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class SearchAsyncTask extends AsyncTask<Integer, Void, ArrayList<SearchSeries>> {
    private WeakReference<Context> mContext;
    private WeakReference<SearchCallback> mCallback;
    private String mQuery;
    private String mLanguage;
    private SearchType mSearchType;
    private List<String> mSubscriptionHashes;

    SearchAsyncTask(@NonNull Context context, String query, String language, SearchType searchType, @NonNull SearchCallback callback) {
        mContext = new WeakReference<>(context);
        mCallback = new WeakReference<>(callback);
        mQuery = query;
        mLanguage = language;
        mSearchType = searchType;
    }

    /**
     * Query and language stay null here, and with the ITUNES type the background step passes those
     * nulls to searchItunes.
     */
    SearchAsyncTask(@NonNull Context context, List<String> subscriptionHashes, @NonNull SearchCallback callback) {
        mContext = new WeakReference<>(context);
        mCallback = new WeakReference<>(callback);
        mSearchType = SearchType.ITUNES;
        mSubscriptionHashes = subscriptionHashes;
    }

    @Override
    protected ArrayList<SearchSeries> doInBackground(Integer... params) {
        try {
            int newCount = params.length > 0 ? params[0] : 0;
            // Returning null here still reaches onPostExecute, which reports error() if the
            // callback is still alive.
            if (mContext == null || mContext.get() == null) {
                return null;
            }

            Api api = new Api(mContext.get());
            ArrayList<SearchSeries> pods;

            if (mSearchType == SearchType.PLAYER_FM_POPULAR) {
                PlayerFmApi playerFmApi = new PlayerFmApi(mContext.get());
                pods = searchPlayerFMPopular(playerFmApi);
            } else {
                pods = api.searchItunes(mQuery, mLanguage);
            }

            // Runs on the background thread on whichever list was produced, before delivery.
            FeedsBlacklistManager.filterSearchSeries(pods);

            return pods;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<SearchSeries> result) {
        // If the callback has been collected, the result is dropped without notice.
        if (mCallback == null || mCallback.get() == null) {
            return;
        }

        if (result != null) {
            mCallback.get().complete(result);
        } else {
            mCallback.get().error();
        }
    }

    private ArrayList<SearchSeries> searchPlayerFMPopular(PlayerFmApi api) {
        ArrayList<Series> series = api.getPopularSeries(15, 10);
        ArrayList<SearchSeries> pfmSeries = null;
        // A null list from the API passes through as null instead of becoming an empty list.
        if (series != null) {
            pfmSeries = new ArrayList<>(series.size());
            for (Series s : series) {
                pfmSeries.add(SearchSeries.fromPlayerFMSeries(s));
            }
        }

        return pfmSeries;
    }

    enum SearchType {
        ITUNES,
        PLAYER_FM_POPULAR
    }

    public interface SearchCallback {
        void complete(ArrayList<SearchSeries> result);
        void error();
    }
}
