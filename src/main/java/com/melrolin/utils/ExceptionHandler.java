/*
 * Acts as a process-wide uncaught exception handler. It writes the crash time into the app
 * preferences, then chains to the handler it replaced.
 */
package com.melrolin.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.melrolin.App;
import com.melrolin.Preferences;

/**
 * Records the time of an uncaught exception (the rating prompt waits after a crash), then hands
 * the exception to the handler that was installed before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous;
	private final Context context;

	public ExceptionHandler(Thread.UncaughtExceptionHandler previous, Context context) {
		this.previous = previous;
		// Keeps the application context, so a handler that lives as long as the process holds no
		// activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@Override
	public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
		// Any failure while saving is swallowed, so the earlier handler still receives the
		// exception.
		try {
			// commit, not apply: the process is about to die.
			App.getSharedPreferences(context).edit()
					.putLong(Preferences.KEY_LAST_APP_CRASH_TIMESTAMP, System.currentTimeMillis())
					.commit();
		} catch (Throwable ignored) {
		}
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}
}
