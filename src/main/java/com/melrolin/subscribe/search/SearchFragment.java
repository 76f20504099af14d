/*
 * Search screen that runs a series search as the user types or confirms, and shows a fallback list
 * when the field is empty. Each text change cancels pending posts on mSearchHandler and schedules
 * a SearchRunnable 600 ms later; confirming by button or keyboard cancels pending work and
 * searches at once behind a non-cancelable progress dialog. Searches and the fallback list go
 * through SearchPresenter, and results land in a child SearchFragmentPodlist that is created on
 * first use in the search_results container and then reused. mLastQuery and mSearchRunningQuery
 * together skip repeat searches and stop fallback results from replacing an active search.
 */
package com.melrolin.subscribe.search;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.melrolin.R;
import com.melrolin.databinding.FragmentSearchBinding;
import com.melrolin.utils.KeyboardUtils;
import com.melrolin.utils.Misc;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Map;

import logging.AppLogger;

public class SearchFragment extends Fragment implements TextView.OnEditorActionListener {
    /**
     * Debounce delay, for example keystrokes 200 ms apart for "a" then "ab" cancel the "a" post
     * and search "ab" 600 ms after the last key.
     */
    private static final int TYPING_THRESHOLD_MILLIS = 600;

    private FragmentSearchBinding binding;
    /**
     * Empty until a language is picked from the popup; passed unchanged to every search.
     */
    private String mSelectedLanguageCode = "";
    private Map<String, String> mLanguages;
    private Handler mSearchHandler = new Handler();
    /**
     * Query whose results last arrived; a repeat of it is skipped unless the language changed, and
     * it is cleared whenever the fallback list is shown.
     */
    private String mLastQuery;
    /**
     * Query most recently started; while non-empty, fallback results are ignored.
     */
    private String mSearchRunningQuery;
    private MaterialDialog mProgressDialog;

    private SearchPresenter mPresenter;
    private SearchFragmentPodlist mPodList;

    /**
     * Both listeners are built once and reused by every later request.
     */
    private SearchPresenter.SearchListener mSearchListener;
    private SearchPresenter.SearchListener mFallbackSearchListener;

    private void confirmSearch() {
        // Cancels a pending debounced search so it cannot fire after this explicit one.
        mSearchHandler.removeCallbacksAndMessages(null);
        // With an empty field only the keyboard is hidden.
        if (!TextUtils.isEmpty(binding.searchEditText.getText())) {
            startSearch(binding.searchEditText.getText().toString(), false);
        }

        KeyboardUtils.hideKeyboard(getActivity());
    }

    private void loadFallbackSearch() {
        if (mFallbackSearchListener == null) {
            mFallbackSearchListener = result -> {
                // A search started since the request, or a null result, leaves the screen alone;
                // otherwise the list is refilled from the presenter's stored fallback series, not
                // from this result.
                if (!TextUtils.isEmpty(mSearchRunningQuery) || result == null) {
                    return;
                }

                showFallbackSearchResults();
            };
        }

        boolean networkingAllowed = Misc.isNetworkingAllowed(getContext(), false);
        // Offline, nothing is requested and the list keeps the null data it was given.
        if (networkingAllowed) {
            mPresenter.loadFallbackSeries(mFallbackSearchListener);
        }
    }

    private void observeUi() {
        binding.searchConfirm.setOnClickListener((v) -> {
            confirmSearch();
        });

        binding.selectLanguage.setOnClickListener(v -> selectLanguage());
    }

    private void selectLanguage() {
        KeyboardUtils.hideKeyboard(getActivity());

        PopupMenu popupMenu = new PopupMenu(getActivity(), binding.selectLanguage, Gravity.END);
        // i serves as both item id and order, following the map's iteration order.
        int i = 0;
        for (Map.Entry<String, String> entry : mLanguages.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            MenuItem menuItem = popupMenu.getMenu().add(1, i, i, value);
            menuItem.setChecked(key.equals(mSelectedLanguageCode));
            i++;
        }

        // Makes group 1 exclusively checkable, so only the current language shows a check.
        popupMenu.getMenu().setGroupCheckable(1, true, true);

        popupMenu.setOnMenuItemClickListener(item -> {
            String selectedLanguage = item.getTitle().toString();
            // Maps the clicked display name back to its code through the language map.
            mSelectedLanguageCode = Misc.getKeyByValue(mLanguages, selectedLanguage);

            // Reruns the last completed query in the new language; languageChange bypasses the
            // repeat check, and the autocomplete flag avoids the dialog and the offline toast.
            if (!TextUtils.isEmpty(mLastQuery)) {
                startSearch(mLastQuery, true, true);
            }
            return true;
        });

        popupMenu.show();
    }

    private void showFallbackSearchResults() {
        // Clearing both lets any query run again and lets the fallback listener deliver.
        mLastQuery = null;
        mSearchRunningQuery = null;
        ArrayList<SearchSeries> data = null;
        if (mPresenter != null) {
            data = mPresenter.getFallbackSeries();
        }
        if (mPodList == null) {
            mPodList = new SearchFragmentPodlist();
            getFragmentManager().beginTransaction().replace(R.id.search_results, mPodList).commit();
        }

        mPodList.setData(data);

        // With nothing stored yet, a load is requested; its listener calls back here once data
        // exists.
        if (data == null) {
            loadFallbackSearch();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter is built here and released in onDestroy, so searches need this step to
        // have run.
        mPresenter = new SearchPresenter(getContext());

        mLanguages = mPresenter.getLanguages();

        binding.searchEditText.setOnEditorActionListener(this);
        binding.searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Every keystroke cancels the previous post; this is what makes the delay a
                // debounce.
                mSearchHandler.removeCallbacksAndMessages(null);

                if (!TextUtils.isEmpty(s)) {
                    mSearchHandler.postDelayed(new SearchRunnable(s.toString()), TYPING_THRESHOLD_MILLIS);
                } else {
                    // Clearing the field shows the fallback list at once instead of waiting.
                    showFallbackSearchResults();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        showFallbackSearchResults();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = FragmentSearchBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        mPresenter.destroy();

        mFallbackSearchListener = null;
        mSearchListener = null;
        mProgressDialog = null;
        // A post still pending would otherwise call startSearch on a destroyed fragment.
        mSearchHandler.removeCallbacksAndMessages(null);
        mPodList = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // binding is null from here until the next onCreateView.
        binding = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Other editor actions return false so the default handling still runs.
        if (EditorInfo.IME_ACTION_SEARCH == actionId) {
            confirmSearch();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        observeUi();
    }

    private void startSearch(@NonNull String query, boolean isAutoComplete) {
        startSearch(query, isAutoComplete, false);
    }

    private void startSearch(@NonNull final String query, boolean isAutoComplete, boolean languageChange) {
        boolean networkingAllowed = Misc.isNetworkingAllowed(getContext(), false);
        if (!networkingAllowed) {
            // Offline, only explicit searches show a toast; typing fails silently.
            if (!isAutoComplete) {
                Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            if (!isAutoComplete) {
                mSearchHandler.removeCallbacksAndMessages(null);
            }
        }

        // Compared with the last completed query: confirming "news" after "news" results arrived
        // does nothing, unless the language changed.
        if (query.equals(mLastQuery) && !languageChange) {
            return;
        }

        // Set before the request so the fallback listener stays quiet and SearchRunnable skips
        // this same query.
        mSearchRunningQuery = query;

        AppLogger.log("search: " + query + ", autoComplete? " + isAutoComplete);

        // Dismisses a dialog left from an earlier explicit search before a new one may open.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mSearchListener == null) {
            mSearchListener = result -> {
                // The running query, not the captured one: this listener is made once and serves
                // every later search.
                mLastQuery = mSearchRunningQuery;
                // The dialog is not cancelable, so this or the next search is what closes it.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (mPodList == null) {
                    mPodList = new SearchFragmentPodlist();
                    getFragmentManager().beginTransaction().replace(R.id.search_results, mPodList).commit();
                }
                mPodList.setData(result);
            };
        }

        // Only explicit searches block with a dialog; typed searches update the list quietly.
        if (!isAutoComplete) {
            mProgressDialog = new MaterialDialog.Builder(getActivity())
                    .progress(true, 0)
                    .content(com.melrolin.R.string.search_progress_message).cancelable(false)
                    .show();
        }

        mPresenter.search(query, mSelectedLanguageCode, mSearchListener);
    }

    class SearchRunnable implements Runnable {
        private String query;

        SearchRunnable(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            // Skips a query already running, and an empty one.
            if (!query.equals(mSearchRunningQuery) && !TextUtils.isEmpty(query)) {
                mSearchRunningQuery = query;
                startSearch(query, true);
            }
        }
    }
}
