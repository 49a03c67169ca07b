/*
 * A BitmapManager whose view rect comes from a crop drawer and whose storage turns every freshly
 * decoded bitmap by the drawer's angle, read at decode time, with filtering on. An
 * OutOfMemoryError from that copy is passed on unchanged.
 */
package uk.co.sysatro.picjoker.ui.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import uk.co.sysatro.picjoker.ui.drawing.CropBackgroundDrawer;

public class BitmapRotatableManager extends BitmapManager {
    CropBackgroundDrawer cDrawer;

    public BitmapRotatableManager(CropBackgroundDrawer drawer, String path) {
        super(path, drawer.getRect());
        cDrawer = drawer;
        bStorage.setAfterDecoding(new BitmapStorage.AfterDecoding() {
            @Override
            public Bitmap change(Bitmap bmp) {
                Matrix m = new Matrix();
                m.setRotate(cDrawer.getAngle());
                try {
                    return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                } catch (OutOfMemoryError ex) {
                    throw ex;
                }
            }
        });
    }
}
