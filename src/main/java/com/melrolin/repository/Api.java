/*
 * Sends GET requests to the user-configurable directory and returns the raw JSON text;
 * searchItunes builds the query and turns the answer array into SearchSeries. get is
 * package-visible and is also used by PlayerFmApi, so both classes share the base-URL rules of
 * getBaseUrl. Every request is blocking network I/O and has to run off the main thread.
 */
package com.melrolin.repository;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melrolin.App;
import com.melrolin.subscribe.search.SearchSeries;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The podcast directory's search. The directory's address is the setting PREF_DIRECTORY_URL
 * (default: a directory on this machine, see stubs/directory).
 */
public class Api {

    public static final String PREF_DIRECTORY_URL = "directory_url";
    public static final String DEFAULT_DIRECTORY_URL = "http://127.0.0.1:8765/";

    private final Context mContext;

    public Api(Context context) {
        // Keeps the application context, so an Api instance does not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    public static String getBaseUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DIRECTORY_URL, DEFAULT_DIRECTORY_URL);
        // An empty stored value falls back to the default, just as a missing one does.
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_DIRECTORY_URL;
        }
        // Guarantees one trailing slash so paths can be appended: a base ending in /api becomes
        // /api/, and search?... is added after it.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * GET of base URL + path; throws on any answer but 200.
     */
    static String get(Context context, String pathAndQuery) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(getBaseUrl(context) + pathAndQuery).openConnection();
        conn.setConnectTimeout(App.HTTP_CONNECT_TIMEOUT);
        conn.setReadTimeout(App.HTTP_READ_TIMEOUT);
        conn.setRequestProperty("User-Agent", App.USER_AGENT);
        conn.setRequestProperty("Accept", "application/json");
        try {
            // getResponseCode sends the request; any answer other than 200, including 204, becomes
            // an IOException carrying the status code.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("directory answered " + conn.getResponseCode() + " for " + pathAndQuery);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read no longer returns any bytes.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on error paths too, after try-with-resources has already closed the stream.
            conn.disconnect();
        }
    }

    /**
     * Series whose title or description holds the term, in the given language (empty or null: any).
     * The answer is an array of SearchSeries.fromJsonObject objects closed by a {"count":N} object,
     * which is skipped.
     */
    public ArrayList<SearchSeries> searchItunes(String term, String language) throws IOException, JSONException {
        // Term and language are URL-encoded and sent empty when null, so rock & roll goes out as
        // rock%20%26%20roll.
        JSONArray array = new JSONArray(get(mContext, "search?term=" + Uri.encode(term == null ? "" : term)
                + "&language=" + Uri.encode(language == null ? "" : language)));
        ArrayList<SearchSeries> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects reach fromJsonObject as null; every entry it answers
            // null for is left out of the result.
            SearchSeries series = SearchSeries.fromJsonObject(array.optJSONObject(i));
            if (series != null) {
                result.add(series);
            }
        }
        return result;
    }
}
