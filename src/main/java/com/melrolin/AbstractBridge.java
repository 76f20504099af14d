/*
 * Base for bridge classes that hold a Context and share a few helpers. The helpers build paths to
 * database files in the app's data directory, subscribe default channels for the device language,
 * and check whether any installed package declares a given content provider authority. Subclasses
 * must implement importFromClassic, which reports progress through ImportCallback.
 * startImportActivity does nothing here, and isAitPodkaInstalled returns false, unless a subclass
 * overrides them.
 */
package com.melrolin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.melrolin.database.DB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractBridge {

    protected Context mContext;

    public AbstractBridge(Context context) {
        mContext = context;
    }

    public boolean isAitPodkaInstalled() {
        return false;
    }

    /**
     * The path is the parent of the files directory plus /databases/, which is where app SQLite
     * databases normally live. Nothing here checks that the file exists.
     */
    public static File getClassicVersionDatabaseFile(Context context) {
        String dbName = "podka.sqlite";
        return new File(context.getFilesDir().getParent() + "/databases/" + dbName);
    }

    public static File getDatabaseFile(Context c) {
        String dbName = "db.db";
        return new File(c.getFilesDir().getParent() + "/databases/" + dbName);
    }

    /**
     * Subclass hook for the import. Progress text goes to the callback, and failures surface as
     * thrown exceptions.
     */
    protected abstract boolean importFromClassic(ImportCallback callback) throws Exception;
    public void startImportActivity(Activity activity) {
    }

    public interface ImportCallback {
        void progress(String message);
    }

    protected String getString(int resId) {
        return mContext.getString(resId);
    }

    protected Context getApplicationContext() {
        return mContext;
    }

    /**
     * The feed list depends on the default locale's language. "sv" gets four feeds and every other
     * language gets two. All rows go to the channel table in one bulkInsert call.
     */
    protected void subscribeDefaults() {
        ContentResolver contentResolver = mContext.getContentResolver();
        List<ContentValues> feeds = new ArrayList<>();

        switch (Locale.getDefault().getLanguage().toLowerCase()) {
            case "sv":
                addFeed("https://alexosigge.libsyn.com/rss", feeds);
                addFeed("https://api.sr.se/api/rss/pod/3966", feeds);
                addFeed("https://rss.acast.com/varvet", feeds);
                addFeed("https://feeds.megaphone.fm/stufftoblowyourmind", feeds);
                break;
            default:
                addFeed("https://feeds.megaphone.fm/stuffyoushouldknow", feeds);
                addFeed("https://feeds.megaphone.fm/stuffyoumissedinhistoryclass", feeds);
                break;
        }
        contentResolver.bulkInsert(DB.Channel.CONTENT_URI, feeds.toArray(new ContentValues[feeds.size()]));
    }

    /**
     * Each row holds only the feed link and a placeholder title taken from the need_refresh string
     * resource.
     */
    private void addFeed(String url, List<ContentValues> feeds) {
        ContentValues cv = new ContentValues();
        cv.put("ch_feedlink", url);
        cv.put("ch_title", getString(R.string.need_refresh));
        feeds.add(cv);
    }

    /**
     * GET_PROVIDERS makes the package info include provider lists. The scan returns true at the
     * first provider whose authority matches exactly. Packages without providers have a null array
     * and are skipped.
     */
    public boolean isAitPodkaClassicInstalled() {
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
        for (PackageInfo pi : packs) {
            ProviderInfo[] providers = pi.providers;
            if(providers!=null) {
                for (ProviderInfo provider : providers) {
                    if("ait.podka.database.PodcastProvider".equals(provider.authority)){
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
