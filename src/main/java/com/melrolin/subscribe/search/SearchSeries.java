/*
 * Holds one podcast series shown in search results, built either from a JSON search entry or from
 * a Player FM series model. Its equality, a match on URL or title ignoring case, is what the
 * presenter uses to remove duplicates and to find subscribed channels.
 */
package com.melrolin.subscribe.search;

import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melrolin.campaigns.models.Campaign;
import com.melrolin.models.playerfm.Series;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSeries {

    public String url;
    public String title;
    public String description;
    public String imageUrl;
    public String info;
    public boolean isSubscribed;
    public Campaign campaign;

    /**
     * Returns null for null input, for an object that has a "count" key, or when any of the read
     * fields is missing, because the JSONException is caught.
     */
    public static SearchSeries fromJsonObject(JSONObject json) {
        if (json != null) {
            try {
                SearchSeries searchSeries = new SearchSeries();
                if (json.has("count")) {
                    return null;
                }
                searchSeries.url = json.getString("url");
                searchSeries.title = json.getString("title");
                // Html.fromHtml turns the description markup into plain text.
                searchSeries.description = Html.fromHtml(json.getString("description")).toString();
                searchSeries.imageUrl = json.getString("image_url");
                // A category given as the text "null", in any case, leaves info null.
                if (!json.getString("category").equalsIgnoreCase("null")) {
                    searchSeries.info = "Category: " + json.getString("category");
                }
                return searchSeries;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copies the campaign as well, and a non-null campaign is what makes isSponsoredContent()
     * true.
     */
    public static SearchSeries fromPlayerFMSeries(@NonNull Series seriesModel) {
        SearchSeries series = new SearchSeries();
        series.url = seriesModel.currentURL;
        series.title = seriesModel.title;
        series.description = Html.fromHtml(seriesModel.description).toString();
        series.imageUrl = seriesModel.imageURL;
        series.campaign = seriesModel.campaign;
        return series;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // With a non-empty URL and title on this object, a match on either field is enough: for
        // example, two series with different URLs but the title "Daily News" and "daily news" are
        // equal. Otherwise equality falls back to identity.
        if (obj instanceof SearchSeries && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)) {
            return url.equalsIgnoreCase(((SearchSeries) obj).url) ||
                title.equalsIgnoreCase(((SearchSeries) obj).title);
        } else {
            return super.equals(obj);
        }
    }

    public boolean isSponsoredContent() {
        return campaign != null;
    }
}
