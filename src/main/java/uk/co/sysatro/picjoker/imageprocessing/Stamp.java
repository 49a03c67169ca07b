/*
 * Watermark transformation that draws stamp.png near the bottom-left corner of the first source
 * and saves the result as JPEG. The constructor builds a JLayer tree for the base class, but apply
 * overrides it and draws the stamp directly on a Canvas.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.List;

import uk.co.sysatro.picjoker.imageprocessing.javaimpl.JLayer;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapStorage;

public class Stamp extends OfflineTransformation {

	private static final int LEFT_OFFSET = 30,
		BOTTOM_OFFSET = 30;
	
	private JLayer stampLayer;
	
	public Stamp(ResourceProvider resourceProvider) {
		JLayer layer = new JLayer();
		layer.setBackground("$source-0$");
		stampLayer = new JLayer();
		stampLayer.setBackground(resourceProvider.getResource("stamp.png"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels, giving the
		// stamp's size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(stampLayer.getBackground(), options);
		stampLayer.setWidth(options.outWidth);
		stampLayer.setHeight(options.outHeight);
		stampLayer.setOpacity(0.1);
		layer.setLayers(Arrays.asList(stampLayer));
		setLayer(layer);
	}

	@Override
	public boolean apply(List<String> sources, String dst,
			ResourceProvider resourceProvider) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// sources must hold at least one path; only the first is read.
		BitmapFactory.decodeFile(sources.get(0), options);
		calculateInSampleSize(stampLayer.width, stampLayer.height, options.outWidth / 4, options.outHeight / 8);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		// Places the stamp at its own size, 30 pixels from the left and bottom edges: a
		// 1000-pixel-high source and a 200x80 stamp give the rectangle 30, 890 to 230, 970.
		RectF targetRect = new RectF(LEFT_OFFSET, options.outHeight - BOTTOM_OFFSET - stampLayer.height, LEFT_OFFSET + stampLayer.width, options.outHeight - BOTTOM_OFFSET);
		Bitmap bmp = BitmapFactory.decodeFile(sources.get(0), options);
		Bitmap stamp =  BitmapFactory.decodeFile(stampLayer.background);
		
		// Canvas draws only into mutable bitmaps, so an immutable decode is copied and the
		// original recycled.
		if (!bmp.isMutable()) {
			Bitmap tmp = bmp.copy(Bitmap.Config.RGB_565, true);
			bmp.recycle();
			bmp = tmp;
		}
		Paint p = new Paint();
		// Alpha 200 of 255 draws the stamp at about 78 percent opacity.
		p.setAlpha(200);
		new Canvas(bmp).drawBitmap(stamp, null, targetRect, p);
		stamp.recycle();
		boolean val = BitmapStorage.saveBitmap(dst, bmp, Bitmap.CompressFormat.JPEG);
		bmp.recycle();
		return val;
	}

	 /**
	  * Divides height by reqHeight when reqWidth is larger, otherwise width by reqWidth: width
	  * 200, height 80, reqWidth 250 and reqHeight 125 give 80 / 125 = 0.64.
	  */
	 protected float calculateInSampleSize(int width, int height,
		      int reqWidth, int reqHeight) {

		    if (reqWidth > reqHeight) {
		      return (float) height / (float) reqHeight;
		    } else {
		      return (float) width / (float) reqWidth;
		    }
		  }

	
}
