/*
 * Exercises the Downloads and Streams tabs of the Melrolin activity under Robolectric, reusing
 * DownloadsServiceTest's helpers for rows, files and waiting. An episode counts as ready when its
 * file is as long as ep_size, and as partial when the file is shorter. The activity is started on
 * the downloads action and its fragments are found through the fragment manager. List actions are
 * driven by checking rows and calling the fragment's onActionItemClicked with the list's private
 * action mode, and until() waits for the list to refresh. Commands the tabs send are read with
 * nextCommand, and one of them is run on a newly built ServiceDownload.
 */
package com.melrolin;

import static com.melrolin.DownloadsServiceTest.channel;
import static com.melrolin.DownloadsServiceTest.episode;
import static com.melrolin.DownloadsServiceTest.file;
import static com.melrolin.DownloadsServiceTest.nextCommand;
import static com.melrolin.DownloadsServiceTest.until;
import static com.melrolin.DownloadsServiceTest.value;
import static com.melrolin.DownloadsServiceTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melrolin.adapters.DownloadsAdapter;
import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The Downloads and Streams tabs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTabsTest {
    private Application app;
    private long ch;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.bindPlaybackService(app);
        // Episode URLs below are never fetched; they only name the files the tests write directly.
        ch = channel(app, "http://127.0.0.1:1/feed.xml");
    }

    private long ready(String title, long queue) throws Exception {
        // The queue value given here fixes the row's place in the manual order.
        long id = episode(app, ch, title, "http://127.0.0.1:1/" + title + ".mp3", queue);
        set(id, "ep_size", 10);
        write(file(app, id), 10);
        return id;
    }

    private void set(long id, String column, Object v) {
        ContentValues cv = new ContentValues();
        // Stores the value as text, or SQL NULL for null.
        cv.put(column, v == null ? null : v.toString());
        app.getContentResolver().update(DB.Episode.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
    }

    private ActivityController<Melrolin> start() {
        ActivityController<Melrolin> c = Robolectric.buildActivity(Melrolin.class,
                new Intent(Melrolin.ACTION_DOWNLOADS, null, app, Melrolin.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static <T extends Fragment> T tab(Melrolin activity, Class<T> type) {
        // Returns the first attached fragment of the type and fails the test if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The ids in the order the list shows them (without the footer). */
    private static String shown(ListView lv) {
        List<Long> ids = new ArrayList<>();
        // Footer rows are left out so only episode ids are compared, as the same text that ids()
        // builds.
        for (int i = 0; i < lv.getCount() - lv.getFooterViewsCount(); i++) ids.add(lv.getItemIdAtPosition(i));
        return ids.toString();
    }

    private static String ids(Long... ids) {
        return java.util.Arrays.asList(ids).toString();
    }

    private static int position(ListView lv, long id) {
        // Searches the whole list and fails the test if the id is not shown.
        for (int i = 0; i < lv.getCount(); i++) if (lv.getItemIdAtPosition(i) == id) return i;
        throw new AssertionError("not shown: " + id);
    }

    /** Long-press selection as the list does it, then the action mode's item. */
    private static void action(ListView lv, AbsListView.MultiChoiceModeListener fragment, int itemId, long... ids) {
        // Clears earlier checks so only the given rows are selected. Checking a row in
        // multi-choice mode starts the action mode, which AbsListView keeps in its private
        // mChoiceActionMode field; it is read by reflection and must be present.
        lv.clearChoices();
        for (long id : ids) lv.setItemChecked(position(lv, id), true);
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        assertNotNull(mode);
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
    }

    /**
     * A field rather than a local, because the until lambda assigns it and a lambda cannot assign
     * a local variable.
     */
    private Intent pending;

    @Test
    public void downloadsTabReordersMovesToTopKeepsOrderAfterRestartAndDeletes() throws Exception {
        // Queue values 1000, 2000 and 3000 put the rows in the order a, b, c.
        long a = ready("A", 1000), b = ready("B", 2000), c = ready("C", 3000);
        ActivityController<Melrolin> controller = start();
        FragmentDownloads downloads = tab(controller.get(), FragmentDownloads.class);
        DragSortListView lv = (DragSortListView) downloads.getListView();
        until("rows", () -> lv.getCount() == 3);
        assertEquals(ids(a, b, c), shown(lv));
        assertTrue(lv.isDragEnabled());
        // Three ready files of 10 bytes each, so the usage text starts with 30.
        assertTrue(((TextView) downloads.getView().findViewById(R.id.textView1)).getText().toString().startsWith("Used: 30"));

        // Drags a from the first position to the last.
        lv.moveItem(0, 2);
        until("dragged", () -> shown(lv).equals(ids(b, c, a)));

        // item9 moves the checked row to the top and item10 to the bottom, as the waits that
        // follow check.
        action(lv, downloads, R.id.item9, a);
        until("moved to top", () -> shown(lv).equals(ids(a, b, c)));
        action(lv, downloads, R.id.item10, a);
        until("moved to bottom", () -> shown(lv).equals(ids(b, c, a)));

        controller.pause().stop().destroy();
        // The list's refresh loop ends with the screen.
        android.os.Handler handler = ReflectionHelpers.getField(downloads, "mHandler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(downloads, "mPoster")));
        controller = start();
        downloads = tab(controller.get(), FragmentDownloads.class);
        DragSortListView lv2 = (DragSortListView) downloads.getListView();
        // A new activity shows b, c, a, so the dragged order was stored in the rows, not only in
        // the old list.
        until("rows after restart", () -> shown(lv2).equals(ids(b, c, a)));

        // item1 does not delete directly: it starts a ServiceDownload command, which is run here
        // on a newly built service with start id 1, and c's row and file go while a's file stays.
        action(lv2, downloads, R.id.item1, c);
        until("delete command", () -> (pending = nextCommand(app)) != null);
        Robolectric.buildService(ServiceDownload.class).create().get().onStartCommand(pending, 0, 1);
        until("deleted", () -> shown(lv2).equals(ids(b, a)));
        assertFalse(file(app, c).exists());
        assertTrue(file(app, a).exists());

        // "Play video" on a downloaded video opens the video player.
        set(a, "ep_isvideo", 1);
        action(lv2, downloads, R.id.item11, a);
        Intent video;
        // Skips the other activities started earlier until the video player's intent is reached.
        do video = shadowOf(controller.get()).getNextStartedActivity();
        while (video != null && !com.melrolin.media.VideoPlayer.class.getName().equals(video.getComponent().getClassName()));
        assertEquals(a, video.getLongExtra("id", -1));
    }

    @Test
    public void downloadsTabJudgesRowsByLengthAndActsOnThem() throws Exception {
        // Done's file is as long as its ep_size; Stopped has 5 of 10 bytes and "cancelled",
        // Running 5 of 20 bytes with the downloading string, which the adapter reads as retryable
        // and downloading.
        long done = ready("Done", 1000);
        long stopped = episode(app, ch, "Stopped", "http://127.0.0.1:1/s.mp3", 2000L);
        long running = episode(app, ch, "Running", "http://127.0.0.1:1/r.mp3", 3000L);
        set(stopped, "ep_size", 10);
        set(running, "ep_size", 20);
        write(file(app, stopped), 5);
        write(file(app, running), 5);
        set(stopped, "ep_error", "cancelled");
        set(running, "ep_error", app.getString(R.string.downloading));
        set(done, "ep_listened", 9600);
        Melrolin activity = start().get();
        FragmentDownloads downloads = tab(activity, FragmentDownloads.class);
        ListView lv = downloads.getListView();
        until("rows", () -> lv.getCount() == 3);
        DownloadsAdapter adapter = (DownloadsAdapter) ((DragSortListView) lv).getInputAdapter();
        View[] rows = new View[3];
        // Rows are built straight from the adapter with no view to reuse, so each is a fresh view
        // showing its row's state.
        for (int i = 0; i < 3; i++) rows[i] = lv.getAdapter().getView(i, null, lv);
        assertEquals(DownloadsAdapter.viewstate.ready_audio, adapter.getState(done));
        assertEquals(DownloadsAdapter.viewstate.retryable, adapter.getState(stopped));
        assertEquals(DownloadsAdapter.viewstate.downloading, adapter.getState(running));
        assertEquals(View.GONE, rows[0].findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.VISIBLE, rows[1].findViewById(R.id.progressBar1).getVisibility());
        assertEquals("cancelled", ((TextView) rows[1].findViewById(R.id.status_message)).getText().toString());

        // Click: a running one is stopped, a stopped one is downloaded again.
        lv.performItemClick(rows[2], 2, running);
        Intent stop = nextCommand(app);
        assertTrue(stop.getBooleanExtra("stop", false) && stop.getLongExtra("id", -1) == running);
        lv.performItemClick(rows[1], 1, stopped);
        // Clicking the stopped row sends a download command.
        assertTrue(nextCommand(app).getBooleanExtra("download", false));

        // Options: resume all, then pause all while the service runs.
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Resume all with the service idle sends one command, for the only retryable row: the done
        // and running rows get none.
        downloads.onOptionsItemSelected(menu.findItem(R.id.menuitem_resume));
        assertEquals(stopped, nextCommand(app).getLongExtra("id", -1));
        assertNull(nextCommand(app));
        assertEquals(app.getString(R.string.toast_resuming_downloads), ShadowToast.getTextOfLatestToast());
        // The flag is static, so it is reset right after the call to keep later code and tests
        // from seeing it set.
        ServiceDownload.ongoingDownloads = true; // as ServiceDownload sets it while it runs
        downloads.onOptionsItemSelected(menu.findItem(R.id.menuitem_resume));
        ServiceDownload.ongoingDownloads = false;
        // With downloads running, the same menu item sends ACTION_STOP_ALL instead.
        assertEquals(ServiceDownload.ACTION_STOP_ALL, nextCommand(app).getAction());

        // Select listened, reset its position; lock (everyone is premium here) blocks deleting.
        action(lv, downloads, R.id.item6, running);
        // item6 with one row checked leaves all three checked, and item4 then narrows the checks
        // to one row.
        assertEquals(3, lv.getCheckedItemCount());
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        downloads.onActionItemClicked(mode, mode.getMenu().findItem(R.id.item4));
        assertEquals(1, lv.getCheckedItemCount());
        action(lv, downloads, R.id.item8, done);
        assertNull(value(app, done, "ep_listened"));

        // Reuses rows[0] as the view to rebind, then clicks its lock button, which marks the row
        // locked in the database.
        lv.getAdapter().getView(0, rows[0], lv).findViewById(R.id.lock_unlock_button).performClick();
        until("locked", () -> "1".equals(value(app, done, "ep_is_download_locked")));
        CommonMethods.deletePodcast(app, done);
        // The latch task goes on the disk-IO executor and is awaited before checking that deleting
        // the locked row started no command.
        java.util.concurrent.CountDownLatch diskIoDone = new java.util.concurrent.CountDownLatch(1);
        com.melrolin.utils.AppExecutors.getInstance().getDiskIO().execute(diskIoDone::countDown);
        diskIoDone.await();
        assertNull(nextCommand(app));

        // Sort by size leaves the queue alone; back to manual shows the queue order again, respaced.
        set(done, "ep_size", 30);
        // The three queue values, joined, so the check after sorting shows a size sort leaves them
        // unchanged.
        String queue = value(app, done, "ep_queue") + value(app, stopped, "ep_queue") + value(app, running, "ep_queue");
        sort(downloads, menu, R.string.episodes_sort_option_size);
        until("by size", () -> shown(lv).equals(ids(stopped, running, done)));
        // Dragging is turned off while the list is not in manual order.
        assertFalse(((DragSortListView) lv).isDragEnabled());
        assertEquals(queue, value(app, done, "ep_queue") + value(app, stopped, "ep_queue") + value(app, running, "ep_queue"));
        sort(downloads, menu, R.string.sort_order_manual);
        until("manual again", () -> shown(lv).equals(ids(done, stopped, running))
                && Long.parseLong(value(app, running, "ep_queue")) - Long.parseLong(value(app, done, "ep_queue")) == 20000);
        assertTrue(((DragSortListView) lv).isDragEnabled());

        // Share the checked file through the app's FileProvider.
        action(lv, downloads, R.id.item2, done);
        Intent chooser;
        // Skips other started activities until the share chooser; its inner intent carries the
        // file's URI.
        do chooser = shadowOf(activity).getNextStartedActivity(); while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        android.net.Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI comes from the app's FileProvider authority, not a file path.
        assertEquals("com.melrolin.share.files", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(file(app, done).getName()));

        // "Select old" finds none here; a row checked afterwards still reaches the adapter.
        action(lv, downloads, R.id.item5, done);
        // item5 with done checked leaves nothing checked, since no row is old here.
        assertEquals(0, lv.getCheckedItemCount());
        lv.setItemChecked(position(lv, stopped), true);
        // A row checked after that action still reaches the adapter's list of checked files.
        assertEquals(List.of(file(app, stopped)), adapter.getCheckedFiles());

        // Export asks for the write permission; once it is granted the file moves out and the selection ends.
        action(lv, downloads, R.id.item7, done);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the confirmation posted, which asks for the permission.
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        java.io.File kept = file(app, done);
        // Result 0 is PERMISSION_GRANTED; after it the file leaves the download directory and the
        // action mode ends.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        until("exported", () -> !kept.exists() && ReflectionHelpers.getField(lv, "mChoiceActionMode") == null);
        // The exported copy, named from the URL, the channel title and the publish time, has the
        // file's 10 bytes.
        assertEquals(10, com.melrolin.utils.Misc.makeFileForExport(value(app, done, "ep_url"), "Show",
                Long.parseLong(value(app, done, "ep_pubtime"))).length());
    }

    private static void sort(FragmentDownloads downloads, Menu menu, int title) {
        // Finds the sort option by its displayed title and selects every item that matches.
        Menu sorts = menu.findItem(R.id.menuitem_sort).getSubMenu();
        for (int i = 0; i < sorts.size(); i++)
            if (sorts.getItem(i).getTitle().toString().equals(RuntimeEnvironment.getApplication().getString(title)))
                downloads.onOptionsItemSelected(sorts.getItem(i));
    }

    @Test
    public void streamsTabAddsReordersRemovesAndClears() throws Exception {
        // The preference shows the Streams tab; the episodes are inserted with no download queue.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("playlist_streams", true).commit();
        long one = episode(app, ch, "One", "http://127.0.0.1:1/1.mp3", null);
        long two = episode(app, ch, "Two", "http://127.0.0.1:1/2.mp3", null);
        Melrolin activity = start().get();
        FragmentSecondPlaylist streams = tab(activity, FragmentSecondPlaylist.class);
        DragSortListView lv = (DragSortListView) streams.getListView();

        CommonMethods.addToSecondaryQueue(app, one);
        // Keeps the two additions at least 2 ms apart so they cannot land in the same millisecond.
        Thread.sleep(2);
        CommonMethods.addToSecondaryQueue(app, two);
        until("added", () -> shown(lv).equals(ids(one, two)));
        assertEquals("One", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.title)).getText().toString());

        // Drags Two above One.
        lv.moveItem(1, 0);
        until("dragged", () -> shown(lv).equals(ids(two, one)));
        action(lv, streams, R.id.item10, two);
        until("to bottom", () -> shown(lv).equals(ids(one, two)));
        // "Select played" with none played checks nothing; later checks still reach the menu.
        action(lv, streams, R.id.item4, one);
        // After item4 checked nothing, both rows are checked by hand; with both selected, item9 is
        // disabled in the action mode's menu.
        lv.setItemChecked(0, true);
        lv.setItemChecked(1, true);
        assertFalse(((ActionMode) ReflectionHelpers.getField(lv, "mChoiceActionMode")).getMenu().findItem(R.id.item9).isEnabled());

        // item1 removes the row from the Streams list and clears its ep_playlist.
        action(lv, streams, R.id.item1, one);
        until("removed", () -> shown(lv).equals(ids(two)));
        assertNull(value(app, one, "ep_playlist"));

        // An episode added again goes to the end, after Two.
        CommonMethods.addToSecondaryQueue(app, one);
        until("added again", () -> shown(lv).equals(ids(two, one)));
        // item11 empties the list whatever is checked.
        action(lv, streams, R.id.item11, two);
        until("cleared", () -> shown(lv).equals(ids()));
    }
}
