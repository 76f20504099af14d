/*
 * Writes a fixed set of rows through the content provider for the screen tests, and offers helpers
 * that drive Robolectric screens: waiting on the main looper, reading laid-out texts, opening
 * option menus and tapping dialog items. The constructor must run first in each test. It inserts
 * three channels, eight episodes, one category and two chapters, and sets eula_accepted. Results
 * are read back through col, and every helper that touches views or dialogs idles the main looper
 * itself.
 */
package com.melrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;

import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The screens tests' rows (3 channels, 8 episodes, a category, chapters) and ways to drive the screens. */
final class ScreensData {
	/**
	 * H is one hour in milliseconds and D is one day; the episode ages below are multiples of
	 * them.
	 */
	static final long H = 3600_000L, D = 24 * H;
	final long alpha, beta, gamma;
	/**
	 * Slot 0 stays 0, so ep[n] is episode n in the order of eps, whose hash is "hn"; for example,
	 * ep[2] is A2 Evening news with hash h2.
	 */
	final long[] ep = new long[9];

	/** Alpha: category "news", auto-download, notifications; beta: disabled, refresh failed; Gamma: not loaded yet. */
	ScreensData(Application app, String alphaFeed) {
		long now = System.currentTimeMillis();
		alpha = insert(app, DB.Channel.CONTENT_URI, "ch_title", "Alpha Talk", "ch_feedlink", alphaFeed, "ch_autod", 1, "ch_notif", 1, "ch_description", "Alpha Talk description");
		// Lower-case "beta" sorts between Alpha and Gamma only under a case-insensitive order,
		// which the tests rely on. Its stored stack trace is a serialized IOException whose
		// message "boom" later shows in the Podcasts tab.
		beta = insert(app, DB.Channel.CONTENT_URI, "ch_title", "beta Bits", "ch_feedlink", "http://127.0.0.1:9/b", "ch_disabled", 1, "ch_autod", 1,
				"ch_lastcheck", -1, "ch_stacktrace", Misc.serializeToBase64(new IOException("boom")));
		gamma = insert(app, DB.Channel.CONTENT_URI, "ch_title", "Gamma Radio", "ch_feedlink", "http://127.0.0.1:9/g", "ch_lastcheck", -2);
		// Each entry holds the channel, the title, the age before now, and one extra column with
		// its value. The ages are: B1 an hour (newest), G1 a day, B2 two days, A2 three, G2 four,
		// A1 five, G3 ten and A3 twenty days. Only A1 and A3 have ep_listened set, only A2 has
		// ep_queue, and only G1 has ep_isvideo.
		Object[][] eps = {{alpha, "A1 Morning news", 5 * D, "ep_listened", 10000}, {alpha, "A2 Evening news", 3 * D, "ep_queue", now},
				{alpha, "A3 Weekend", 20 * D, "ep_listened", 10000}, {beta, "B1 Bits of code", H, "ep_splaylist", 1}, {beta, "B2 More bits", 2 * D, "ep_mask", 0},
				{gamma, "G1 Radio show", D, "ep_isvideo", 1}, {gamma, "G2 Radio night", 4 * D, "ep_mask", 0}, {gamma, "G3 Radio day", 10 * D, "ep_mask", 0}};
		for (int i = 0; i < eps.length; i++)
			ep[i + 1] = insert(app, DB.Episode.CONTENT_URI, "ep_parent", eps[i][0], "ep_title", eps[i][1], "ep_pubtime", now - (Long) eps[i][2],
					eps[i][3], eps[i][4], "ep_hash", "h" + (i + 1), "ep_url", "http://127.0.0.1:9/" + ((String) eps[i][1]).replace(' ', '_') + ".mp3",
					"ep_size", 1000_000, "ep_dur", 3_720_000, "ep_description", "About " + eps[i][1]);
		insert(app, DB.Tag.CONTENT_URI, "tg_feed", alpha, "tg_name", "news");
		// Chapters refer to the episode by its hash h2, not by its id; their start times 0 and
		// 65_000 ms are expected to show as 0:00 and 1:05.
		insert(app, DB.Chapter.CONTENT_URI, "cp_ep", "h2", "cp_st", 0, "cp_tt", "Intro");
		insert(app, DB.Chapter.CONTENT_URI, "cp_ep", "h2", "cp_st", 65_000, "cp_tt", "Main part");
		// Runs after the tag insert, so the refresh sees the news category.
		Filter.refreshTagList(app);
		App.getSharedPreferences(app).edit().putBoolean("eula_accepted", true).commit();
	}

	private static long insert(Application app, Uri uri, Object... kv) {
		ContentValues cv = new ContentValues();
		// Every value is stored as its String.valueOf text, so numbers reach the provider as
		// strings such as "1" or "-1".
		for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
		// The new row's id is read from the last segment of the uri that insert returns; a null
		// uri would throw here.
		return Long.parseLong(app.getContentResolver().insert(uri, cv).getLastPathSegment());
	}

	static List<String> col(Application app, Uri uri, String col, String sel, String... args) {
		List<String> list = new ArrayList<>();
		// Rows come back ordered by _id, so the lists that tests compare have a fixed order.
		try (Cursor c = app.getContentResolver().query(uri, new String[]{col}, sel, args, "_id")) {
			while (c.moveToNext()) list.add(c.getString(0));
		}
		return list;
	}

	/** Runs the main looper (and its clock) until the condition holds; loaders and writers run on their threads meanwhile. */
	static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time, while each round advances the looper's simulated clock
		// by 100 ms so that delayed messages fire. The 10 ms sleep gives background loaders and
		// writers real time to finish.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Texts of the shown views with this id under root, in order (after laying out the window). */
	static List<String> texts(View root, int id) {
		View top = root.getRootView();
		// Measuring the whole window at a fixed 1080 by 4000 and laying it out makes list views
		// create their child rows, which do not exist until a layout pass.
		top.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		top.layout(0, 0, 1080, 4000);
		List<String> out = new ArrayList<>();
		collect(root, id, out);
		return out;
	}

	private static void collect(View v, int id, List<String> out) {
		// A hidden view cuts off its whole subtree, so rows inside a GONE or INVISIBLE container
		// are never read.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
	}

	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Builds a fresh menu on each call through the activity's own create and prepare callbacks, so
	 * visibility and checked states are current; the result is null if the id is absent.
	 */
	static MenuItem option(FragmentActivity a, int id) {
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(id);
	}

	/** Taps the options item (or the entry of its sub-menu with this title). */
	static void pickOption(FragmentActivity a, int id, String title) {
		MenuItem item = option(a, id);
		// The entry is found by the position of its title; a title missing from the sub-menu gives
		// -1, and getItem then throws.
		if (title != null) item = item.getSubMenu().getItem(titles(item.getSubMenu()).indexOf(title));
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	static List<String> titles(android.view.Menu menu) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) out.add(menu.getItem(i).getTitle().toString());
		return out;
	}

	/** After a long press opened the context menu: taps the item with this id (opening its sub-menu first). */
	static void tapContextItem(int itemId) {
		// The long press shows the context menu as a dialog; idling lets it appear before the
		// latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			if (item.getItemId() == itemId || (item.hasSubMenu() && item.getSubMenu().findItem(itemId) != null)) {
				shadowOf(menu).clickOnItem(i);
				// If the match was a sub-menu parent, clicking it opens the sub-menu as a new
				// dialog, so the search runs again there to reach the item itself.
				if (item.getItemId() != itemId) tapContextItem(itemId);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context item " + itemId);
	}

	static void confirm() {
		shadowOf(Looper.getMainLooper()).idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
