/*
 * Plays episode audio as a started service that is driven by action-string intents from
 * RemoteControl's receivers, from the notification buttons and from other callers; onStartCommand
 * sends each action to a player method. A PeriodicTick runs onTick every second on a scheduler
 * thread. Each tick copies the player position into the current episode, enforces the sleep timer
 * and the 65-minute idle shutdown, starts a pending flattr after a minute of play, and saves
 * progress once a minute. isLoaded needs both currentEpisode and player to be set, and the UI
 * learns of changes from local "updp" broadcasts and the ongoing notification. onCreate sets up
 * the receivers, wifi lock and scheduler that onDestroy tears down again.
 */
package com.melrolin.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ca;
import android.support.v4.app.cb;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.melrolin.Melrolin;
import com.melrolin.Preferences;
import com.melrolin.R;
import com.melrolin.database.EpisodeContract;
import com.melrolin.flattr.FlattrIntentService;
import com.melrolin.utils.PowerHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceAudio2 extends Service {

    /**
     * Long.MAX_VALUE means no timer is set; onTick compares this with the current time, and
     * stopWithMessage and onDestroy put it back to Long.MAX_VALUE.
     */
    public static long sleepTimerEnd = Long.MAX_VALUE;  //stores the time when the sleep timer must stop the player
    public static long currentEpisodeId = -1; // id of the current episode
    public static float playbackSpeed = 1.0f;  // current playback speed
    public static long savedPosition = -1;

    Bitmap artwork;
    /**
     * Null until initPlayer first creates it; after that it is reset and reused for each episode,
     * and it is released only in onDestroy.
     */
    AudioPlayer player;
    private WifiManager.WifiLock wifiLock;
    private LocalBroadcastManager localBroadcast;
    Handler handler;
    Episode currentEpisode;
    SharedPreferences prefs;
    private ScheduledExecutorService scheduler;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private ComponentName mediaButtonReceiver;
    private RemoteControlClient remoteClient;


    private final String speedPrefKey = "playback_speed";

    boolean focusLost = false;
    /**
     * Set only by pauseForFocusLoss when it actually paused playback; resetFlags clears it on each
     * initPlayer and startPlayback.
     */
    boolean pausedForFocus = false;
    /**
     * Set true in onDestroy and false again at the start of each onStartCommand.
     */
    boolean destroyed = false;


    private boolean remoteControlled;  // true if we were started by a remote controller (bluetooth or headphone key)

    /**
     * These two hold Long.MAX_VALUE when unset, and at most one of them holds a real time:
     * startPlayback sets the play time and clears the pause time, and pausePlayback does the
     * reverse.
     */
    long playStartTime = Long.MAX_VALUE;
    long pauseStartTime = Long.MAX_VALUE;

    /**
     * Stays -1 until the first tick after a minute of play; initPlayer resets it for each new
     * episode.
     */
    private long lastSaveTime = -1L;
    private final long saveInterval = 1L * 60L * 1000L; // save stream progress in db every 1 minute of play time


    /**
     * One instance is kept because abandonAudioFocus must be given the same listener that
     * requestAudioFocus was given.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioFocusListener(this);
    private final BroadcastReceiver headsetReceiver = new HeadsetPlugReceiver(this);


    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service can't be bound; it is only started with intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so the handler posts to the main
        // looper.
        handler = new Handler();
        // enable the network state receiver while the service is running
        getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(), RemoteControl.NetState.class),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);

        // periodic tick every second
        scheduler = Executors.newScheduledThreadPool(1);
        // The first tick comes after 500 ms and then one comes every 1000 ms, on a single
        // scheduler thread, so ticks never overlap.
        scheduler.scheduleAtFixedRate(new PeriodicTick(this), 500, 1000, TimeUnit.MILLISECONDS);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The lock is only created here; loadEpisode acquires it for streamed episodes and
        // releases it for local ones.
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "wlock");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        localBroadcast = LocalBroadcastManager.getInstance(getApplicationContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        final String packageName = getPackageName();
        mediaButtonReceiver = new ComponentName(packageName, RemoteControl.MediaButton.class.getName());
        // Routes media key events to RemoteControl.MediaButton while the service is alive.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        // This registration must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(headsetReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        sleepTimerEnd = Long.MAX_VALUE;  // reset sleep timer

        if (remoteClient != null) {
            audioManager.unregisterRemoteControlClient(remoteClient);
        }

        // The final position is saved on shutdown unless the episode has skipProgressSave set.
        if (currentEpisode != null && !currentEpisode.skipProgressSave) {
            new SaveProgressTask(this).execute(currentEpisode.id, (long) currentEpisode.position, (long) currentEpisode.duration);
        }

        // Toggle off the network state broadcast receiver
        getPackageManager().setComponentEnabledSetting(new ComponentName(getApplicationContext(), RemoteControl.NetState.class),
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);

        // The periodic ticks are stopped before the player is released below; a tick that is
        // running is waited for.
        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }

        // The lock may not be held if nothing was streamed, so it is checked first.
        if (wifiLock.isHeld()) wifiLock.release();

        abandonFocus();
        unregisterReceiver(headsetReceiver);

        // The player is released last, after the ticks have stopped, because onTick reads it.
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        destroyed = false;   // make sure we're not destroyed
        // redelivered intents are ignored
        if (intent == null || flags == Service.START_FLAG_REDELIVERY) {
            return START_REDELIVER_INTENT;
        }

        // The flag is overwritten by every start intent, so it always reflects the most recent
        // command.
        remoteControlled = intent.getBooleanExtra("remotecontrolled", false);

        final String action = intent.getAction();
        if (action != null) {
            if ("xa".equals(action)) {
                // "xa" carries the episode id as the last path segment of the intent's data URI.
                new LoadEpisodeTask(this).execute(ContentUris.parseId(intent.getData()));
            } else if ("xh".equals(action)) {
                // The target position comes from the "sto" extra and is 0 if that extra is
                // missing.
                seekToPosition(intent.getIntExtra("sto", 0));
            } else if ("xj".equals(action)) {
                pausePlayback();
            } else if ("xb".equals(action)) {
                togglePlayPause();
            } else if ("xf".equals(action)) {
                fastForward();
            } else if ("xg".equals(action)) {
                rewind();
            } else if ("xd".equals(action)) {
                // "xd" and "xe" both reload relative to currentEpisodeId; only the second argument
                // passed to LoadEpisodeTask differs.
                new LoadEpisodeTask(this).execute(currentEpisodeId, -16L);
            } else if ("xe".equals(action)) {
                new LoadEpisodeTask(this).execute(currentEpisodeId, -32L);
            } else if ("xc".equals(action)) {
                stopWithMessage(null);
            } else if ("xi".equals(action)) {
                // "xi" stops the service only when nothing is playing, which includes when nothing
                // is loaded.
                if (!isPlaying()) stopWithMessage(null);
            } else if ("xk".equals(action)) {
                // "xk" comes from RemoteControl.NetState when wifi is lost and stops only a
                // streaming episode.
                if (isStreaming()) stopWithMessage(null);
            } else if ("xl".equals(action)) {
                if (isLoaded()) increaseSpeed();
            } else if ("xm".equals(action)) {
                if (isLoaded()) resetSpeed();
            } else if ("xn".equals(action)) {
                // "xn" comes from RemoteControl.BecomingNoisy.
                pauseForFocusLoss();
            }
        }

        // restart with the last intent if the system kills the service
        return START_REDELIVER_INTENT;
    }

    public boolean isLoaded() {
        // Every player command checks this first, because player and currentEpisode are set at
        // different times during a load.
        return currentEpisode != null && player != null;
    }

    public boolean isStreaming() {
        return isLoaded() && currentEpisode.streaming;
    }

    public boolean isPlaying() {
        return isLoaded() && player.isPlaying();
    }

    // ==================== SERVICE & NOTIFICATION METHODS ===========================

    final void showNotification(final String status) {

        // The status is broadcast even when no episode is set, so the UI still gets a stop message
        // after stopWithMessage has cleared the episode.
        broadcastStatus(status);

        if (currentEpisode != null) {
            // The same id 546 is cancelled in stopWithMessage, so each call replaces the one
            // ongoing notification.
            notificationManager.notify(546, buildNotification(currentEpisode));
        }
    }

    private Notification buildNotification(final Episode episode) {

        Notification notification;
        // From API 21 on, the platform builder with MediaStyle is used.
        if (Build.VERSION.SDK_INT >= 21) {
            final Notification.Builder notificationBuilder = new Notification.Builder(this);
            final Notification.MediaStyle mediaStyle = new Notification.MediaStyle();

            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent("b", null, this, Melrolin.class), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentText(episode.title).setContentTitle(episode.feedTitle)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setProgress(player.getDuration(), player.getCurrentPosition(), false)
                    .setContentInfo(null)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setLargeIcon(artwork);
            if (isPlaying()) {
                // Each button posts its action string back to this service. The PendingIntents
                // share request code 0 but have different actions, so they stay distinct. All
                // three show in the compact view.
                notificationBuilder.addAction(R.drawable.ic_rew_36dp, "rwd", PendingIntent.getService(this, 0, new Intent("xg", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT))
                        .addAction(R.drawable.ic_pause_36dp, "pause", PendingIntent.getService(this, 0, new Intent("xj", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT))
                        .addAction(R.drawable.ic_ffwd_36dp, "fwd", PendingIntent.getService(this, 0, new Intent("xf", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT))
                        .setSmallIcon(R.drawable.ic_play_arrow_white_24dp);
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
            } else {
                // When paused, only resume ("xb") and shutdown ("xc") are offered, and both show
                // in the compact view.
                notificationBuilder.addAction(R.drawable.ic_play_arrow_white_36dp, "resume", PendingIntent.getService(this, 0, new Intent("xb", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT));
                notificationBuilder.addAction(android.R.drawable.ic_lock_power_off, "shutdown", PendingIntent.getService(this, 0, new Intent("xc", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT))
                        .setSmallIcon(R.drawable.ic_pause_white_24dp);
                mediaStyle.setShowActionsInCompactView(0, 1);
            }
            notificationBuilder.setStyle(mediaStyle);
            notification = notificationBuilder.build();
        } else {
            final cb notificationBuilder = new cb(this)
                    .a(PendingIntent.getActivity(this, 0, new Intent("b", null, this, Melrolin.class), PendingIntent.FLAG_UPDATE_CURRENT)).b(episode.title)
                    .a(episode.feedTitle)
                    .b(true)
                    .c(null)
                    .c(Notification.VISIBILITY_PUBLIC)
                    .b(Notification.PRIORITY_MAX)
                    .a(new ca().c(episode.description).a(episode.feedTitle).b(episode.title))
                    .a(artwork);
            if (isPlaying()) {
                notificationBuilder.a(R.drawable.ic_rew_36dp, "rwd", PendingIntent.getService(this, 0, new Intent("xg", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT))
                        .a(R.drawable.ic_pause_white_24dp, "pause", PendingIntent.getService(this, 0, new Intent("xj", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT))
                        .a(R.drawable.ic_ffwd_36dp, "fwd", PendingIntent.getService(this, 0, new Intent("xf", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT))
                        .a(R.drawable.ic_play_arrow_white_24dp);
            } else {
                notificationBuilder.a(R.drawable.ic_play_arrow_white_36dp, "resume", PendingIntent.getService(this, 0, new Intent("xb", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT));
                notificationBuilder.a(android.R.drawable.ic_lock_power_off, "shutdown", PendingIntent.getService(this, 0, new Intent("xc", null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT))
                        .a(R.drawable.ic_pause_white_24dp);
            }
            notification = notificationBuilder.a();
        }
        return notification;
    }

    private Long nextEpisodeId(final long currentEpisodeId) {
        final List episodeIds = queryPlaylist();
        // Example: with playlist [5, 8, 9], current 8 gives index 1 and returns 9, while current 9
        // is the last entry and returns -1. An id that isn't in the list gives index -1, so the
        // first entry, 5, is returned. An empty list also gives -1, which equals size-1, so it
        // returns -1.
        int idx = episodeIds.lastIndexOf(currentEpisodeId);

        if (idx == episodeIds.size() - 1) {
            return -1L;  // finished playlist
        } else {
            return (Long) episodeIds.get(idx + 1);
        }
    }

    private long previousEpisodeId(final long currentEpisodeId) {
        final List episodeIds = queryPlaylist();
        // Reversing lets the same forward step walk backwards: with [5, 8, 9] reversed to [9, 8,
        // 5], current 8 returns 5 and current 5 returns -1.
        Collections.reverse(episodeIds);
        int idx = episodeIds.lastIndexOf(currentEpisodeId);

        if (idx == episodeIds.size() - 1) {
            return -1L;  // finished playlist
        } else {
            return (Long) episodeIds.get(idx + 1);
        }
    }

    private void increaseSpeed() {
        // increase the playback speed with 0.2
        playbackSpeed += 0.2f;
        // The new speed is applied to the player and saved under "playback_speed"; each call adds
        // 0.2, as in 1.0, 1.2, 1.4.
        player.setPlaybackSpeed(playbackSpeed, getApplicationContext());
        prefs.edit().putFloat(speedPrefKey, playbackSpeed).apply();
    }

    // drop playback speed to the default (1.0)
    private void resetSpeed() {
        playbackSpeed = 1.0f;
        player.setPlaybackSpeed(playbackSpeed, getApplicationContext());
        prefs.edit().putFloat(speedPrefKey, playbackSpeed).apply();
    }

    private void resetFlags() {
        pausedForFocus = false;
        focusLost = false;
    }

    // ---------------- HANDLE FOCUS ---------------------

    private void requestFocus() {
        // Asks for long-term focus on the music stream; later focus changes reach focusListener.
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Success!

        }
    }

    private void abandonFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    // Get the time in millis passed since paused state started
    // if not paused, zero is returned
    private int getPausedMillis() {
        // A paused time of 65 minutes is 3,900,000 ms, which fits well inside an int.
        return (pauseStartTime == Long.MAX_VALUE) ? 0 : (int) (System.currentTimeMillis() - pauseStartTime);
    }

    // Get the time in millis passed since play started
    // if not playing, zero is returned
    private int getPlayedMillis() {
        return (playStartTime == Long.MAX_VALUE) ? 0 : (int) (System.currentTimeMillis() - playStartTime);
    }

    // -----------------------------------------------

    // this method is called at regular intervals by PeriodicTick
    final void onTick() {
        // The main thread replaces or clears the episode while a tick runs, so the tick keeps its
        // own reference.
        final Episode episode = currentEpisode;

        // isLoaded reads the field again, but every write below goes to the local reference.
        if (episode != null && isLoaded()) {
            episode.position = player.getCurrentPosition();
            episode.playing = isPlaying();
        }

        final long now = System.currentTimeMillis();

        // The sleep timer is checked before the idle check, so an expired timer stops the service
        // with the sleep-timer message.
        if (sleepTimerEnd != Long.MAX_VALUE && now > sleepTimerEnd) {
            stopWithMessage(getString(R.string.paused_by_sleeptimer));
        } else if (getPausedMillis() >= 3900000) { // paused for 65 minutes
            stopWithMessage(getString(R.string.shutting_down_because_of_inactivity));
        } else {
            //flattr current episode if possible, after 60 seconds of playback
            if (isLoaded() && episode != null && episode.flattrPending && getPlayedMillis() >= 60000) {
                //do current episode flattr in background
                final Intent flattrIntent = new Intent("", episode.flattrUri, getApplicationContext(), FlattrIntentService.class);
                flattrIntent.putExtra("id", currentEpisodeId);
                flattrIntent.putExtra("title", episode.title);
                startService(flattrIntent);
                //save state so we won't flattr it again
                episode.flattrPending = false;
            }

            // Every tick sends a status broadcast with a null status, so the UI's position keeps
            // up to date.
            broadcastStatus((String) null);
            if (getPlayedMillis() >= 60000 /*1 minute*/) {

                // Example: play starts at 0 s, the tick at about 60 s records lastSaveTime, and
                // the tick at about 120 s saves. lastSaveTime is kept across pause and resume, so
                // after a resume a save can come as soon as a minute of new play has passed.
                if (lastSaveTime == -1) {
                    lastSaveTime = now;
                }

                if (now - lastSaveTime >= saveInterval) {

                    // Progress is saved only while the player is actually playing; otherwise
                    // lastSaveTime stays as it is.
                    if (isPlaying()) {
                        if (episode != null) {
                            new SaveProgressTask(this).execute(episode.id, (long) episode.position, (long) episode.duration);
                        }
                        lastSaveTime = now;
                    }

                }
            }
        }
    }

    /**
     * Registers the remote control client and publishes the episode metadata.
     */

    final void setupRemoteControl() {

        // Any failure in registering the client or its metadata is printed and skipped, and the
        // broadcasts below are still sent.
        try {
            final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonReceiver);
            // The PendingIntent targets MediaButton explicitly, so keys from the remote control
            // client go through the same mapping as headset keys.
            remoteClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            audioManager.registerRemoteControlClient(remoteClient);

            // The client reports that it is playing as soon as it is set up.
            updatePlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

            final int flags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD | RemoteControlClient.FLAG_KEY_MEDIA_REWIND
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP;


            // Each of these seven keys has a matching case in RemoteControl.MediaButton.
            remoteClient.setTransportControlFlags(flags);

            // editMetadata(true) starts from empty metadata, so no fields from the previous
            // episode are left over.
            remoteClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentEpisode.feedTitle)
                    .putString(MediaMetadataRetriever.METADATA_KEY_DATE, (String) DateFormat.format("EEEE, MMMM dd, yyyy h:mmaa", currentEpisode.pubDate))
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentEpisode.title)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, player.getDuration())
                    .putBitmap(100, artwork)
                    .apply();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // These go out as global broadcasts under the music-player action names below. artist and
        // album both carry feedTitle, and track carries the episode title.
        broadcastEpisode(ACTION_EPISODE_METACHANGED, currentEpisode);
        broadcastEpisode(ACTION_EPISODE_PLAYSTATUS_CHANGED, currentEpisode);
    }

    private static final String ACTION_EPISODE_METACHANGED = "com.android.music.metachanged";
    private static final String ACTION_EPISODE_PLAYSTATUS_CHANGED = "com.android.music.playstatechanged";

    private void broadcastEpisode(final java.lang.String action, final Episode episode) {
        if (episode != null) {
            final Intent intent = new Intent(action);
            intent.putExtra("id", episode.id);
            intent.putExtra("artist", episode.feedTitle);
            intent.putExtra("album", episode.feedTitle);
            intent.putExtra("track", episode.title);
            intent.putExtra("playing", episode.playing);
            intent.putExtra("duration", episode.duration);
            sendBroadcast(intent);
        }
    }

    private List queryPlaylist() {
        final List episodeIds = new LinkedList();
        // && binds tighter than ||, so ep_playlist is used when the current episode is streaming
        // or the playlist preference is on; otherwise ep_queue is used.
        final String playlist = currentEpisode != null && currentEpisode.streaming || Preferences.usePlaylist(getApplicationContext()) ? "ep_playlist" : "ep_queue";

        // Returns the ids of non-video episodes whose chosen column is not null, in ascending
        // order of that column.
        final Cursor cursor =
                getContentResolver().query(EpisodeContract.CONTENT_URI, new String[]{"_id"},
                        playlist + " IS NOT NULL AND ep_isvideo != ?",
                        new String[]{"1"}, playlist + " ASC");

        while (cursor.moveToNext()) {
            episodeIds.add(cursor.getLong(0));
        }
        cursor.close();
        return episodeIds;
    }

    private void updatePlaybackState(final int state) {
        // remoteClient is null until setupRemoteControl succeeds, but the status broadcast is sent
        // either way.
        if (remoteClient != null) {
            remoteClient.setPlaybackState(state);
        }
        broadcastEpisode(ACTION_EPISODE_PLAYSTATUS_CHANGED, currentEpisode);
    }

    // ==================== PLAYER METHODS ===========================

    // this method is called when an Intent is received

    private void togglePlayPause() {
        if (!isLoaded()) {
            // Example: a headset press with nothing loaded and allowRemoteStart off does nothing;
            // the same press from the UI, where remoteControlled is false, loads an episode.
            if (Preferences.allowRemoteStart(getApplicationContext()) || !remoteControlled) {
                new LoadEpisodeTask(this).execute();
            }
        } else if (isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    private void fastForward() {
        if (isLoaded()) {
            // The step from preferences is added to the player's current position, and
            // seekToPosition checks isLoaded again.
            seekToPosition(player.getCurrentPosition() + Preferences.getFastForwardStep(getApplicationContext()));
        }
    }

    private void rewind() {
        if (isLoaded()) {
            seekToPosition(player.getCurrentPosition() - Preferences.getRewindStep(getApplicationContext()));
        }
    }

    private void seekToPosition(final int position) {
        if (isLoaded()) {
            player.seekTo(position);
        }
    }

    void initPlayer() {
        // Clearing the episode makes isLoaded false, and loadEpisode doesn't set it again here.
        currentEpisode = null;
        lastSaveTime = -1L;
        resetFlags();
        // Focus is requested again each time a player is prepared for an episode.
        requestFocus();
        if (player != null) {
            // A reused player keeps the listeners that were attached when it was created, so they
            // are set only once.
            player.reset();
        } else if (player == null) {
            player = new AudioPlayer(getApplicationContext());

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            // set listeners
            player.setProgressListener(new ProgressListener(this));
            player.setErrorListener(new ErrorListener(this));
            player.setBufferingListener(new BufferingListener(this));
            player.setSeekListener(new SeekListener(this));
            player.setStateListener(new StateListener(this));
        }
    }

    // ==================== SEND INFO TO THE UI ===========================

    // sends a local broadcast with the current episode and status

    void broadcastStatus(final String status) {
        // Sends the current episode in "extcs" and the status in "sts"; the status may be null.
        localBroadcast.sendBroadcast(new Intent("updp").putExtra("extcs", currentEpisode).putExtra("sts", status));
    }

    void pauseForFocusLoss() {
        if (isPlaying()) {
            // The flag is set only when playback was really interrupted.
            pausedForFocus = true;
            pausePlayback();
        }
    }

    // ==================== STOP METHODS ===========================

    // clear the episode and stop the service
    void stopWithMessage(final String status) {
        // The episode is cleared first, so showNotification only broadcasts the status and doesn't
        // post the notification again before it is cancelled.
        currentEpisode = null;
        sleepTimerEnd = Long.MAX_VALUE;
        showNotification(status);
        // The ongoing notification goes with the service.
        notificationManager.cancel(546);
        stopSelf();
    }

    // pause the player but keep the notification
    void pausePlayback() {
        if (isPlaying()) {
            player.pause();
            // Marking the pause starts the 65-minute idle countdown in onTick and stops the
            // played-time count.
            pauseStartTime = System.currentTimeMillis();
            playStartTime = Long.MAX_VALUE;
            if (currentEpisode != null) {
                // Progress is saved on every pause, not only once a minute.
                new SaveProgressTask(this).execute(currentEpisode.id, (long) currentEpisode.position, (long) currentEpisode.duration);
            }
            updatePlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            if (player.isPlaying()) {
                stopWithMessage("");
            }

        }
    }

    void startPlayback() {
        if (isLoaded()) {
            // A fresh play start makes the one-minute waits for flattr and for progress saving
            // start again.
            playStartTime = System.currentTimeMillis();
            pauseStartTime = Long.MAX_VALUE;
            player.start();
            // An immediate tick updates the episode's position and playing flag before the
            // notification is built.
            onTick();
            showNotification(null);
            updatePlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
        // The focus flags are cleared even when nothing is loaded.
        resetFlags();
    }

    // =============================================================

    // prepare the player for the given episode
    private void loadEpisode(final Episode episode) {
        try {
            if (episode == null) {
                // A null episode becomes this message, which the catch below uses both as the stop
                // status and as the toast.
                throw new Exception("select an episode");
            }
            if (episode.streaming) {
                // The streaming status is broadcast before the player is prepared, because
                // preparing a remote source can take time.
                showNotification("streaming...");
            }

            initPlayer();

            // Streamed episodes play from streamUrl and downloaded ones from localPath.
            final String source = episode.streaming ? episode.streamUrl : episode.localPath;
            player.setDataSource(source);

            // lock the wifi if streaming data from the internet
            if (episode.streaming) {
                PowerHelper.update(getApplicationContext());
                PowerHelper.update(getApplicationContext(), false);
                // The wifi lock is held only while a streamed episode is loaded.
                if (!wifiLock.isHeld()) wifiLock.acquire();
            } else if (wifiLock.isHeld()) { // or unlock the wifi if no longer needed
                wifiLock.release();
            }

            player.setLoadListener(new EpisodeLoadListener(this, episode));
            // Preparation is asynchronous, so the episode is handed to the listener instead of
            // being stored as current here.
            player.prepareAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The service stops first and then shows the same message as a short toast.
            stopWithMessage(ex.getMessage());
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
