/*
 * Android layer backed by a Bitmap decoded lazily from its background path. Child layers are drawn
 * onto it through their LayerDrawer, and dispose frees both the bitmap and the drawer's storage.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapStorage;
import uk.co.sysatro.picjoker.ui.drawing.Drawable;

public class ALayer extends Layer {

	@XStreamAlias("angle")
	@XStreamAsAttribute
	protected float rotateAngle;
	protected Bitmap result;
	protected Drawable layerDrawer;
	protected boolean hasAlpha = true;

	public float getRotateAngle() {
		return rotateAngle;
	}

	/**
	 * Decodes on first use and caches the bitmap. Without alpha it uses RGB_565, two bytes per
	 * pixel instead of four for the default ARGB_8888. decodeFile yields null for a file it cannot
	 * decode.
	 */
	protected Bitmap getBitmap() {
		if (result == null) {
			if (hasAlpha) {
				result =  BitmapFactory.decodeFile(background);
			} else {
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inPreferredConfig = Bitmap.Config.RGB_565;
				result = BitmapFactory.decodeFile(background, op);
			}
		}
		return result; 
	}
	
	protected void setBitmap(Bitmap bmp) {
		result = bmp;
	}

	@Override
	protected void blendMultiply(Layer baseLayer, Layer overlayLayer) {
	}

	@Override
	protected void blendNormal(Layer baseLayer, Layer overlayLayer) {
		// Pairs that are not both ALayer are left unblended, and so is an overlay without a
		// background (no drawer).
		if (!(baseLayer instanceof ALayer) || !(overlayLayer instanceof ALayer))
			return;
		ALayer aBaseLayer = (ALayer) baseLayer,
				aOverlayLayer = (ALayer) overlayLayer;
		if (aOverlayLayer.layerDrawer == null)
			return;
		Bitmap baseBitmap = aBaseLayer.getBitmap();
		// Canvas draws only into mutable bitmaps. The copy is stored on this layer through
		// setBitmap; Layer.overlay passes this layer as the base, so the re-read returns the copy.
		if (!baseBitmap.isMutable())  {
			setBitmap(BitmapManager.convertToMutable(baseBitmap));
			baseBitmap = aBaseLayer.getBitmap();
		}
		Canvas c = new Canvas(baseBitmap);
		aOverlayLayer.layerDrawer.draw(c);
	}

	/**
	 * layerDrawer exists only for a non-empty background (see buildBackground). Clearing result
	 * makes a later getBitmap decode again.
	 */
	public void dispose() {
		if (result != null) 
			result.recycle();
		result = null;
		if (layerDrawer != null)
			layerDrawer.getBitmapManager().getbStorage().release();
	}

	@Override
	protected void buildBackground() {
		if ((background != null) && (background.length() > 0)) {
		    // The drawer's rectangle starts at x, y and spans the layer's width and height, e.g. x
		    // 10 with width 100 gives left 10 and right 110.
		    layerDrawer = new LayerDrawer(background, new RectF(x, y, x+width, y+height));
			layerDrawer.setAngle(rotateAngle);
		}
	}
	
	@Override
	public void save(String dst) {
		// If nothing was decoded yet, getBitmap decodes the background here, so save still writes
		// an image.
		if (result == null) {
			Log.d(this.getClass().toString(), "Result bitmap is null");
		}
		BitmapStorage.saveBitmap(dst, getBitmap(), Bitmap.CompressFormat.JPEG);
	}

	public void setRotateAngle(float rotateAngle) {
		this.rotateAngle = rotateAngle;
	}

	public void setHasAlpha(boolean hasAlpha) {
		this.hasAlpha = hasAlpha;
	}

}
