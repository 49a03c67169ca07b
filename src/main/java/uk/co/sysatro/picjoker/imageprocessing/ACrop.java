/*
 * Filter for ALayer that turns the layer bitmap by its angle, then crops it to the Crop bounds
 * clamped to the turned image.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ACrop extends Crop {

	public void apply(Layer layer) {
		if (!(layer instanceof ALayer))
			throw new IllegalArgumentException(String.format("This filter does not support such layer: %s", layer.getClass().getName()));
		ALayer aLayer = (ALayer) layer; 
		process(aLayer);
	}

	private void process(ALayer aLayer) {
		Bitmap bmp = aLayer.getBitmap();
		Matrix m = new Matrix();
		m.setRotate(aLayer.getRotateAngle());
		
		Bitmap res = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
		// createBitmap may hand back its source (no turn); otherwise the source is done with.
		if (res != bmp)
			bmp.recycle();
		bmp = res;
		// Bounds are in turned coordinates and clamped to the image: for an 800x600 result, start
		// (-10, 20) and end (900, 500) give x 0, y 20, size 800x480. An end not beyond its start
		// gives a size of zero or less, which createBitmap rejects.
		int x = getStartX() < 0 ? 0 : getStartX(),
		 	y = getStartY() < 0 ? 0 : getStartY(),
		 	endX = getEndX() > res.getWidth() ? res.getWidth() : getEndX(),
		 	endY = getEndY() > res.getHeight() ? res.getHeight() : getEndY();
		res = Bitmap.createBitmap(bmp, x, y, endX - x, endY - y);
		if (res != bmp)
			bmp.recycle();
		aLayer.setBitmap(res);
	}

}
