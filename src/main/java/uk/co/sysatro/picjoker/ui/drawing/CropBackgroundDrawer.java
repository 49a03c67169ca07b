/*
 * Draws the crop screen's background image, unrotated, through a BitmapRotatableManager that
 * replaces the manager the base class builds. Rotating the region rotates its original rectangle
 * and asks the manager to rebuild the picture.
 */
package uk.co.sysatro.picjoker.ui.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapRotatableManager;

public class CropBackgroundDrawer extends DefaultImageDrawer {

    public CropBackgroundDrawer(String path) {
        super(path);
        BitmapRotatableManager rManager = new BitmapRotatableManager(this, path);
        setBitmapManager(rManager);
    }

    public CropBackgroundDrawer(String path, RectF r) {
        super(path, r);
        BitmapRotatableManager rManager = new BitmapRotatableManager(this, path);
        setBitmapManager(rManager);
    }

    @Override
    public void draw(Canvas canvas, RectF drawRect, float angle) {
        // The manager's view rect comes from getRect, not drawRect. The angle is only logged and
        // is never applied to the canvas.
        getBitmapManager().updateViewRect(getRect());
        Paint p = new Paint();
        Bitmap bmp = getPicture();
        // A bitmap recycled between fetch and draw makes the call retry with a fresh one; other
        // runtime errors propagate.
        canvas.save();
        try {
            synchronized (bmp) {
                canvas.drawBitmap(bmp, null, drawRect, p);
            }
            Log.d("Rotate Foreground l&r", "Angle: " + angle +" x: " + drawRect.left + " y: " + drawRect.top );
            canvas.restore();
        }catch (RuntimeException e){
            if (bmp.isRecycled()){
                canvas.restore();
                draw(canvas, drawRect, angle);
            } else {
                throw e;
            }
        }
    }

    /**
     * The rotation is about the origin, and the bounding box of the rotated rectangle becomes the
     * original region: (0,0,100,50) at 90 degrees gives (-50,0,0,100).
     */
    @Override
    public void rotateRegion(float angle) {
        super.rotateRegion(angle);
        Path p = new Path();
        p.addRect(getOriginal(), Path.Direction.CW);
        Matrix m = new Matrix();
        m.setRotate(angle);
        p.transform(m);
        RectF newRect = new RectF();
        p.computeBounds(newRect, true );
        setOriginalRegion(newRect);
        getBitmapManager().updatePicture();
    }

    /**
     * Only swaps the manager. Unlike the base version, it neither resets the rectangle from the
     * file nor releases the old storage.
     */
    @Override
    public void setPicture(String path) {
        setBitmapManager(new BitmapRotatableManager(this, path));
    }

    /**
     * Keeps the current manager and only attaches the reload listener, which reads reloaded at the
     * moment it fires.
     */
    @Override
    protected void initBitmapManager(String path) {
        getBitmapManager().setOnBitmapReloaded(new BitmapManager.OnBitmapReloaded() {
            @Override
            public void onBitmapReloaded() {
                if (reloaded != null){
                    reloaded.onBitmapReloaded();
                }
            }
        });
    }
}
