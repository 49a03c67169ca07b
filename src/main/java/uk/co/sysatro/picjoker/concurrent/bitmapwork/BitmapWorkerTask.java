package uk.co.sysatro.picjoker.concurrent.bitmapwork;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import uk.co.sysatro.picjoker.concurrent.PriorityAsyncTask;
import uk.co.sysatro.picjoker.concurrent.ThreadPoolPriorityExecutor;

/**
 * Decodes a file, stream or drawable resource on the priority executor, subsampled, and shows it
 * in an ImageView as a BitmapDrawable. A newer load on the same view cancels the older one.
 */
public class BitmapWorkerTask extends PriorityAsyncTask<Void, Void, Bitmap> {

    /**
     * The latest task of each view; only touched on the UI thread.
     */
    private static final Map<ImageView, BitmapWorkerTask> viewTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

    private static final LruCache<String, Bitmap> bitmapCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // KB at 4 bytes a pixel, from the size alone so a recycled bitmap still
                    // counts the same
                    return value.getWidth() * value.getHeight() / 256;
                }
            };

    private final WeakReference<ImageView> viewReference;
    private final Drawable startDrawable;
    private final String key;
    private final boolean cache;
    private final int maxSize;
    private final Bitmap.Config config;
    private String path;
    private InputStream stream;
    private Resources resources;
    private int resId;

    private BitmapWorkerTask(ImageView imageView, String key, boolean cache, int maxSize, Bitmap.Config config) {
        this.viewReference = new WeakReference<ImageView>(imageView);
        this.startDrawable = imageView.getDrawable();
        this.key = key;
        this.cache = cache;
        this.maxSize = maxSize;
        this.config = config;
    }

    public static AsyncTask loadImage(ImageView imageView, String path, boolean cache, int priority, Bitmap.Config config) {
        return loadImage(imageView, path, cache, getScreenSize(imageView), priority, config);
    }

    public static AsyncTask loadImage(ImageView imageView, String path, boolean cache, int maxSize, int priority, Bitmap.Config config) {
        BitmapWorkerTask task = new BitmapWorkerTask(imageView, path, cache, maxSize, config);
        task.path = path;
        return start(imageView, task, priority);
    }

    /**
     * The stream may be null (then only the cache can answer); it is closed by the task.
     */
    public static AsyncTask loadImage(ImageView imageView, InputStream stream, String key, boolean cache, int priority, Bitmap.Config config) {
        BitmapWorkerTask task = new BitmapWorkerTask(imageView, key, cache, getScreenSize(imageView), config);
        task.stream = stream;
        return start(imageView, task, priority);
    }

    public static AsyncTask loadImage(ImageView imageView, int resId, boolean cache, int priority, Bitmap.Config config) {
        BitmapWorkerTask task = new BitmapWorkerTask(imageView, "res:" + resId, cache, getScreenSize(imageView), config);
        task.resources = imageView.getResources();
        task.resId = resId;
        return start(imageView, task, priority);
    }

    private static int getScreenSize(ImageView imageView) {
        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    private static AsyncTask start(ImageView imageView, BitmapWorkerTask task, int priority) {
        BitmapWorkerTask older = viewTasks.put(imageView, task);
        if (older != null) {
            older.cancel(false);
        }
        task.setPriority(priority);
        task.executeOnPriorityExecutor(ThreadPoolPriorityExecutor.DEFAULT_EXECUTOR);
        return task;
    }

    @Override
    protected Bitmap run(Void... params) {
        try {
            Bitmap bitmap = cache ? getCached() : null;
            if (bitmap == null) {
                bitmap = decode();
                if (cache && bitmap != null) {
                    bitmapCache.put(key, bitmap);
                }
            }
            return bitmap;
        } catch (IOException e) {
            Log.e(BitmapWorkerTask.class.getName(), "Failed to read image " + key, e);
            return null;
        } finally {
            closeStream();
        }
    }

    private Bitmap getCached() {
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap != null && bitmap.isRecycled()) {
            bitmapCache.remove(key);
            return null;
        }
        return bitmap;
    }

    private Bitmap decode() throws IOException {
        byte[] data = null;
        // A file is read in and decoded from memory like a stream: decoding through a file
        // descriptor on several worker threads at once crashes Robolectric's native graphics.
        if (stream == null && path != null) {
            stream = new FileInputStream(path);
        }
        if (stream != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            data = out.toByteArray();
        } else if (path == null && resources == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options, data);
        // The largest power of two that keeps the longer side at least maxSize
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (maxSize > 0 && longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return decode(options, data);
    }

    private Bitmap decode(BitmapFactory.Options options, byte[] data) {
        if (resources != null) {
            return BitmapFactory.decodeResource(resources, resId, options);
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Shows the bitmap unless a newer load took the view or its drawable was changed meanwhile.
     */
    @Override
    protected void onPost(Bitmap bitmap) {
        ImageView imageView = viewReference.get();
        if (imageView != null && viewTasks.get(imageView) == this) {
            viewTasks.remove(imageView);
            if (bitmap != null && !bitmap.isRecycled() && imageView.getDrawable() == startDrawable) {
                imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), bitmap));
            }
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        // A task cancelled before it ran still owns its stream
        closeStream();
        ImageView imageView = viewReference.get();
        if (imageView != null && viewTasks.get(imageView) == this) {
            viewTasks.remove(imageView);
        }
    }
}
