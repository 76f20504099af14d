/*
 * Cleans app storage in one WorkManager job. It makes sure .nomedia marker files exist in the
 * external cache and download directories, deletes downloaded files that map to no episode, and
 * deletes cache files whose names match no channel image. The kept cache names are each image
 * URL's hashCode plus ".png", the scheme RefreshWorker reads. enqueueWork schedules one run, and
 * doWork reports success after maintenance, while a RuntimeException from the download check
 * escapes doWork.
 */
package com.melrolin;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ServiceMaintenance extends Worker {
    private static final String NOMEDIAFILE = ".nomedia";


    public ServiceMaintenance(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueWork(@NonNull Context context) {
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(ServiceMaintenance.class)
                .build();
        WorkManager.getInstance(context).enqueue(worker);
    }

    private void maintenance() {
        long now = System.currentTimeMillis();


        File noMediaFile;
        // getExternalCacheDir returns null when shared storage is unavailable, and then no marker
        // is made there.
        if (getApplicationContext().getExternalCacheDir() != null) {
            noMediaFile = new File(getApplicationContext().getExternalCacheDir(), NOMEDIAFILE);
            if (!noMediaFile.exists())
                try {
                    // A failed create is ignored and the run goes on without the marker.
                    noMediaFile.createNewFile();
                } catch (IOException e) { /* ignore */}
        }

        File[] existingFiles = null;
        if (App.getInstance().getDownloadDir() != null) {
            // The filter leaves out the marker, so it is never checked or deleted below.
            existingFiles = App.getInstance().getDownloadDir().listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {

                    return !name.equals(NOMEDIAFILE);
                }
            });
        }

        // listFiles returns null for a missing or unreadable directory, which skips the whole
        // download step.
        if (null != existingFiles) {
            noMediaFile = new File(App.getInstance().getDownloadDir(), NOMEDIAFILE);
            if (!noMediaFile.exists())
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) { /* ignore */}
            for (File file : existingFiles) {
                // Any listed file whose parent is not MelrolinDownloads throws. The worker then
                // fails before the cache cleanup below.
                if (file.getParentFile().getName().equals(App.DOWNLOAD_SUBDIR)) {
                    // -1 means the name maps to no episode, so the file is deleted, while mapped
                    // files stay.
                    boolean unmappedFile = Misc.mapFiletoID(getApplicationContext(), file.getName()) == -1;
                    if (unmappedFile) {
                        file.delete();
                    }

                } else {
                    throw new RuntimeException("Unknown error. Try reinstall the app."
                            + this.getClass().getName());
                }
            }
        }

        existingFiles = null;
        // Listed without a filter, so the marker survives only through filesToKeep.
        if (getApplicationContext().getExternalCacheDir() != null)
            existingFiles = getApplicationContext().getExternalCacheDir().listFiles();
        Set<String> filesToKeep = new HashSet<>();
        filesToKeep.add(NOMEDIAFILE);
        // Only ch_imageurl is projected, so getString(0) reads it.
        Cursor allFeeds = getApplicationContext().getContentResolver().query(DB.Channel.CONTENT_URI,
                new String[]{"ch_imageurl"}, null, null, null);
        if (null != allFeeds) {
            while (allFeeds.moveToNext()) {
                String url = allFeeds.getString(0);
                if (TextUtils.isEmpty(url)) continue;
                int hashCode = url.hashCode();
                String mediaFileName = hashCode + ".png";
                filesToKeep.add(mediaFileName);
            }
        }
        if (null != allFeeds) allFeeds.close();
        // Anything in the cache whose name is not in the set is deleted, including files
        // RefreshWorker did not create.
        if (null != existingFiles) for (File file : existingFiles) {
            if (!filesToKeep.contains(file.getName())) {
                file.delete();
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        maintenance();
        return Result.success();
    }
}
