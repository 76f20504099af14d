/*
 * Checks three download-folder behaviours using helpers shared with DownloadsServiceTest. Episodes
 * played with auto-delete on lose their files through a delete command to the download service,
 * while locked episodes stay. Maintenance deletes a stray file in the download folder, keeps the
 * episodes' files and ensures .nomedia exists. The folder picker refuses a folder that takes no
 * file, and a folder chosen from the preferences screen receives the existing downloads in its
 * subfolder. setUp creates one channel row for every test, and downloaded() adds fully downloaded
 * episodes to it.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.melrolin.database.DB;
import com.melrolin.download.ServiceDownload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Auto-delete after playing, maintenance of orphan files, and the download folder picker. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsFolderTest {
    private Application app;
    /**
     * Row id of the channel that every episode in these tests belongs to.
     */
    private long ch;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ch = channel(app, "http://127.0.0.1:1/feed.xml");
    }

    /**
     * Creates an episode whose size column and file length are both 10, so the move test can check
     * the length after the file is relocated.
     */
    private long downloaded(String title) throws Exception {
        long id = episode(app, ch, title, "http://127.0.0.1:1/" + title + ".mp3", System.currentTimeMillis());
        ContentValues cv = new ContentValues();
        cv.put("ep_size", 10);
        app.getContentResolver().update(DB.Episode.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
        write(file(app, id), 10);
        return id;
    }

    @Test
    public void autoDeleteAfterPlayingAndMaintenanceKeepOnlyWhatDownloadsWrote() throws Exception {
        // A synchronous executor runs WorkManager work on the thread that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Turns on deleting an episode's file once it has been played.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("delete_when_listened", true).commit();
        long played = downloaded("Played"), locked = downloaded("Locked"), kept = downloaded("Kept");
        CommonMethods.lockUnlockDownloadAsync(app, locked, true);
        // A file in the download folder whose name belongs to no episode row.
        File orphan = new File(App.getInstance().getDownloadDir(), "h123.mp3");
        write(orphan, 3);

        // Copy-on-write, because the callbacks may arrive on other threads while until() reads the
        // list.
        List<String> calls = new CopyOnWriteArrayList<>();
        CommonMethods.AutoDeletePlayedEpisodeCallback callback = new CommonMethods.AutoDeletePlayedEpisodeCallback() {
            public void willBeDeleted(boolean willBeDeleted, long epID) {
                calls.add(epID + ":" + willBeDeleted);
            }

            public void deletionStarted() {
                calls.add("started");
            }
        };
        CommonMethods.autoDeletePlayedEpisode(app, locked, callback);
        CommonMethods.autoDeletePlayedEpisode(app, played, callback);
        until("deletion started", () -> calls.contains("started"));
        // The locked episode reports false and the played one true, and deletion starts only after
        // both were asked.
        assertEquals("[" + locked + ":false, " + played + ":true, started]", calls.toString());

        // The service is created here and given the queued delete command by hand, which is then
        // expected to carry the delete flag.
        ServiceDownload service = Robolectric.buildService(ServiceDownload.class).create().get();
        Intent delete = nextCommand(app);
        assertTrue(delete.getBooleanExtra("delete", false));
        service.onStartCommand(delete, 0, 1);
        until("file deleted", () -> !file(app, played).exists());
        // Deleting the file also clears the episode's queue column, and no further command is
        // queued.
        assertNull(value(app, played, "ep_queue"));
        assertNull(nextCommand(app));

        // Maintenance removes the stray file, keeps both episode files, including the locked one,
        // and ensures .nomedia exists.
        ServiceMaintenance.enqueueWork(app);
        until("orphan deleted", () -> !orphan.exists());
        assertTrue(file(app, kept).exists() && file(app, locked).exists());
        assertTrue(new File(App.getInstance().getDownloadDir(), ".nomedia").exists());
    }

    private static void clickRow(RecyclerView rv, String name) {
        // Idling and laying out let the RecyclerView bind its rows; only rows that fit within 1920
        // px exist, so a name further down is not found.
        shadowOf(Looper.getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView text = rv.getChildAt(i).findViewById(R.id.textView);
            if (text.getText().toString().equals(name)) {
                text.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void pickerDisablesConfirmInAFolderThatTakesNoFile() {
        // Storage permission is granted before the picker starts so it can list folders.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityDirectoryPicker picker = Robolectric.buildActivity(ActivityDirectoryPicker.class).setup().get();
        RecyclerView rv = picker.findViewById(R.id.recyclerview);
        TextView path = picker.findViewById(R.id.textView8);
        while (!path.getText().toString().equals("/")) clickRow(rv, "..");
        clickRow(rv, "proc"); // no file can be made in /proc, though File.canWrite allows it to root
        // The warning becomes visible and the confirm button is disabled.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.textView7).getVisibility());
        assertFalse(picker.findViewById(R.id.imageButton).isEnabled());
    }

    @Test
    public void pickerChoosesAFolderAndTheDownloadsMoveThere() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long id = downloaded("Moved");
        File oldDir = App.getInstance().getDownloadDir();
        File oldFile = file(app, id);
        File target = new File(oldDir.getParentFile(), "target");
        assertTrue(target.mkdirs());

        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        Preference basedir = prefs.findPreference("basedir");
        basedir.getOnPreferenceClickListener().onPreferenceClick(basedir);
        ShadowActivity.IntentForResult forResult = shadowOf(prefs).getNextStartedActivityForResult();
        // The preference starts the picker for a result with request code 50.
        assertEquals(50, forResult.requestCode);

        ActivityDirectoryPicker picker = Robolectric.buildActivity(ActivityDirectoryPicker.class, forResult.intent).setup().get();
        TextView path = picker.findViewById(R.id.textView8);
        // The picker opens at the current download folder.
        assertEquals(oldDir.toString(), path.getText().toString());
        RecyclerView rv = picker.findViewById(R.id.recyclerview);
        clickRow(rv, "..");
        assertEquals(oldDir.getParent(), path.getText().toString());
        clickRow(rv, "target");
        assertEquals(target.toString(), path.getText().toString());
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.textView7).getVisibility());
        // The free-space text must contain a digit and end with " free".
        assertTrue(((TextView) picker.findViewById(R.id.textView9)).getText().toString().matches(".*\\d.* free"));
        assertTrue(picker.findViewById(R.id.imageButton).isEnabled());
        picker.findViewById(R.id.imageButton).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(target.toString(), shadowOf(picker).getResultIntent().getStringExtra("dir"));

        // Hands the picker's result to the preferences screen as the system would; idling the
        // looper then runs the move.
        shadowOf(prefs).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Downloads go into App.DOWNLOAD_SUBDIR under the chosen folder, and the file arrives
        // there with its 10 bytes while the old copy is gone.
        File newDir = new File(target, App.DOWNLOAD_SUBDIR);
        assertEquals(newDir, App.getInstance().getDownloadDir());
        assertFalse(oldFile.exists());
        assertEquals(10, file(app, id).length());
        assertEquals(newDir, file(app, id).getParentFile());
    }
}
