/*
 * Holds one process-wide set of executors, created when the class loads. The disk executor uses a
 * single thread, so its tasks run one at a time in the order they were submitted. The main-thread
 * executor posts to the main Looper, and fixed pools are cached by size.
 */
package com.melrolin.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executors: one background thread for disk work, the main thread, and fixed pools by size.
 */
public class AppExecutors {

	private static final AppExecutors INSTANCE = new AppExecutors();

	private final Executor diskIO = Executors.newSingleThreadExecutor();
	private final Executor mainThread = new MainThreadExecutor();
	private final Map<Integer, ExecutorService> threads = new HashMap<>();

	public static AppExecutors getInstance() {
		return INSTANCE;
	}

	public Executor getDiskIO() {
		return diskIO;
	}

	public Executor getMainThread() {
		return mainThread;
	}

	/**
	 * @return a shared pool of n threads (the same pool for each n)
	 */
	public synchronized ExecutorService getThreads(int n) {
		// Synchronized so that callers asking for the same size share one pool. Pools stay in the
		// map for the life of the process, and this class never shuts them down.
		ExecutorService pool = threads.get(n);
		if (pool == null) {
			pool = Executors.newFixedThreadPool(n);
			threads.put(n, pool);
		}
		return pool;
	}

	private static class MainThreadExecutor implements Executor {
		private final Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(@NonNull Runnable command) {
			handler.post(command);
		}
	}
}
