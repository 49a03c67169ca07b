/*
 * Draws a stored overlay bitmap onto the picture it is given, through a Porter-Duff mode when one
 * is set. The scale mode picks the target rectangle: stretched to the picture, scaled to cover it
 * and centred, or placed at a fixed offset. The overlay is held in a BitmapStorage, built from a
 * bitmap or a file path, and released after every draw.
 */
package uk.co.sysatro.picjoker.ui.effects.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import uk.co.sysatro.picjoker.ui.bitmap.BitmapStorage;

public class BitmapFilter extends Filter {

	public static enum Scale {
		SCALE_AUTO, SCALE_CENTER_OVERFLOW, SCALE_NONE_FIXED
	}

	protected BitmapStorage bmp;

	private PorterDuff.Mode mode;
	private int x, y;
	float scale = 1f;

	public BitmapFilter(Bitmap bmp, int x, int y, float scale, PorterDuff.Mode mode) {
		this.x = x;
		this.y = y;
		this.bmp = new BitmapStorage(bmp);
		this.mode = mode;
		this.scale = scale;
	}

	public BitmapFilter(Bitmap bmp, PorterDuff.Mode mode) {
		this.bmp = new BitmapStorage(bmp);
		this.mode = mode;
	}

	protected BitmapFilter(PorterDuff.Mode mode) {
		this.mode = mode;
	}

	public BitmapFilter(String bmpPath, PorterDuff.Mode mode) {

		this.bmp = new BitmapStorage(bmpPath, 1000f, 1000f);
		this.mode = mode;
	}

	public void setHasAlpha(boolean alpha) {
		bmp.setJpeg(!alpha);
	}

	private Scale scaleMode = Scale.SCALE_AUTO;

	@Override
	public Bitmap filter(Bitmap src) {
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		if (mode != null)
			paint.setXfermode(new PorterDuffXfermode(mode));
		// Drawing goes into src itself, so src must be mutable, because Canvas rejects an
		// immutable bitmap.
		Bitmap result = src;
		Canvas canvas = new Canvas(result);
		switch (scaleMode) {
		case SCALE_AUTO: {
			Rect drawRect = new Rect(0, 0, src.getWidth(), src.getHeight());
			drawBitmap(canvas, bmp.getBitmapRect(), drawRect, paint);
			break;
		}
		case SCALE_CENTER_OVERFLOW: {
			Rect drawRect = bmp.getBitmapRect();

			// Scale and center image in canvas so that it won't be stretched or
			// squashed:
			float scale = Math.max((float) src.getWidth() / drawRect.width(),
					(float) src.getHeight() / drawRect.height());
			// For example, an 800x600 picture and a 1000x1000 overlay give scale max(0.8, 0.6) =
			// 0.8 and an 800x800 rect. It is offset by (0, -100) to centre it, and the 100-pixel
			// bands above and below fall outside the canvas.
			Rect scaledRect = new Rect(0, 0, (int) (drawRect.width() * scale),
					(int) (drawRect.height() * scale));
			Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
			scaledRect.offset(srcRect.centerX() - scaledRect.centerX(),
					srcRect.centerY() - scaledRect.centerY());

			drawBitmap(canvas, bmp.getBitmapRect(), scaledRect, paint);
			break;
		}
		case SCALE_NONE_FIXED: {
			Rect drawRect = bmp.getBitmapRect();
			// The picture is placed at (x, y), then divided by the scale; with the default scale of
			// 1 every factor below is 1.
			drawRect.offset(x, y);
			// Each compound assignment truncates back to int, so with scale 2 a left edge of 301
			// becomes 150.
			drawRect.top *= 1f / scale;
			drawRect.bottom *= 1f / scale;
			drawRect.left *= 1f / scale;
			drawRect.right *= 1f / scale;
			// A null source rect draws the whole stored bitmap.
			drawBitmap(canvas, null, drawRect, paint);
			break;
		}
		}
		bmp.release();
		return result;
	}

	@Override
	public boolean wasApplied() {
		return true;
	}

	private void drawBitmap(Canvas canvas, Rect srcRect, Rect dstRect,
			Paint paint) {
		Bitmap toDraw = bmp.getBitmap();

		try {
			// Locked as BitmapStorage.release locks it, so the storage's saving thread cannot
			// recycle it in the middle of the draw.
			synchronized (toDraw) {
				canvas.drawBitmap(toDraw, srcRect, dstRect, paint);
			}
		} catch (RuntimeException e) {
			// A failure on a bitmap that was recycled during the draw is retried by asking the
			// storage for its bitmap again, and any other failure is rethrown. The retry recurses
			// for as long as each fetched bitmap turns out to be recycled.
			if (!toDraw.isRecycled()) {
				throw e;
			}
			drawBitmap(canvas, srcRect, dstRect, paint);
		}

	}

	@Override
	public void recycleFilter() {
		if (null != bmp) {
			bmp.release();
		}
	}

	public void setScaleMode(Scale scaleMode) {
		this.scaleMode = scaleMode;
	}
}
