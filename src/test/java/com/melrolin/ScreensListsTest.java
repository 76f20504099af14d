/*
 * Opens the main screen over the ScreensData rows and exercises its Podcasts and Episodes tabs:
 * list contents and marks, sorting, category and search filters, option and context menus, and the
 * services and activities these start. setUp runs a local HTTP server on a free port that serves a
 * one-item feed for Alpha, so refreshing Alpha adds episode A4 Fresh; the server is stopped after
 * each test. Other tests check that two quick cursor deliveries leave no crash on any thread, and
 * that image loads queued beyond the pool still complete.
 */
package com.melrolin;

import static com.melrolin.ScreensData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melrolin.adapters.ImageLazy;
import com.melrolin.database.DB;
import com.melrolin.utils.AppExecutors;
import com.melrolin.utils.Events;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The Podcasts and Episodes tabs of the main screen, on rows written through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ScreensListsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ScreensData data;
	private Melrolin main;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build Alpha's
		// feed url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.xml", ex -> {
			byte[] rss = ("<rss version=\"2.0\"><channel><title>Alpha Talk</title><item><title>A4 Fresh</title><guid>a4</guid>"
					+ "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"http://127.0.0.1:9/a4.mp3\" length=\"10\" type=\"audio/mpeg\"/>"
					+ "</item></channel></rss>").getBytes();
			// The given length equals the body length, so the response is sent with that fixed
			// size and closed after writing.
			ex.sendResponseHeaders(200, rss.length);
			ex.getResponseBody().write(rss);
			ex.close();
		});
		server.start();
		// The rows are written before the activity is built, so its first loads already see them.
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

	private static void rows(View list, int id, String... expected) {
		waitFor(Arrays.toString(expected), () -> texts(list, id).equals(Arrays.asList(expected)));
	}

	/**
	 * Searches only the rows currently laid out, and a row matches if any of its title texts
	 * contains the given text.
	 */
	private static View row(android.view.ViewGroup list, String title) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i), R.id.title).stream().anyMatch(t -> t.contains(title))) return list.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	@Test
	public void podcastsTabShowsMarksSortsFiltersAndRunsItsMenus() {
		RecyclerView list = tab(FragmentChannels.class, 0).getView().findViewById(R.id.list);
		rows(list, R.id.title, "Alpha Talk", "beta Bits", "Gamma Radio");
		View beta = row(list, "beta Bits"), alpha = row(list, "Alpha Talk");
		assertEquals(View.VISIBLE, beta.findViewById(R.id.imageViewDisabled).getVisibility());
		// beta has ch_autod 1, yet with beta disabled its auto-download mark is expected to be
		// hidden.
		assertEquals(View.GONE, beta.findViewById(R.id.imageViewAutoDownload).getVisibility());
		// The text is the unable-to-load message followed by the message of beta's stored
		// IOException.
		assertEquals(app.getString(R.string.podcast_list_item_unable_to_load) + " - boom", texts(beta, R.id.textView7).get(0));
		// Gamma has ch_lastcheck -2 and shows "*" in place of a time.
		assertEquals("*", texts(row(list, "Gamma Radio"), R.id.textView7).get(0));
		assertEquals(View.VISIBLE, alpha.findViewById(R.id.imageViewAutoDownload).getVisibility());
		assertEquals(View.VISIBLE, alpha.findViewById(R.id.imageViewAutonotification).getVisibility());

		pickOption(main, R.id.menuitem_sort, app.getString(R.string.channel_sort_option_latest));
		// The new order matches each channel's newest episode age: B1 an hour, G1 a day, A2 three
		// days.
		rows(list, R.id.title, "beta Bits", "Gamma Radio", "Alpha Talk");
		// the time format setting reaches the list (Preferences posts the event)
		String shortTime = texts(row(list, "Alpha Talk"), R.id.textView7).get(0);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("short_time_since", false).commit();
		EventBus.getDefault().post(new Events.TimeFormatSettingChanged());
		waitFor("long time format", () -> !texts(row(list, "Alpha Talk"), R.id.textView7).get(0).equals(shortTime));
		pickOption(main, R.id.menuitem_categories, "news");
		rows(list, R.id.title, "Alpha Talk");
		// With a category chosen, a header row is expected to name it.
		assertEquals(Arrays.asList("listing category news"), texts(list, R.id.textView1));
		pickOption(main, R.id.menuitem_categories, "all categories");
		rows(list, R.id.title, "beta Bits", "Gamma Radio", "Alpha Talk");

		row(list, "Gamma Radio").performClick();
		Intent browse = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityChanBrowser.class.getName(), browse.getComponent().getClassName());
		// Clicking a channel opens the channel browser at that channel's row id.
		assertEquals(data.gamma, browse.getLongExtra("startID", 0));
		// The add-more button is expected in the last child of the list.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.add_more_button).performClick();
		assertEquals("com.melrolin.subscribe.ActivitySubscribe", next(main));

		row(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_categorize_feed);
		assertEquals(data.alpha, shadowOf(main).getNextStartedActivity().getLongExtra("startID", 0));
		row(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_show_description);
		assertEquals("Alpha Talk description", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		row(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_chanitem_settings);
		assertEquals(ActivityChanSettings.class.getName(), next(main));
		row(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_share_chan);
		// The started activity wraps the share intent in EXTRA_INTENT, and the shared text ends
		// with Alpha's feed path.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/a.xml"));
		row(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_refresh_feed);
		// The served feed adds A4, and exactly one row with that title must exist.
		waitFor("refresh", () -> col(app, DB.Episode.CONTENT_URI, "ep_title", "ep_title = ?", "A4 Fresh").size() == 1);

		// last week: A1 only (A2 is queued already, A3 and A4 are older)
		row(list, "Alpha Talk").performLongClick();
		tapContextItem(R.id.menu_bulk_download_last_week);
		waitFor("confirmation", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
		// Cleared right before confirming, so the two reads below see only the starts the
		// confirmation makes: one for ep[1] and no second.
		shadowOf(app).clearStartedServices();
		confirm();
		assertEquals(data.ep[1], shadowOf(app).getNextStartedService().getLongExtra("id", 0));
		assertNull(shadowOf(app).getNextStartedService());

		row(list, "Gamma Radio").performLongClick();
		tapContextItem(R.id.menu_bulk_mark_listened);
		// All three of Gamma's episodes must end up with ep_listened 10000.
		waitFor("marked played", () -> col(app, DB.Episode.CONTENT_URI, "ep_listened", "ep_parent = ?", "" + data.gamma)
				.equals(Arrays.asList("10000", "10000", "10000")));

		// a retry that fails again keeps the error mark, with the new failure
		String boom = col(app, DB.Channel.CONTENT_URI, "ch_stacktrace", "_id = ?", "" + data.beta).get(0);
		row(list, "beta Bits").performLongClick();
		tapContextItem(R.id.menu_refresh_feed);
		// The stored trace must differ from the original "boom" one, while ch_lastcheck stays -1.
		waitFor("failure recorded", () -> !boom.equals(col(app, DB.Channel.CONTENT_URI, "ch_stacktrace", "_id = ?", "" + data.beta).get(0)));
		assertEquals(Arrays.asList("-1"), col(app, DB.Channel.CONTENT_URI, "ch_lastcheck", "_id = ?", "" + data.beta));
		// The negative lookahead requires the shown failure to be something other than boom.
		waitFor("error shown", () -> texts(row(list, "beta Bits"), R.id.textView7).get(0).matches(app.getString(R.string.podcast_list_item_unable_to_load) + " - (?!boom).+"));
		row(list, "beta Bits").performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Entry 2 of beta's context menu is expected to carry the retry-refresh label.
		assertEquals(app.getString(R.string.retry_refresh), ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(2).toString());
		tapContextItem(R.id.menu_delete_feed);
		confirm();
		rows(list, R.id.title, "Gamma Radio", "Alpha Talk");
		// Deleting the channel also removes its episodes.
		assertTrue(col(app, DB.Episode.CONTENT_URI, "_id", "ep_parent = ?", "" + data.beta).isEmpty());
	}

	@Test
	public void podcastsTabReadsEachListBeforeTheLoaderClosesItsCursor() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Failures on any thread are collected here; the previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		CountDownLatch busy = new CountDownLatch(1);
		try {
			FragmentChannels channels = tab(FragmentChannels.class, 0);
			RecyclerView list = channels.getView().findViewById(R.id.list);
			rows(list, R.id.title, "Alpha Talk", "beta Bits", "Gamma Radio");
			Loader<?> loader = LoaderManager.getInstance(channels).getLoader(0);
			// This task holds a disk IO thread until busy is counted down.
			AppExecutors.getInstance().getDiskIO().execute(() -> {
				try {
					busy.await();
				} catch (InterruptedException ignored) {
				}
			});
			// two changes, each delivered as a new cursor; delivering the second closes the first
			for (String title : new String[]{"Gamma Two", "Gamma Three"}) {
				// The loader's private mCursor is read by reflection, and a different object there
				// marks a new delivery.
				Object before = ReflectionHelpers.getField(loader, "mCursor");
				ContentValues cv = new ContentValues();
				cv.put("ch_title", title);
				app.getContentResolver().update(DB.Channel.CONTENT_URI, cv, "_id = ?", new String[]{"" + data.gamma});
				waitFor(title + " delivered", () -> ReflectionHelpers.getField(loader, "mCursor") != before);
			}
			busy.countDown();
			CountDownLatch done = new CountDownLatch(1);
			// A task queued after the release is awaited before the rows are checked.
			AppExecutors.getInstance().getDiskIO().execute(done::countDown);
			done.await();
			rows(list, R.id.title, "Alpha Talk", "beta Bits", "Gamma Three");
			// An empty list means that no thread failed while the deliveries were read.
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			// Counted down again in case an assertion failed earlier, so the blocked task never
			// waits forever.
			busy.countDown();
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void imageLoaderQueuesAsyncLoadsOnceAllItsThreadsExist() {
		List<Bitmap> loaded = new CopyOnWriteArrayList<>();
		for (int i = 0; i < 4; i++) // the pool has at most 3 threads, so the 4th load is queued
			ImageLazy.getInstance(app).loadBitmapAsync(app, "http://127.0.0.1:9/" + i + ".png", loaded::add);
		// The wait counts callbacks, whatever bitmap or null each one carries, so all four loads
		// must call back.
		waitFor("4 loads", () -> loaded.size() == 4);
	}

	@Test
	public void episodesTabSearchesHidesPlayedAndRunsItsMenu() {
		ListView list = tab(FragmentEpisodes.class, 1).getListView();
		waitFor("8 episodes", () -> texts(list, R.id.title).size() == 8);
		// B1 is an hour old, the newest of the eight, so it heads the list.
		assertEquals("B1 Bits of code", texts(list, R.id.title).get(0));
		View b1 = row(list, "B1 Bits of code");
		assertTrue(texts(b1, R.id.metadata_time_ago).get(0).startsWith("• "));
		assertEquals(View.GONE, b1.findViewById(R.id.metadata_download_icon).getVisibility());
		// B1 shows no download mark, while A2, the episode with ep_queue set, is expected to show
		// it.
		assertEquals(View.VISIBLE, row(list, "A2 Evening news").findViewById(R.id.metadata_download_icon).getVisibility());

		SearchView search = (SearchView) option(main, R.id.menuaction_search).getActionView();
		search.setQuery("news", false);
		// The two news titles come newest first: A2 three days old, A1 five.
		rows(list, R.id.title, "A2 Evening news", "A1 Morning news");
		search.setQuery("", false);
		pickOption(main, R.id.menuitem_hidelistened, null);
		// Hiding played episodes leaves six, because A1 and A3 have ep_listened set.
		waitFor("6 unplayed", () -> texts(list, R.id.title).size() == 6 && !texts(list, R.id.title).contains("A1 Morning news"));
		pickOption(main, R.id.menuitem_categories, "news");
		// With played episodes hidden, category news leaves only A2 of Alpha's three.
		rows(list, R.id.title, "A2 Evening news");
		assertEquals(Arrays.asList("listing category news"), texts(list, R.id.textView1));
		pickOption(main, R.id.menuitem_categories, "all categories");
		// The second pick turns hiding off again, bringing back all eight.
		pickOption(main, R.id.menuitem_hidelistened, null);
		waitFor("8 episodes", () -> texts(list, R.id.title).size() == 8);

		View b2 = row(list, "B2 More bits");
		// The position passed is the adapter position, that is, the first visible position plus
		// the child's index.
		list.performItemClick(b2, list.getFirstVisiblePosition() + list.indexOfChild(b2), data.ep[5]);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityEpisodeBrowser.class.getName(), open.getComponent().getClassName());
		assertEquals(data.ep[5], open.getLongExtra("startID", 0));

		list.showContextMenuForChild(row(list, "B2 More bits"));
		// Each tap is checked only by what it leaves behind: here, B2's ep_listened becomes 10000.
		tapContextItem(179);
		waitFor("played", () -> col(app, DB.Episode.CONTENT_URI, "ep_listened", "_id = ?", "" + data.ep[5]).equals(Arrays.asList("10000")));
		shadowOf(app).clearStartedServices();
		list.showContextMenuForChild(row(list, "B2 More bits"));
		tapContextItem(177);
		// The started service must carry B2's row id.
		assertEquals(data.ep[5], shadowOf(app).getNextStartedService().getLongExtra("id", 0));
		list.showContextMenuForChild(row(list, "G1 Radio show"));
		tapContextItem(178);
		// G1 is the episode with ep_isvideo 1, and the video player is expected to start.
		assertEquals("com.melrolin.media.VideoPlayer", next(main));
		list.showContextMenuForChild(row(list, "B2 More bits"));
		tapContextItem(180);
		assertEquals(data.beta, shadowOf(main).getNextStartedActivity().getLongExtra("startID", 0));
		list.showContextMenuForChild(row(list, "B2 More bits"));
		tapContextItem(181);
		// The shared text is expected to end with B2's file url, built from its title with
		// underscores.
		assertTrue(((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT).endsWith("B2_More_bits.mp3"));
	}
}
