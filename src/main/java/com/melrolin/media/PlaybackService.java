/*
 * Commands reach the media session from browser clients, media buttons and the notification's
 * actions, and sessionCallback hands them to the one Playback. Playback publishes its state back
 * through the session, and stateCallback reacts to it on the main looper. It starts or stops the
 * one-second tick, saves progress on pause and skip, and moves the service into or out of the
 * foreground. The tick, the callbacks and the notification share lastState, inForeground and the
 * sleep fields. onCreate builds the session before Playback and then registers for state, and
 * onDestroy undoes this in reverse.
 */
package com.melrolin.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.melrolin.R;
import com.melrolin.media.playback.Playback;

import java.util.List;

/**
 * The playback service of the live path: owns the media session and one Playback, routes the
 * session's commands to it, answers the browse tree, keeps progress saved, enforces the sleep
 * timer and shows the media notification while playing in the foreground.
 */
public class PlaybackService extends MediaBrowserServiceCompat {

    /**
     * Read by the callers that build a MediaControllerCompat; null while no service exists.
     */
    public static MediaSessionCompat.Token token;

    /**
     * Used both to create the channel on API 26 and later and by every notification built here.
     */
    private static final String CHANNEL_ID = "com_melrolin_notification_channel_playback";
    /**
     * One id serves startForeground, notify and cancel, so every update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 44;
    /**
     * With SAVE_EVERY_TICKS at 10, progress is saved about every 10 s of playing (10 × 1000 ms).
     */
    private static final long TICK_MS = 1000;
    /** Progress is saved every this many ticks while playing. */
    private static final int SAVE_EVERY_TICKS = 10;

    private MediaSessionCompat mediaSession;
    private Playback playback;
    /**
     * Set at the end of onDestroy; stateCallback ignores any state that arrives after that.
     */
    private boolean destroyed;
    private boolean inForeground;
    /**
     * The state handled last. It tells a repeated state from a change, both for notification
     * refreshes and for the single save on pause.
     */
    private int lastState = PlaybackStateCompat.STATE_NONE;
    /**
     * Never reset, so after a resume the first save can come in fewer than ten ticks.
     */
    private int ticks;
    /**
     * The Playback.sleep value that was last converted; Long.MAX_VALUE means no timer.
     */
    private long sleepSeen = Long.MAX_VALUE;
    /**
     * The end of the sleep timer on the elapsedRealtime clock, or Long.MAX_VALUE when there is
     * none.
     */
    private long sleepAt = Long.MAX_VALUE;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The sleep timer's end (a wall-clock time) is measured on the elapsed-time clock from
            // when it is first seen, so a change of the wall clock doesn't move it.
            if (Playback.sleep != sleepSeen) {
                sleepSeen = Playback.sleep;
                // For example, a timer 900,000 ms ahead of currentTimeMillis, first seen at
                // elapsedRealtime 5,000,000, gives sleepAt 5,900,000. A time already past gives a
                // value at or below now, so playback pauses on this tick.
                sleepAt = sleepSeen == Long.MAX_VALUE ? Long.MAX_VALUE
                        : SystemClock.elapsedRealtime() + (sleepSeen - System.currentTimeMillis());
            }
            if (SystemClock.elapsedRealtime() >= sleepAt) {
                // Cleared so the timer fires only once. Returning skips the repost, so ticking
                // resumes only when a new PLAYING state arrives.
                Playback.sleep = Long.MAX_VALUE;
                playback.handlePause();
                return;
            }
            playback.notifyProgress();
            // The increment comes first, so saving happens on the 10th, 20th and every later
            // multiple of ten.
            if (++ticks % SAVE_EVERY_TICKS == 0) {
                playback.saveProgress();
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, "PlaybackService");
        mediaSession.setCallback(sessionCallback);
        token = mediaSession.getSessionToken();
        setSessionToken(token);
        // Built before any client connects: its constructor publishes the first state.
        playback = new Playback(mediaSession, this, this);
        // Registered with the main-looper handler, so state callbacks run on the same thread as
        // the tick and never race with it.
        mediaSession.getController().registerCallback(stateCallback, handler);
        mediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Turns media-button intents, including the notification's actions, into session
        // callbacks. The plain start intent from startInForeground carries no key event and does
        // nothing here.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The tick is removed first so it cannot run against the Playback released below.
        handler.removeCallbacks(tick);
        // Saved while Playback still holds its position, before release.
        playback.saveProgress();
        playback.release();
        mediaSession.getController().unregisterCallback(stateCallback);
        mediaSession.release();
        destroyed = true;
        // Cleared only if it is still this session's token, so a token set by another instance
        // stays.
        if (token == mediaSession.getSessionToken()) {
            token = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root, whatever its package or hints.
        return MediaBrowserHelper.getRoot();
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        MediaBrowserHelper.loadChildren(this, parentId, result);
    }

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            playback.handlePlay();
        }

        @Override
        public void onPause() {
            playback.handlePause();
        }

        @Override
        public void onStop() {
            // Progress is saved before the current episode is stopped or replaced, here and in the
            // skip and play-from-id commands.
            playback.saveProgress();
            playback.handleStop();
        }

        @Override
        public void onRewind() {
            playback.handleRewind();
        }

        @Override
        public void onFastForward() {
            playback.handleFastForward();
        }

        @Override
        public void onSkipToNext() {
            playback.saveProgress();
            playback.handleSkipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            playback.saveProgress();
            playback.handleSkipToPrevious();
        }

        @Override
        public void onSeekTo(long pos) {
            playback.handleSeekTo(pos);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            playback.saveProgress();
            playback.handlePlayFromId(mediaId);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            playback.handleSearch(query);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Unknown actions are ignored. SKIP_NEXT, JUMP_BACK and JUMP_FORWARD do the same as
            // the standard skip, rewind and fast-forward commands.
            switch (action) {
                case "com.melrolin.SKIP_NEXT":
                    playback.saveProgress();
                    playback.handleSkipToNext();
                    break;
                case "com.melrolin.INCREASE_SPEED":
                    playback.handleIncreaseSpeed();
                    break;
                case "com.melrolin.DECREASE_SPEED":
                    playback.handleDecreaseSpeed();
                    break;
                case "com.melrolin.RESET_SPEED":
                    playback.handleResetSpeed();
                    break;
                case "com.melrolin.JUMP_BACK":
                    playback.handleRewind();
                    break;
                case "com.melrolin.JUMP_FORWARD":
                    playback.handleFastForward();
                    break;
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent key = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the press counts, so a press and its release skip once.
            if (key != null && key.getAction() == KeyEvent.ACTION_DOWN
                    && MediaButtonProcessorHelper.processKey(PlaybackService.this, playback, key)) {
                return true;
            }
            // Releases, unknown keys and keys that processKey declines go to the default handling.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    /**
     * Follows the published state: ticks and the foreground notification while playing, a saved
     * position on pause, no notification once stopped.
     */
    private final MediaControllerCompat.Callback stateCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Callbacks already queued on the handler can still arrive after onDestroy, and
            // destroyed drops them.
            if (state == null || destroyed) {
                return;
            }
            int newState = state.getState();
            // Removed on every state, so at most one tick is ever pending; only PLAYING posts it
            // again.
            handler.removeCallbacks(tick);
            switch (newState) {
                case PlaybackStateCompat.STATE_PLAYING:
                    handler.postDelayed(tick, TICK_MS);
                    // fall through
                case PlaybackStateCompat.STATE_BUFFERING:
                    // The notification is rebuilt only when the state differs from the last one,
                    // such as BUFFERING to PLAYING, not on a repeated PLAYING.
                    startInForeground(newState != lastState);
                    break;
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                    // The finished episode, before the next one replaces it.
                    playback.saveProgress();
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    // Saves once on entering PAUSED, not on every repeated PAUSED state.
                    if (lastState != PlaybackStateCompat.STATE_PAUSED) {
                        playback.saveProgress();
                    }
                    // The notification stays so that playback can be resumed from it.
                    leaveForeground(false);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_ERROR:
                    leaveForeground(true);
                    // Stops the started service; the platform keeps it alive while clients are
                    // still bound.
                    stopSelf();
                    break;
            }
            lastState = newState;
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Refreshes only while a notification is shown, that is, in the foreground or when
            // paused; after a stop, none is brought back.
            if (inForeground || lastState == PlaybackStateCompat.STATE_PAUSED) {
                notifyNotification();
            }
        }
    };

    private void startInForeground(boolean stateChanged) {
        if (!inForeground) {
            // Started as well as bound, so playback goes on when the player screens unbind.
            ContextCompat.startForegroundService(this, new Intent(this, PlaybackService.class));
            // Called right after the start so that the platform's foreground requirement for the
            // service is met.
            startForeground(NOTIFICATION_ID, buildNotification());
            inForeground = true;
        } else if (stateChanged) {
            notifyNotification();
        }
    }

    private void leaveForeground(boolean removeNotification) {
        if (inForeground) {
            // Passing false leaves the notification shown after the service leaves the foreground.
            stopForeground(removeNotification);
            inForeground = false;
        }
        // Cancelled even when not in the foreground, which also removes a notification left over
        // from a pause.
        if (removeNotification) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        } else {
            // Reposted so that the play button replaces pause.
            notifyNotification();
        }
    }

    private void notifyNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every build; creating a channel with an existing id adds
            // no second channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_playback), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        PlaybackStateCompat state = controller.getPlaybackState();
        // Buffering counts as playing, so the button offers pause while loading.
        boolean playing = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING);

        // Swiping the notification away sends a stop media button, which comes back through
        // onStartCommand.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon_notification_logo_new)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
        if (metadata != null) {
            builder.setContentTitle(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setContentText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .setLargeIcon(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        }
        // When there is no launch intent, the notification gets no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE is required for pending intents on API 31 and later.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        builder.addAction(R.drawable.ic_aa_jump_back, getString(R.string.action_rewind),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_REWIND));
        builder.addAction(playing ? R.drawable.ic_pause_with_circle : R.drawable.ic_play_with_circle,
                getString(playing ? R.string.action_pause : R.string.action_play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        builder.addAction(R.drawable.ic_aa_jump_forward, getString(R.string.action_forward),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_FAST_FORWARD));
        // Indexes 0, 1 and 2 are the actions in the order added: rewind, play or pause, and
        // forward.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(token)
                .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }
}
