/*
 * Runs a wrapped action on the picture, cuts the result into blocks and draws each block back onto
 * the original picture with the given Porter-Duff mode. Block positions are divided by the
 * action's scale, so a result made at another scale lands at the matching place.
 */
package uk.co.sysatro.picjoker.ui.effects.filters;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;

import uk.co.sysatro.picjoker.ui.bitmap.BitmapPixelsProvider;
import uk.co.sysatro.picjoker.ui.effects.action.Action;

public class ActionBitmapFilter extends Filter {

	private Action action;
	private PorterDuff.Mode mode;
	
	public ActionBitmapFilter(PorterDuff.Mode mode, Action action) {
		this.action = action;
		this.mode = mode;
	}

	@Override
	protected Bitmap filter(Bitmap src) {
		Bitmap bmp = this.action.applyAction(src);
		BitmapPixelsProvider bpProvider = new BitmapPixelsProvider(bmp);

		// This local action shadows the field. The block filters are added to it, and it is
		// released once they are drawn.
		Action action = new Action();
		action.setCopySource(false);
		for (BitmapPixelsProvider.BitmapBlock block = bpProvider.getNextBlockBitmap(); block != null; block = bpProvider
				.getNextBlockBitmap()) {
			BitmapFilter bitmapFilter = new BitmapFilter(block.bitmap,
					block.x, block.y,this.action.getScale(), mode);
			bitmapFilter.setScaleMode(BitmapFilter.Scale.SCALE_NONE_FIXED);
			action.addFilter(bitmapFilter);
		}
		bmp.recycle();
		bmp = action.applyAction(src);
		action.release();
		return bmp;
	}

	@Override
	public boolean wasApplied() {
		return action.wasApplied();
	}

	@Override
	public void recycleFilter() {
		action.release();
	}

}
