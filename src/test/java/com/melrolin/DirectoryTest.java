/*
 * Drives the subscribe screen, onboarding and the featured-podcasts dialog end to end against a
 * local directory server that serves generated RSS feeds from a temporary folder. setUp writes
 * three feeds; each test then calls startDirectory before opening a screen, which stores the
 * server's random-port URL in the app's directory preference. tearDown stops the server unless a
 * test already stopped it and cleared dir. Screens load on background threads, so checks poll
 * through waitFor, which advances the main looper. The helpers lay out the window and turn the
 * visible rows into sorted strings, so the checks do not depend on the order in which results
 * arrive.
 */
package com.melrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.melrolin.blacklist.FeedsBlacklistManager;
import com.melrolin.customviews.CheckablePillView;
import com.melrolin.database.DB;
import com.melrolin.databinding.ActivityOnboardingBinding;
import com.melrolin.databinding.DialogFeaturedPodcastsBinding;
import com.melrolin.databinding.FragmentSeriesSuggestionsBinding;
import com.melrolin.databinding.FragmentTopicsBinding;
import com.melrolin.dialogs.FeaturedPodcastsDialog;
import com.melrolin.models.playerfm.Channel;
import com.melrolin.onboarding.ActivityOnboarding;
import com.melrolin.onboarding.SeriesSuggestionsFragment;
import com.melrolin.onboarding.TopicsFragment;
import com.melrolin.repository.Api;
import com.melrolin.repository.PlayerFmApi;
import com.melrolin.subscribe.ActivitySubscribe;
import com.melrolin.subscribe.search.SearchFragment;
import com.melrolin.subscribe.search.SearchFragmentPodlist;
import com.melrolin.subscribe.search.SearchSeries;
import com.melrolin.utils.AppExecutors;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import directory.DirectoryServer;

/** Search, popular list, onboarding and featured podcasts against the stubs/ directory on three RSS files. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    /**
     * Each test gets a fresh folder for its feeds, which is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File feeds;
    /**
     * Null while no server runs: before startDirectory, and after a test stops the server itself.
     */
    HttpServer dir;
    /**
     * Server root with a trailing slash, so a feed's URL is base + "feeds/" + file name, as the
     * subscription tests expect.
     */
    String base;

    /**
     * Builds a minimal RSS 2.0 channel. The optional image is named after the title's first
     * letter, so "Kitchen Stories" gets K.png, which shown() later reports with the host part
     * stripped. topic is inserted raw, which lets a caller add category and language elements.
     * Each of the items entries gets the title plus its index, the same pubDate and an enclosure
     * numbered by that index.
     */
    static String rss(String title, String desc, String topic, String date, int items, boolean image) {
        // title and desc are concatenated without escaping, so callers pass markup already
        // entity-escaped, as KITCHEN's description does.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>" + title + "</title><link>http://127.0.0.1/</link><description>" + desc + "</description>"
                + (image ? "<itunes:image href=\"http://127.0.0.1:9/" + title.charAt(0) + ".png\"/>" : "") + topic);
        for (int i = 0; i < items; i++)
            sb.append("<item><title>" + title + i + "</title><pubDate>" + date + "</pubDate><enclosure url=\"http://127.0.0.1:9/" + i + ".mp3\"/></item>");
        return sb.append("</channel></rss>").toString();
    }

    /**
     * Food nested under Arts; directoryAnswersParse expects the topics arts and arts-food from it,
     * and the featured dialog shows its tags as "Arts, Food".
     */
    static final String FOOD = "<itunes:category text=\"Arts\"><itunes:category text=\"Food\"/></itunes:category>";
    /**
     * Kept as a constant so the same feed can be written a second time under another file name.
     * Its escaped bold tags must come out of the search row as plain "Home cooking, one recipe a
     * week".
     */
    static final String KITCHEN = rss("Kitchen Stories", "Home &lt;b&gt;cooking&lt;/b&gt;, one recipe a week", FOOD + "<language>en-us</language>", "Fri, 01 Mar 2024 10:00:00 GMT", 2, true);

    void write(String name, String body) throws IOException {
        // Replaces any existing file of that name, encoding the body as UTF-8.
        Files.write(new File(feeds, name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Host.bindPlaybackService(app);
        feeds = tmp.newFolder();
        // Two Food feeds that differ in language (en-us and de), plus one History feed. The
        // featured order the dialog test expects, Past Times, Kitchen Stories, Chef Talk, runs
        // from the newest pubDate to the oldest.
        write("kitchen.xml", KITCHEN);
        write("chef.xml", rss("Chef Talk", "Cooking tips from chefs", FOOD + "<language>de</language>", "Thu, 01 Feb 2024 10:00:00 GMT", 1, true));
        write("past.xml", rss("Past Times", "History of everyday life", "<itunes:category text=\"History\"/>", "Mon, 01 Apr 2024 10:00:00 GMT", 1, true));
    }

    void startDirectory() throws IOException {
        // Port 0 lets the system choose a free port, which is read back on the next line.
        dir = DirectoryServer.start(feeds, 0);
        base = "http://127.0.0.1:" + dir.getAddress().getPort() + "/";
        // commit writes synchronously. directoryAnswersParse shows that the feed URLs the app
        // receives start with this base.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Api.PREF_DIRECTORY_URL, base).commit();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, without waiting for open exchanges.
        if (dir != null) dir.stop(0);
    }

    /**
     * Polls for up to 60 s. Each round advances the main looper's clock by 100 ms, which runs due
     * and delayed tasks such as the pause before a typed search, then checks the condition and
     * sleeps 10 ms so background threads can progress. On timeout it throws AssertionError naming
     * what it waited for.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Reads one column of every channel row, sorted by that column, so two subscriptions compare
     * as ["Chef Talk", "Past Times"] whatever order they were inserted in.
     */
    List<String> channels(String column) {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(DB.Channel.CONTENT_URI, new String[]{column}, null, null, column)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /**
     * Returns the first top-level fragment of that type currently in the support manager, or null;
     * child fragments are not searched.
     */
    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * 4000 px is tall enough that list views create a row for every entry, not only those that fit
     * a phone screen.
     */
    static void layout(FragmentActivity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /**
     * Returns only the row views the ListView has created. The list is empty while the list
     * fragment or its view is missing, so waitFor can poll before the screen is ready.
     */
    static List<View> rows(FragmentActivity a) {
        List<View> out = new ArrayList<>();
        SearchFragmentPodlist list = fragment(a, SearchFragmentPodlist.class);
        layout(a);
        for (int i = 0; list != null && list.getView() != null && i < list.getListView().getChildCount(); i++) out.add(list.getListView().getChildAt(i));
        return out;
    }

    /** The shown search rows as "title|image|subscribe button shown", sorted. */
    static String shown(FragmentActivity a) {
        // A row reading Kitchen Stories, with image tag ending in K.png and a visible subscribe
        // button, becomes "Kitchen Stories|K.png|+"; a hidden button becomes "subscribed".
        TreeSet<String> out = new TreeSet<>();
        for (View row : rows(a))
            out.add(((TextView) row.findViewById(R.id.title)).getText() + "|" + String.valueOf(row.findViewById(R.id.image).getTag()).replace("http://127.0.0.1:9/", "")
                    + "|" + (row.findViewById(R.id.subscribe_button).getVisibility() == View.VISIBLE ? "+" : "subscribed"));
        return out.toString();
    }

    static View row(FragmentActivity a, String title) {
        // Matches the exact title among the rows currently laid out and throws if none matches.
        for (View row : rows(a)) if (title.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) return row;
        throw new AssertionError("no row " + title);
    }

    /** Empty field = popular list; a term lists its matches; subscribing refreshes the feed into the Podcasts tab; a dead directory shows the empty state. */
    @Test
    public void searchSubscribesAndFallsBack() throws Exception {
        // The server must be up before the activity is built, because the popular list is
        // requested during startup.
        startDirectory();
        ActivitySubscribe activity = Robolectric.buildActivity(ActivitySubscribe.class).setup().get();
        // With the search field empty, the popular list shows all three feeds, each with its image
        // and a subscribe button.
        waitFor("popular list", () -> shown(activity).equals("[Chef Talk|C.png|+, Kitchen Stories|K.png|+, Past Times|P.png|+]"));

        View search = fragment(activity, SearchFragment.class).requireView();
        EditText field = search.findViewById(R.id.search_edit_text);
        // "cooking" occurs in both Food descriptions (once inside bold markup) but not in Past
        // Times', so that feed drops out.
        field.setText("cooking");
        search.findViewById(R.id.search_confirm).performClick();
        waitFor("cooking results", () -> shown(activity).equals("[Chef Talk|C.png|+, Kitchen Stories|K.png|+]"));
        // The escaped bold markup is removed for display.
        assertEquals("Home cooking, one recipe a week", ((TextView) row(activity, "Kitchen Stories").findViewById(R.id.description)).getText().toString());

        // the language menu: all languages first and checked; picking one runs the last search again
        search.findViewById(R.id.select_language).performClick();
        ListView langs = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(50, langs.getAdapter().getCount());
        assertEquals(app.getString(R.string.all_langs) + "|true", title(langs, 0));
        // Picking position 2 selects German and reruns "cooking", leaving Chef Talk, the only feed
        // whose language is de.
        langs.performItemClick(langs.getAdapter().getView(2, null, langs), 2, 2);
        waitFor("German results", () -> shown(activity).equals("[Chef Talk|C.png|+]"));
        search.findViewById(R.id.select_language).performClick();
        langs = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Locale's display name follows the JVM's default locale, so the expected label is
        // computed the same way instead of being written out.
        assertEquals(new java.util.Locale("de").getDisplayLanguage() + "|true", title(langs, 2));
        // Position 0 goes back to all languages, and the rerun search lists both Food feeds again.
        langs.performItemClick(langs.getAdapter().getView(0, null, langs), 0, 0);
        waitFor("all languages", () -> shown(activity).equals("[Chef Talk|C.png|+, Kitchen Stories|K.png|+]"));

        row(activity, "Chef Talk").findViewById(R.id.subscribe_button).performClick();
        // Waits until the channel table holds exactly one row, titled Chef Talk.
        waitFor("refreshed subscription", () -> channels("ch_title").equals(List.of("Chef Talk")));
        assertTrue(shown(activity).contains("Chef Talk|C.png|subscribed"));
        // A newly built main activity's channels fragment must list the new subscription. Layout
        // runs on every poll so the list rows exist for findViewsWithText.
        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        waitFor("Podcasts tab", () -> {
            layout(main);
            return hasText(fragment(main, FragmentChannels.class).requireView().findViewById(R.id.list), "Chef Talk");
        });

        field.setText("");
        // Checked at once, without waitFor, so clearing the field must restore the popular list
        // without waiting for a new request, with Past Times still not subscribed.
        assertTrue(rows(activity).size() == 3 && shown(activity).contains("Past Times|P.png|+"));

        // With the server gone, the next search fails; dir is cleared so tearDown does not stop it
        // again.
        dir.stop(0);
        dir = null;
        field.setText("history");
        search.findViewById(R.id.search_confirm).performClick();
        waitFor("error state", () -> shown(activity).equals("[]"));
        ListView list = fragment(activity, SearchFragmentPodlist.class).getListView();
        // A failed request ends in the same empty view and no-results text as a search that finds
        // nothing.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(app.getString(R.string.layout_search_no_results), ((TextView) list.getEmptyView()).getText().toString());
    }

    static String title(ListView menu, int i) {
        // The language popup's adapter items are MenuItems; the result reads "title|checked", e.g.
        // the all-languages entry with "|true".
        android.view.MenuItem item = (android.view.MenuItem) menu.getAdapter().getItem(i);
        return item.getTitle() + "|" + item.isChecked();
    }

    static boolean hasText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // For TextViews, FIND_VIEWS_WITH_TEXT matches case-insensitive substrings anywhere in the
        // subtree.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Rules of the lists: duplicates (same title) once, popular rows need an image, subscribed feeds marked, blacklisted ones left out. */
    @Test
    public void searchListsDropDuplicatesAndMarkSubscriptions() throws Exception {
        // The same feed under a second file name gives the directory two entries titled Kitchen
        // Stories, yet only one row may appear.
        write("kitchen-copy.xml", KITCHEN);
        // Without an image, this feed must be absent from the popular list but present in search
        // results, with an empty image tag.
        write("plain.xml", rss("Plain Kitchen", "No art", FOOD, "Fri, 01 Mar 2024 10:00:00 GMT", 1, false));
        startDirectory();
        ContentValues cv = new ContentValues();
        // Subscribes Past Times by inserting a channel row that carries the feed URL the directory
        // reports, so its row is expected to show as subscribed.
        cv.put("ch_feedlink", base + "feeds/past.xml");
        cv.put("ch_title", "Past Times");
        app.getContentResolver().insert(DB.Channel.CONTENT_URI, cv);

        // With "chef.xml" given, Chef Talk is expected in neither list. The finally block
        // initializes the singleton again so this setting does not carry into later tests.
        FeedsBlacklistManager.INSTANCE.initialize(app, "chef.xml");
        try {
            ActivitySubscribe activity = Robolectric.buildActivity(ActivitySubscribe.class).setup().get();
            // Expected: Kitchen Stories once, Past Times marked subscribed, Plain Kitchen missing
            // because it has no image, and Chef Talk missing because it is blacklisted.
            waitFor("popular list", () -> shown(activity).equals("[Kitchen Stories|K.png|+, "
                    + "Past Times|P.png|subscribed]"));
            View search = fragment(activity, SearchFragment.class).requireView();
            ((EditText) search.findViewById(R.id.search_edit_text)).setText("kitchen");
            // typing searches after the pause, without the progress dialog
            waitFor("kitchen results", () -> shown(activity).equals("[Kitchen Stories|K.png|+, Plain Kitchen||+]"));
        } finally {
            FeedsBlacklistManager.INSTANCE.initialize(app, "");
        }
    }

    /** The directory's answers as the app reads them. */
    @Test
    public void directoryAnswersParse() throws Exception {
        startDirectory();
        // Upper case and a double space still match only Chef Talk. info shows the top-level
        // category, Arts, rather than the nested Food.
        ArrayList<SearchSeries> found = new Api(app).searchItunes("COOKING  tips", "");
        assertEquals(1, found.size());
        assertEquals(base + "feeds/chef.xml|Chef Talk|Category: Arts", found.get(0).url + "|" + found.get(0).title + "|" + found.get(0).info);
        PlayerFmApi api = new PlayerFmApi(app);
        // Asking for a limit of 2 returns 2 of the 3 series, so the second argument caps the
        // result.
        assertEquals(3, api.getPopularSeries(2, 10).size());
        assertEquals(2, api.getPopularSeries(1, 2).size());
        List<String> topics = new ArrayList<>();
        // The top-level channels are arts and history. Asking for arts' subchannels gives
        // arts-food, whose short title is Food.
        for (Channel c : api.getChannels()) topics.add(c.id + "|" + c.shortTitleExact());
        for (Channel c : api.getSubchannels("arts")) topics.add(c.id + "|" + c.shortTitleExact());
        assertEquals(List.of("arts|Arts", "history|History", "arts-food|Food"), topics);
        assertEquals("Kitchen Stories", api.getChannelSeries("arts-food", 1).get(0).title);
        // An unknown channel id yields null, not an empty list.
        assertNull(api.getChannelSeries("nope", 1));
        dir.stop(0);
        dir = null;
        // With the server stopped, the featured lookup reports failure as null, while the search
        // below must throw IOException.
        assertNull(api.getFeaturedSeries(10));
        try {
            new Api(app).searchItunes("cooking", null);
            throw new AssertionError("no error");
        } catch (IOException expected) {
        }
    }

    /** The first run opens the onboarding; topics -> suggestions from the directory -> continue subscribes the chosen ones. */
    @Test
    public void onboardingSubscribesChosenSuggestions() throws Exception {
        // The directory is needed later, for topics and suggestions, after the first-run setup has
        // been cleared away.
        startDirectory();
        // the defaults the first run subscribes are not part of this test: their refresh finds no network
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The current network info is saved first and restored once the default channels exist.
        shadowOf(cm).setActiveNetworkInfo(null);
        Melrolin main = Robolectric.buildActivity(Melrolin.class).setup().get();
        // The main activity first starts the licence screen for a result; answering EULA_ACCEPT
        // lets it go on, and the loop drains all started activities, keeping the onboarding
        // intent.
        Intent eula = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent onboardingIntent = null;
        shadowOf(main).receiveResult(eula, ActivityWelcome.EULA_ACCEPT, null);
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            if (ActivityOnboarding.class.getName().equals(next.getComponent().getClassName())) onboardingIntent = next;
        assertTrue(onboardingIntent != null);
        // The first run inserts default channels; the test waits until at least one row exists.
        waitFor("defaults", () -> !channels("_id").isEmpty());
        CountDownLatch imported = new CountDownLatch(1);
        // Queues a countdown on the disk IO executor and gives that executor 30 s to reach it, so
        // disk work queued before the wipe on the next line can finish first.
        AppExecutors.getInstance().getDiskIO().execute(imported::countDown);
        assertTrue(imported.await(30, TimeUnit.SECONDS));
        // Removes every channel so that only onboarding's choices count at the end.
        app.getContentResolver().delete(DB.Channel.CONTENT_URI, null, null);
        shadowOf(cm).setActiveNetworkInfo(network);

        // Built with the intent the main activity sent, as a device would start it.
        ActivityOnboarding activity = Robolectric.buildActivity(ActivityOnboarding.class, onboardingIntent).setup().get();
        // The binding is bound to the first child of the content frame, the root of the inflated
        // layout.
        ActivityOnboardingBinding b = ActivityOnboardingBinding.bind(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        FragmentTopicsBinding topics = FragmentTopicsBinding.bind(fragment(activity, TopicsFragment.class).requireView());
        // The topics loaded from the directory are its two top-level categories.
        waitFor("topics", () -> pills(topics).equals("[Arts, History]"));
        // Continue stays disabled until at least one topic is checked.
        assertFalse(b.continueButton.isEnabled());
        // Checking Arts inserts its subchannel Food right after it, so History moves to index 2.
        topics.topicsFlowLayout.getChildAt(0).performClick();
        assertEquals("[Arts*, Food, History]", pills(topics));
        assertTrue(b.continueButton.isEnabled());
        b.continueButton.performClick();
        // Continue moves the pager to the suggestions page, at index 1.
        assertEquals(1, b.viewPager.getCurrentItem());

        FragmentSeriesSuggestionsBinding page = FragmentSeriesSuggestionsBinding.bind(fragment(activity, SeriesSuggestionsFragment.class).requireView());
        // Both Food feeds are suggested, and both start out chosen.
        waitFor("suggestions", () -> suggestions(activity, page).equals("[Chef Talk|Subscribed, Kitchen Stories|Subscribed]"));
        // back to the topics: History's suggestions arrive after the page is shown again (the loaders' pool is held)
        b.navigateBackButton.performClick();
        CountDownLatch held = new CountDownLatch(1);
        // Two blockers, one for each thread of the pool, keep its workers busy until held is
        // released; an interrupt ends a blocker early.
        for (int i = 0; i < 2; i++) AppExecutors.getInstance().getThreads(2).execute(() -> { try { held.await(); } catch (InterruptedException e) { } });
        // Index 2 is History now that Food has been inserted.
        topics.topicsFlowLayout.getChildAt(2).performClick();
        b.continueButton.performClick();
        // Runs the page change so the row views exist before they are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // rows on the first screen start chosen (the page-selected event tells the presenter); unchoose one
        for (int i = 0; i < page.listView.getChildCount(); i++) {
            View r = page.listView.getChildAt(i);
            // Only Kitchen Stories is unchosen, so its button must then read Subscribe.
            if (hasText(r, "Kitchen Stories")) r.findViewById(R.id.subscribe_button).performClick();
        }
        // Releasing the pool lets Past Times load. It must arrive as chosen while Kitchen Stories
        // keeps its unchosen state.
        held.countDown();
        waitFor("late suggestions", () -> suggestions(activity, page).equals("[Chef Talk|Subscribed, Kitchen Stories|Subscribe, Past Times|Subscribed]"));
        // Continue finishes onboarding; the two chosen feeds, Chef Talk and Past Times, are
        // expected to end up in the channel table.
        b.continueButton.performClick();
        assertTrue(activity.isFinishing());
        waitFor("chosen series refreshed", () -> channels("ch_title").equals(List.of("Chef Talk", "Past Times")));
    }

    static String featuredRow(View featuredRow) {
        // For example "Kitchen Stories|Arts, Food".
        return ((TextView) featuredRow.findViewById(R.id.title)).getText() + "|" + ((TextView) featuredRow.findViewById(R.id.tags)).getText();
    }

    static String pills(FragmentTopicsBinding topics) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < topics.topicsFlowLayout.getChildCount(); i++) {
            CheckablePillView p = (CheckablePillView) topics.topicsFlowLayout.getChildAt(i);
            // A checked pill gets a trailing "*", as in "[Arts*, Food, History]".
            out.add(p.getText() + (p.isChecked() ? "*" : ""));
        }
        return out.toString();
    }

    static String suggestions(FragmentActivity a, FragmentSeriesSuggestionsBinding page) {
        // Layout first, so the list view has created its rows before they are read.
        layout(a);
        TreeSet<String> out = new TreeSet<>();
        for (int i = 0; i < page.listView.getChildCount(); i++) {
            View r = page.listView.getChildAt(i);
            // Rows without a subscribe button are skipped; for the others the button text records
            // the chosen state.
            if (r.findViewById(R.id.subscribe_button) != null)
                out.add(((TextView) r.findViewById(R.id.title)).getText() + "|" + ((TextView) r.findViewById(R.id.subscribe_button)).getText());
        }
        return out.toString();
    }

    /** ACTION_SHOW_FEATURED_PODCASTS opens the dialog with the directory's featured series; continue subscribes the chosen, skip closes. */
    @Test
    public void featuredPodcastsDialog() throws Exception {
        startDirectory();
        // Starting with this action makes the main activity show the dialog, which is then looked
        // up by its tag.
        Melrolin main = Robolectric.buildActivity(Melrolin.class,
                new Intent(Melrolin.ACTION_SHOW_FEATURED_PODCASTS).setClass(app, Melrolin.class)).setup().get();
        FeaturedPodcastsDialog dialog = (FeaturedPodcastsDialog) main.getSupportFragmentManager().findFragmentByTag(FeaturedPodcastsDialog.TAG);
        DialogFeaturedPodcastsBinding b = DialogFeaturedPodcastsBinding.bind(dialog.requireView());
        // Waits until the dialog's adapter holds all three featured series.
        waitFor("featured", () -> b.suggestionsListSeries.getAdapter().getCount() == 3);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            titles.add(featuredRow(b.suggestionsListSeries.getAdapter().getView(i, null, b.suggestionsListSeries)));
        // Tags list a feed's categories, parent first and joined by commas.
        assertEquals(List.of("Past Times|History", "Kitchen Stories|Arts, Food", "Chef Talk|Arts, Food"), titles);
        assertEquals(View.VISIBLE, b.suggestionsListCard.getVisibility());
        // Chooses Past Times using a row freshly built by getView; the subscription expected next
        // shows that the click reaches the dialog.
        b.suggestionsListSeries.getAdapter().getView(0, null, b.suggestionsListSeries).findViewById(R.id.subscribe_button).performClick();
        b.buttonContinue.performClick();
        waitFor("featured subscription refreshed", () -> channels("ch_title").equals(List.of("Past Times")));

        // The same action delivered as a new intent opens the dialog again; idling the looper
        // commits the fragment transaction.
        main.onNewIntent(new Intent(Melrolin.ACTION_SHOW_FEATURED_PODCASTS).setClass(app, Melrolin.class));
        shadowOf(Looper.getMainLooper()).idle();
        FeaturedPodcastsDialog again = (FeaturedPodcastsDialog) main.getSupportFragmentManager().findFragmentByTag(FeaturedPodcastsDialog.TAG);
        // Skip must close the dialog and add no subscription, so Past Times stays the only
        // channel.
        DialogFeaturedPodcastsBinding.bind(again.requireView()).buttonSkip.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(FeaturedPodcastsDialog.TAG));
        assertEquals(List.of("Past Times"), channels("ch_title"));
    }
}
