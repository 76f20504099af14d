/*
 * Plays an episode's video, either in this activity's own video view or by handing its URI to
 * another app, and writes the playback progress back to the episode's row. onCreate reads the
 * episode id and the external flag from the intent, asks the session behind PlaybackService.token
 * to stop, and starts DataLoader. DataLoader reads the row off the UI thread, prefers a downloaded
 * file over the stream URL, and passes the URI and stored position to play. In-view playback
 * resumes at that position once prepared. Pause, completion and leaving the activity all call
 * savePosition, and a Wi-Fi lock is held only while streaming.
 */
package com.melrolin.media;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

import com.melrolin.App;
import com.melrolin.BaseActivity;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import java.io.File;

public class VideoPlayer extends BaseActivity {

    /**
     * Created in onCreate, acquired in onPostExecute only for a stream that is not already held,
     * and released in onDestroy.
     */
    private WifiManager.WifiLock mWifiLock;
    private ModifiedVideoView mVideoView;
    /**
     * Episode row id from the "id" extra, or -1 when absent; it is the only selection argument for
     * both the query and the update.
     */
    private long mID;
    /**
     * Shown in onPreExecute before the database read; onPrepared or onDestroy dismisses it.
     */
    private ProgressDialog mProgressDialog;
    private MediaController mController;
    private boolean mPlayInExternal;

    private void play(Uri uri, final int seekTo) {
        if (mPlayInExternal) {
            Intent externalIntent = new Intent();
            externalIntent.setAction(Intent.ACTION_VIEW);
            externalIntent.setDataAndType(uri, "video/*");
            try {
                startActivity(externalIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(VideoPlayer.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Runs whether or not an app accepted the intent, so in external mode the activity
            // never stays open.
            finish();
            return;
        }
        mVideoView.setKeepScreenOn(true);
        mVideoView.setVideoURI(uri);
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                mediaPlayer.reset();
                Toast.makeText(VideoPlayer.this, R.string.mediafile_could_not_be_played, Toast.LENGTH_LONG).show();
                finish();
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Passing the duration as the position makes ep_listened 10000, the full value,
                // while ep_position still takes the view's own position.
                savePosition(mediaPlayer.getDuration());
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                if (mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                // seekTo is the stored ep_position in milliseconds; a fresh episode with 0 starts
                // at the beginning.
                mVideoView.seekTo(seekTo);
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    private final int MEDIA_INFO_BUFFERING_END = 702;
                    private final int MEDIA_INFO_BUFFERING_START = 701;

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Only the buffering-start code shows a toast; every info code is reported
                        // as handled.
                        if (what == MEDIA_INFO_BUFFERING_START) {
                            Toast.makeText(getApplicationContext(), R.string.buffering, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });
                mVideoView.setPlayPauseListener(new ModifiedVideoView.PlayPauseListener() {
                    @Override
                    public void onPlay() {
                    }

                    @Override
                    public void onPause() {
                        // Each pause through the view saves the current position as both
                        // ep_position and the ep_listened basis.
                        savePosition(mVideoView.getCurrentPosition());
                    }
                });

                mVideoView.requestFocus();
                mVideoView.start();
                // The controller is built and attached only after preparation, so controls appear
                // once the player can start.
                mController = new MediaController(VideoPlayer.this);
                mController.setPrevNextListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                mController.setAnchorView(mVideoView);
                mVideoView.setMediaController(mController);
            }
        });
    }

    /**
     * The database write runs on a new thread to keep it off the UI thread. The view is read here,
     * before the thread starts, while it still holds its player.
     */
    private void savePosition(final int position) {
        final int current = mVideoView.getCurrentPosition();
        final int duration = mVideoView.getDuration();
        // A view with no prepared player (external mode, or after it released the player) has no
        // duration, and the saved position is kept.
        if (duration <= 0)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues contentValues = new ContentValues();
                // ep_position takes the view's position; the position argument only feeds
                // ep_listened.
                contentValues.put("ep_position", current);
                // ep_history gets the wall-clock time of the save in milliseconds.
                contentValues.put("ep_history", System.currentTimeMillis());
                // ep_listened is in hundredths of a percent: position 30000 of duration 60000
                // gives 5000.
                contentValues.put("ep_listened", (int)(((double)position / (double)duration) * 10000));
                getContentResolver().update(
                        DB.Episode.CONTENT_URI,
                        contentValues,
                        "_id = ?",
                        new String[]{""+mID});
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        mVideoView = findViewById(R.id.videoView1);
        // Without an "id" extra this stays -1, and the query and update use "-1" as the id.
        mID = this.getIntent().getLongExtra("id", -1);
        mPlayInExternal = this.getIntent().getBooleanExtra("external", false);
        // Wifi lock
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is created on every launch but acquired only later, and only when streaming.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");

        // Any failure while stopping the other session is only printed, and loading the video
        // still goes ahead.
        try {
            MediaControllerCompat mediaController = new MediaControllerCompat(getApplicationContext(), PlaybackService.token);
            mediaController.getTransportControls().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        DataLoader dataLoader = new DataLoader();
        dataLoader.execute();
    }

    /**
     * uri, seekTo and stream are written in doInBackground and read in onPostExecute, which
     * AsyncTask runs on the UI thread afterwards.
     */
    private class DataLoader extends AsyncTask<Void, Void, Void>{
        private Uri uri;
        private int seekTo;
        private boolean stream;

        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(VideoPlayer.this, null, getString(R.string.preparing));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Cursor c = getContentResolver().query(
                    DB.Episode.CONTENT_URI,
                    null,
                    "_id = ?",
                    new String[]{""+mID},
                    null);
            c.moveToNext();
            String url = c.getString(c.getColumnIndex("ep_url"));
            String hash = c.getString(c.getColumnIndex("ep_hash"));
            seekTo = c.getInt(c.getColumnIndex("ep_position"));
            // The local copy's path is built from the download directory and the episode's URL and
            // hash.
            File fileFromDisk = new File(App.getInstance().getDownloadDir(),
                    Misc.makeFileName(url, hash));
            // stream is true when no local file exists; a downloaded episode gets a file URI and
            // takes no Wi-Fi lock.
            if (!(stream = !fileFromDisk.exists())) {
                uri = Uri.fromFile(fileFromDisk);
            } else {
                uri = Uri.parse(url);
            }
            c.close();
            return null;
        }

        protected void onPostExecute(Void v) {
            // The lock only matters while data comes over the network, so a local file skips it.
            if (stream && mWifiLock != null && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
            play(uri, seekTo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mWifiLock != null && this.mWifiLock.isHeld()) {
            this.mWifiLock.release();
        }
        // Only onPrepared dismisses the dialog; external mode and early errors never get there.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // Runs each time the activity leaves the foreground; savePosition returns early when
            // the view reports no duration.
            savePosition(mVideoView.getCurrentPosition());
        }
    }

}
