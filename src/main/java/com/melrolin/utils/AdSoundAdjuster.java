/*
 * Keeps one process-wide instance that mutes and unmutes the music stream. mMuted records whether
 * this instance did the muting, so repeated calls do nothing and restoreSettings only unmutes what
 * setMuted muted.
 */
package com.melrolin.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Mutes the media stream while a full-screen ad plays and restores it afterwards.
 */
public class AdSoundAdjuster {

	private static AdSoundAdjuster sInstance;

	private final AudioManager mAudioManager;
	private boolean mMuted;

	private AdSoundAdjuster(Context context) {
		// Uses the application context, so the singleton never keeps an Activity alive.
		mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public static synchronized AdSoundAdjuster getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdSoundAdjuster(context);
		}
		return sInstance;
	}

	public synchronized void setMuted() {
		// A null AudioManager leaves both methods doing nothing and leaves mMuted false.
		if (!mMuted && mAudioManager != null) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
			mMuted = true;
		}
	}

	public synchronized void restoreSettings() {
		if (mMuted && mAudioManager != null) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
			mMuted = false;
		}
	}
}
