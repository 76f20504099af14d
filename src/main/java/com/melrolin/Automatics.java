/*
 * Schedules background feed refreshes through WorkManager, always running RefreshWorker.
 * PowerConnectReceiver queues one charging-only refresh whenever power is connected. schedule
 * turns the stored refresh preferences into constraints and either replaces or cancels the unique
 * periodic work named periodicw. Unique work names keep repeated triggers from stacking up
 * duplicate jobs.
 */
package com.melrolin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.melrolin.settings.PrefUtils;

import java.util.concurrent.TimeUnit;

public class Automatics {
	public enum interval {onehour, twohour, eighthour, nightly, never}

	public static class PowerConnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without an external files dir the broadcast is ignored and nothing is queued.
			if (context.getExternalFilesDir(null) == null)
				return;

			if (intent == null || !Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
				return;

            Constraints constraints = new Constraints.Builder()
                .setRequiresCharging(true)
                .build();

            OneTimeWorkRequest refreshWorker =
                    new OneTimeWorkRequest.Builder(RefreshWorker.class)
                    .setConstraints(constraints)
                    .addTag("refresh")
                    .build();


            // KEEP drops this request while a unique refresh job is still pending or running, so
            // repeated plug-ins in that time enqueue nothing new.
            WorkManager.getInstance(context)
                    .beginUniqueWork("refresh", ExistingWorkPolicy.KEEP, refreshWorker)
                    .enqueue();
		}
	}

	/**
	 * Preference changes take effect only when this runs again. REPLACE cancels the existing
	 * periodicw job and enqueues a new one, so each call also restarts the period.
	 */
	public static void schedule(Context context) {
		// schedules or cancels the periodic refresh according to the preferences

		WorkManager instance = WorkManager.getInstance(context);
		Constraints.Builder builder = new Constraints.Builder();

		if (PrefUtils.getRequirePowerAuto(context))
			builder.setRequiresCharging(true);
		if (PrefUtils.getRequireBatteryAuto(context))
			builder.setRequiresBatteryNotLow(true);
		if (PrefUtils.getRequireWifiAuto(context))
			builder.setRequiredNetworkType(NetworkType.UNMETERED);
		// Device idle is required on API 23 and newer regardless of preferences, and
		// storage-not-low below is required on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			builder.setRequiresDeviceIdle(true);

		builder.setRequiresStorageNotLow(true);

		interval auto = PrefUtils.getRefreshInterval(context);

		Data inputData;
		// Each call stamps the current time into the worker input, so a replaced job carries the
		// time of the latest schedule call.
		inputData = new Data.Builder()
				.putLong("created_at", System.currentTimeMillis())
				.build();

		// The periods are onehour 1 h, twohour 2 h, eighthour 8 h and nightly 24 h, all with the
		// constraints built above.
		switch (auto){
			case onehour:
				PeriodicWorkRequest hourlyRequest;
				hourlyRequest = new PeriodicWorkRequest.Builder(RefreshWorker.class, 1, TimeUnit.HOURS)
						.setConstraints(builder.build())
						.setInputData(inputData)
						.build();
				instance.enqueueUniquePeriodicWork("periodicw",
						ExistingPeriodicWorkPolicy.REPLACE, hourlyRequest);
				break;
			case twohour:
				PeriodicWorkRequest twoHourRequest;
				twoHourRequest = new PeriodicWorkRequest.Builder(RefreshWorker.class, 2, TimeUnit.HOURS)
						.setConstraints(builder.build())
						.setInputData(inputData)
						.build();
				instance.enqueueUniquePeriodicWork("periodicw",
						ExistingPeriodicWorkPolicy.REPLACE, twoHourRequest);
				break;
			case eighthour:
				PeriodicWorkRequest eightHourRequest;
				eightHourRequest = new PeriodicWorkRequest.Builder(RefreshWorker.class, 8, TimeUnit.HOURS)
						.setConstraints(builder.build())
						.setInputData(inputData)
						.build();
				instance.enqueueUniquePeriodicWork("periodicw",
						ExistingPeriodicWorkPolicy.REPLACE, eightHourRequest);
				break;
			case nightly:
				PeriodicWorkRequest nightlyRequest;
				nightlyRequest = new PeriodicWorkRequest.Builder(RefreshWorker.class, 24, TimeUnit.HOURS)
						.setConstraints(builder.build())
						.setInputData(inputData)
						.build();
				instance.enqueueUniquePeriodicWork("periodicw",
						ExistingPeriodicWorkPolicy.REPLACE, nightlyRequest);
				break;
			case never:
				// With never, the constraints and input data built above go unused.
				instance.cancelUniqueWork("periodicw");
				break;
		}
	}
}
