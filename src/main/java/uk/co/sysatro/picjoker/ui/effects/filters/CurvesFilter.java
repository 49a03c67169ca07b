/*
 * Applies red, green and blue tone curves to a picture in place, using the jhlabs curves filter.
 * The picture is processed block by block: each block's pixel colours go through the filter and
 * are drawn back at the block's position. For this reason src must be mutable, and src itself is
 * returned.
 */
package uk.co.sysatro.picjoker.ui.effects.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.jabistudio.androidjhlabs.filter.Curve;

import uk.co.sysatro.picjoker.ui.bitmap.BitmapPixelsProvider;

public class CurvesFilter extends Filter {

	/**
	 * Index 0 is red, 1 is green and 2 is blue, the order in which setCurves receives them.
	 */
	private Curve[] curves = new Curve[3];

	public CurvesFilter(Curve cR, Curve cG, Curve cB) {
		curves[0] = cR;
		curves[1] = cG;
		curves[2] = cB;
	}

	@Override
	protected Bitmap filter(Bitmap src) {
		com.jabistudio.androidjhlabs.filter.CurvesFilter filter = new com.jabistudio.androidjhlabs.filter.CurvesFilter();

		filter.setCurves(curves);

		BitmapPixelsProvider bitmapPixelsProvider = new BitmapPixelsProvider(
				src);
		Canvas canvas = new Canvas(src);
		for (BitmapPixelsProvider.BitmapBlockColor block = bitmapPixelsProvider
				.getNextBlockColor(); block != null; block = bitmapPixelsProvider
				.getNextBlockColor()) {

			Paint p = new Paint();

			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
			block.colors = filter.filter(block.colors, block.width,
					block.height);
			System.gc();
			canvas.drawBitmap(block.colors, 0, block.width, block.x, block.y,
					block.width, block.height, true, null);
		}
		return src;
	}

	

	@Override
	public boolean wasApplied() {
		return true;
	}

	@Override
	public void recycleFilter() {

	}

}
