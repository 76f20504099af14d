/*
 * Drives the channel browser, episode browser, categories editor and channel settings screens over
 * the ScreensData rows, and checks Filter's selections and orders directly. Each screen is opened
 * with the extras a list screen passes. Pages and lists fill on background loaders, so every check
 * waits through waitFor until the expected texts or rows appear. Fragment pages are looked up by
 * their "id" argument, and database effects are read back with col. Two tests swap the default
 * uncaught-exception handler to catch failures on any thread, then restore it.
 */
package com.melrolin;

import static com.melrolin.ScreensData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Channel and episode browsers with the episode details, the categories editor, channel settings, Filter's rules. */
@RunWith(RobolectricTestRunner.class)
public class ScreensEditorsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ScreensData data = new ScreensData(app, "http://127.0.0.1:9/a.xml");
	/**
	 * A case-insensitive title order puts "beta Bits" between "Alpha Talk" and "Gamma Radio".
	 */
	private static final String ABC = "ch_title COLLATE NOCASE ASC";

	/** What a list screen sends: its uri, the clicked id, its order, selection and arguments. */
	private <A extends FragmentActivity> A open(Class<A> screen, Uri uri, long start, String sel, String... args) {
		// startID picks the page shown first; sortorder, selection and selectionArgs describe the
		// rows to page through.
		return Robolectric.buildActivity(screen, new Intent(app, screen).setData(uri).putExtra("startID", start)
				.putExtra("sortorder", ABC).putExtra("selection", sel).putExtra("selectionArgs", args)).setup().get();
	}

	private static <T extends Fragment> T page(FragmentActivity a, Class<T> type, long id) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (type.isInstance(f) && f.getArguments().getLong("id") == id && f.getView() != null) return type.cast(f);
		return null;
	}

	private static String text(View root, int id) {
		// Throws if no visible view with this id exists under root.
		return texts(root, id).get(0);
	}

	@Test
	public void channelBrowserPagesChannelsAndEpisodeDetailsShowAnEpisode() throws Exception {
		ActivityChanBrowser chans = open(ActivityChanBrowser.class, DB.Channel.CONTENT_URI, data.gamma, "");
		ViewPager pager = chans.findViewById(R.id.pager);
		Toolbar toolbar = chans.findViewById(R.id.toolbar_actionbar);
		// Starting at gamma, Alpha is page 0 in ABC order, so selecting page 0 without animation
		// switches the toolbar title to Alpha Talk.
		waitFor("Gamma page", () -> page(chans, FragmentEpisodesForChannel.class, data.gamma) != null);
		assertEquals("Gamma Radio", toolbar.getTitle().toString());
		pager.setCurrentItem(0, false);
		assertEquals("Alpha Talk", toolbar.getTitle().toString());
		ListView list = page(chans, FragmentEpisodesForChannel.class, data.alpha).getListView();
		// Alpha's episodes are expected newest first: A2 three days old, A1 five, A3 twenty.
		waitFor("Alpha's episodes", () -> texts(list, R.id.title).equals(Arrays.asList("A2 Evening news", "A1 Morning news", "A3 Weekend")));
		// The id passed is ep[2], A2's row id; the episode browser below is built from the intent
		// this click started.
		list.performItemClick(list.getChildAt(0), 0, data.ep[2]);

		// the queued episode A2: details, chapters, download progress; then its file completes
		ActivityController<ActivityEpisodeBrowser> c = Robolectric.buildActivity(ActivityEpisodeBrowser.class, shadowOf(chans).getNextStartedActivity()).setup();
		ActivityEpisodeBrowser eps = c.get();
		// The wait also needs a non-empty title, because the page exists before its loader fills
		// it.
		waitFor("details", () -> page(eps, FragmentEpisodeDetails.class, data.ep[2]) != null && !text(eps.findViewById(R.id.pager), R.id.title).isEmpty());
		View a2 = page(eps, FragmentEpisodeDetails.class, data.ep[2]).getView();
		assertEquals("A2 Evening news", text(a2, R.id.title));
		assertEquals("Alpha Talk", text(a2, R.id.subtitle));
		String description = text(a2, R.id.description);
		// The chapter starts, 0 and 65_000 ms, are expected as "0:00" and "1:05" inside the
		// description, which starts with the episode's own text.
		assertTrue(description, description.startsWith("About A2 Evening news") && description.contains("0:00 Intro")
				&& description.contains("1:05 Main part") && description.contains(app.getString(R.string.episode_detail_metadata_chapters_title)));
		// A2 is the episode with ep_queue set; its progress bar is expected while the download
		// button stays invisible.
		waitFor("progress", () -> a2.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, a2.findViewById(R.id.button_download).getVisibility());
		// The name comes from A2's url and hash h2, and the length is set to 1000_000, equal to
		// the ep_size written for every episode.
		File file = new File(App.getInstance().getDownloadDir(), Misc.makeFileName("http://127.0.0.1:9/A2_Evening_news.mp3", "h2"));
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(1000_000L);
		}
		// The page is expected to react to this change notice on the episode uri and switch to its
		// downloaded state.
		app.getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
		waitFor("downloaded", () -> a2.findViewById(R.id.button_download).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a2.findViewById(R.id.download_progress).getVisibility());
		assertEquals(app.getString(R.string.actionmode_delete), a2.findViewById(R.id.button_download).getContentDescription());
		// Cleared so that the service start checked next is the one this click makes.
		shadowOf(app).clearStartedServices();
		a2.findViewById(R.id.button_download).performClick();
		waitFor("delete requested", () -> shadowOf(app).peekNextStartedService() != null);
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("delete", false));
		a2.findViewById(R.id.button_stream).performClick();
		Intent play = shadowOf(eps).getNextStartedActivity();
		// Class and action are compared as one string, so a failure shows both.
		assertEquals(Melrolin.class.getName() + " a", play.getComponent().getClassName() + " " + play.getAction());
	}

	@Test
	public void episodeDetailsShowAnEpisodeWithoutDescriptionAndOneDeletedMeanwhile() {
		// Crashes on any thread are collected here instead of ending the run; the handler is
		// restored in finally so later tests keep the usual one.
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			ContentValues none = new ContentValues();
			none.putNull("ep_description");
			// All three Gamma episodes get a null description, a case the pages must show without
			// failing.
			app.getContentResolver().update(DB.Episode.CONTENT_URI, none, "ep_parent = ?", new String[]{"" + data.gamma});
			ActivityEpisodeBrowser eps = open(ActivityEpisodeBrowser.class, DB.Episode.CONTENT_URI, 0, "ep_parent = ?", "" + data.gamma);
			ViewPager pager = eps.findViewById(R.id.pager);
			waitFor("first page", () -> pager.getAdapter() != null && !text(pager, R.id.title).isEmpty());
			// the third page is made only when shown: its episode is deleted before that
			String third = pager.getAdapter().getPageTitle(2).toString();
			// The title shown on page 2 is turned back into its row id, so that row can be deleted
			// before the page is built.
			long gone = Long.parseLong(col(app, DB.Episode.CONTENT_URI, "_id", "ep_title = ?", third).get(0));
			app.getContentResolver().delete(DB.Episode.CONTENT_URI, "_id = ?", new String[]{"" + gone});
			pager.setCurrentItem(2, false);
			// Ending early when a crash is recorded lets the assertion below report it instead of
			// a timeout; otherwise the wait lasts until the deleted episode's page shows a publish
			// date.
			waitFor("third page loaded", () -> !crashes.isEmpty()
					|| page(eps, FragmentEpisodeDetails.class, gone) != null && !text(page(eps, FragmentEpisodeDetails.class, gone).getView(), R.id.publish_date).isEmpty());
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void categoriesEditorAddsRemovesAndDeletesCategories() {
		ActivityController<ActivityTagEditor> c = Robolectric.buildActivity(ActivityTagEditor.class,
				new Intent(app, ActivityTagEditor.class).putExtra("startID", data.beta).putExtra("sortorder", ABC)).setup();
		// startID beta shows its page first, and its label is expected to be beta's title.
		waitFor("beta page", () -> page(c.get(), ActivityTagEditor.FragmentEditTag.class, data.beta) != null);
		ActivityTagEditor.FragmentEditTag beta = page(c.get(), ActivityTagEditor.FragmentEditTag.class, data.beta);
		assertEquals("beta Bits", text(beta.getView(), R.id.textView1));
		// " tech " with spaces is expected to appear as "tech", and adding "news" gives beta the
		// category that Alpha already has.
		for (String name : new String[]{" tech ", "news"}) {
			((EditText) beta.getView().findViewById(R.id.editText1)).setText(name);
			beta.getView().findViewById(R.id.button1).performClick();
		}
		ListView list = beta.getListView();
		waitFor("beta's categories", () -> texts(list, R.id.textView1).equals(Arrays.asList("news", "tech")));
		// The second text of the news row lists both channels in that category, one per line.
		assertEquals("Alpha Talk\nbeta Bits", texts(list, R.id.textView2).get(0));

		// Row 1 is "tech"; the tapped item must remove it from beta only, leaving news.
		list.showContextMenuForChild(list.getChildAt(1));
		tapContextItem(1);
		assertEquals(Arrays.asList("news"), col(app, DB.Tag.CONTENT_URI, "tg_name", "tg_feed = ?", "" + data.beta));
		// Row 0 is "news"; this item must remove the category from every channel, so no tag rows
		// remain at all.
		list.showContextMenuForChild(list.getChildAt(0));
		tapContextItem(2);
		assertEquals(Collections.emptyList(), col(app, DB.Tag.CONTENT_URI, "tg_name", null));

		((EditText) beta.getView().findViewById(R.id.editText1)).setText("tech");
		beta.getView().findViewById(R.id.button1).performClick();
		// The editor goes through pause and stop before the category menu below is built.
		c.pause().stop();
		// the lists' category menus follow
		MenuBuilder menu = new MenuBuilder(app);
		new android.view.MenuInflater(app).inflate(R.menu.episode_options, menu);
		Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, app).addTagsToMenu(menu);
		// news was deleted and tech added again, so the sub-menu holds its fixed first entry and
		// tech.
		assertEquals(Arrays.asList("all categories", "tech"), titles(menu.findItem(R.id.menuitem_categories).getSubMenu()));
	}

	@Test
	public void channelSettingsWriteTheRowsTheyName() {
		// Opened over the channels-with-tags uri, limited to category news, which only Alpha has,
		// so the list holds one row.
		ActivityChanSettings settings = open(ActivityChanSettings.class, DB.Channel.CONTENT_URI_W_TAGS, data.alpha, "tg_name = ?", "news");
		ListView list = ((ListFragment) settings.getSupportFragmentManager().getFragments().get(0)).getListView();
		waitFor("Alpha's settings", () -> texts(list, R.id.textView1).equals(Arrays.asList("Alpha Talk")));
		String[] where = {"" + data.alpha};
		list.getChildAt(0).findViewById(R.id.switch1).performClick();
		list.getChildAt(0).findViewById(R.id.switch3).performClick();
		// The two columns are joined as text in SQL; "01" means ch_autod is 0 and ch_disabled is 1
		// after the two switches.
		waitFor("auto-download off, disabled", () -> col(app, DB.Channel.CONTENT_URI, "ch_autod || ch_disabled", "_id = ?", where).equals(Arrays.asList("01")));
		list.getChildAt(0).findViewById(R.id.switch2).performClick();
		waitFor("notifications off", () -> col(app, DB.Channel.CONTENT_URI, "ch_notif", "_id = ?", where).equals(Arrays.asList("0")));
		// With the notification permission denied, turning notifications back on still writes 1,
		// and the screen is expected to request the permission.
		shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		list.getChildAt(0).findViewById(R.id.switch2).performClick();
		waitFor("notifications on", () -> col(app, DB.Channel.CONTENT_URI, "ch_notif", "_id = ?", where).equals(Arrays.asList("1")));
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

		list.getChildAt(0).findViewById(R.id.switch4).performClick();
		waitFor("cache-limit dialog", () -> ShadowDialog.getLatestDialog() != null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText("-5");
		confirm();
		// The typed "-5" is expected to be stored as 5.
		waitFor("cache limit", () -> col(app, DB.Channel.CONTENT_URI, "ch_climit", "_id = ?", where).equals(Arrays.asList("5")));
		list.getChildAt(0).findViewById(R.id.switch5).performClick();
		waitFor("password dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.editText2) != null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText("user");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText2)).setText("secret");
		confirm();
		// The credentials are stored under the feed url and read back as a user and password pair.
		waitFor("credentials", () -> Misc.loadPodcastCredentials(app, "http://127.0.0.1:9/a.xml") != null);
		assertEquals(Arrays.asList("user", "secret"), Arrays.asList(Misc.loadPodcastCredentials(app, "http://127.0.0.1:9/a.xml")));

		list.getChildAt(0).findViewById(R.id.button2).performClick();
		Intent validate = shadowOf(settings).getNextStartedActivity();
		// Class and data are compared as one string, so a failure shows both.
		assertEquals(ActivityValidateFeed.class.getName() + " http://127.0.0.1:9/a.xml", validate.getComponent().getClassName() + " " + validate.getDataString());
		list.getChildAt(0).findViewById(R.id.button1).performClick();
		// Deleting asks for confirmation; the row disappears only after the positive button is
		// pressed.
		confirm();
		waitFor("deleted", () -> col(app, DB.Channel.CONTENT_URI, "_id", "_id = ?", where).isEmpty());
	}

	@Test
	public void filterJoinsSelectionTagAndSearchAndKeepsTheChosenOrder() {
		Filter f = Filter.FilterFactory.getFilter(Filter.FilterFactory.type.episodes, app);
		f.setCurrentSelection(1);
		f.setCurrentTag("news");
		f.setTextSearch("ing");
		// Only Alpha carries the news tag. Of its episodes, both A1 Morning and A2 Evening contain
		// "ing", and only A1 has ep_listened set, so selection 1 is expected to leave A1 out.
		assertEquals(Arrays.asList("A2 Evening news"), col(app, f.getUri(), "ep_title", f.getSelection(), f.getSelectionArgs()));
		f.setCurrentTag("all categories");
		f.setCurrentSelection(0);
		// The exact strings are part of the expectation, including the double space before LIMIT
		// and the trailing space.
		assertEquals("ep_pubtime DESC  LIMIT 300", f.getOrder(300));
		// The sort option is chosen by its shown label, not by an index.
		Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, app).setCurrentSelection(app.getString(R.string.channel_sort_option_latest));
		assertEquals("ch_leptime DESC ", Filter.FilterFactory.getFilter(Filter.FilterFactory.type.channels, app).getOrder(null));
		assertTrue(Filter.FilterFactory.getFilter(Filter.FilterFactory.type.downloads, app).isCurrentSelectionManualSort());
	}
}
