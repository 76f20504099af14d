package com.melrolin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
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

/** The screens tests' data (3 channels, 8 episodes, a category, chapters) and ways to drive the UI. */
final class ScreensData {
	static final long H = 3600_000L, D = 24 * H;
	long alpha, beta, gamma;
	final long[] ep = new long[9];
	final long now = System.currentTimeMillis();

	/** Alpha (category "news", auto-download + notifications), beta (disabled, failed), Gamma (queued refresh). */
	ScreensData(Application app, String alphaFeed) {
		alpha = channel(app, "Alpha Talk", alphaFeed, "ch_autod=1 ch_notif=1");
		beta = channel(app, "beta Bits", "http://127.0.0.1:9/b.xml", "ch_disabled=1 ch_autod=1 ch_lastcheck=-1");
		ContentValues st = new ContentValues();
		st.put("ch_stacktrace", Misc.serializeToBase64(new IOException("boom")));
		app.getContentResolver().update(DB.Channel.CONTENT_URI, st, "_id = ?", new String[]{"" + beta});
		gamma = channel(app, "Gamma Radio", "http://127.0.0.1:9/g.xml", "ch_lastcheck=-2");
		ep[1] = episode(app, alpha, "A1 Morning news", now - 5 * D, "ep_listened=10000");
		ep[2] = episode(app, alpha, "A2 Evening news", now - 3 * D, "ep_queue=" + now);
		ep[3] = episode(app, alpha, "A3 Weekend", now - 20 * D, "ep_listened=10000");
		ep[4] = episode(app, beta, "B1 Bits of code", now - H, "ep_splaylist=1");
		ep[5] = episode(app, beta, "B2 More bits", now - 2 * D, "");
		ep[6] = episode(app, gamma, "G1 Radio show", now - D, "ep_isvideo=1");
		ep[7] = episode(app, gamma, "G2 Radio night", now - 4 * D, "");
		ep[8] = episode(app, gamma, "G3 Radio day", now - 10 * D, "");
		tag(app, alpha, "news");
		for (long st2 : new long[]{0, 65_000}) {
			ContentValues cp = new ContentValues();
			cp.put("cp_ep", "h" + ep[2]);
			cp.put("cp_st", st2);
			cp.put("cp_tt", st2 == 0 ? "Intro" : "Main part");
			app.getContentResolver().bulkInsert(DB.Chapter.CONTENT_URI, new ContentValues[]{cp});
		}
		Filter.refreshTagList(app);
		App.getSharedPreferences(app).edit().putBoolean("eula_accepted", true).commit();
	}

	private static ContentValues values(String extra) {
		ContentValues cv = new ContentValues();
		for (String kv : extra.split(" "))
			if (kv.contains("=")) cv.put(kv.substring(0, kv.indexOf('=')), Long.parseLong(kv.substring(kv.indexOf('=') + 1)));
		return cv;
	}

	static long channel(Application app, String title, String feed, String extra) {
		ContentValues cv = values(extra);
		cv.put("ch_title", title);
		cv.put("ch_feedlink", feed);
		cv.put("ch_description", title + " description");
		return Long.parseLong(app.getContentResolver().insert(DB.Channel.CONTENT_URI, cv).getLastPathSegment());
	}

	static long episode(Application app, long parent, String title, long pubtime, String extra) {
		ContentValues cv = values(extra);
		cv.put("ep_parent", parent);
		cv.put("ep_title", title);
		cv.put("ep_pubtime", pubtime);
		cv.put("ep_url", "http://127.0.0.1:9/" + title.replace(' ', '_') + ".mp3");
		cv.put("ep_size", 1000_000L);
		cv.put("ep_dur", 3_720_000L);
		cv.put("ep_description", "About " + title);
		Uri uri = app.getContentResolver().insert(DB.Episode.CONTENT_URI, cv);
		long id = Long.parseLong(uri.getLastPathSegment());
		ContentValues h = new ContentValues();
		h.put("ep_hash", "h" + id);
		app.getContentResolver().update(DB.Episode.CONTENT_URI, h, "_id = ?", new String[]{"" + id});
		return id;
	}

	static void tag(Application app, long channel, String name) {
		ContentValues cv = new ContentValues();
		cv.put("tg_feed", channel);
		cv.put("tg_name", name);
		app.getContentResolver().insert(DB.Tag.CONTENT_URI, cv);
	}

	static List<String> column(Application app, Uri uri, String col, String sel, String... args) {
		List<String> list = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(uri, new String[]{col}, sel, args, "_id")) {
			while (c.moveToNext()) list.add(c.getString(0));
		}
		return list;
	}

	/** Runs the main looper (and its clock) until the condition holds; background loaders run meanwhile. */
	static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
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

	static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 4000);
	}

	/** Texts of the shown views with this id under root, in order. */
	static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<>();
		collect(root, id, out);
		return out;
	}

	private static void collect(View v, int id, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
	}

	static MenuBuilder optionsMenu(FragmentActivity a) {
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks the entry of an options sub-menu whose title is given, as a tap on it does. */
	static void pickOption(FragmentActivity a, int submenu, String title) {
		MenuItem parent = optionsMenu(a).findItem(submenu);
		for (int i = 0; i < parent.getSubMenu().size(); i++)
			if (title.contentEquals(parent.getSubMenu().getItem(i).getTitle())) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, parent.getSubMenu().getItem(i));
				return;
			}
		throw new AssertionError("no option " + title);
	}

	/** After a long press opened the context menu: taps the item with this id (opening its sub-menu first). */
	static void tapContextItem(int itemId) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			if (item.getItemId() == itemId || (item.hasSubMenu() && item.getSubMenu().findItem(itemId) != null)) {
				shadowOf(menu).clickOnItem(i);
				if (item.getItemId() != itemId) tapContextItem(itemId);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context item " + itemId);
	}

	static void confirm() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
