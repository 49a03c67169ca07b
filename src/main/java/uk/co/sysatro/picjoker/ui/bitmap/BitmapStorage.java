/*
 * Keeps one image reachable as a Bitmap by looking first in a weak reference, then in a shared LRU
 * memory cache, and finally by decoding a file at reduced size. A storage built from a bitmap
 * writes it as a PNG into the static cache directory on a background thread and recycles it once
 * written. A storage built from a path decodes only on demand. lockToSave and the saved flag make
 * file reads and release wait for that write, and lockToGet guards swapping the reference.
 * setCacheDir and setScreenSize must run before construction, since temp paths and targets read
 * them.
 */
package uk.co.sysatro.picjoker.ui.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class BitmapStorage {

    private static String cacheDirectory;
    private static int screenHeight;
    private static int screenWidth;
    /**
     * Budget in kilobytes, an eighth of the heap limit: a 256 MB limit gives 262144 / 8 = 32768
     * KB.
     */
    private final static int cacheSize = (int) (Runtime.getRuntime().maxMemory()/1024/8);
    private static LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(cacheSize){
        @Override
        protected int sizeOf(String key, Bitmap bmp) {
            // Counts 4 bytes per pixel, in KB, for every config, so a 1000 x 800 bitmap costs 3125
            // units.
            return bmp.getHeight()*bmp.getWidth()*4/1024;
        }
    };
    private WeakReference<Bitmap> bitmap  = new WeakReference<Bitmap>(null);
    private int originalHeight;
    private int originalWidth;
    private int currentHeight;
    private int currentWidth;
    private int targetHeight;
    private int targetWidth;
    private AfterDecoding afterDecoding;
    private String path;
    /**
     * Names both the cache entry and the temp file, so two storages never share a slot.
     */
    private String cacheKey = UUID.randomUUID().toString();
    private Object lockToSave = new Object();
    private Object lockToGet = new Object();
    private boolean saved = true;
    private Boolean wasLockSaving = false;
    private BitmapFactory.Options options;
    private boolean updating = false;
    private boolean wasLockUpdating = false;
    private boolean isJpeg = false;

    public BitmapStorage(Bitmap bmp) {

        saved = false;
        originalHeight = bmp.getHeight();
        originalWidth = bmp.getWidth();
        currentHeight = originalHeight;
        currentWidth = originalWidth;

        targetHeight = screenHeight;
        targetWidth = screenWidth;

        bitmap = new WeakReference<Bitmap>(bmp);
        memCache.put(cacheKey, bmp);

        path = getTempPath();
        Thread t = new Thread(){
            @Override
            public void run() {
                // On success the given bitmap is recycled, and so is the cache entry that points
                // to it; getBitmap then falls through to the PNG.
                if (BitmapStorage.saveBitmap(getPath(), bitmap.get(), Bitmap.CompressFormat.PNG)) {
                    Log.i("BitmapStorage", "Saved");
                    saved = true;
                    BitmapStorage.this.release();
                }
                // Waiters are woken whether or not the save succeeded, but only if one announced
                // itself through wasLockSaving. A failed save is over too, so no waiter blocks on it
                // any more.
                synchronized (lockToSave) {
                    saved = true;
                    if (wasLockSaving) {
                        lockToSave.notifyAll();
                    }
                }
            }
        };
        t.start();

    }

    /**
     * Targets are capped by the screen size: on a 1080 x 1920 screen, a request of 2000 x 500
     * becomes 1080 x 500.
     */
    public BitmapStorage(String path, float tw, float th) {
        this.path = path;
        targetWidth = tw < screenWidth ? (int) tw : screenWidth;
        targetHeight = th < screenHeight ? (int) th : screenHeight;
        Log.i("BitmapStorage", this + " Setting bitmap targetParams " + targetWidth + " X " + targetHeight);
        options = new BitmapFactory.Options();
    }

    public void setJpeg(boolean isJpeg) {
        this.isJpeg = isJpeg;
    }

    public static String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * A recycled hit counts as a miss, so a bitmap freed by release is never returned.
     */
    public Bitmap getBitmap() {

        synchronized (lockToGet) {
            Bitmap res = bitmap.get();
            if (res != null && !res.isRecycled()) {
                Log.i("BitmapStorage", "Bitmap from Weakref");

                return res;

            }
            res = memCache.get(cacheKey);
            bitmap = new WeakReference<Bitmap>(res);
            if (res != null && !res.isRecycled()) {
                Log.i("BitmapStorage", "Bitmap from cache");

                return res;

            }
        }

        return getBitmapFromFile();
    }

    /**
     * Waits for a pending save before recycling or reading anything. The bitmap the weak reference
     * holds is recycled before the decode, so a bitmap handed out earlier is invalid once this
     * returns.
     */
    protected Bitmap getBitmapFromFile() {

        synchronized (lockToSave){
            if (!saved) {
                try {
                    wasLockSaving =  true;
                    lockToSave.wait();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        this.release();
        Bitmap bmp = decodeSampledBitmap();
        if (bmp == null) {
            // A missing or undecodable file gives no bitmap.
            return null;
        }
        if(bmp.isMutable()){
            Bitmap tmp = bmp.copy(isJpeg ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888, true);
            bmp.recycle();
            bmp = tmp;
        }

        synchronized (lockToGet){
            Log.i("BitmapStorage", "Bitmap from file");
            try {
                currentHeight = bmp.getHeight();
            }catch (NullPointerException e){
                Log.d("NullPointerException", "Np");
            }
            currentWidth = bmp.getWidth();
            memCache.put(cacheKey, bmp);
            bitmap = new WeakReference<Bitmap>(bmp);
        }
        return bmp;
    }

    /**
     * These targets skip the screen cap. The reloaded bitmap is reached afterwards through
     * getBitmap, and the previous one has been recycled.
     */
    public void update(float w, float h) {
        Log.i("BitmapManager", this.toString() + "Update " + w + "X" + h);
        targetWidth = (int) w;
        targetHeight = (int) h;
        getBitmapFromFile();
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * The first pass only reads the file's size into originalWidth/originalHeight, which
     * calculateInSampleSize needs before the real decode.
     */
    protected Bitmap decodeSampledBitmap(){
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        originalHeight = options.outHeight;
        originalWidth = options.outWidth;
        if (isJpeg) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        options.inSampleSize = calculateInSampleSize(targetWidth, targetHeight);
        options.inJustDecodeBounds = false;
        Bitmap bmp;
        if(afterDecoding != null){
            bmp = afterDecoding.change(BitmapFactory.decodeFile(path,options));
       }else {
            bmp = BitmapFactory.decodeFile(path, options);
        }
        Log.i("BitmapStorage", this + " Options: " + options.outWidth
                + " X " + options.outHeight);
        Log.i("BitmapStorage", this + " Target: " + options.outWidth
                + " X " + options.outHeight);
        // These hold the sampled decode size, not the size of afterDecoding's result;
        // getBitmapFromFile resets them from the final bitmap.
        currentHeight = options.outHeight;
        currentWidth = options.outWidth;
        return bmp;
    }


    public String getPath() {
        return path;
    }

    /**
     * Returns 1 when the original fits the request. Otherwise it returns the larger ratio, rounded
     * down after adding 0.2, so a ratio of 1.8 counts as 2. Example: 4000 x 3000 for 1080 x 1920
     * gives 3.70 + 0.2 → 3 and 1.56 + 0.2 → 1, so the result is 3, which BitmapFactory rounds down
     * to the power of two 2.
     */
    public int calculateInSampleSize(int reqWidth, int reqHeight) {

        int inSampleSize = 1;

        if (originalHeight > reqHeight || originalWidth > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = (int) ((float) originalHeight / (float) reqHeight + 0.2);
            final int widthRatio = (int) ((float) originalWidth / (float) reqWidth + 0.2);

            // Choose the largest ratio as inSampleSize value
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    public void setAfterDecoding(AfterDecoding afterDecoding) {
        this.afterDecoding = afterDecoding;
    }

    public void release() {
        Log.i("BitmapStorage",this+" Release");
        synchronized (lockToSave) {
            if (!saved) {
                wasLockSaving = true;
                try {
                    lockToSave.wait();
                } catch (InterruptedException e) {
                }
            }
        }


        // If the reference is already empty, synchronizing on null throws NullPointerException,
        // which the catch swallows, so a repeated release does nothing.
        try {
            Bitmap bmp = bitmap.get();
            bitmap.clear();
            // Not while the UI thread draws it (the drawers lock it while drawing).
            synchronized (bmp) {
                bmp.recycle();
            }
        }catch (NullPointerException e){
        }
    }

    interface AfterDecoding {
        public Bitmap change(Bitmap bmp);
    }

    public boolean isJpeg() {
        return isJpeg;
    }

    public Rect getBitmapRect(){
        if(currentWidth == 0 || currentHeight == 0){
            getBitmap();
        }

        return new Rect(0,0,currentWidth, currentHeight);
    }

    public String getTempPath(){
        return cacheDirectory + "/"+ getCacheKey()+".png";
    }

    public static void setCacheDir(String pathname){
        cacheDirectory = pathname;
    }
    /**
     * Creates any missing directories and the file, writes at quality 100 and returns what
     * compress reports; an IOException is logged and gives false.
     */
    public static boolean saveBitmap(String path, Bitmap bmp, Bitmap.CompressFormat format) {

        File file = new File(path);

        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }

        FileOutputStream fOut;

        try {
            if(!file.exists()){
                file.createNewFile();
            }
            fOut = new FileOutputStream(file);
            boolean toReturn = bmp.compress(format, 100, fOut);
            if(toReturn)
                Log.i("Bitmap Storage", "File " + path + " saved successfully.");
            fOut.flush();
            fOut.close();
            return toReturn;

        }
        catch (FileNotFoundException e) {
            Log.e("BitmapStorage",
                    "saveBitmap" + path, e);
        }
        catch (IOException e) {
            Log.e("BitmapStorage", "saveBitmap" + path,
                    e);
        }

        return false;
    }

    /**
     * Deletes each direct entry of the cache directory, but File.delete leaves any non-empty
     * subdirectory. Does nothing when no directory is set.
     */
    public static void clearTempFolder (){
        Log.w("BitmapStorage", "CLEAR TEMP FOLDER");
        if(getCacheDirectory() != null) {
            File dir = new File(getCacheDirectory());
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        }

    }

    public static void setScreenSize(int width, int height){
        screenHeight = height;
        screenWidth = width;
    }
}
