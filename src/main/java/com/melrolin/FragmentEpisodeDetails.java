/*
 * Shows the details screen for one episode, whose id comes from the "id" argument (0 when there
 * are no arguments). Once the activity is created, a background DataLoader task reads the episode
 * row, its chapters and the cached channel image, then fills the views on the main thread.
 * Separately, a CursorLoader for the same id drives the download progress bar by comparing the
 * local file's length with the stored size. A content observer, registered from onResume to
 * onPause, restarts that loader on episode changes, and a 450 ms repeating runnable restarts it
 * while downloads run. Both paths update the shared download flags, which set the download
 * button's state and the actions of the stream and download buttons.
 */
package com.melrolin;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.melrolin.database.DB;
import com.melrolin.databinding.FragmentEpisodeDetailsBinding;
import com.melrolin.download.ServiceDownload;
import com.melrolin.settings.PrefUtils;
import com.melrolin.utils.CastUtils;
import com.melrolin.utils.DateTimeUtils;
import com.melrolin.utils.FileUtils;
import com.melrolin.utils.ImageUtils;
import com.melrolin.utils.Misc;
import com.squareup.phrase.Phrase;

import insets.StatusBarInsets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logging.AppLogger;

/**
 * Acts as the callbacks for its own single download-progress loader.
 */
public class FragmentEpisodeDetails extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "FragmentEpisodeDetails";

    private static final int LOADER_ID = 0;

    /**
     * Used both as the delay before the first progress refresh after a partial load and as the
     * repeat period of mPoster.
     */
    private final long REFRESH_INTERVAL = 450;

    private FragmentEpisodeDetailsBinding binding;

    private Long mID = 0L;
    /**
     * Stays false until DataLoader.onPostExecute copies the row's value, so a stream tap before
     * then takes the non-video branches.
     */
    private boolean mIsVideo = false;

    /**
     * Application context, taken in onCreate; DataLoader also uses it from its background thread
     * for queries and string lookups.
     */
    private Context mContext;

    /**
     * Handler for {@link #mPoster}
     */
    private final Handler mHandler = new Handler();
    /**
     * Re-posts itself on every run, so once started it keeps ticking until
     * removeCallbacksAndMessages clears mHandler (onDestroy, a finished download or an empty
     * cursor), even while the restart condition is false.
     */
    private final Runnable mPoster = new Runnable() {
        public void run() {
            // onLoadFinished posts this runnable after each partial load, so queued copies can
            // pile up; removing them here collapses them back to the one pending post made below.
            mHandler.removeCallbacks(this);

            if (ServiceDownload.ongoingDownloads && isVisible() && getUserVisibleHint()) {
                // Skips the restart while a load is still running or before onResume has created
                // the loader.
                if (!getLoaderManager().hasRunningLoaders()
                        && getLoaderManager().getLoader(LOADER_ID) != null)
                    getLoaderManager().restartLoader(LOADER_ID, null, FragmentEpisodeDetails.this);
            }

            mHandler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    /**
     * Set by DataLoader's background thread and by onLoadFinished, and cleared when the file is
     * deleted; true only when some bytes exist and the file length reaches the stored size.
     */
    private boolean mIsDownloaded;
    private boolean mIsInDownloads;
    private boolean mIsDownloadLocked;
    /**
     * Resolved once by getFile and reused for every later length check.
     */
    private File mFile;

    private ContentObserver mContentObserver;

    public FragmentEpisodeDetails() {
    }

    private void afterViews() {
        // Measure the height of the status bar and adjust header height.
        StatusBarInsets.onStatusBarHeight(
                getContext(),
                getView(),
                statusBarHeight -> {
                    binding.statusBarPlaceholder.getLayoutParams().height = statusBarHeight;
                    // The header keeps its designed height but swaps the default status-bar
                    // allowance for the measured one; with a 200 px header, a 24 px default and a
                    // 32 px real bar it becomes 208 px.
                    binding.headerContainer.getLayoutParams().height =
                            getResources().getDimensionPixelSize(R.dimen.episode_detail_header_height_with_status_bar)
                                    - getResources().getDimensionPixelSize(R.dimen.status_bar_height)
                                    + statusBarHeight;
                    return null;
                });

        // Rounded corners are implemented by the outline.
        final int roundedCornersRadius =
                getResources().getDimensionPixelSize(R.dimen.episode_detail_header_rounded_corners_radius);
        binding.headerContainer.setClipToOutline(true);
        binding.headerContainer.setOutlineProvider(
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The rectangle starts one radius above the view, so the top corners are
                        // clipped away and only the bottom corners show as rounded.
                        outline.setRoundRect(
                                0, 0 - roundedCornersRadius,
                                view.getWidth(), view.getHeight(), roundedCornersRadius);
                    }
                });
    }

    /**
     * Shows the button's content description as a tooltip-style toast; returning false when it is
     * empty leaves the long click unconsumed.
     */
    private boolean buttonDownloadLongClicked() {
        CharSequence description = binding.buttonDownload.getContentDescription();
        if (!TextUtils.isEmpty(description)) {
            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private boolean buttonStreamLongClicked() {
        CharSequence description = binding.buttonStream.getContentDescription();
        if (!TextUtils.isEmpty(description)) {
            Toast.makeText(getContext(), description, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void close() {
        getActivity().finish();
    }

    /**
     * A downloaded but locked episode makes the tap do nothing (invalidateDownloadButton already
     * hides the button in that state), an unlocked one is deleted, and any other state starts a
     * download.
     */
    private void downloadButtonClicked() {
        if (mIsDownloaded) {
            if (!mIsDownloadLocked) {
                CommonMethods.deletePodcast(getActivity(), mID);
                mIsDownloaded = false;
                showDownloadButton();
            }
        } else {
            CommonMethods.download(getActivity(), mID);

            // Hide the button until the loaded data updates it.
            binding.buttonDownload.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The arguments only matter on the first call; later calls return the cached file even if the
     * link or hash differ.
     */
    private File getFile(String enclosureLink, String hash) {
        if (mFile == null) {
            String fileName = Misc.makeFileName(enclosureLink, hash);
            mFile = new File(App.getInstance().getDownloadDir(), fileName);
        }
        return mFile;
    }

    /**
     * Maps the flags to the button: downloaded and locked hides it, downloaded and unlocked shows
     * delete, queued but unfinished keeps its layout space while hidden, otherwise it shows
     * download.
     */
    private void invalidateDownloadButton() {
        if (mIsDownloaded) {
            if (mIsDownloadLocked) {
                binding.buttonDownload.setVisibility(View.GONE);
            } else {
                binding.buttonDownload.setImageResource(R.drawable.ic_episode_detail_toolbar_download_delete);
                binding.buttonDownload.setContentDescription(getString(R.string.actionmode_delete));
                binding.buttonDownload.setVisibility(View.VISIBLE);
            }
        } else {
            if (mIsInDownloads) binding.buttonDownload.setVisibility(View.INVISIBLE);
            else showDownloadButton();
        }
    }

    private void observeUi() {
        binding.navigationUp.setOnClickListener(view -> close());

        binding.buttonStream.setOnClickListener(view -> streamButtonClicked());
        binding.buttonStream.setOnLongClickListener(view -> buttonStreamLongClicked());

        binding.buttonDownload.setOnClickListener(view -> downloadButtonClicked());
        binding.buttonDownload.setOnLongClickListener(view -> buttonDownloadLongClicked());
    }

    /**
     * The handler is bound to the calling thread's looper, so the player starts one second after
     * the tap. Callers pass the application context, which stays valid after this fragment's
     * activity finishes.
     */
    private void play(final Context context, final long id) {
        // Start playback after a short delay.
        new Handler().postDelayed(() -> CommonMethods.play(context, id, false), 1000);
    }

    private void showDownloadButton() {
        binding.buttonDownload.setImageResource(R.drawable.ic_episode_detail_toolbar_download);
        binding.buttonDownload.setContentDescription(getString(R.string.perform_download));
        binding.buttonDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Branch order matters: an active cast session wins over everything, then video, then a
     * not-yet-downloaded episode (optionally via a menu), then local playback of a downloaded
     * file.
     */
    private void streamButtonClicked() {
        final Intent intent = new Intent(getActivity(), Melrolin.class);
        // Reuses an existing Melrolin activity on top of the stack instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (CastUtils.isCastConnected(CastUtils.getCastContext(getActivity()))) {
            CastUtils.castIfConnected(mContext, CastUtils.getCastContext(getActivity()), mID);
        } else if (mIsVideo) {
            CommonMethods.playVideo(getActivity(), mID, false);
        } else if (!mIsDownloaded) {
            if (PrefUtils.playlistStreamsEnabled(getActivity())) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), binding.buttonStream, Gravity.END);
                // Item ids 1 and 2 are matched below; any id other than 1 adds to the queue.
                popupMenu.getMenu().add(0, 1, 0, R.string.menu_stream_now);
                popupMenu.getMenu().add(0, 2, 0, R.string.menu_add_to_queue);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == 1) {
                            // Playback is scheduled with a one-second delay, so the player
                            // activity started next opens before playback begins.
                            play(getActivity().getApplicationContext(), mID);
                            intent.setAction(Melrolin.ACTION_PLAYER);
                            startActivity(intent);
                        } else {
                            CommonMethods.addToSecondaryQueue(getActivity().getApplicationContext(), mID);
                        }
                        return true;
                    }
                });

                popupMenu.show();
            } else {
                play(getActivity().getApplicationContext(), mID);
                intent.setAction(Melrolin.ACTION_PLAYER);
                startActivity(intent);
            }
        } else {
            play(getActivity().getApplicationContext(), mID);
            intent.setAction(Melrolin.ACTION_PLAYER);
            startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs on the thread pool so the task does not wait behind other AsyncTasks on the default
        // serial executor; the reference is kept so onDestroy can cancel it.
        mLoaderTask = new DataLoader();
        mLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) mID = getArguments().getLong("id");
        mContext = getActivity().getApplicationContext();

        // Bound to the main looper so restartLoader is called on the main thread whatever thread
        // delivers the change.
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                if (!isAdded()) return;
                // Calling restartLoader implicitly cancels any loading that may already be in progress.
                getLoaderManager().restartLoader(LOADER_ID, null, FragmentEpisodeDetails.this);
            }
        };
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Returns a row only for this id and only when ep_queue is set; an episode that was never
        // queued gives an empty cursor, which stops the progress polling in onLoadFinished.
        CursorLoader loader = new CursorLoader(getActivity(),
                DB.Episode.CONTENT_URI,
                new String[]{"ep_hash", "ep_size", "ep_url", "ep_queue"},
                "ep_queue IS NOT NULL AND _id = ?",
                new String[]{String.valueOf(mID)},
                null);
        loader.setUpdateThrottle(App.LOAD_THROTTLE);
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentEpisodeDetailsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        // Drops mPoster and any other pending messages so nothing runs on this handler after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);

        // DataLoader checks isCancelled between its steps, so a cancelled task skips its remaining
        // queries and image decoding.
        if (mLoaderTask != null) mLoaderTask.cancel(true);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding is valid only between onCreateView and onDestroyView.
        binding = null;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so changes made while paused are picked up by
        // the loader restart on resume rather than by the observer.
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mContext.getContentResolver().registerContentObserver(
                DB.Episode.CONTENT_URI, false, mContentObserver);

        // Restarting an existing loader refreshes data that may have changed while paused; the
        // first resume creates it instead.
        if (!getLoaderManager().hasRunningLoaders()) {
            if (getLoaderManager().getLoader(LOADER_ID) != null)
                getLoaderManager().restartLoader(LOADER_ID, null, this);
            else getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        afterViews();
        observeUi();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            String hash = cursor.getString(cursor.getColumnIndex("ep_hash"));
            long totalBytes = cursor.getLong(cursor.getColumnIndex("ep_size"));
            mIsInDownloads = cursor.getLong(cursor.getColumnIndex("ep_queue")) != 0;
            binding.downloadProgress.setMax((int) totalBytes);
            File file = getFile(cursor.getString(cursor.getColumnIndex("ep_url")), hash);
            long localBytes = file.length();
            // A stored size of 0 never counts as incomplete, so the progress views are hidden for
            // it.
            if (localBytes < totalBytes) {
                binding.downloadProgress.setProgress((int) localBytes);
                binding.downloadProgress.setVisibility(View.VISIBLE);

                String progressText = "";

                if (totalBytes > 0)
                    progressText = (localBytes / 1048576L) + "/" + FileUtils.humanReadableByteCountNoDecimalPoint(totalBytes);

                binding.downloadProgressText.setText(progressText);
                binding.downloadProgressText.setVisibility(View.VISIBLE);
                // Starts the periodic refresh; each partial result posts again, and mPoster
                // collapses the duplicates.
                mHandler.postDelayed(mPoster, REFRESH_INTERVAL);
            } else {
                AppLogger.tag(TAG).debug("onLoadFinished: hide progress");

                binding.downloadProgress.setVisibility(View.GONE);
                binding.downloadProgressText.setVisibility(View.GONE);
            }

            AppLogger.tag(TAG).debug("onLoadFinished: download progress: %s/%s", localBytes, totalBytes);
            // A missing file reads as length 0, so it is never treated as downloaded even when the
            // stored size is 0.
            if (localBytes > 0) {
                if (localBytes >= totalBytes) {
                    mIsDownloaded = true;
                    // Stops polling once the file is complete.
                    mHandler.removeCallbacksAndMessages(null);
                    invalidateDownloadButton();
                }
            }
        } else {
            AppLogger.tag(TAG).debug("onLoadFinished: EMPTY");
            // No queued row means nothing to track, so polling stops.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    // Loads the episode details off the main thread.
    private class DataLoader extends AsyncTask<Void, Void, Void> {
        private String title;
        private String chanTitle;
        private String imageURL;
        private String listened;

        private CharSequence pubtime;
        private String description = "";
        private List<String> chapters = new ArrayList<>();

        private long durationMs;
        private long sizeBytes;
        private boolean isVideo;
        private Bitmap imagebitmap;
        private Bitmap headerImageBitmap;

        private String epHash;
        private boolean isInDownloads;
        private boolean isDownloadLocked;

        @Override
        protected Void doInBackground(Void... params) {
            String enclosureLink = null;

            // Episode metadata.
            Cursor cursor = mContext.getContentResolver().query(DB.Episode.CONTENT_URI,
                    null, "_id = ?", new String[]{String.valueOf(mID)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex("ep_title"));
                epHash = cursor.getString(cursor.getColumnIndex("ep_hash"));
                chanTitle = cursor.getString(cursor.getColumnIndex("ch_title"));
                int progress = cursor.getInt(cursor.getColumnIndex("ep_listened"));
                isVideo = cursor.getShort(cursor.getColumnIndex("ep_isvideo")) == 1;
                imageURL = cursor.getString(cursor.getColumnIndex("ch_imageurl"));

                if (cursor.getLong(cursor.getColumnIndex("ep_size")) != 0) {
                    sizeBytes = cursor.getLong(cursor.getColumnIndex("ep_size"));
                } else sizeBytes = 0L;

                // ep_listened is divided by 100 with integer division before being put in the
                // "value" slot; 4550 gives 45.
                listened = Phrase.from(mContext.getString(R.string.episode_play_progress)).put("value", String.valueOf(progress / 100)).format().toString();

                description = cursor.getString(cursor.getColumnIndex("ep_description"));
                durationMs = cursor.getLong(cursor.getColumnIndex("ep_dur"));

                // Formatted with both date and year for the publish-date string.
                pubtime = DateUtils.formatDateTime(mContext,
                        cursor.getLong(cursor.getColumnIndex("ep_pubtime")), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

                isInDownloads = cursor.getLong(cursor.getColumnIndex("ep_queue")) != 0;
                isDownloadLocked = 1 == cursor.getShort(cursor.getColumnIndex("ep_is_download_locked"));

                enclosureLink = cursor.getString(cursor.getColumnIndex("ep_url"));
            }
            if (cursor != null) cursor.close();
            // Each of these checks ends the work early after a step once onDestroy has cancelled
            // the task.
            if (isCancelled()) {
                return null;
            }

            // Download state.
            if (!TextUtils.isEmpty(enclosureLink) && !TextUtils.isEmpty(epHash)) {
                long localBytes = getFile(enclosureLink, epHash).length();
                // Same completeness rule as onLoadFinished, but against the size read here; with a
                // size of 0 any non-empty file counts as downloaded.
                mIsDownloaded = localBytes > 0 && localBytes >= sizeBytes;
            }
            if (isCancelled()) {
                return null;
            }

            // Chapters metadata. Without a row there is no hash, and so no chapters to query.
            cursor = epHash == null ? null : mContext.getContentResolver().query(DB.Chapter.CONTENT_URI,
                    null, "cp_ep = ?", new String[]{epHash}, null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String start = Misc.formatDuration(cursor.getLong(cursor.getColumnIndex("cp_st")));
                    String title = cursor.getString(cursor.getColumnIndex("cp_tt"));

                    // Each entry reads as the formatted start time, a space, then the chapter
                    // title.
                    chapters.add(start + " " + title);

                    cursor.moveToNext();
                }
            }
            if (cursor != null) cursor.close();
            if (isCancelled()) {
                return null;
            }

            if (!TextUtils.isEmpty(imageURL)) {
                // The cached image is looked up in the external cache under the URL's hashCode
                // plus ".png"; two sizes are decoded in separate try blocks so one failing does
                // not skip the other.
                File imageFile = new File(mContext.getExternalCacheDir(), String.valueOf(imageURL.hashCode()) + ".png");

                try {
                    imagebitmap = Misc.decodeInSampleSize(
                            imageFile.getAbsolutePath(),
                            300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    headerImageBitmap = Misc.decodeInSampleSize(
                            imageFile.getAbsolutePath(),
                            500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Either bitmap falls back to the placeholder when the URL is empty, the cached file
            // is absent or decoding failed.
            if (imagebitmap == null)
                imagebitmap = BitmapFactory.decodeResource(getResources(), R.drawable.podcast_image_placeholder);
            if (headerImageBitmap == null)
                headerImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.podcast_image_placeholder);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task can finish after the fragment is removed; without this the view and
            // resource calls below would run against a detached fragment.
            if (!isAdded()) {
                return;
            }

            binding.title.setText(title);
            binding.subtitle.setText(chanTitle);

            binding.duration.setText(DateTimeUtils.INSTANCE.millisecondsToDurationText(mContext, durationMs, true));
            binding.publishDate.setText(getString(R.string.episode_publish_date, pubtime));
            binding.episodeSize.setText(sizeBytes > 0 ? FileUtils.humanReadableByteCountNoDecimalPoint(sizeBytes) : null);
            // The separator before the play progress only shows when a size was written.
            binding.playProgressSeparatorLeft.setVisibility(TextUtils.isEmpty(binding.episodeSize.getText()) ? View.GONE : View.VISIBLE);
            binding.playProgress.setText(listened);

            // Builds HTML: the episode description, then a paragraph with a bold chapters heading
            // and one chapter per line, rendered through Html.fromHtml.
            StringBuilder sb = new StringBuilder(description != null ? description : "");
            sb.append("<p>");
            if (!chapters.isEmpty()) {
                sb.append("<br/><b>").append(mContext.getString(R.string.episode_detail_metadata_chapters_title)).append("</b><br/>");
                for (String chapter : chapters) sb.append(chapter).append("<br/>");
            }
            sb.append("</p>");

            description = sb.toString();

            binding.description.setText(Html.fromHtml(description));

            mIsVideo = isVideo;
            binding.episodeImage.setImageBitmap(imagebitmap);
            if (mContext != null && headerImageBitmap != null) {
                if (!isAdded()) {
                    return;
                }
                // Blurring finishes later, so the callback re-checks that the fragment is still
                // attached before touching the view.
                ImageUtils.blurImageAsync(headerImageBitmap, getResources().getDimensionPixelSize(R.dimen.episode_detail_header_background_image_blur_radius), blurredBitmap -> {
                    if (!isAdded() || isDetached() || binding.headerBackgroundImage == null) {
                        return;
                    }
                    binding.headerBackgroundImage.setImageBitmap(blurredBitmap);
                });
            }
            // The stream button reads as play for queued episodes and stream otherwise, and is
            // replaced by the uppercase cast title when a cast session is connected.
            binding.buttonStream.setContentDescription(getString(isInDownloads ? R.string.play : R.string.stream));
            if (CastUtils.isCastConnected(CastUtils.getCastContext())) {
                binding.buttonStream.setContentDescription(mContext.getString(R.string.media_route_menu_item_title).toUpperCase());
            }

            // The flags must be copied before invalidateDownloadButton, which reads them.
            mIsInDownloads = isInDownloads;
            mIsDownloadLocked = isDownloadLocked;

            invalidateDownloadButton();
        }
    }

    private DataLoader mLoaderTask;
}
