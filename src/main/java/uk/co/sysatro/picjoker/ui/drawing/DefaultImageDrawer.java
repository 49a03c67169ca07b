/*
 * Draws an image file into a rectangle, rotated about its centre, through a BitmapManager that
 * gets the drawn rectangle on each frame and supplies the bitmap. The rectangle starts at the
 * file's pixel size, which is read without decoding the pixels. Reload events are forwarded to
 * reloaded, which is looked up when each event fires, so the listener can be set later. Saving
 * writes the source path to a bundle, and restoring builds a new manager for that path.
 */
package uk.co.sysatro.picjoker.ui.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapStorage;
import uk.co.sysatro.picjoker.ui.math.RegionResult;

public class DefaultImageDrawer extends Drawable {

    private static final String pathKey = "source_path";
    public static final Parcelable.Creator<DefaultImageDrawer> CREATOR = new Parcelable.Creator<DefaultImageDrawer>() {
        @Override
        public DefaultImageDrawer createFromParcel(Parcel in) {
            return new DefaultImageDrawer(in);
        }

        @Override
        public DefaultImageDrawer[] newArray(int size) {
            return new DefaultImageDrawer[size];
        }
    };
    private BitmapManager picture;
    private Bitmap lock;
    private int lockSize;
    protected BitmapManager.OnBitmapReloaded reloaded;

    public void setReloaded(BitmapManager.OnBitmapReloaded reloaded) {
        this.reloaded = reloaded;
    }

    /**
     * Sets the rectangle before creating the manager, since the manager takes getRect at
     * construction.
     */
    public DefaultImageDrawer(String path) {
        setDefaultRect(path);
        picture = new BitmapManager(path, getRect());
        picture.setOnBitmapReloaded(new BitmapManager.OnBitmapReloaded() {
            @Override
            public void onBitmapReloaded() {
                if (reloaded != null){
                    reloaded.onBitmapReloaded();
                }
            }
        });
    }

    /**
     * The manager built by this(path) is replaced by a second one; initContext loads the lock
     * icon.
     */
    public DefaultImageDrawer(String path, Context c) {
        this(path);
        initContext(c);
        picture = new BitmapManager(path, getRect());
        picture.setOnBitmapReloaded(new BitmapManager.OnBitmapReloaded() {
            @Override
            public void onBitmapReloaded() {
                if (reloaded != null){
                    reloaded.onBitmapReloaded();
                }
            }
        });
    }

    /**
     * setPicture creates a manager first, so setRect finds one to update; the given rect is
     * copied.
     */
    public DefaultImageDrawer(String path, RectF r) {
        setPicture(path);
        setRect(new RectF(r));

    }

    /**
     * The old storage is captured before initBitmapManager replaces the manager and is released
     * only afterwards, so its bitmap is recycled once a new manager exists; release also waits if
     * that storage is still saving.
     */
    public void setPicture(String path) {
        setDefaultRect(path);
        BitmapStorage oldStorage = null;
        if (picture != null) {
            oldStorage = picture.getbStorage();
        }
        initBitmapManager(path);
        if (oldStorage != null) {
            oldStorage.release();
        }
    }



    public Bitmap getPicture() {
        return picture.getResultBitmap();
    }

    protected void initBitmapManager(String path) {
        picture = new BitmapManager(path, getRect());
        picture.setOnBitmapReloaded(new BitmapManager.OnBitmapReloaded() {
            @Override
            public void onBitmapReloaded() {
                if (reloaded != null){
                    reloaded.onBitmapReloaded();
                }
            }
        });
    }


    @Override
    public void draw(Canvas canvas, RectF drawRect, float angle) {
        // Gives the manager the size the image is actually drawn at on this frame.
        picture.updateViewRect(drawRect);
        canvas.save();
        canvas.rotate(angle, drawRect.centerX(), drawRect.centerY());
        Paint p = new Paint();
        Bitmap bmp = getPicture();
        try {
            // A quality reload recycles this bitmap on a worker thread (BitmapStorage.release,
            // which locks it too): it waits until the draw ends, or the draw sees it recycled.
            synchronized (bmp) {
                canvas.drawBitmap(bmp, null, drawRect, p);
            }
            // The lock icon is a lockSize square in the top-right corner, rotated with the image,
            // and it appears only after initContext has loaded it.
            if (locked && lock != null){
                canvas.drawBitmap(lock, null, new RectF(drawRect.right - lockSize, drawRect.top, drawRect.right, drawRect.top + lockSize), null);
            }
            canvas.restore();
        } catch (RuntimeException e) {
            if (bmp.isRecycled()) {
                // The retry saves and rotates again, so this attempt's save is undone first.
                canvas.restore();
                draw(canvas, drawRect, angle);
            } else {
                throw e;
            }
        }
    }

    /**
     * Maps the view rect back to image coordinates by dividing by the scale and truncating:
     * (100,50,300,250) at scale 0.5 becomes (200,100,600,500).
     */
    @Override
    public RegionResult getResult(float wrapperViewScale) {
        RectF r = getRect();
        return new RegionResult(getBitmapManager().getPath(),
                new Rect((int) (r.left / wrapperViewScale),
                        (int) (r.top / wrapperViewScale),
                        (int) (r.right / wrapperViewScale),
                        (int) (r.bottom / wrapperViewScale)), getAngle());
    }

    public BitmapManager getBitmapManager() {
        return picture;
    }

    protected void setBitmapManager(BitmapManager manager) {
        picture = manager;
    }

    public float scaleRegion(float factor, boolean flipToCenter) {
        float scale = super.scaleRegion(factor, flipToCenter);
        return scale;
    }

    public void setViewScale(float scale, boolean flipToCenter) {
        super.setViewScale(scale, flipToCenter);
    }


    public void setRect(RectF rect) {
        super.setRect(rect);
        picture.updateViewRect(rect);
    }

    /**
     * Only the bounds are decoded, so the rect runs from 0,0 to the file's width and height; it
     * uses super.setRect, so no manager is needed yet.
     */
    private void setDefaultRect(String path) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);

        super.setRect(new RectF(0, 0, o.outWidth, o.outHeight));
    }

    public void zoom(float dZoom) {
        getRect();
    }


    /**
     * Reads the top-left x, then y, then the bundle; getFromBundle restores the base state and
     * builds a manager for the saved path.
     */
    public DefaultImageDrawer(Parcel in) {
        int tlX = in.readInt();
        int tlY = in.readInt();
        relativeTopLeft = new Point(tlX, tlY);
        Bundle b = in.readBundle(DefaultImageDrawer.class.getClassLoader());
        getFromBundle(b);
    }

    @Override
    protected void getFromBundle(Bundle b) {
        super.getFromBundle(b);
        initBitmapManager(b.getString(pathKey));
    }

    @Override
    public void initContext(Context context) {
        lock = BitmapFactory.decodeResource(context.getResources(), R.drawable.lock);
        lockSize = lock.getWidth();
    }

    @Override
    protected void writeToBundle(Bundle b) {
        super.writeToBundle(b);
        // Stores the path from the manager's storage under pathKey, the key getFromBundle reads
        // back.
        b.putString(pathKey, getBitmapManager().getbStorage().getPath());
    }
}
