package com.melrolin;

import static com.melrolin.ScreensData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The Podcasts and Episodes tabs of the main screen, on rows written through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ScreensListsTest {
	private Application app;
	private HttpServer server;
	private ScreensData data;
	private Melrolin main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.xml", ex -> {
			byte[] rss = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Alpha Talk</title>"
					+ "<link>http://127.0.0.1/</link><description>d</description><item><title>A4 Fresh</title>"
					+ "<guid>a4</guid><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"http://127.0.0.1:9/a4.mp3\""
					+ " length=\"10\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, rss.length);
			ex.getResponseBody().write(rss);
			ex.close();
		});
		server.start();
		data = new ScreensData(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/a.xml");
		Host.bindPlaybackService(app);
		main = Robolectric.buildActivity(Melrolin.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private <T extends Fragment> T tab(Class<T> type, int page) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page, false);
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(f)) return type.cast(f);
		throw new AssertionError("no tab " + type);
	}

	private List<String> channelTitles(RecyclerView list, int expected) {
		waitFor(expected + " channel rows", () -> {
			layout(main.getWindow().getDecorView());
			return list.getAdapter().getItemCount() == expected + 2 && list.getChildCount() == expected + 2;
		});
		return texts(list, R.id.title);
	}

	private View channelRow(RecyclerView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i), R.id.title).contains(title)) return list.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	@Test
	public void podcastsTabShowsMarksSortsFiltersAndRunsItsMenus() throws Exception {
		FragmentChannels tab = tab(FragmentChannels.class, 0);
		RecyclerView list = tab.getView().findViewById(R.id.list);
		assertEquals(Arrays.asList("Alpha Talk", "beta Bits", "Gamma Radio"), channelTitles(list, 3));
		// marks: beta is disabled (no auto-download icon) and failed, Gamma waits for its first load
		View beta = channelRow(list, "beta Bits");
		assertEquals(View.VISIBLE, beta.findViewById(R.id.imageViewDisabled).getVisibility());
		assertEquals(View.GONE, beta.findViewById(R.id.imageViewAutoDownload).getVisibility());
		assertEquals(app.getString(R.string.podcast_list_item_unable_to_load) + " - boom", texts(beta, R.id.textView7).get(0));
		assertEquals("*", texts(channelRow(list, "Gamma Radio"), R.id.textView7).get(0));
		View alpha = channelRow(list, "Alpha Talk");
		assertEquals(View.VISIBLE, alpha.findViewById(R.id.imageViewAutoDownload).getVisibility());
		assertEquals(View.VISIBLE, alpha.findViewById(R.id.imageViewAutonotification).getVisibility());

		pickOption(main, R.id.menuitem_sort, app.getString(R.string.channel_sort_option_latest));
		assertEquals(Arrays.asList("beta Bits", "Gamma Radio", "Alpha Talk"), channelTitles(list, 3));
		pickOption(main, R.id.menuitem_categories, "news");
		assertEquals(Arrays.asList("Alpha Talk"), channelTitles(list, 1));
		pickOption(main, R.id.menuitem_categories, "all categories");
		channelTitles(list, 3);

		// row click and footer
		channelRow(list, "Gamma Radio").performClick();
		Intent browse = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityChanBrowser.class.getName(), browse.getComponent().getClassName());
		assertEquals(data.gamma, browse.getLongExtra("startID", 0));
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.add_more_button).performClick();
		assertEquals("com.melrolin.subscribe.ActivitySubscribe", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		channelRow(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_categorize_feed);
		Intent tags = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityTagEditor.class.getName(), tags.getComponent().getClassName());
		assertEquals(data.alpha, tags.getLongExtra("startID", 0));
		channelRow(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_chanitem_settings);
		assertEquals(ActivityChanSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		channelRow(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_share_chan);
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/a.xml"));

		channelRow(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_refresh_feed);
		waitFor("refresh", () -> ScreensData.column(app, DB.Episode.CONTENT_URI, "ep_title", "ep_title = ?", "A4 Fresh").size() == 1);

		// bulk download of the last week: A2 is queued already, A4 (2024) and A3 (20 days) are older
		channelRow(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_bulk_download_last_week);
		waitFor("confirmation", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.afollestad.materialdialogs.MaterialDialog);
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.clearStartedServices();
		confirm();
		Intent download = shadowApp.getNextStartedService();
		assertEquals(ServiceDownload.class.getName(), download.getComponent().getClassName());
		assertEquals(data.ep[1], download.getLongExtra("id", 0));
		assertNull(shadowApp.getNextStartedService());

		channelRow(list, "Gamma Radio").performLongClick();
		tapContextItem(R.id.menu_bulk_mark_listened);
		waitFor("marked played", () -> ScreensData.column(app, DB.Episode.CONTENT_URI, "ep_listened", "ep_parent = ?", "" + data.gamma)
				.equals(Arrays.asList("10000", "10000", "10000")));

		channelRow(list, "beta Bits").performLongClick();
		tapContextItem(R.id.menu_delete_feed);
		confirm();
		assertEquals(Arrays.asList("Alpha Talk", "Gamma Radio"), channelTitles(list, 2));
		assertTrue(ScreensData.column(app, DB.Episode.CONTENT_URI, "_id", "ep_parent = ?", "" + data.beta).isEmpty());
	}

	@Test
	public void episodesTabSearchesHidesPlayedAndRunsItsMenu() {
		FragmentEpisodes tab = tab(FragmentEpisodes.class, 1);
		ListView list = tab.getListView();
		assertEquals(8, episodeTitles(list, 8).size());
		assertEquals("B1 Bits of code", episodeTitles(list, 8).get(0));
		// marks: new-after-refresh dot, duration, the queued episode's download icon, the video title
		View b1 = episodeRow(list, "B1 Bits of code");
		assertTrue(texts(b1, R.id.metadata_time_ago).get(0).startsWith("• "));
		assertEquals(View.VISIBLE, episodeRow(list, "A2 Evening news").findViewById(R.id.metadata_download_icon).getVisibility());
		assertEquals(View.GONE, b1.findViewById(R.id.metadata_download_icon).getVisibility());
		assertFalse(texts(b1, R.id.metadata_duration).get(0).isEmpty());
		assertTrue(episodeTitles(list, 8).get(1).contains("G1 Radio show") && !episodeTitles(list, 8).get(1).equals("G1 Radio show"));

		SearchView search = (SearchView) optionsMenu(main).findItem(R.id.menuaction_search).getActionView();
		search.setQuery("news", false);
		assertEquals(Arrays.asList("A2 Evening news", "A1 Morning news"), episodeTitles(list, 2));
		search.setQuery("", false);
		main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, optionsMenu(main).findItem(R.id.menuitem_hidelistened));
		assertFalse(episodeTitles(list, 6).contains("A1 Morning news"));
		pickOption(main, R.id.menuitem_categories, "news");
		assertEquals(Arrays.asList("A2 Evening news"), episodeTitles(list, 1));
		assertEquals("listing category news", texts(list, R.id.textView1).get(0));
		pickOption(main, R.id.menuitem_categories, "all categories");
		main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, optionsMenu(main).findItem(R.id.menuitem_hidelistened));
		episodeTitles(list, 8);

		list.performItemClick(episodeRow(list, "B2 More bits"), list.indexOfChild(episodeRow(list, "B2 More bits")) + list.getFirstVisiblePosition(), data.ep[5]);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityEpisodeBrowser.class.getName(), open.getComponent().getClassName());
		assertEquals(data.ep[5], open.getLongExtra("startID", 0));

		longPress(list, "B2 More bits");
		tapContextItem(179);
		waitFor("played", () -> ScreensData.column(app, DB.Episode.CONTENT_URI, "ep_listened", "_id = ?", "" + data.ep[5]).equals(Arrays.asList("10000")));
		longPress(list, "B2 More bits");
		tapContextItem(177);
		assertEquals(data.ep[5], shadowOf(app).getNextStartedService().getLongExtra("id", 0));
		longPress(list, "G1 Radio show");
		tapContextItem(178);
		assertEquals("com.melrolin.media.VideoPlayer", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		longPress(list, "B2 More bits");
		tapContextItem(180);
		Intent all = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityChanBrowser.class.getName(), all.getComponent().getClassName());
		assertEquals(data.beta, all.getLongExtra("startID", 0));
		longPress(list, "B2 More bits");
		tapContextItem(181);
		assertTrue(((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT).endsWith("B2_More_bits.mp3"));
	}

	private List<String> episodeTitles(ListView list, int expected) {
		waitFor(expected + " episode rows", () -> {
			layout(main.getWindow().getDecorView());
			return list.getAdapter().getCount() == expected + 2;
		});
		return texts(list, R.id.title);
	}

	private View episodeRow(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i), R.id.title).stream().anyMatch(t -> t.contains(title))) return list.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	private void longPress(ListView list, String title) {
		list.showContextMenuForChild(episodeRow(list, title));
	}
}
