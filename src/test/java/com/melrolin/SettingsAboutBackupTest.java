/*
 * Drives the About screen, the HTML and welcome pages and the subscription backup through
 * Robolectric, asserting on started intents, view text and rows of the channel table. The backup
 * test is a full round trip: it inserts channels, writes the backup-manager file, deletes every
 * channel, then calls the backup agent's onRestore and expects the same feed links back. subscribe
 * writes rows and feeds reads them, so the two helpers check the agent from both sides.
 */
package com.melrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.melrolin.backup.Backup;
import com.melrolin.backup.TheBackupAgent;
import com.melrolin.database.DB;
import com.melrolin.settings.AboutSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataInputBuilder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The About screen, the EULA and credits pages, and the Android backup of the subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutBackupTest {
    /**
     * Application context used for the intents, the content resolver and the files and cache
     * folders.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutScreenShowsTheVersionAndOpensItsLinks() {
        AboutSettingsActivity about = Robolectric.buildActivity(AboutSettingsActivity.class,
                new Intent(app, AboutSettingsActivity.class)).setup().get();
        // The label is built from the same VERSION_NAME the build config holds, so any change to
        // the label's format fails here.
        assertEquals("Version " + BuildConfig.VERSION_NAME,
                ((TextView) about.findViewById(R.id.version_name)).getText().toString());

        about.findViewById(R.id.credits).performClick();
        // started() pops queued intents until it meets ActivityHtml, so the credits click must
        // have started that page with the file name as an extra.
        assertEquals("credits.html", SettingsPreferencesTest.started(about, ActivityHtml.class).getStringExtra("filename"));
        // Runs whatever the click queued on the main looper before the next click, so each
        // assertion sees only its own click's intent.
        SettingsPreferencesTest.idle();
        about.findViewById(R.id.privacy_policy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        SettingsPreferencesTest.idle();
        about.findViewById(R.id.terms_of_service).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        SettingsPreferencesTest.idle();
        about.findViewById(R.id.contact_us).performClick();
        // getNextStartedActivity removes the intent it returns, so this must be the one the
        // contact click started.
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail body must carry the running version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(BuildConfig.VERSION_NAME));
    }

    /**
     * ActivityHtml and ActivityWelcome both render into the view with id textView6, so one reader
     * serves both pages.
     */
    private static String text(android.app.Activity page) {
        return ((TextView) page.findViewById(R.id.textView6)).getText().toString();
    }

    @Test
    public void eulaAndCreditsPagesShowTheirAssets() {
        String credits = text(Robolectric.buildActivity(ActivityHtml.class,
                new Intent(app, ActivityHtml.class).putExtra("filename", "credits.html")).setup().get());
        // The full text is the failure message, so a failing run shows what was rendered.
        assertTrue(credits, credits.startsWith("Credits") && credits.contains("Melrolin"));

        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        assertTrue(text(welcome).contains("Melrolin is a podcast manager"));
        // Tapping button1 must reject the EULA: the result code is EULA_REJECT and the page
        // finishes.
        welcome.findViewById(R.id.button1).performClick();
        assertEquals(ActivityWelcome.EULA_REJECT, shadowOf(welcome).getResultCode());
        assertTrue(welcome.isFinishing());
    }

    /**
     * Inserts a minimal channel row holding only a feed link, with the URL reused as the title.
     */
    private void subscribe(String url) {
        ContentValues cv = new ContentValues();
        cv.put("ch_feedlink", url);
        cv.put("ch_title", url);
        app.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
    }

    /**
     * Collects every feed link in the channel table into a set, so row order and duplicates do not
     * matter.
     */
    private Set<String> feeds() {
        Set<String> feeds = new HashSet<>();
        try (Cursor c = app.getContentResolver().query(DB.Channel.CONTENT_URI, new String[]{"ch_feedlink"}, null, null, null)) {
            while (c.moveToNext()) feeds.add(c.getString(0));
        }
        return feeds;
    }

    @Test
    public void backupOfTheSubscriptionsIsRestoredByTheAgent() throws Exception {
        subscribe("http://example.org/one.xml");
        subscribe("http://example.org/two.xml");
        new Backup(app).createFileForBackupManagerAndNotify();
        File sync = new File(app.getFilesDir(), App.BACKUPMANAGER_FILENAME);
        // A non-empty file shows that the backup wrote the subscriptions out.
        assertTrue(sync.length() > 0);

        // A null selection deletes every channel, so any rows found afterwards were put back by
        // the restore.
        app.getContentResolver().delete(DB.Channel.CONTENT_URI, null, null);
        assertTrue(feeds().isEmpty());

        TheBackupAgent agent = Robolectric.buildBackupAgent(TheBackupAgent.class).create().get();
        // the state file the backup service hands over (ParcelFileDescriptor.open needs java.io opened to reflection)
        try (FileOutputStream state = new FileOutputStream(new File(app.getCacheDir(), "state"))) {
            // The backup data stream is built empty and app version 1 is passed; the new-state
            // descriptor is an anonymous subclass whose getFileDescriptor returns the open cache
            // file's descriptor, so the agent receives a writable descriptor.
            agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, new ParcelFileDescriptor((ParcelFileDescriptor) null) {
                @Override
                public FileDescriptor getFileDescriptor() {
                    try {
                        return state.getFD();
                    } catch (java.io.IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        Set<String> expected = new HashSet<>();
        expected.add("http://example.org/one.xml");
        expected.add("http://example.org/two.xml");
        // Exactly the two subscribed links must come back, no more and no fewer.
        assertEquals(expected, feeds());
    }
}
