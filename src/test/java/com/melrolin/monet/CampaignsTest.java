/*
 * Checks which sponsored series CampaignsEngine returns from campaigns fetched over HTTP. A local
 * server answers /campaigns with whatever JSON the campaigns field holds at request time, and the
 * directory URL preference points the app at it. Of the five campaigns, only a and b are expected.
 * The others have rank 2, weight 0, or a series whose feed was stored with MonetDb.channel. An
 * episode campaign counts as its own series. unload empties the campaigns and reloads them through
 * the shared loader before stopping the server.
 */
package com.melrolin.monet;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.melrolin.campaigns.CampaignsEngine;
import com.melrolin.campaigns.storage.CampaignsLoader;
import com.melrolin.models.playerfm.Series;
import com.melrolin.repository.Api;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

/** Sponsored rows come from the campaigns the app loads from the directory. */
@RunWith(RobolectricTestRunner.class)
public class CampaignsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Read by the server handler on every request, so a later assignment changes what the next
     * load receives.
     */
    private String campaigns;

    private static String campaign(int rank, int weight, String product) {
        return "{\"type\":\"campaign\",\"id\":\"c\",\"name\":\"n\",\"rank\":" + rank + ",\"weight\":" + weight
                + ",\"product\":" + product + "}";
    }

    private static String series(String id) {
        return "{\"type\":\"series\",\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"currentURL\":\"http://127.0.0.1/" + id + "\"}";
    }

    @Test
    public void topSponsoredSeriesFromLoadedCampaigns() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/campaigns", exchange -> {
            byte[] body = campaigns.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // The declared length matches the UTF-8 bytes written, so each response is complete.
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Api.PREF_DIRECTORY_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        // Set after the server starts. This is safe because the handler reads the field only when
        // a request arrives.
        campaigns = "[" + campaign(1, 1, series("a"))
                + "," + campaign(1, 2, "{\"type\":\"episode\",\"id\":\"e\",\"series\":" + series("b") + "}")
                + "," + campaign(1, 5, series("subscribed"))
                + "," + campaign(2, 5, series("rank2"))
                + "," + campaign(1, 0, series("weight0")) + "]";
        // Stores the feed of the "subscribed" series, the rank-1 weight-5 campaign the engine is
        // expected to leave out.
        MonetDb.channel(app, "http://127.0.0.1/subscribed");

        for (int i = 0; i < 5; i++) {
            // The TreeSet compares ids sorted and without duplicates. Five repetitions require the
            // same pair on every call, whatever order the engine returns them in.
            Set<String> ids = new TreeSet<>();
            for (Series s : new CampaignsEngine(app).getTopSponsoredSeries()) ids.add(s.id);
            assertEquals("[a, b]", ids.toString());
        }
    }

    @After
    public void unload() {
        // the loader lives as long as the process: leave it with no campaigns for the tests that follow
        campaigns = "[]";
        // The reload must happen before server.stop, so the loader can still fetch the empty list.
        CampaignsLoader.getInstance().loadCampaigns(app);
        server.stop(0);
    }
}
