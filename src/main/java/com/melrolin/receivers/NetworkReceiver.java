/*
 * Turns each connectivity broadcast into two EventBus events, one posted at once and one posted
 * later through a Handler on the main looper.
 */
package com.melrolin.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.melrolin.utils.Events;

import de.greenrobot.event.EventBus;

/**
 * Connectivity changes: posts NetworkStateChanged at once and NetworkStateChangedDelayed a few
 * seconds later, when the new network has settled (paused downloads resume on the latter).
 */
public class NetworkReceiver extends BroadcastReceiver {

	private static final long DELAY_MS = 5000;

	/**
	 * The handler and runnable are instance fields, so the merging in onReceive works per receiver
	 * instance.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayed = () -> EventBus.getDefault().post(new Events.NetworkStateChangedDelayed());

	@Override
	public void onReceive(Context context, Intent intent) {
		EventBus.getDefault().post(new Events.NetworkStateChanged());
		// Several changes in a row give one delayed event.
		handler.removeCallbacks(delayed);
		// Three changes two seconds apart give a single delayed event, five seconds after the last
		// change.
		handler.postDelayed(delayed, DELAY_MS);
	}
}
