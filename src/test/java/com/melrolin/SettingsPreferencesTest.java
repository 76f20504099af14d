/*
 * Opens the settings screen from the main screen's menu and taps its items the way a user would,
 * by position in the preference list, then checks what each tap changes. Those changes include
 * stored preferences, WorkManager refresh jobs, the playback sleep time, themes, locale, exported
 * files, started activities and EventBus events. idle, started, click and choose are the shared
 * steps: a tap queues work on the main looper, idle runs that work, and started consumes the
 * intents it produced. setUp prepares the test WorkManager and turns sleep off, and tearDown
 * restores the theme and default locale that some tests change.
 */
package com.melrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.melrolin.database.DB;
import com.melrolin.media.playback.Playback;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.Events;

import de.greenrobot.event.EventBus;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/** The settings screen as the main screen's menu opens it, its items and what they set off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {
    private Application app;
    /**
     * Default shared preferences, checked for the keys the settings screen writes on first show.
     */
    private SharedPreferences prefs;
    /**
     * Captured at construction so tearDown can undo the language test's change of the default
     * locale.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The refresh settings schedule work through WorkManager, which has to be initialised
        // before getInstance is called.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Host.bindPlaybackService(app);
        // Long.MAX_VALUE means no sleep timer, as the sleep test's final click and the "OFF"
        // summary show.
        Playback.sleep = Long.MAX_VALUE;
    }

    @After
    public void tearDown() {
        // The theme test leaves another theme stored, so the theme is reset to classic for later
        // tests.
        PrefUtils.setAppTheme(app, "classic");
        Locale.setDefault(locale);
    }

    static void idle() {
        // Runs every task queued on the main looper, which is how work posted by a click or dialog
        // gets done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(Activity activity, Class<?> cls) {
        // Pops started intents in order and drops those for other classes until one matches cls.
        // Because it consumes intents, finding a class a second time needs a second start, which
        // the theme test relies on.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        // Fails the test when the queue runs out without a match; the return after it is never
        // reached.
        fail(cls.getSimpleName() + " not started");
        return null;
    }

    private Melrolin melrolin(Intent intent) {
        // Runs the main activity through its full lifecycle with the given intent, then idles so
        // posted startup work finishes.
        Melrolin m = Robolectric.buildActivity(Melrolin.class, intent).setup().get();
        idle();
        return m;
    }

    /** Opens the settings the way the app does: the main screen's options menu. */
    private Preferences openFromMenu(Melrolin main) {
        // clickMenuItem returns true only when the item was found and handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menuitem_settings));
        // Built from the very intent the menu started, so whatever extras the main screen adds
        // also reach the settings.
        Preferences p = Robolectric.buildActivity(Preferences.class, started(main, Preferences.class)).setup().get();
        idle();
        return p;
    }

    private Preferences open() {
        return openFromMenu(melrolin(new Intent(app, Melrolin.class)));
    }

    /** Taps the item in the settings list, as the user does. */
    static void click(Preferences p, String key) {
        Preference pref = p.findPreference(key);
        ListView list = p.getListView();
        ListAdapter adapter = list.getAdapter();
        // Finds the adapter row holding this same Preference object and clicks it by position, so
        // the list's own click handling runs as on a real tap; an absent or hidden key fails the
        // test.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail(key + " is not on the screen");
    }

    @Test
    public void menuOpensTheSettingsWithEveryItemAndTheCodesDefaults() {
        // keys and readers are parallel arrays: reader i reads key i, so both lists must keep the
        // same order.
        String[] keys = {"act_as_fwd_rwd", "show_player", "misbehave_focus", "auto_download", "classic_mode",
                "continuous_play", "delete_when_listened", "disable_peripherals", "downloads_top", "fwd_skip_amount",
                "rwd_skip_amount", "notifications", "sound", "refresh_on_launch", "auto_refresh", "require_battery_auto",
                "require_power_auto", "require_wifi_always", "require_wifi_auto", "resume_after_noisy", "space_left",
                "playlist_streams", "short_time_since", "show_navigation_tabs"};
        List<Function<Context, Object>> readers = java.util.Arrays.asList(PrefUtils::actAsFwdRew,
                Preferences::alwaysShowPlayerInPlaylist, PrefUtils::getAudioFocusMisbehave, PrefUtils::getAutoDownload,
                PrefUtils::getClassicMode, PrefUtils::getContinuousPlay, PrefUtils::getDeleteWhenListened,
                PrefUtils::getDisablePeripherals, PrefUtils::getDownloadsTop, PrefUtils::getFwdSkipAmount,
                PrefUtils::getRwdSkipAmount, PrefUtils::getNotifications, Preferences::getSound,
                PrefUtils::getRefreshOnLaunch, PrefUtils::getRefreshInterval, PrefUtils::getRequireBatteryAuto,
                PrefUtils::getRequirePowerAuto, PrefUtils::getRequireWifiAlways, PrefUtils::getRequireWifiAuto,
                Preferences::getResumeAfterPlugin, PrefUtils::getShowSpaceLeft, PrefUtils::playlistStreamsEnabled,
                PrefUtils::shortTimeSince, PrefUtils::showNavigationTabs);
        Object[] codeDefaults = new Object[keys.length];
        // Read before the screen opens, while nothing is stored, so each reader returns the
        // default written in code.
        for (int i = 0; i < keys.length; i++) codeDefaults[i] = readers.get(i).apply(app);
        Preferences p = open();
        for (int i = 0; i < keys.length; i++) {
            assertNotNull(keys[i], p.findPreference(keys[i]));
            // the item stored its XML default on first show: it must be the one the code reads with
            assertTrue(keys[i], prefs.contains(keys[i]));
            // Once the screen has stored its XML default, each reader must still return the value
            // from before; a mismatch means the XML and code defaults differ.
            assertEquals(keys[i], codeDefaults[i], readers.get(i).apply(app));
        }
        for (String key : new String[]{"app_theme", "locale_lang", "refresh_on_power", "diagnose", "backup",
                "clearimagecache", "sleep", "credits", "version_name", "downloadlocationscreen", "basedir"})
            assertNotNull(key, p.findPreference(key));
        // premium build: no upgrade item; the free app is not installed: no import item
        assertNull(p.findPreference("get_premium"));
        // The import item only appears when the free app is installed, as
        // importItemShowsOnlyWithTheFreeAppInstalled shows.
        assertNull(p.findPreference("import_from_free"));
        assertTrue(p.getTitle().toString().startsWith("Settings for Melrolin "));
        assertEquals("Version " + BuildConfig.VERSION_NAME, p.findPreference("version_name").getTitle().toString());
        // With the sleep timer off and refresh left at its default, the summaries read "OFF" and
        // "Never".
        assertEquals("OFF", p.findPreference("sleep").getSummary().toString());
        assertEquals("Never", p.findPreference("auto_refresh").getSummary().toString());
        assertEquals("App language: English", p.findPreference("locale_lang").getTitle().toString());
        // one button per storage next to the folder picker
        assertTrue(((PreferenceScreen) p.findPreference("downloadlocationscreen")).getPreferenceCount() >= 2);
    }

    private static int colorPrimary(Context themed) {
        TypedValue v = new TypedValue();
        // Fails the test if the theme does not define colorPrimary; v.data then holds the resolved
        // colour.
        assertTrue(themed.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, v, true));
        return v.data;
    }

    @Test
    public void eachPickerThemeHasItsOwnStyleAndFormalRestartsTheMainScreenInIt() {
        Preferences p = open();
        click(p, "app_theme");
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        int[] buttons = {R.id.theme_classic, R.id.theme_classic_light, R.id.theme_podcast_and_wine, R.id.theme_lunar,
                R.id.theme_empire, R.id.theme_graphite, R.id.theme_beach, R.id.theme_mint, R.id.theme_formal};
        // Sets, so a theme that repeats another's style or colour lowers the counts.
        Set<Integer> styles = new HashSet<>(), colours = new HashSet<>();
        for (int button : buttons) {
            picker.findViewById(button).performClick();
            idle();
            styles.add(PrefUtils.getAppTheme(app, true));
            styles.add(PrefUtils.getAppTheme(app, false));
            colours.add(colorPrimary(new ContextThemeWrapper(app, PrefUtils.getAppTheme(app, false))));
        }
        // Nine themes, each giving a distinct style for true and for false, make 18 styles; each
        // theme's false style has its own primary colour, making 9.
        assertEquals(18, styles.size());
        assertEquals(9, colours.size());

        Intent restart = null;
        // Every theme click restarts the main screen, so nine Melrolin intents are queued; the
        // loop pops all nine and keeps the last, the formal one.
        for (int i = 0; i < buttons.length; i++) restart = started(p, Melrolin.class);
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking ignores any other flags, but both NEW_TASK and CLEAR_TASK must be set.
        assertEquals(flags, restart.getFlags() & flags);
        // The main screen rebuilt from that intent must show the formal theme's primary colour.
        assertEquals(0xFF263238, colorPrimary(melrolin(restart)));
        picker.findViewById(R.id.button_close).performClick();
        assertFalse(picker.isShowing());
    }

    @Test
    public void languagePickerStoresAppliesAndRestarts() {
        // The picker entry is chosen by this display name, so the helper's name for "de" is
        // checked first.
        assertEquals("Deutsch", com.melrolin.languages.AppLanguageHelper.getLanguageName("de"));
        Preferences p = open();
        choose(p, "locale_lang", "Deutsch");
        assertEquals("de", PrefUtils.getAppLanguage(app));
        assertEquals("de", Locale.getDefault().getLanguage());
        // The language must reach both the JVM default locale and the application's resource
        // configuration.
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The language change must also restart the main screen.
        started(p, Melrolin.class);
    }

    @Test
    public void sleepItemCyclesThroughTheIntervalsAndSetsPlayback() {
        Preferences p = open();
        Preference sleep = p.findPreference("sleep");
        // Each click moves to the next interval, in this order; one click after 120 turns the
        // timer off.
        for (long minutes : new long[]{15, 30, 45, 60, 90, 120}) {
            long before = System.currentTimeMillis();
            click(p, "sleep");
            long end = Playback.sleep;
            // The end time is bounded by clock readings taken before and after the click; for 15
            // minutes it must lie between before + 900000 ms and now + 900000 ms.
            assertTrue(end >= before + minutes * 60000 && end <= System.currentTimeMillis() + minutes * 60000);
            // Formats the end time with the same flags as the summary so the expected text matches
            // it exactly.
            String at = android.text.format.DateUtils.formatDateTime(p, end,
                    android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_CAP_AMPM);
            assertEquals("Stops in " + minutes + " min, at " + at, sleep.getSummary().toString());
        }
        click(p, "sleep");
        assertEquals(Long.MAX_VALUE, Playback.sleep);
        assertEquals("OFF", sleep.getSummary().toString());
    }

    private WorkInfo periodic() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("periodicw").get();
        // Returns the latest entry of the unique work named "periodicw", or null when none was
        // ever enqueued.
        return infos.isEmpty() ? null : infos.get(infos.size() - 1);
    }

    /** Taps a list item, then the entry in its dialog. */
    static void choose(Preferences p, String key, String entry) {
        click(p, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches the entry by its label text; clickOnItem selects it and idle lets the
            // preference's listeners run.
            if (entry.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        fail(entry + " is not offered");
    }

    @Test
    public void refreshSettingsRescheduleTheRefresh() throws Exception {
        Preferences p = open();
        ListPreference interval = (ListPreference) p.findPreference("auto_refresh");
        choose(p, "auto_refresh", "Every 2 hours");
        assertEquals("Every 2 hours", interval.getSummary().toString());
        WorkInfo work = periodic();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // "Every 2 hours" must give a repeat interval of 2 × 3600000 = 7200000 ms.
        assertEquals(2 * 3600_000L, work.getPeriodicityInfo().getRepeatIntervalMillis());
        // With the shipped defaults the refresh needs an unmetered network; toggling
        // require_wifi_auto drops that to no requirement.
        assertEquals(NetworkType.UNMETERED, work.getConstraints().getRequiredNetworkType());

        click(p, "require_wifi_auto");
        assertEquals(NetworkType.NOT_REQUIRED, periodic().getConstraints().getRequiredNetworkType());

        choose(p, "auto_refresh", "Nightly");
        assertEquals(WorkInfo.State.ENQUEUED, periodic().getState());
        assertEquals(24 * 3600_000L, periodic().getPeriodicityInfo().getRepeatIntervalMillis());

        choose(p, "auto_refresh", "Never");
        // "Never" cancels the unique work, and periodic() still returns it in the CANCELLED state.
        assertEquals(WorkInfo.State.CANCELLED, periodic().getState());
        choose(p, "auto_refresh", "Every 8 hours");
        // Choosing an interval again after "Never" enqueues the work anew, here 8 × 3600000 =
        // 28800000 ms.
        assertEquals(8 * 3600_000L, periodic().getPeriodicityInfo().getRepeatIntervalMillis());

        click(p, "refresh_on_power");
        // Turning on refresh_on_power enables the power-connect receiver component in the package
        // manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, Automatics.PowerConnectReceiver.class)));
    }

    @Test
    public void backupExportsBothFeedsAndOffersToShare() throws Exception {
        for (String url : new String[]{"http://example.org/one.xml", "http://example.org/two.xml"}) {
            ContentValues cv = new ContentValues();
            cv.put("ch_feedlink", url);
            cv.put("ch_title", url);
            app.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Created before the tap, since the export writes its OPML file into this folder.
        downloads.mkdirs();
        Preferences p = open();
        click(p, "backup");

        // The export file has this fixed name and must list both feeds as xmlUrl attributes.
        File opml = new File(downloads, "melrolin_backup.opml");
        String text = FileUtils.readFileToString(opml, StandardCharsets.UTF_8);
        assertTrue(text, text.contains("xmlUrl=\"http://example.org/one.xml\"")
                && text.contains("xmlUrl=\"http://example.org/two.xml\""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the absolute path of the written file.
        assertEquals(opml.getAbsolutePath(), shadowOf(dialog).getMessage().toString());
        // The positive button leads to a share chooser.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped share intent sends text/xml with a content URI under the
        // com.melrolin.share.files authority whose path ends in the Download folder and the file
        // name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/xml", share.getType());
        android.net.Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melrolin.share.files", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Download/melrolin_backup.opml"));
    }

    @Test
    public void smallItemsActAndOpenTheirScreens() throws Exception {
        Preferences p = open();
        File cache = app.getExternalCacheDir();
        // One png and one txt in the external cache: the clear must remove the png and keep the
        // txt.
        File image = new File(cache, "cover.png"), other = new File(cache, "keep.txt");
        FileUtils.writeStringToFile(image, "x", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(other, "x", StandardCharsets.UTF_8);

        click(p, "clearimagecache");
        assertFalse(image.exists());
        assertTrue(other.exists());
        assertEquals("Image cache cleared", ShadowToast.getTextOfLatestToast());

        click(p, "credits");
        assertEquals("credits.html", started(p, ActivityHtml.class).getStringExtra("filename"));

        click(p, "diagnose");
        // The diagnose dialog's message must begin with the refresh report.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Automatic refresh"));

        Preference basedir = p.findPreference("basedir");
        // Calls the click listener directly; the directory picker must be started for a result.
        basedir.getOnPreferenceClickListener().onPreferenceClick(basedir);
        assertEquals(ActivityDirectoryPicker.class.getName(),
                shadowOf(p).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void chosenDownloadFolderGetsTheDownloads() throws Exception {
        Preferences p = open();
        File episode = new File(App.getInstance().getDownloadDir(), "episode.mp3");
        FileUtils.writeStringToFile(episode, "audio", StandardCharsets.UTF_8);
        File target = new File(app.getFilesDir(), "card");
        target.mkdirs();
        Preference basedir = p.findPreference("basedir");
        basedir.getOnPreferenceClickListener().onPreferenceClick(basedir);
        // Answers the picker's request with RESULT_OK and the chosen path in the "dir" extra, as
        // the picker would.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("dir", target.getPath()));
        idle();
        assertEquals(target.getPath(), PrefUtils.getBaseDirForDownloads(app));
        // The existing download moves: it leaves the old folder and arrives in MelrolinDownloads
        // under the chosen folder, which also becomes the download folder.
        assertFalse(episode.exists());
        assertEquals("audio", FileUtils.readFileToString(new File(target, "MelrolinDownloads/episode.mp3"), StandardCharsets.UTF_8));
        assertEquals(new File(target, "MelrolinDownloads"), App.getInstance().getDownloadDir());
        // After the move the settings screen finishes.
        assertTrue(p.isFinishing());
    }

    @Test
    public void importItemShowsOnlyWithTheFreeAppInstalled() {
        PackageInfo free = new PackageInfo();
        // Installed in the shadow package manager before the screen opens, so the settings find
        // the free app and add the import item.
        free.packageName = "ait.podka";
        shadowOf(app.getPackageManager()).installPackage(free);
        Preferences p = open();
        click(p, "import_from_free");
        started(p, ActivityImportFreeVersion.class);
    }

    /** Stands for the lists that wait for these settings. */
    public static class Listener {
        int sorting, timeFormat;

        public void onEvent(Events.SettingReverseDownloadSortingChanged e) {
            sorting++;
        }

        public void onEvent(Events.TimeFormatSettingChanged e) {
            timeFormat++;
        }
    }

    @Test
    public void tabsSortingAndTimeFormatFollowTheirSettings() {
        Melrolin main = melrolin(new Intent(app, Melrolin.class));
        View tabs = main.findViewById(R.id.slidingtablayout), strip = main.findViewById(R.id.pagertitlestrip);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Opens the settings from this same main screen, so its views can be checked after each
        // tap.
        Preferences p = openFromMenu(main);

        click(p, "show_navigation_tabs");
        assertEquals(View.GONE, tabs.getVisibility());
        // With the tabs hidden, the title strip is what stays visible.
        assertEquals(View.VISIBLE, strip.getVisibility());
        click(p, "show_navigation_tabs");
        assertEquals(View.VISIBLE, tabs.getVisibility());

        ViewPager pager = main.findViewById(R.id.pager);
        click(p, "classic_mode");
        // Classic mode sets the title of page index 3 to "Playlist".
        assertEquals("Playlist", pager.getAdapter().getPageTitle(3).toString());

        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        try {
            click(p, "downloads_top");
            click(p, "short_time_since");
        } finally {
            // Unregistered in finally so the listener stays off the default bus even when a click
            // fails.
            EventBus.getDefault().unregister(listener);
        }
        // Each tap must post exactly one event of its kind.
        assertEquals(1, listener.sorting);
        assertEquals(1, listener.timeFormat);
    }
}
