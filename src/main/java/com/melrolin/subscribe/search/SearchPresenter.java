/*
 * Builds the list shown for a podcast search, and a separate "popular" list shown when there is no
 * search, by merging results that load on their own. A search runs an iTunes query and a
 * sponsored-series lookup, while the subscribed channels are read once from a content provider at
 * construction. Each loader records its data and sets a loaded flag, then calls a merge method
 * that does nothing until every flag it checks is set. The merge builds the list on a worker
 * thread, places up to two sponsored entries, marks subscribed entries, and delivers the list on
 * the main thread. The fallback path follows the same pattern using the Player FM popular list.
 */
package com.melrolin.subscribe.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melrolin.Filter;
import com.melrolin.R;
import com.melrolin.campaigns.CampaignsEngine;
import com.melrolin.utils.AppExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import logging.AppLogger;

public class SearchPresenter {

    private static final String TAG = "SearchPresenter";

    /**
     * Application context only; destroy() sets it to null, so anything started after destroy()
     * cannot use it.
     */
    private Context mContext;
    private SearchAsyncTask mItunesSearchTask;
    private ArrayList<SearchSeries> mItunesSearchResult;
    private SearchAsyncTask.SearchCallback mItunesSearchTaskCallback;
    /**
     * Set on both success and error, so a failed query still lets the merge run, with the result
     * treated as an empty list.
     */
    private boolean mItunesSearchLoaded;

    private List<SearchSeries> mSponsoredSearchSeries;
    private Future<?> mSponsoredContentLoader;
    private boolean mSponsoredContentLoaded;

    private boolean mSubscriptionsLoaded;
    private int mSubscriptionsFeedsHash = -1;
    private ArrayList<SearchSeries> mSubscriptionSeries = new ArrayList<>();

    private SearchListener mSearchListener;
    /**
     * Kept apart from mSearchListener so a search and a fallback load can both be pending, each
     * reaching its own listener.
     */
    private SearchListener mFallbackSearchListener;
    private String mSearchLanguage;
    private LinkedHashMap<String, String> mLanguages;

    private SearchAsyncTask mPlayerFMPopularSearchTask;
    private ArrayList<SearchSeries> mPlayerFMPopularSearchResult;
    private SearchAsyncTask.SearchCallback mPlayerFMPopularSearchTaskCallback;
    private boolean mPlayerFMPopularSearchLoaded;

    /**
     * Null until the first fallback merge has been handed back on the main thread.
     */
    ArrayList<SearchSeries> getFallbackSeries() {
        return mFallbackSeries;
    }

    private ArrayList<SearchSeries> mFallbackSeries;

    SearchPresenter(@NonNull Context context) {
        // Holding the application context rather than the caller's keeps a short-lived context
        // such as an Activity from being retained by the presenter.
        mContext = context.getApplicationContext();
        // loadLanguages() reads a string resource through mContext, so it has to run after
        // mContext is assigned.
        loadLanguages();
        loadSubscribedSeries();
    }

    /**
     * Cancels every running task and drops both listeners; merges that finish later check the
     * listener for null and deliver nothing.
     */
    public void destroy() {
        mContext = null;
        if (mItunesSearchTask != null) {
            mItunesSearchTask.cancel(true);
        }
        // Reset so the merge waits for this query's results rather than the previous ones.
        mItunesSearchResult = null;
        mItunesSearchLoaded = false;
        mItunesSearchTask = null;
        mItunesSearchTaskCallback = null;
        if (mPlayerFMPopularSearchTask != null) {
            mPlayerFMPopularSearchTask.cancel(true);
        }
        mPlayerFMPopularSearchTask = null;
        mPlayerFMPopularSearchTaskCallback = null;
        if (mSponsoredContentLoader != null) {
            mSponsoredContentLoader.cancel(true);
        }
        mSearchLanguage = null;
        mSearchListener = null;
        mFallbackSearchListener = null;
    }

    /**
     * Replaces the listener, then restarts both the sponsored lookup and the iTunes query; the
     * listener gets one merged list once both have finished and subscriptions are loaded.
     */
    public void search(String term, String language, SearchListener searchCompleteListener) {
        AppLogger.forTag(TAG).log("search: " + term + ", lang: " + language);
        mSearchLanguage = language;
        mSearchListener = searchCompleteListener;
        // Passing false routes the sponsored loader's completion to partialSearchResultLoaded()
        // rather than the fallback merge.
        loadSponsoredContent(false);
        searchItunes(term, language);
    }

    void loadFallbackSeries(final SearchListener searchListener) {
        mFallbackSearchListener = searchListener;
        loadSponsoredContent(true);
        searchPlayerFMPopular();
    }

    /**
     * contains() compares with SearchSeries.equals, so a result counts as subscribed when its URL
     * or its title matches a subscription, ignoring case.
     */
    private boolean isSubscribed(@NonNull SearchSeries series) {
        return mSubscriptionSeries.contains(series);
    }

    /**
     * Maps each language code to its name in the device's default locale; the LinkedHashMap keeps
     * insertion order, so callers see the entries in this list's order.
     */
    private void loadLanguages() {
        mLanguages = new LinkedHashMap<>();

        List<String> langCodes = new LinkedList<>();
        langCodes.add("en");
        langCodes.add("de");
        langCodes.add("es");
        langCodes.add("fr");
        langCodes.add("ja");
        langCodes.add("it");
        langCodes.add("pt");
        langCodes.add("zh");
        langCodes.add("ru");
        langCodes.add("sv");
        langCodes.add("ar");
        langCodes.add("ko");
        langCodes.add("da");
        langCodes.add("nl");
        langCodes.add("no");
        langCodes.add("pl");
        langCodes.add("ca");
        langCodes.add("tr");
        langCodes.add("cs");
        langCodes.add("he");
        langCodes.add("fi");
        langCodes.add("ur");
        langCodes.add("el");
        langCodes.add("th");
        langCodes.add("sl");
        langCodes.add("hu");
        langCodes.add("fa");
        langCodes.add("lt");
        langCodes.add("lb");
        langCodes.add("ro");
        langCodes.add("ch");
        langCodes.add("id");
        langCodes.add("sr");
        langCodes.add("hr");
        langCodes.add("et");
        langCodes.add("sk");
        langCodes.add("gd");
        langCodes.add("se");
        langCodes.add("bg");
        langCodes.add("hi");
        langCodes.add("vi");
        langCodes.add("af");
        langCodes.add("sw");
        langCodes.add("ps");
        langCodes.add("iw");
        langCodes.add("lv");
        langCodes.add("in");
        langCodes.add("bs");
        langCodes.add("cu");

        // The empty key comes first and stands for "all languages"; search() stores it as the
        // language, and the merge handles it the same as "en".
        mLanguages.put("", mContext.getString(R.string.all_langs));
        for (String lang : langCodes) {
            mLanguages.put(lang, new Locale(lang).getDisplayLanguage());
        }
    }

    LinkedHashMap<String, String> getLanguages() {
        return mLanguages;
    }

    public interface SearchListener {
        void complete(ArrayList<SearchSeries> searchOutputs);
    }

    /**
     * Cancels any earlier query and clears its result before starting, so a new search begins with
     * the loaded flag false.
     */
    private void searchItunes(String term, String language) {
        if (mItunesSearchTask != null) {
            mItunesSearchTask.cancel(true);
        }
        // Reset so the merge waits for this query's results rather than the previous ones.
        mItunesSearchResult = null;
        mItunesSearchLoaded = false;

        // Both paths end in partialSearchResultLoaded(), so the merge is never left waiting on a
        // query that failed.
        mItunesSearchTaskCallback = new SearchAsyncTask.SearchCallback() {

            @Override
            public void complete(ArrayList<SearchSeries> searchResult) {
                mItunesSearchResult = searchResult;
                mItunesSearchLoaded = true;
                partialSearchResultLoaded();
            }

            @Override
            public void error() {
                mItunesSearchResult = null;
                mItunesSearchLoaded = true;
                partialSearchResultLoaded();
            }
        };

        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        mItunesSearchTask = new SearchAsyncTask(mContext, term, language, SearchAsyncTask.SearchType.ITUNES, mItunesSearchTaskCallback);
        mItunesSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the previous sponsored data and cancels the previous loader, so a merge cannot use
     * sponsors from an earlier request.
     */
    private void loadSponsoredContent(final boolean fallback) {
        mSponsoredContentLoaded = false;
        mSponsoredSearchSeries = null;
        if (mSponsoredContentLoader != null) {
            mSponsoredContentLoader.cancel(true);
        }
        mSponsoredContentLoader = AppExecutors.getInstance().getThreads(1).submit(() -> {
            CampaignsEngine campaignsEngine = new CampaignsEngine(mContext);
            mSponsoredSearchSeries = campaignsEngine.getSponsoredSearchSeries();
            mSponsoredContentLoaded = true;
            // Posting to the main looper runs the merge there; the fallback flag captured here
            // decides which merge is notified.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (fallback) {
                    partialFallbackSearchResultLoaded();
                }else{
                    partialSearchResultLoaded();
                }
            });
        });
    }

    @SuppressLint("Range")
    private void loadSubscribedSeries() {
        mSubscriptionsLoaded = true;
        // Taken now: destroy() clears mContext, possibly before the task runs.
        final Context context = mContext.getApplicationContext();
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            // The channels filter supplies the URI, projection, selection and sort order used for
            // the subscribed-channels query.
            Filter filter = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, context);

            final ArrayList<SearchSeries> subscriptions = new ArrayList<SearchSeries>();
            Cursor cursor = context.getContentResolver().query(
                filter.getUri(),
                filter.getProjection(), filter.getSelection(), filter.getSelectionArgs(),
                filter.getOrder(null)
            );
            // moveToFirst() is false for an empty cursor, which leaves the subscriptions list
            // empty.
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    SearchSeries subscription = new SearchSeries();
                    subscription.url = cursor.getString(cursor.getColumnIndex("ch_feedlink"));
                    subscription.title = cursor.getString(cursor.getColumnIndex("ch_title"));
                    subscriptions.add(subscription);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            AppExecutors.getInstance().getMainThread().execute(() -> {
                // The list is swapped in on the main thread. Both merges are then triggered
                // because either may have been waiting on subscriptions, and each one returns
                // early unless its own flags are set.
                mSubscriptionSeries = subscriptions.isEmpty() ? new ArrayList<>() : new ArrayList<>(subscriptions);
                mSubscriptionsLoaded = true;
                partialFallbackSearchResultLoaded();
                partialSearchResultLoaded();
            });
        });
    }

    /**
     * Waits for the popular list, the sponsored series and the subscriptions. It then filters and
     * shuffles the popular list, places the sponsors, and stores and delivers the result.
     */
    private void partialFallbackSearchResultLoaded() {
        AppLogger.forTag(TAG).log("partialFallbackSearchResultLoaded: mPlayerFMPopularSearchLoaded? " + mPlayerFMPopularSearchLoaded + ", mSponsoredContentLoaded? " + mSponsoredContentLoaded);
        if (mPlayerFMPopularSearchLoaded && mSponsoredContentLoaded && mSubscriptionsLoaded) {
            // The result is copied on the calling thread before being handed to the worker.
            ArrayList<SearchSeries> playerFMPopularResults = mPlayerFMPopularSearchResult != null ? new ArrayList<>(mPlayerFMPopularSearchResult) : new ArrayList<>();
            AppExecutors.getInstance().getThreads(1).execute(() -> {
                final ArrayList<SearchSeries> finalSeries = new ArrayList<>();
                for (SearchSeries series : playerFMPopularResults) {
                    // Entries equal to one already kept, or without an image URL, are dropped;
                    // only the first of each duplicate is kept.
                    if (!finalSeries.contains(series) && !TextUtils.isEmpty(series.imageUrl)) {
                        if (isSubscribed(series)) {
                            series.isSubscribed = true;
                        }
                        finalSeries.add(series);
                    }
                }
                // Shuffled so the popular list comes out in a different order on each load.
                Collections.shuffle(finalSeries);

                if (mSponsoredSearchSeries != null && mSponsoredSearchSeries.size() > 0) {
                    SearchSeries sponsor1 = mSponsoredSearchSeries.get(0);
                    if (isSubscribed(sponsor1)) {
                        sponsor1.isSubscribed = true;
                    }
                    // Removing any equal entry first means the sponsor appears only once, at the
                    // top.
                    finalSeries.remove(sponsor1);
                    finalSeries.add(0, sponsor1);
                    if (mSponsoredSearchSeries.size() > 1) {
                        SearchSeries sponsor2 = mSponsoredSearchSeries.get(1);
                        // Second sponsor goes at index 10, or at the end if the list is shorter:
                        // with 25 entries it lands at index 10, and with 6 entries at index 6.
                        int insertPos = Math.min(finalSeries.size(), 10);
                        if (isSubscribed(sponsor2)) {
                            sponsor2.isSubscribed = true;
                        }
                        finalSeries.remove(sponsor2);
                        finalSeries.add(insertPos, sponsor2);
                    }
                }

                AppLogger.forTag(TAG).log("fallback all loaded: finalSeries: %s", finalSeries.size());
                AppExecutors.getInstance().getMainThread().execute(() -> {
                    // The copy becomes the value returned by getFallbackSeries().
                    mFallbackSeries = new ArrayList<>(finalSeries);
                    if (mFallbackSearchListener != null) {
                        mFallbackSearchListener.complete(mFallbackSeries);
                    }
                });
            });
        }
    }


    /**
     * Fetches the popular list with no term or language; like the iTunes query, its error path
     * still marks the load as done.
     */
    private void searchPlayerFMPopular() {
        if (mPlayerFMPopularSearchTask != null) {
            mPlayerFMPopularSearchTask.cancel(true);
        }
        mPlayerFMPopularSearchResult = null;
        mPlayerFMPopularSearchLoaded = false;
        mPlayerFMPopularSearchTaskCallback = new SearchAsyncTask.SearchCallback() {
            @Override
            public void complete(ArrayList<SearchSeries> searchResult) {
                mPlayerFMPopularSearchResult = searchResult;
                mPlayerFMPopularSearchLoaded = true;
                partialFallbackSearchResultLoaded();

            }

            @Override
            public void error() {
                mPlayerFMPopularSearchResult = null;
                mPlayerFMPopularSearchLoaded = true;
                partialFallbackSearchResultLoaded();
            }
        };

        mPlayerFMPopularSearchTask = new SearchAsyncTask(mContext, null, null, SearchAsyncTask.SearchType.PLAYER_FM_POPULAR, mPlayerFMPopularSearchTaskCallback);
        mPlayerFMPopularSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs only when the iTunes query, the sponsored series and the subscriptions have all loaded.
     * Search results are deduplicated and marked, with sponsors inserted.
     */
    private void partialSearchResultLoaded() {
        AppLogger.forTag(TAG).log("partialSearchResultLoaded: mItunesSearchLoaded? " + mItunesSearchLoaded + ", mSponsoredContentLoaded? " + mSponsoredContentLoaded);
        if (mItunesSearchLoaded && mSponsoredContentLoaded && mSubscriptionsLoaded) {
            // A failed query left the result null, so it becomes an empty list and the output can
            // then hold only the sponsors.
            ArrayList<SearchSeries> itunesResults = mItunesSearchResult != null ? new ArrayList<>(mItunesSearchResult) : new ArrayList<>();
            AppLogger.forTag(TAG).log("all loaded: iTunesSeries: " + itunesResults.size());
            AppExecutors.getInstance().getThreads(1).execute(() -> {
                final ArrayList<SearchSeries> finalSeries = new ArrayList<>();
                if (!TextUtils.isEmpty(mSearchLanguage) && !"en".equals(mSearchLanguage)) {
                    addUniqueSeries(itunesResults, finalSeries);
                } else {
                    addUniqueSeries(itunesResults, finalSeries);
                }

                if (mSponsoredSearchSeries != null && mSponsoredSearchSeries.size() > 0) {
                    SearchSeries sponsor1 = mSponsoredSearchSeries.get(0);
                    if (isSubscribed(sponsor1)) {
                        sponsor1.isSubscribed = true;
                    }
                    // The first sponsor is inserted at index 0 without removing equal entries
                    // already in the results.
                    finalSeries.add(0, sponsor1);
                    if (mSponsoredSearchSeries.size() > 1) {
                        SearchSeries sponsor2 = mSponsoredSearchSeries.get(1);
                        // Inserted at min(size, 10): after the first sponsor, 3 results make 4
                        // entries, so it goes at index 4; 30 results put it at index 10.
                        int insertPos = Math.min(finalSeries.size(), 10);
                        if (isSubscribed(sponsor2)) {
                            sponsor2.isSubscribed = true;
                        }
                        finalSeries.add(insertPos, sponsor2);
                    }
                }
                AppLogger.forTag(TAG).log("all loaded: finalSeries: %s", finalSeries.size());
                AppExecutors.getInstance().getMainThread().execute(() -> {
                    if (mSearchListener != null) {
                        mSearchListener.complete(finalSeries);
                    }
                });
            });
        }
    }

    /**
     * Adds each source entry not equal to one already in destination, keeping source order. It
     * sets isSubscribed on the entry object itself, so the flag is also visible through any other
     * list holding it.
     */
    private void addUniqueSeries(ArrayList<SearchSeries> source, ArrayList<SearchSeries> destination) {
        for (SearchSeries series : source) {
            if (!destination.contains(series)) {
                if (isSubscribed(series)) {
                    series.isSubscribed = true;
                }
                destination.add(series);
            }
        }
    }
}
