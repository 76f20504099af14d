/*
 * Base fragment for player screens that follows and drives the app's PlaybackService. It connects
 * a MediaBrowserCompat in onStart and disconnects it in onStop. Each connection builds a
 * MediaControllerCompat whose transport controls back the play/pause, rewind, fast-forward,
 * previous and next buttons. The controller callback cb feeds playback state and metadata into
 * abstract hooks for progress, duration, buffering and speed, and into onPaused, onResumed and
 * onNewSong, which subclasses supply or extend. The isPaused flag set by those hooks decides what
 * the play button sends, and stickyStatus keeps an error message from being hidden on a timer.
 */
package com.melrolin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melrolin.adapters.ImageLazy;
import com.melrolin.media.PlaybackService;
import com.melrolin.media.SongInfo;
import com.melrolin.utils.AppExecutors;

public abstract class FragmentPlayerAbstract extends Fragment {

    /**
     * Built once per onActivityCreated; onStart and onStop connect and disconnect this same
     * instance.
     */
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    /**
     * Set on each connection and not cleared in onStop, so it keeps the controls of the last
     * connection; it stays null until the first connection completes.
     */
    protected MediaControllerCompat.TransportControls controls;
    /**
     * Latest metadata from cb; the artwork loader compares against it to drop results for a song
     * that is no longer current.
     */
    private MediaMetadataCompat metadata;
    /**
     * Only the play button is used without a null check, so every subclass layout must contain it;
     * the other four are optional.
     */
    private ImageView vPlayButton, vREWButton, vFWDButton, vPREVButton, vNEXTButton;
    private TextView vTitle;
    protected TextView vStatus;
    @Nullable
    protected ImageView mIconSeries;
    protected Context mContext;
    /**
     * isPaused is written only by onPaused and onResumed. stickyStatus is set for playback errors
     * and cleared by onNewSong.
     */
    private boolean isPaused = false, stickyStatus = false;
    private SongInfo mLastSongInfo = new SongInfo();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context outlives the activity, so background work can keep holding it.
        mContext = getActivity().getApplicationContext();
        vTitle = getView().findViewById(R.id.title);
        vPlayButton = getView().findViewById(R.id.playpausebutton);
        vNEXTButton = getView().findViewById(R.id.button4);
        vREWButton = getView().findViewById(R.id.button2);
        vFWDButton = getView().findViewById(R.id.button3);
        vPREVButton = getView().findViewById(R.id.button1);
        vStatus = getView().findViewById(R.id.textView5);
        mIconSeries = getView().findViewById(R.id.icon_series);
        // The connection starts in onStart. onConnected runs on each successful connection and
        // rebuilds the controller from the new session token.
        mediaBrowser = new MediaBrowserCompat(getContext(),
                new ComponentName(getContext(), PlaybackService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {

                        // Get the token for the MediaSession
                        MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                        // Create a MediaControllerCompat
                        mediaController =
                                new MediaControllerCompat(getContext(), // Context
                                        token);
                        controls = mediaController.getTransportControls();
                        mediaController.registerCallback(cb);
                        // Replays the current state and metadata right after registering, so the
                        // UI matches the service at once instead of waiting for the next change.
                        // It also runs before the click listener below is installed, so isPaused
                        // already reflects the service when the first tap arrives.
                        cb.onPlaybackStateChanged(mediaController.getPlaybackState());
                        // A service with nothing loaded can report no metadata, and
                        // onMetadataChanged reads it without a check.
                        if(mediaController.getMetadata() != null)
                            cb.onMetadataChanged(mediaController.getMetadata());

                        // Toggles by the last state seen: paused sends play, anything else sends
                        // pause.
                        vPlayButton.setOnClickListener(v -> {
                            if (isPaused)
                                controls.play();
                            else
                                controls.pause();
                        });
                        if(vREWButton != null)
                        vREWButton.setOnClickListener(v -> controls.rewind());
                        if(vFWDButton != null)
                        vFWDButton.setOnClickListener(v -> controls.fastForward());
                        if(vNEXTButton != null)
                            vNEXTButton.setOnClickListener(v-> {controls.sendCustomAction("com.melrolin.SKIP_NEXT", null);
                            });
                        if(vPREVButton != null)
                            vPREVButton.setOnClickListener(v-> controls.skipToPrevious());
                    }
                },
                null);

        // When the layout has linearLayout4, children added to or removed from it are animated by
        // this transition.
        LayoutTransition transition = new LayoutTransition();

        if (getView().findViewById(R.id.linearLayout4) != null)
            ((ViewGroup) getView().findViewById(R.id.linearLayout4)).setLayoutTransition(transition);

        // The animators have no target because LayoutTransition assigns the child view each time
        // it runs one. The end listener puts the rotation back to 0 so the view is not left
        // turned.
        Animator rotY = android.animation.ObjectAnimator.ofFloat(null,
                "rotationY", 90f, 0f).setDuration(transition.getDuration(LayoutTransition.APPEARING));
        rotY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((View) ((android.animation.ObjectAnimator)animation).getTarget()).setRotationY(0f);
            }
        });
        Animator rot = android.animation.ObjectAnimator.ofFloat(null,
                "rotationX", 0f, 90f).setDuration(transition.getDuration(LayoutTransition.DISAPPEARING));
        rot.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ((View) ((android.animation.ObjectAnimator)animation).getTarget()).setRotationX(0f);
            }
        });
        Animator alpha = android.animation.ObjectAnimator.ofFloat(null,
                "alpha", 0f, 1f);
        alpha.setDuration(30);
        alpha.setStartDelay(0);
        alpha.setInterpolator(new LinearInterpolator());

        // Appearing children show with no animation. Disappearing children rotate about X from 0
        // to 90 degrees, and the listener on rot then resets rotationX so a view shown again is
        // upright.
        transition.setAnimator(LayoutTransition.APPEARING, null);
        transition.setAnimator(LayoutTransition.DISAPPEARING, rot);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Null until the browser connects, and again from onStop until it connects anew. The
        // callback is registered while resumed and unregistered on pause.
        MediaControllerCompat controller = mediaController;
        if (controller != null) {
            controller.registerCallback(cb);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaControllerCompat controller = mediaController;
        if (controller != null) {
            controller.unregisterCallback(cb);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            mediaBrowser.connect();
        } catch (Exception ignore){

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            mediaBrowser.disconnect();
        }catch (Exception ignore){

        }
        // onConnected brings the new connection's controller after the next start.
        mediaController = null;

    }

    /**
     * Subclass hooks. The numeric ones receive ints cast from the long positions and duration that
     * arrive in cb.
     */
    abstract int getPauseImageResource();
    abstract int getPlayImageResource();
    abstract void onProgress(int progress);
    abstract void onDuration(int max);
    abstract void onBuffering(int buffer);

    /**
     * Shows the title and then the artwork. It prefers a bitmap embedded in the metadata,
     * otherwise loads the art URI off the main thread, and falls back to the placeholder drawable.
     * It ends by clearing stickyStatus, so status messages for the new song hide on their timer
     * again.
     */
    protected void onNewSong(MediaMetadataCompat metadata) {
        vTitle.setText(metadata.getText(MediaMetadataCompat.METADATA_KEY_TITLE));
        if(mIconSeries != null) {
            Bitmap image = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            if (image != null)
                mIconSeries.setImageBitmap(image);
            else {
                String artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                Context appContext;
                // getContext() is null once the fragment is detached; the placeholder is then used
                // instead of loading.
                if(getContext() != null)
                    appContext = getContext().getApplicationContext();
                else
                    appContext = null;
                    if (!TextUtils.isEmpty(artUri) && appContext != null) {
                        Context itemContext = appContext;
                        // The bitmap is loaded synchronously on an AppExecutors worker, and only
                        // the view update is posted back to the main thread.
                        AppExecutors.getInstance().getThreads(1).execute(() -> {
                            Bitmap bitmap = ImageLazy.getInstance(itemContext).loadBitmapSynchronously(itemContext, artUri);
                            AppExecutors.getInstance().getMainThread().execute(() -> {
                                // A later song's artwork is not replaced by this one.
                                if (metadata != FragmentPlayerAbstract.this.metadata)
                                    return;
                                // A null bitmap means the load produced nothing, so the
                                // placeholder is shown.
                                if (bitmap != null)
                                    mIconSeries.setImageBitmap(bitmap);
                                else
                                    mIconSeries.setImageResource(R.drawable.podcast_image_placeholder);
                            });
                        });
                    } else
                        mIconSeries.setImageResource(R.drawable.podcast_image_placeholder);
            }
        }

        stickyStatus = false;
    }

    /**
     * Registered in onConnected and onResume and removed in onPause. It turns controller events
     * into hook calls.
     */
    private MediaControllerCompat.Callback cb = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Only while buffering is the buffered position forwarded. Speed and position are
            // forwarded for every state.
            if(state.getState() == PlaybackStateCompat.STATE_BUFFERING)
                onBuffering((int) state.getBufferedPosition());
            setSpeed(state.getPlaybackSpeed());
            onProgress((int) state.getPosition());
            // PLAYING and BUFFERING show the pause icon. ERROR sets stickyStatus before
            // onStatusMessage so the error stays visible. Every other state, such as paused or
            // stopped, shows the play icon.
            switch(state.getState()){
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_BUFFERING:
                    onResumed();
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    stickyStatus = true;
                    onPaused();
                    onStatusMessage(String.valueOf(state.getErrorMessage()));
                    break;
                default:
                    onPaused();
                    break;
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Stored before onNewSong runs, so the artwork check in the background load compares
            // against this metadata.
            FragmentPlayerAbstract.this.metadata = metadata;
            onDuration((int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
            onNewSong(FragmentPlayerAbstract.this.metadata);
        }

        @Override
        public void onExtrasChanged(Bundle extras) {
            extras.getBoolean("stream", false);
        }

    };

    /**
     * After this, the next tap on the play button sends play.
     */
    protected void onPaused(){
        vPlayButton.setImageResource(getPlayImageResource());
        isPaused = true;
    }

    /**
     * Also hides any status text, including a sticky error, once playback runs again.
     */
    protected void onResumed(){
        if(vStatus != null) {
            vStatus.setText("");
            vStatus.setVisibility(View.GONE);
        }
        vPlayButton.setImageResource(getPauseImageResource());
        isPaused = false;
    }

    /**
     * Empty default; subclasses may override it.
     */
    protected void onChapterChanged(int position, String s){

    }

    protected abstract void setSpeed(float speed);

    /**
     * Stamps the view with the current time and, unless the message is sticky, checks the stamp
     * 1500 ms later. Example: message A at t and message B at t+1000. A's check at t+1500 finds
     * B's stamp and leaves the view visible, and B's check at t+2500 hides it.
     */
    protected void onStatusMessage(String message){
        vStatus.setText(message);
        vStatus.setVisibility(View.VISIBLE);
        Long tag = System.currentTimeMillis();
        vStatus.setTag(tag);
        // Hide the message later unless a newer message replaced it
        if(!stickyStatus)
            vStatus.postDelayed(() -> {
                if(tag.longValue() == ((Long) vStatus.getTag()).longValue()){
                    vStatus.setVisibility(View.GONE);
                }
            }, 1500);
    }


}
