/*
 * Loads channel images by URL on a small pool of low-priority threads. It keeps decoded bitmaps in
 * an LRU cache sized from the app's memory class, and a PNG copy in external cache storage. List
 * rows go through submit, which shows a cached bitmap at once or queues a ListItemImageLoader. The
 * pool's hooks make loads of the same URL wait for the first one, put results in the cache and
 * post the fade-in to the main thread. One instance is shared through getInstance, and memory-trim
 * callbacks shrink or clear the cache.
 */
package com.melrolin.adapters;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import com.melrolin.App;
import com.melrolin.R;
import com.melrolin.utils.Misc;

import streams.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLazy {
    /**
     * At most three worker threads, and fewer on devices with fewer cores.
     */
    private final static int NUMBER_OF_THREADS = Math.min(Runtime.getRuntime().availableProcessors(), 3);
    /**
     * Both placeholders are null, so empty links and pending loads clear the image view.
     */
    private final static Bitmap mEmptyBitmap = null;
    private final static Bitmap mPendingBitmap = null;
    /**
     * Lazily created singleton, guarded by getInstance's class lock.
     */
    private static ImageLazy INSTANCE = null;
    private final ThreadPoolExecutor mExecutor;
    private final ImageCache mImageCache;
    private final Handler mHandler;

    private ImageLazy(Context context) {
        // Bound to the main looper, whichever thread calls getInstance first: finished list loads
        // are posted here and touch views.
        mHandler = new Handler(Looper.getMainLooper());
        mExecutor = new Pool();

        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes. Converted to bytes, an eighth of it becomes the cache
        // budget, e.g. 256 MB gives 32 MB.
        final int memClass = am.getMemoryClass() * 1024 * 1024;
        final int memSize = memClass / 8;

        // The budget is in bytes because ImageCache.sizeOf weighs each entry by its bitmap byte
        // count.
        mImageCache = new ImageCache(memSize) {};

        context.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Trim level moderate or higher empties the cache, and background level halves it,
                // e.g. 20 MB held is trimmed to 10 MB. Lower levels leave the cache untouched.
                if (level >= TRIM_MEMORY_MODERATE) {
                    mImageCache.evictAll();
                } else if (level >= TRIM_MEMORY_BACKGROUND) {
                    mImageCache.trimToSize(mImageCache.size() / 2);
                }
            }

            @Override public void onLowMemory() {
                mImageCache.evictAll();
                System.gc();
            }

            @Override public void onConfigurationChanged(Configuration newConfig) {}
        });

    }

    public static synchronized ImageLazy getInstance(Context context) {
        if (ImageLazy.INSTANCE == null) ImageLazy.INSTANCE = new ImageLazy(context);
        return ImageLazy.INSTANCE;
    }

    /**
     * Checks disk first, then the network. The on-disk copy is named by the URL's hash code. A
     * non-empty file is decoded through Misc.decodeInSampleSize. An existing empty file marks an
     * earlier failure and yields the bundled empty drawable, so that URL is not fetched again.
     */
    private static Bitmap loadBitmap(Context context, String weblink) {
        File localFile = new File(context.getExternalCacheDir(), String.valueOf(weblink.hashCode()) + ".png");
        Bitmap localbitmap = null;
        if (localFile.length() > 0) {
            localbitmap = Misc.decodeInSampleSize(localFile.getAbsolutePath(), 150);
        } else {
            if (localFile.exists()) localbitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        }
        if (localbitmap != null) return localbitmap;
        HttpURLConnection httpcon = null;
        Bitmap remotebitmap = null;
        File temporaryFile = null;
        try {
            // If this throws anything other than FileNotFoundException, the generic catch returns
            // null without writing a marker file, so a later call tries again.
            Misc.isNetworkingAllowedOrThrow(context, false);
            URL url = new URL(weblink);
            try {
                httpcon = (HttpURLConnection) url.openConnection();
            } catch (ClassCastException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            httpcon.setRequestProperty("User-Agent", "ExampleCo - ExampleApp Android");
            httpcon.setReadTimeout(App.HTTP_READ_TIMEOUT);
            httpcon.setConnectTimeout(App.HTTP_CONNECT_TIMEOUT);

            temporaryFile = new File(context.getExternalCacheDir(), String.valueOf(weblink.hashCode()));
            // Links ending in mp3 are rejected before any download and get the marker file.
            if (weblink.toLowerCase().endsWith("mp3")) throw new FileNotFoundException("image wrong format");
            // The raw download goes to a temporary file named by the hash with no extension; the
            // finally block deletes it whatever the outcome.
            StreamUtils.copyToFile(httpcon.getInputStream(), temporaryFile);
            remotebitmap = Misc.decodeInSampleSize(temporaryFile.getAbsolutePath(), 250);
            if (remotebitmap == null) throw new FileNotFoundException("image could not be decoded");
            // Re-encoded as PNG so later calls load it from disk; PNG is lossless and ignores the
            // quality value.
            FileOutputStream fos = new FileOutputStream(localFile);
            remotebitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            try {
                fos.close();
            } catch (IOException ignored) {}
            return remotebitmap;
        } catch (FileNotFoundException e) {
            try {
                localFile.createNewFile();
            } catch (IOException ignored) {}
            return mEmptyBitmap;
        } catch (Exception ignored) {
            return mEmptyBitmap;
        } finally {
            if (temporaryFile != null && temporaryFile.exists()) temporaryFile.delete();
            if (httpcon != null) httpcon.disconnect();
        }
    }

    /**
     * The Handler binds to the calling thread's looper, so the caller needs one, and the listener
     * runs on that thread. submit wraps the job in a FutureTask, so afterExecute does not treat it
     * as a list load and its result is not put in the memory cache.
     */
    public void loadBitmapAsync(final Context context, final String weblink, final ImageLoadCompletedListener listener) {
        final Handler handler = new Handler();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmapSynchronously(context, weblink);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.imageLoaded(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Tries the memory cache, then disk or network. The result is not added to the memory cache
     * here, and an empty link gives null.
     */
    public Bitmap loadBitmapSynchronously(Context context, String weblink) {
        if (TextUtils.isEmpty(weblink)) return null;
        Bitmap bitmap = mImageCache.get(weblink);
        if (bitmap != null) return bitmap;
        return loadBitmap(context, weblink);
    }

    /**
     * Sets the image view directly, so it belongs on the main thread. A cache hit is shown without
     * animation. A miss clears the view and queues the loader through execute, so the pool's hooks
     * see the loader itself.
     */
    public void submit(final ListItemImageLoader update) {
        if (TextUtils.isEmpty(update.weblink)) {
            update.imageview.setImageBitmap(mEmptyBitmap);
            return;
        }

        Bitmap bitmap = mImageCache.get(update.weblink);
        if (bitmap != null) {
            update.imageview.setImageBitmap(bitmap);
        } else {
            update.imageview.setImageBitmap(mPendingBitmap);
            mExecutor.execute(update);
        }
    }

    public interface ImageLoadCompletedListener {
        public void imageLoaded(Bitmap bitmap);
    }

    /**
     * One list-row load: it is built on the main thread, runs on a pool thread, and then has
     * addBitmap posted back to the main thread by afterExecute.
     */
    public static class ListItemImageLoader implements Runnable, Comparable<ListItemImageLoader> {
        final Context context;
        final String weblink;
        final ImageView imageview;
        final long created;
        Bitmap bitmap;

        public ListItemImageLoader(String weblink, ImageView imageview, Context context) {
            // Tagging the view with the link lets notRecycled detect that the row was rebound to
            // another link before the load finished.
            imageview.setTag(weblink);
            this.context = context;
            this.weblink = weblink;
            this.imageview = imageview;
            this.created = System.currentTimeMillis();
        }

        /**
         * Skipped when the view now carries another link. Otherwise the image fades in from half
         * alpha and scales up from zero as the bitmap is set; the bitmap may be null after a
         * failed load.
         */
        public void addBitmap() {
            if (notRecycled()) {
                ObjectAnimator alpha = ObjectAnimator.ofFloat(imageview, View.ALPHA, 0.5f, 1.0f).setDuration(200);
                alpha.setInterpolator(new AccelerateDecelerateInterpolator());
                alpha.start();
                final ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageview, View.SCALE_X, 0.0f, 1.0f).setDuration(240);
                scaleX.setInterpolator(new DecelerateInterpolator());
                scaleX.start();
                final ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageview, View.SCALE_Y, 0.0f, 1.0f).setDuration(240);
                scaleY.setInterpolator(new DecelerateInterpolator());
                scaleY.start();
                imageview.setImageBitmap(bitmap);
            }
        }

        boolean notRecycled() {
            return imageview.getTag() != null && imageview.getTag().equals(weblink);
        }

        @Override
        public void run() {
            // A recycled row skips the load and bitmap stays null, so afterExecute caches nothing
            // but still counts down the latch.
            if (notRecycled()) bitmap = loadBitmap(context, weblink);
        }

        @Override
        public int compareTo(@NonNull ListItemImageLoader another) {
            // Newer loaders sort first, so the queue serves the most recently bound rows before
            // older ones. Equal times also return -1, never 0.
            return (this.created < another.created) ? 1 : -1;
        }

    }

    private static class ImageCache extends LruCache<String, Bitmap> {

        public ImageCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Weighs entries by their bitmap bytes, matching the byte budget passed to the
            // constructor.
            return value.getByteCount();
        }
    }

    private class Pool extends ThreadPoolExecutor {

        /**
         * One latch per link, created by the first loader of that link to start; later loaders of
         * the same link wait on it.
         */
        private ConcurrentHashMap<String, CountDownLatch> mFirstExclusive;

        public Pool() {
            // The unbounded queue means the pool never grows past the core size. List loads are
            // ordered by their compareTo; other tasks (loadBitmapAsync's futures) rank as equal.
            super(NUMBER_OF_THREADS, NUMBER_OF_THREADS, 1l, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11, (a, b) ->
                            a instanceof ListItemImageLoader && b instanceof ListItemImageLoader ? ((ListItemImageLoader) a).compareTo((ListItemImageLoader) b) : 0),

                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            // Minimum priority keeps image work behind the UI thread.
                            t.setPriority(Thread.MIN_PRIORITY);
                            t.setName("LazyImage " + t.getId());
                            return t;
                        }
                    });
            mFirstExclusive = new ConcurrentHashMap<>();
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (r instanceof ListItemImageLoader) {
                final ListItemImageLoader update = (ListItemImageLoader) r;
                // The cache put happens on the pool thread before the UI post, so a later submit
                // for this link hits the cache.
                if (update.bitmap != null) mImageCache.put(update.weblink, update.bitmap);

                CountDownLatch next = mFirstExclusive.get(update.weblink);
                // Releases loaders of the same link that are waiting in beforeExecute; they then
                // run after this load has written the disk copy. The latch stays in the map,
                // counted down, so later loaders of the link no longer wait.
                next.countDown();

                // addBitmap animates the view, so it runs through the main-looper handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        update.addBitmap();
                    }
                });
            }

        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            if (r instanceof ListItemImageLoader) {
                final ListItemImageLoader update = (ListItemImageLoader) r;

                // putIfAbsent gives the latch to the first loader of a link. Any later loader for
                // the same link blocks its worker thread until that latch is counted down, and an
                // interrupt ends the wait early.
                CountDownLatch prev = mFirstExclusive.putIfAbsent(update.weblink, new CountDownLatch(1));
                if (prev != null) {
                    try {
                        prev.await();
                    } catch (InterruptedException e) {}
                }
            }
        }

    }
}
