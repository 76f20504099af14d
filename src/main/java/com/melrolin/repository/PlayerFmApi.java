/*
 * Fetches directory resources through Api.get and maps them with a Gson whose TypeableResource
 * adapter decides each object's concrete class. The list methods share getResources, which keeps
 * only objects of the requested class; getChannelSeries instead reads one channel object and takes
 * its embedded series. A null answer means a failure, while an empty list means the directory had
 * nothing, so callers have to tell the two apart. Every call blocks on the network.
 */
package com.melrolin.repository;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melrolin.campaigns.models.Campaign;
import com.melrolin.models.playerfm.Channel;
import com.melrolin.models.playerfm.Series;
import com.melrolin.models.playerfm.TypeableResource;
import com.melrolin.models.playerfm.TypeableResourceGsonAdapter;

import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;

/**
 * The directory's series and channels (topics), read into models.playerfm. Every method answers
 * null when the request or its parsing fails.
 */
public class PlayerFmApi {

    private static final String TAG = "PlayerFmApi";

    private final Context mContext;
    /**
     * Registered for the base type, so values typed TypeableResource, including list elements, are
     * built by TypeableResourceGsonAdapter.
     */
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(TypeableResource.class, new TypeableResourceGsonAdapter())
            .create();

    public PlayerFmApi(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Popular series, read page by page (perPage each, at most maxPages) until a page comes back
     * short. Pages are read one after another, so a series may show up twice.
     */
    public ArrayList<Series> getPopularSeries(int perPage, int maxPages) {
        ArrayList<Series> result = new ArrayList<>();
        // Pages start at 1. With perPage 20 and maxPages 3, answers of 20, 20 and 7 give 47 series
        // after page 3, while 20 and then 5 stop at page 2 with 25.
        for (int page = 1; page <= maxPages; page++) {
            ArrayList<Series> series = getResources("series/popular?per_page=" + perPage + "&page=" + page, Series.class);
            if (series == null) {
                // A single failed page throws away the pages already read.
                return null;
            }
            result.addAll(series);
            if (series.size() < perPage) {
                break;
            }
        }
        return result;
    }

    /** Series the directory features now. */
    public ArrayList<Series> getFeaturedSeries(int limit) {
        return getResources("series/featured?limit=" + limit, Series.class);
    }

    /** The directory's sponsored campaigns. */
    public ArrayList<Campaign> getCampaigns() {
        return getResources("campaigns", Campaign.class);
    }

    /** The top-level channels (topics). */
    public ArrayList<Channel> getChannels() {
        return getResources("channels", Channel.class);
    }

    /** The subchannels of a channel. */
    public ArrayList<Channel> getSubchannels(String channelId) {
        // The id is encoded as a single path segment, so a slash inside it is escaped instead of
        // adding a path level.
        return getResources("channels/" + Uri.encode(channelId) + "/channels", Channel.class);
    }

    /** Up to limit series of a channel, most popular first. */
    public ArrayList<Series> getChannelSeries(String channelId, int limit) {
        try {
            // The answer is one object, not an array; anything the adapter does not build as a
            // Channel counts as a failure.
            TypeableResource resource = mGson.fromJson(
                    Api.get(mContext, "channels/" + Uri.encode(channelId) + "/series?limit=" + limit), TypeableResource.class);
            if (!(resource instanceof Channel)) {
                return null;
            }
            ArrayList<Series> series = ((Channel) resource).series;
            // A channel without a series field gives an empty list, so null stays reserved for
            // failures.
            return series != null ? series : new ArrayList<>();
        } catch (Exception e) {
            AppLogger.forTag(TAG).log("getChannelSeries %s: %s", channelId, e);
            return null;
        }
    }

    /**
     * Reads a JSON array of typed resources and keeps those of the class asked for.
     */
    private <T extends TypeableResource> ArrayList<T> getResources(String pathAndQuery, Class<T> resourceClass) {
        try {
            // Gson returns null for an empty body, which ends up as an empty list below.
            List<TypeableResource> resources = mGson.fromJson(Api.get(mContext, pathAndQuery),
                    new TypeToken<List<TypeableResource>>() {}.getType());
            ArrayList<T> result = new ArrayList<>();
            if (resources != null) {
                for (TypeableResource resource : resources) {
                    // Objects of other types and null entries are dropped without notice, since
                    // isInstance is false for null.
                    if (resourceClass.isInstance(resource)) {
                        result.add(resourceClass.cast(resource));
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // Network errors and JSON errors are only logged, then both end as null, so the caller
            // cannot tell them apart.
            AppLogger.forTag(TAG).log("%s: %s", pathAndQuery, e);
            return null;
        }
    }
}
