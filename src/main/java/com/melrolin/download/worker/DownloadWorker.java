/*
 * Schedules one episode's download as one-time WorkManager work and, when the work runs, passes it
 * to ServiceDownload as a start intent. enqueue puts the id, and whether the download is
 * automatic, into the work's input data. doWork copies both into the intent along with a download
 * flag.
 */
package com.melrolin.download.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melrolin.download.ServiceDownload;

/**
 * Hands one episode to ServiceDownload from background work (auto-download after a refresh).
 */
public class DownloadWorker extends Worker {
    private static final String KEY_ID = "id";
    private static final String KEY_AUTOMATIC = "automatic";

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue(Context context, long id, boolean automatic) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(new Data.Builder()
                        .putLong(KEY_ID, id)
                        .putBoolean(KEY_AUTOMATIC, automatic).build())
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Intent i = new Intent(getApplicationContext(), ServiceDownload.class);
        // The defaults of -1 and false apply only when the input lacks a key, and enqueue always
        // sets both keys.
        i.putExtra("id", getInputData().getLong(KEY_ID, -1));
        i.putExtra("download", true);
        i.putExtra("automatic", getInputData().getBoolean(KEY_AUTOMATIC, false));
        ContextCompat.startForegroundService(getApplicationContext(), i);
        // The work reports success as soon as the intent is sent, so it is never retried.
        return Result.success();
    }
}
