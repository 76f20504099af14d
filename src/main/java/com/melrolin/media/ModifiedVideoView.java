/*
 * Wraps start and pause so that each call first runs VideoView's own behaviour and then notifies
 * the single listener, if one is set.
 */
package com.melrolin.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when playback is started or paused (also from the media
 * controller's buttons).
 */
public class ModifiedVideoView extends VideoView {

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }

    /**
     * Only one listener is kept at a time: setting another replaces it, and null turns the
     * notifications off.
     */
    private PlayPauseListener mListener;

    public ModifiedVideoView(Context context) {
        super(context);
    }

    public ModifiedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModifiedVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (mListener != null) {
            // This fires on every start call, whether or not playback actually begins.
            mListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null) {
            mListener.onPause();
        }
    }
}
