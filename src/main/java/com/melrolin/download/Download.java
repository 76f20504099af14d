/*
 * Runs one download on whatever thread executes it. run reads the episode's hash and its channel's
 * feed link, checks networking, opens an HTTP connection, streams the body to a file and records
 * the outcome in the episode row. Other threads read progress and state through volatile fields,
 * and stop the work with cancel, which the copy loop checks between reads. A partly present file
 * is resumed with a Range request: 206 appends, 200 rewrites from the start, and 416 counts as
 * already complete.
 */
package com.melrolin.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.database.DB;
import com.melrolin.utils.Misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads one episode's enclosure into the download dir, resuming a partial file with a Range
 * request. The episode row tells the rest of the app how it went: ep_size is the full length,
 * ep_error is the "downloading" text while running, "cancelled", an error text, or NULL when done.
 */
public class Download implements Runnable {

    public enum state {WAITING, DOWNLOADING, FINISHED_OK, CANCELLED, FAILED}

    public final long id;
    public final String downloadURL;
    private final boolean automatic;
    private final Context context;
    private volatile state mState = state.WAITING;
    private volatile boolean mCancelled = false;
    /**
     * Both stay 0 until headers arrive; the content length stays 0 when the length is unknown.
     */
    private volatile long mContentLength = 0;
    private volatile long mDownloadedBytes = 0;

    public Download(long id, String downloadURL, boolean automatic, Context context) {
        this.id = id;
        this.downloadURL = downloadURL;
        this.automatic = automatic;
        this.context = context;
    }

    public long getContentLength() {
        return mContentLength;
    }

    public long getDownloadedBytes() {
        return mDownloadedBytes;
    }

    public state getState() {
        return mState;
    }

    /**
     * Only sets the flag. A run not yet started ends at once, and a running one stops after its
     * current read.
     */
    public void cancel() {
        mCancelled = true;
    }

    private void writeRow(ContentValues cv) {
        context.getContentResolver().update(DB.Episode.CONTENT_URI, cv, "_id = ?", new String[]{String.valueOf(id)});
    }

    private void writeMessage(String message) {
        ContentValues cv = new ContentValues(1);
        cv.put("ep_error", message);
        writeRow(cv);
    }

    @Override
    public void run() {
        // Cancelled before starting, so there is no network or file access.
        if (mCancelled) {
            mState = state.CANCELLED;
            writeMessage("cancelled");
            return;
        }
        mState = state.DOWNLOADING;
        HttpURLConnection conn = null;
        try {
            String hash = null;
            String feedlink = null;
            Cursor c = context.getContentResolver().query(DB.Episode.CONTENT_URI, new String[]{"ep_hash", "ep_parent"},
                    "_id = ?", new String[]{String.valueOf(id)}, null);
            // Stays -1 if the episode row is missing, so the channel lookup matches nothing and no
            // credentials are sent.
            long parent = -1;
            if (c.moveToFirst()) {
                hash = c.getString(0);
                parent = c.getLong(1);
            }
            c.close();
            c = context.getContentResolver().query(DB.Channel.CONTENT_URI, new String[]{"ch_feedlink"},
                    "_id = ?", new String[]{String.valueOf(parent)}, null);
            if (c.moveToFirst())
                feedlink = c.getString(0);
            c.close();

            Misc.isNetworkingAllowedOrThrow(context, automatic);

            File dir = App.getInstance().getDownloadDir();
            if (dir == null)
                throw new IOException("no download folder");
            dir.mkdirs();
            // The name comes from the URL and the episode hash, so a later run for the same
            // episode finds the same partial file.
            File file = new File(dir, Misc.makeFileName(downloadURL, hash));
            // File.length() is 0 when the file does not exist, which leads to a plain request
            // without Range.
            long existing = file.length();

            writeMessage(context.getString(R.string.downloading));

            conn = (HttpURLConnection) new URL(downloadURL).openConnection();
            conn.setRequestProperty("User-Agent", App.USER_AGENT);
            conn.setConnectTimeout(App.HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(App.HTTP_READ_TIMEOUT);
            if (existing > 0)
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            // Stored credentials for the feed are sent as HTTP Basic: user and password joined by
            // a colon, UTF-8 encoded, then Base64 without line breaks.
            String[] credentials = feedlink == null ? null : Misc.loadPodcastCredentials(context, feedlink);
            if (credentials != null) {
                String userpass = credentials[0] + ":" + credentials[1];
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(userpass.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }

            int code = conn.getResponseCode();
            boolean append;
            // 416 counts as done only when a partial file was offered; without one, it falls
            // through to the error branch.
            if (code == 416 && existing > 0) {
                // the partial file is already whole
                mContentLength = mDownloadedBytes = existing;
                finished(existing);
                return;
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                append = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
            } else {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            // A 200 answers even a Range request with the whole body, so counting restarts at 0
            // and the file is overwritten.
            mDownloadedBytes = append ? existing : 0;
            // 0 when the server gives no length
            long length = conn.getContentLengthLong();
            // Example: 1,000 bytes on disk and a 206 with Content-Length 4,000 give a total of
            // 5,000.
            mContentLength = length < 0 ? 0 : mDownloadedBytes + length;

            if (mContentLength > 0) {
                ContentValues cv = new ContentValues(1);
                cv.put("ep_size", mContentLength);
                writeRow(cv);
            }

            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[16384];
                int read;
                // Stops on cancel or thread interrupt between reads; the bytes already written
                // stay in the file for a later resume.
                while (!mCancelled && !Thread.currentThread().isInterrupted() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    mDownloadedBytes += read;
                }
            } finally {
                out.close();
                in.close();
            }

            // Checked before the length test, so a stopped download reports cancelled rather than
            // closed early.
            if (mCancelled || Thread.currentThread().isInterrupted()) {
                mState = state.CANCELLED;
                writeMessage("cancelled");
                return;
            }
            // With an unknown length, any end of stream counts as complete.
            if (mContentLength > 0 && mDownloadedBytes < mContentLength)
                throw new IOException("connection closed early");
            finished(mDownloadedBytes);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception raised after cancel was called is reported as cancelled rather than as
            // an error.
            if (mCancelled) {
                mState = state.CANCELLED;
                writeMessage("cancelled");
            } else {
                mState = state.FAILED;
                writeMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * A NULL ep_error marks the episode done, and ep_size becomes the byte count on disk,
     * replacing the header length.
     */
    private void finished(long length) {
        ContentValues cv = new ContentValues(2);
        cv.putNull("ep_error");
        cv.put("ep_size", length);
        writeRow(cv);
        mState = state.FINISHED_OK;
    }
}
