/*
 * Keeps a picture decoded at a size suited to its on-screen rect, together with a colour action
 * and horizontal and vertical flip flags, and builds the edited bitmap from them. BitmapStorage
 * holds the decoded copy. getResultBitmap applies the action and then the flips to that copy for
 * display, while saveToPath decodes the source file again and applies the same chain before
 * writing. Changing the action or a flip, and finishing a background re-decode, each call the
 * OnBitmapReloaded listener so its owner can redraw. updateViewRect feeds size changes into
 * checkBitmapQuality, which re-decodes only when the decoded size has drifted far from the view
 * size.
 */
package uk.co.sysatro.picjoker.ui.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import uk.co.sysatro.picjoker.PicJokerUtils;
import uk.co.sysatro.picjoker.ui.effects.action.Action;
import uk.co.sysatro.picjoker.ui.effects.action.ColorFilterManager;

/**
 * class BitmapManager which manages bitmap transformations and their application
 * also aware about developing bitmap while recycling to optimise it for current screen resolution
 */
public class BitmapManager {
    BitmapStorage bStorage;
    RectF viewRect;
    private Action filters = new ColorFilterManager();
    private boolean flippedHorizontal, flippedVertical;
    private OnBitmapReloaded onBitmapReloaded;
    /**
     * True while no re-decode started by checkBitmapQuality is running. That method starts a new
     * one only when this is true and sets it false first; the worker sets it back.
     */
    private boolean endDecoding = true;
    /**
     * Sample size found by the last check; a re-decode starts only when the newly computed value
     * differs from it.
     */
    private int lastSampleSize;


    public BitmapManager(String path, RectF rect) {
        bStorage = new BitmapStorage(path, rect.width(), rect.height());
        viewRect = rect;
        filters.setOnFilterChange(new Action.OnFilterChanged() {
            @Override
            public void filterChanged() {
                if (onBitmapReloaded != null)
                    onBitmapReloaded.onBitmapReloaded();
            }
        });
    }

    public void setAction(Action action) {
        if (action == null) Log.e(getClass().toString(), "Filters = null, while setting");
        // The old action is released before it is replaced, and the listener is called at once so
        // the view redraws with the new action.
        filters.release();
        filters = action;
        action.setOnFilterChange(new Action.OnFilterChanged() {
            @Override
            public void filterChanged() {
                if (onBitmapReloaded != null) {
                    onBitmapReloaded.onBitmapReloaded();
                }
            }
        });
        if (onBitmapReloaded != null)
            onBitmapReloaded.onBitmapReloaded();
    }

    public String getPath() {
        // Edited output lives at the storage's temp path, because save() writes to whatever this
        // returns; an untouched picture is still read from its source file.
        if (filters.wasApplied() || isFlipped())
            return bStorage.getTempPath();
        else return bStorage.getPath();
    }

    public Bitmap getResultBitmap() {
        Bitmap bitmap = bStorage.getBitmap();
        try {
            Bitmap result;
            // Flips are applied after the action, so the action always sees the picture in its
            // stored orientation.
            if (isFlipped())
                result = flip(filters.applyAction(bitmap));
            else
                result = filters.applyAction(bitmap);
            // A copy of a bitmap recycled mid-apply can also come back null: retried the same way.
            if (result == null && bitmap.isRecycled())
                return getResultBitmap();
            return result;
        } catch (RuntimeException ex) {
            // If the bitmap was recycled during the apply, the call starts over with whatever
            // bitmap storage now holds; any other failure is rethrown.
            if (bitmap.isRecycled()) {

                ex.printStackTrace();
                return getResultBitmap();
            }
            throw ex;

        }
    }


    public boolean isFlipped() {
        return flippedHorizontal || flippedVertical;
    }

    public void flipHorizontal() {
        flippedHorizontal = !flippedHorizontal;
        if (onBitmapReloaded != null)
            onBitmapReloaded.onBitmapReloaded();
    }

    public void flipVertical() {
        flippedVertical = !flippedVertical;
        if (onBitmapReloaded != null)
            onBitmapReloaded.onBitmapReloaded();
    }

    public void checkBitmapQuality() {
        int height = bStorage.getBitmapRect().height();
        int width = bStorage.getBitmapRect().width();
        // Goes on only when both ratios are below 0.8 or both are above 1.2. Worked example: a
        // 400x300 bitmap in a 1000x600 view gives 300 / 600 = 0.5 and 400 / 1000 = 0.4. The
        // larger, 0.5, is below 0.8, so the picture is too small and a new sample size is
        // computed.
        if (Math.max(height / viewRect.height(), width / viewRect.width()) < 0.8 || Math.min(height / viewRect.height(), width / viewRect.width()) > 1.2) {
            if (endDecoding) {
                int sSize = lastSampleSize;
                lastSampleSize = bStorage.calculateInSampleSize((int) viewRect.width(), (int) viewRect.height());
                if (lastSampleSize != sSize) {
                    endDecoding = false;
                    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // The decode runs on its own thread, and the AsyncTask thread waits
                            // for it with join. endDecoding is therefore set back only after the
                            // decode ends or the wait is interrupted.
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    bStorage.update(viewRect.width(), viewRect.height());
                                }
                            };
                            t.start();
                            try {
                                t.join();


                            } catch (InterruptedException ex) {
                                Log.d(BitmapManager.class.getSimpleName(), "Thread was interrupted");
                            }
                            endDecoding = true;
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // onPostExecute runs on the main thread, so the listener can redraw
                            // from there.
                            if (onBitmapReloaded != null)
                                onBitmapReloaded.onBitmapReloaded();
                        }
                    };
                    PicJokerUtils.startAsyncTask(asyncTask);
                }

            }

        }


    }

    public void updateViewRect(RectF rect) {
        viewRect = rect;
        checkBitmapQuality();
    }

    public void updatePicture() {
        // Unlike checkBitmapQuality, this decodes at once on the calling thread and notifies
        // nobody.
        bStorage.update(viewRect.width(), viewRect.height());
    }

    public interface OnBitmapReloaded {
        public void onBitmapReloaded();
    }

    public Action getAction() {
        return filters;
    }

    Bitmap flip(Bitmap bitmap) {
        Matrix m = new Matrix();
        // Both flags together give a scale of -1 on each axis, which is a half turn; createBitmap
        // shifts the mirrored result back into positive coordinates.
        if (flippedHorizontal)
            m.preScale(-1, 1);
        if (flippedVertical)
            m.preScale(1, -1);
        Bitmap dst = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        dst.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return dst;
    }

    public void save() {
        saveToPath(getPath(), Bitmap.CompressFormat.PNG);
    }

    public void saveToPath(String path, Bitmap.CompressFormat format) {
        // The full source file is decoded again rather than the display copy, so the saved picture
        // keeps the source resolution.
        Bitmap result = BitmapFactory.decodeFile(bStorage.getPath());
        if (!result.isMutable())
            result = convertToMutable(result);
        // setCopySource is false for the apply on this throwaway decode and is set back to true on
        // both ways out.
        filters.setCopySource(false);
        if (filters.wasApplied()) {
            if (isFlipped())
                result = flip(filters.applyAction(result));
            else result = filters.applyAction(result);

        } else if (!isFlipped()) {
            // Nothing to save: the source file is the result.
            filters.setCopySource(true);
            result.recycle();
            return;
        } else result = flip(result);

        // A failed save is only logged; the action is still released and the bitmap recycled.
        if (!BitmapStorage.saveBitmap(path, result, format)) {
            Log.e("Error", "File Not Saved");

        }

        filters.setCopySource(true);
        filters.release();
        result.recycle();
        System.gc();

    }

    public void setOnBitmapReloaded(OnBitmapReloaded onBitmapReloaded) {
        this.onBitmapReloaded = onBitmapReloaded;
    }

    public BitmapStorage getbStorage() {
        return bStorage;
    }

    /**
     * Makes a mutable copy while holding only one full bitmap in memory at a time. The pixels go
     * to a memory-mapped temp file on external storage, sized getRowBytes() * height, which covers
     * every row. The original is then recycled, and a new bitmap of the same size and config is
     * filled back from the file. On this path the caller's bitmap is recycled, so only the
     * returned one may be used.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            FileChannel channel = randomAccessFile.getChannel();
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again.
            // Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            map.position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temp file
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The temp file could not be used: an ordinary mutable copy instead.
        if (!imgIn.isMutable()) imgIn = imgIn.copy(imgIn.getConfig(), true);

        return imgIn;

    }
}
