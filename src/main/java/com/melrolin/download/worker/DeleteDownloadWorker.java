/*
 * Schedules the deletion of one episode's download as one-time WorkManager work. When the work
 * runs, it is passed to ServiceDownload as a start intent. enqueue stores the episode id in the
 * work's input data, and doWork reads it back and sends it with a delete flag, without waiting for
 * the service to act.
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
 * Hands the deletion of one downloaded episode to ServiceDownload from background work
 * (auto-delete after playing).
 */
public class DeleteDownloadWorker extends Worker {
    private static final String KEY_ID = "id";

    public DeleteDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue(Context context, long epId) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DeleteDownloadWorker.class)
                .setInputData(new Data.Builder().putLong(KEY_ID, epId).build())
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Intent i = new Intent(getApplicationContext(), ServiceDownload.class);
        i.putExtra("delete", true);
        // An id of -1 is sent when the input lacks the key, which enqueue always sets.
        i.putExtra("id", getInputData().getLong(KEY_ID, -1));
        ContextCompat.startForegroundService(getApplicationContext(), i);
        // The work reports success as soon as the intent is sent, so WorkManager never retries it,
        // whatever the service then does.
        return Result.success();
    }
}
