/*
 * Drives audio playback for a media session. Controller commands arrive through the handle
 * methods, and TrackLoader resolves each track off the main thread and hands it to prepareAndPlay.
 * The player's prepared, buffering, seek, completion and error callbacks then feed back into the
 * session. Every state change goes through updateState, which stamps the session state with the
 * current position and speed, while updateMetadata publishes the track held in the static
 * songinfo. The isPrepared flag gates seeking, pausing and resuming; it turns true only in
 * onPrepared after audio focus is granted, and false on stop or error. Speed lives in default
 * shared preferences, so it carries across tracks and player instances.
 */
package com.melrolin.media.playback;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnSeekCompletionListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.mp3.Mp3Extractor;

import com.melrolin.CommonMethods;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.SongInfo;
import com.melrolin.settings.PrefUtils;
import com.melrolin.subscriptionsengine.SubscriptionsEngineHelper;
import com.melrolin.utils.AutoSearchEngine;
import com.melrolin.utils.Events;

public class Playback implements OnErrorListener, OnBufferUpdateListener, OnCompletionListener, OnPreparedListener, OnSeekCompletionListener  {
    private static final String PREFS_PLAYBACK_SPEED = "playback_speed";
    private static final String TAG = "Playback";

    /**
     * Bounds for speed stepping: increasing at the maximum or decreasing at the minimum both reset
     * to 1.0, and every published or applied speed is capped at the maximum.
     */
    public static final float PLAYBACK_SPEED_MIN = 1.0f;
    public static final float PLAYBACK_SPEED_MAX = 3.0f;

    /**
     * Set to -1 when auto-deletion of a finished episode starts, and to the episode id once
     * deletion is confirmed, followed by a change notification on the episode URI.
     */
    public static long sWillBeDeleted;
    public static long sleep = Long.MAX_VALUE;

    /**
     * The loaded track is static, so every Playback instance shares it and currentId can read it
     * without an instance; it returns -1 while it is null.
     */
    public static SongInfo songinfo;


    private final AudioManager audioManager;

    private final MediaSessionCompat mediaSession;
    private final Context context;
    private AudioFocusManager audiofocusManager;
    private PlaybackService playbackService;
    private TrackSaver trackSaver;
    private AudioPlayer player;

    /**
     * Last buffer percent reported, so onBufferingUpdate acts only when the value changes.
     */
    private int buffer = 0;

    private PlaybackStateCompat.Builder stateBuilder;
    private MediaMetadataCompat.Builder metadataBuilder;

    /**
     * While false, seek, rewind, pause and progress saving do nothing, and fast forward or play
     * load a track instead.
     */
    private boolean isPrepared;

    public static boolean canDecreaseSpeed(final Context c) {
        return getPlaybackSpeed(c) > PLAYBACK_SPEED_MIN;
    }

    public static boolean canIncreaseSpeed(final Context c) {
        return getPlaybackSpeed(c) < PLAYBACK_SPEED_MAX;
    }

    public static long currentId() {
        return songinfo != null ? songinfo.id : -1;
    }
    private void debugLog(final String message) {
    }
    /**
     * Falls back to 1.0 when nothing is stored; the value is not clamped here, so callers cap it
     * at the maximum themselves.
     */
    public static float getPlaybackSpeed(final Context c) {
        final SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(c);
        return sp.getFloat(PREFS_PLAYBACK_SPEED, 1.0f);
    }
    /**
     * Returns true without asking the system when the audio-focus-misbehave preference is set. On
     * refusal it publishes an error state and metadata, so controllers can show why playback did
     * not start.
     */
    private boolean requestFocus() {
        debugLog("requesting audio focus");
        if (PrefUtils.getAudioFocusMisbehave(context)) {
            return true;
        }
        if (!audiofocusManager.requestFocus()) {
            stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, "can't get audio focus");
            updateState(PlaybackStateCompat.STATE_ERROR);
            updateMetadata();
            return false;
        } else {
            debugLog("success");
            return true;
        }
    }

    /**
     * Applies the speed to a live player, persists it, then republishes the current state so
     * controllers see the new rate; the constructor's initial state guarantees there is a state to
     * read back.
     */
    private void setSpeed(float speed) {
        debugLog("setSpeed: " + speed);

        if(player != null) {
            player.setPlaybackSpeed(speed);
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putFloat(PREFS_PLAYBACK_SPEED, speed).apply();

        updateState(mediaSession.getController().getPlaybackState().getState());
    }

    @SuppressLint("WrongConstant")
    private void updateMetadata() {
        debugLog("updateMetadata");

        if(mediaSession == null || songinfo == null) {
            return;
        }

        // The builder is reused across tracks and each key is overwritten here; duration stays 0
        // until a player exists.
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songinfo.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songinfo.title)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player != null ? player.getDuration(): 0)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, songinfo.bitmap)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, songinfo.imageUrl)
                .putString("isstream", songinfo.isStream ? "true" : "false");

        mediaSession.setMetadata(metadataBuilder.build());
    }

    public void handleDecreaseSpeed() {
        debugLog("handleDecreaseSpeed");

        final float currentSpeed = getPlaybackSpeed(context);
        if (currentSpeed <= PLAYBACK_SPEED_MIN) {
            handleResetSpeed();
        } else {
            setSpeed(currentSpeed - 0.2f);
        }
    }

    public void handleFastForward() {
        debugLog("handleFastForward");

        // Without a prepared player, fast forward starts playback instead of seeking; the skip
        // amount comes from preferences.
        if (player != null && isPrepared) {
            player.seekTo(player.getCurrentPosition() + PrefUtils.getFwdSkipAmount(context));
        } else {
            handlePlay();
        }
    }

    public void handleIncreaseSpeed() {
        debugLog("handleIncreaseSpeed");

        // Example: 1.0 steps to 1.2, 1.4 and so on; once the stored value reaches 3.0 or more, the
        // next press resets to 1.0, so the control cycles.
        final float currentSpeed = getPlaybackSpeed(context);
        if (currentSpeed >= PLAYBACK_SPEED_MAX) {
            handleResetSpeed();
        } else {
            setSpeed(currentSpeed + 0.2f);
        }
    }

    public void handlePause() {
        debugLog("handlePause");

        if (player != null && isPrepared) {
            updateState(PlaybackStateCompat.STATE_PAUSED);
            player.pause();
        }
    }

    public void handlePlay() {
        debugLog("handlePlay");

        // Playback is refused if focus is denied or the service is gone; in the first case
        // requestFocus has already published an error.
        if (!requestFocus() || playbackService.isDestroyed()) {
            debugLog("handlePlay - return");
            return;
        }

        if (player != null && isPrepared) {
            debugLog("handlePlay: prepared - play");
            player.start();
            updateState(PlaybackStateCompat.STATE_PLAYING);
        } else {
            debugLog("handlePlay: new track");
            // A null id with direction 0 makes TrackLoader load the last played episode, with its
            // position restored from the database.
            final TrackLoader trackLoader = new TrackLoader((Long) null, 0, this, context);
            trackLoader.execute();
        }
    }

    public void handlePlayFromId(String mediaId) {
        debugLog("handlePlayFromId");

        // Long.valueOf throws NumberFormatException for an id that is not a decimal number.
        Long id = Long.valueOf(mediaId);
        final TrackLoader trackLoader = new TrackLoader(id, 0, this, context);
        trackLoader.execute();
    }

    public void handleResetSpeed() {
        debugLog("handleResetSpeed");

        setSpeed(PLAYBACK_SPEED_MIN);
    }

    public void handleRewind() {
        debugLog("handleRewind");

        // Unlike fast forward, rewind does nothing when no prepared player exists.
        if (player != null && isPrepared) {
            player.seekTo(player.getCurrentPosition() - PrefUtils.getRwdSkipAmount(context));
        }
    }

    public void handleSearch(String query) {
        new AutoSearchEngine(context, mediaSession.getController()).performSearch(query);
    }

    public void handleSeekTo(long position) {
        debugLog("handleSeekTo");

        if (player != null && isPrepared) {
            player.seekTo(position);
        }
    }

    public void handleSkipToNext() {
        debugLog("handleSkipToNext");

        // Needs a loaded track with an id; when no neighbour exists, TrackLoader resolves the
        // state through invalidatePlayPauseIfBuffering.
        if (songinfo != null && songinfo.id != null) {
            TrackLoader trackLoader = new TrackLoader(songinfo, TrackLoader.JUMP_TO_NEXT, this, context);
            trackLoader.execute();
        }
    }

    public void handleSkipToPrevious() {
        debugLog("handleSkipToPrevious");

        if (songinfo != null && songinfo.id != null) {
            TrackLoader trackLoader = new TrackLoader(songinfo, TrackLoader.JUMP_TO_PREVIOUS, this, context);
            trackLoader.execute();
        }
    }

    public void handleStop() {
        debugLog("handleStop");

        // Stopped is published first, and clearing isPrepared makes the next play request load a
        // track again rather than resume.
        updateState(PlaybackStateCompat.STATE_STOPPED);
        if(player != null) {
            isPrepared = false;
            player.stop();
            audiofocusManager.abandonAudioFocus();
        }
    }

    // ignore eventual playpause during buffering and
    // invalidate them if playback is already running again
    public void invalidatePlayPauseIfBuffering() {
        if(mediaSession.getController().getPlaybackState() == null) {
            return;
        }

        int state = mediaSession.getController().getPlaybackState().getState();
        // Only a buffering state with a prepared player is rewritten, to playing or paused
        // according to the player; any other state is left as it is.
        if (player != null && isPrepared &&
                PlaybackStateCompat.STATE_BUFFERING == state) {
            if (player.isPlaying()) {
                updateState(PlaybackStateCompat.STATE_PLAYING);
            } else {
                updateState(PlaybackStateCompat.STATE_PAUSED);
            }
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
    public boolean isPrepared() {
        return isPrepared;
    }
    public void notifyProgress() {
        // Republishing the same state refreshes the position stamp while audio runs.
        if (player != null && isPrepared && player.isPlaying()) {
            updateState(mediaSession.getController().getPlaybackState().getState());
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Only streams report buffering, and only after preparation and on a changed value. The
        // percent itself is stored as the buffered position, and buffering is shown only when the
        // session is not already playing.
        if (buffer != percent && isPrepared && songinfo != null && songinfo.isStream) {
            stateBuilder.setBufferedPosition(percent);
            if (mediaSession.getController().getPlaybackState() != null) {
                if (PlaybackStateCompat.STATE_PLAYING != mediaSession.getController().getPlaybackState().getState()) {
                    updateState(PlaybackStateCompat.STATE_BUFFERING);
                }
            }
            debugLog("onBufferingUpdate: buffering update " + percent);
        }
        buffer = percent;
    }

    @Override
    public void onCompletion() {
        debugLog("onCompletion");

        // Downloaded episodes may be auto-deleted after playing; streams never go to deletion.
        if(songinfo != null && !songinfo.isStream) {
            CommonMethods.autoDeletePlayedEpisode(context, songinfo.id, new CommonMethods.AutoDeletePlayedEpisodeCallback() {
                @Override
                public void deletionStarted() {
                    sWillBeDeleted = -1;
                }

                @Override
                public void willBeDeleted(boolean deletionStarted, long id) {
                    if (deletionStarted) {
                        sWillBeDeleted = id;
                        context.getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
                    }
                }
            });
        }

        // With continuous play, a skipping state is published before loading the next track; if
        // none exists, the state resolves through invalidatePlayPauseIfBuffering rather than
        // stopping.
        if (PrefUtils.getContinuousPlay(context)) {
            updateState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
            handleSkipToNext();
        } else {
            handleStop();
        }
    }

    @Override
    public boolean onError(Exception e) {
        debugLog("onError: " + e.getMessage());

        // Clearing isPrepared makes the next play request load the track again.
        isPrepared = false;
        stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, e.getMessage());
        updateState(PlaybackStateCompat.STATE_ERROR);

        return true;
    }

    @Override
    public void onPrepared() {
        debugLog("onPrepared");

        // Without focus the track stays unprepared and playback does not start.
        if(!requestFocus()) {
            debugLog("onPrepared: missing focus - return");
            return;
        }
        isPrepared = true;

        updateState(PlaybackStateCompat.STATE_PAUSED);
        // Duration in milliseconds is truncated to int and stored on the shared track, then the
        // episode URI is notified so lists refresh.
        songinfo.duration = (int)player.getDuration();
        final int position = songinfo.position;

        context.getContentResolver().notifyChange(DB.Episode.CONTENT_URI, null);
        float speed = getPlaybackSpeed(context);
        if (speed > PLAYBACK_SPEED_MAX) {
            speed = PLAYBACK_SPEED_MAX;
        }
        player.start();

        player.setPlaybackSpeed(speed);
        int totalduration = (int)player.getDuration();
        // Resumes from the saved position unless it is zero or within 7000 ms of the end. Example:
        // duration 600000 with position 595000 leaves 5000, so no seek is made; with duration -1 a
        // non-zero saved position is always used.
        if (position != 0 && (totalduration == -1 || totalduration - position > 7000)) {
            player.seekTo(position);
        }

        updateMetadata();
        updateState(PlaybackStateCompat.STATE_PLAYING);

        Events.PlaybackStarted event = new Events.PlaybackStarted(songinfo.id);
        de.greenrobot.event.EventBus.getDefault().post(event);
        SubscriptionsEngineHelper.actionPlay();
    }

    @Override
    public void onSeekComplete() {
        debugLog("onSeekComplete");
        // A seek while paused leaves the player paused.
        updateState(player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
    }

    public void prepareAndPlay(@Nullable SongInfo songinfo) {
        StringBuilder sb = new StringBuilder("prepareAndPlay: ");
        if(songinfo != null) {
            sb.append("SongInfo: ").append(songinfo.toString());
        }
        if(player != null) {
            sb.append(", Player: ").append(player.toString());
        }
        sb.append(", ServiceDestroyed? ").append(playbackService.isDestroyed());
        debugLog(sb.toString());

        // A destroyed service only gets a stopped state and nothing is loaded.
        if(playbackService.isDestroyed()) {
            updateState(PlaybackStateCompat.STATE_STOPPED);
            debugLog("prepareAndPlay: service destroyed - return");
            return;
        }

        // The parameter shadows the static field here, so on a null track updateMetadata
        // republishes whatever track was set before, if any.
        if(songinfo == null) {
            stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, "no track");
            updateState(PlaybackStateCompat.STATE_ERROR);
            updateMetadata();
            debugLog("prepareAndPlay: no song info - return");
            return;
        }

        // Assigns the static field, which makes the new track visible to currentId and
        // updateMetadata.
        this.songinfo = songinfo;
        updateMetadata();

        // The player is created once with this object as every listener; later tracks reuse it
        // after reset.
        if (player != null) {
            player.reset();
        } else {
            player = new AudioPlayer(context);
            player.setWakeLevel(PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompletionListener(this);
            player.setOnBufferUpdateListener(this);
        }

        Uri mp3Uri;
        // Streams play from their URL, while local files use their path passed through Uri.encode.
        if(songinfo.isStream) {
            mp3Uri = Uri.parse(songinfo.url);
        } else {
            mp3Uri = Uri.parse(Uri.encode(songinfo.filePath));
        }

        // HTTP connects and reads time out after 8000 ms, and redirects between http and https are
        // followed.
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("Sample Audio App - Android")
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true);

        // Constant-bitrate seeking lets MP3 files without a seek index still seek, by estimating
        // byte offsets from the bitrate.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_CONSTANT_BITRATE_SEEKING);

        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context, httpDataSourceFactory), extractorsFactory).createMediaSource(MediaItem.fromUri(mp3Uri));
        player.setMedia(mediaSource);

        debugLog("prepareAndPlay: prepare async: " + mediaSource.toString());
        // Buffering shows until onPrepared publishes paused and then playing.
        updateState(PlaybackStateCompat.STATE_BUFFERING);

        player.setOnSeekCompletionListener(this);
    }
    /**
     * Audio focus is abandoned even when no player was ever created.
     */
    public void release() {
        debugLog("release");

        audiofocusManager.abandonAudioFocus();
        if(player != null) {
            player.release();
        }
    }
    /**
     * Skipped until prepared; TrackSaver does the write on a background executor and also records
     * this episode as last played.
     */
    public void saveProgress() {
        if(player != null && isPrepared) {
            trackSaver.save(songinfo.id, player.getCurrentPosition(), player.getDuration());
        }
    }

    /**
     * Position is 0 while unprepared. Speed is the player's live rate only while playing,
     * otherwise the stored preference, and is capped at the maximum.
     */
    public void updateState(int state) {
        debugLog("updateState: " + state);
        long position = 0;
        float speed;

        if (isPrepared && player != null) {
            position = player.getCurrentPosition();
        }

        if (isPrepared && player != null && player.isPlaying()) {
            speed = player.getPlaybackSpeed();
        } else {
            speed = getPlaybackSpeed(context);
        }

        if (speed > PLAYBACK_SPEED_MAX) {
            speed = PLAYBACK_SPEED_MAX;
        }

        // The builder keeps the actions, custom actions and buffered position set elsewhere, so
        // each publish carries them along.
        stateBuilder.setState(state, position, speed);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    public Playback(MediaSessionCompat mediaSession, Context c, PlaybackService playbackService) {
        this.mediaSession = mediaSession;
        context = c;
        audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        this.playbackService = playbackService;
        this.trackSaver = new TrackSaver(c);
        this.audiofocusManager = new AudioFocusManager(audioManager, this);

        // Transport actions advertised to controllers; the two custom actions below add jump back
        // and jump forward buttons with localized labels.
        this.stateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
        );
        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.melrolin.JUMP_BACK",
                            context.getResources().getString(R.string.action_rewind),
                            R.drawable.ic_aa_jump_back) .build());

        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.melrolin.JUMP_FORWARD",
                            context.getResources().getString(R.string.action_forward),
                            R.drawable.ic_aa_jump_forward) .build());
        // Publishes an initial state, so later reads of the session state in setSpeed and
        // notifyProgress find one.
        mediaSession.setPlaybackState(stateBuilder.build());
        metadataBuilder = new MediaMetadataCompat.Builder();
    }
}
