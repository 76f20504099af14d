/*
 * Requests audio focus for a Playback and pauses or resumes it as focus changes. requestFocus
 * picks the framework call by API level, clears any pending resume and records whether focus was
 * granted. One shared listener handles later changes. It pauses on any loss, marks a resume only
 * for a transient loss that stopped active playback, and restarts playback when focus returns.
 * granted mirrors the last known state and is cleared by abandonAudioFocus.
 */
package com.melrolin.media.playback;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class AudioFocusManager {
    private AudioManager audioManager;
    private Playback playback;
    /**
     * Set only when a transient loss paused active playback; cleared once that resume happens or
     * by a new requestFocus.
     */
    private boolean resumeOnFocusGain;
    private boolean granted;
    private AudioAttributes playbackAttributes;
    private AudioFocusRequest.Builder audioFocusRequestBuilder;

    /**
     * Registered with every request path, so the pause and resume rules are the same on all API
     * levels.
     */
    private final AudioManager.OnAudioFocusChangeListener onAudioFocusChangedListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Playback restarts only if a transient loss paused it and nothing has started it
                // since.
                if (resumeOnFocusGain && !playback.isPlaying()) {
                    playback.handlePlay();
                    resumeOnFocusGain = false;
                }
                granted = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss also pauses a player that is only prepared, and it schedules no
                // resume.
                if (playback.isPlaying() || playback.isPrepared()) {
                    playback.handlePause();
                }
                granted = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Ducking is handled like a transient loss: playback pauses and does not turn down
                // its volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (playback.isPlaying()) {
                    playback.handlePause();
                    resumeOnFocusGain = true;
                }
                granted = false;
                break;
        }
    };

    public AudioFocusManager(AudioManager audioManager, Playback playback) {
        this.audioManager = audioManager;
        this.playback = playback;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private int requestFocusApi21(){
        // Below API 26 the stream-based request is used regardless of the Lollipop annotation.
        return requestFocusApi8();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private int requestFocusApi26() {
        playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        // Delayed gain is off, so the request is either granted or failed at once;
        // setWillPauseWhenDucked(true) sends duck events to the listener instead of letting the
        // system lower volume.
        audioFocusRequestBuilder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(onAudioFocusChangedListener);

        return audioManager.requestAudioFocus(audioFocusRequestBuilder.build());
    }

    private int requestFocusApi8() {
        return audioManager.requestAudioFocus(onAudioFocusChangedListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public void abandonAudioFocus(){
        audioManager.abandonAudioFocus(onAudioFocusChangedListener);
        // granted is cleared at once, without waiting for a listener callback.
        granted = false;
    }

    public boolean hasGrantedFocus() {
        return granted;
    }

    public boolean requestFocus() {
        // Cleared first so a resume left over from an earlier transient loss cannot fire after a
        // fresh request.
        resumeOnFocusGain = false;
        int result = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result = requestFocusApi21();
        } else {
            result = requestFocusApi26();
        }
        // Any result other than GRANTED counts as not granted.
        granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return granted;
    }
}
