/*
 * Wraps an Android 4x5 ColorMatrix and edits single entries of it to set per-channel offsets,
 * alpha, brightness and contrast, with factories for gray, sepia and negative matrices. Filtering
 * redraws the bitmap onto itself through the matrix, and it is skipped while the matrix still
 * equals the identity.
 */
package uk.co.sysatro.picjoker.ui.effects.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;

public class ColorFilter extends Filter {

	private ColorMatrix cm;
	/**
	 * Diagonal entries of the row-major 4x5 matrix, which scale red, green and blue.
	 */
	private static final int RED_FACTOR = 0;
	private static final int GREEN_FACTOR = 6;
	private static final int BLUE_FACTOR = 12;

	/**
	 * Last column of each row, the constant offset added to red, green, blue and alpha.
	 */
	private static final int RED_INDEX = 4;
	private static final int GREEN_INDEX = 9;
	private static final int BLUE_INDEX = 14;
	private static final int ALPHA_INDEX = 19;

	public ColorFilter(ColorMatrix cm) {
		this.cm = cm;
	}

	public ColorMatrix getColorMatrix() {
		return cm;
	}

	public void setR(int r) {
		float[] matrix = cm.getArray();

		matrix[RED_INDEX] = convertToColor(r);
		cm.set(matrix);
	}

	public void setG(int g) {
		float[] matrix = cm.getArray();

		matrix[GREEN_INDEX] = convertToColor(g);
		cm.set(matrix);
	}

	public void setB(int b) {
		float[] matrix = cm.getArray();

		matrix[BLUE_INDEX] = convertToColor(b);
		cm.set(matrix);
	}

	public void setAlpha(int alpha) {
		float[] matrix = cm.getArray();

		matrix[ALPHA_INDEX] = alpha;
		cm.set(matrix);
	}

	public void setBrightness(float brightness) {
		// Brightness b sets every colour offset to (0.5 - 0.5 * (1 - b/100)) * 255, so b = 0 gives
		// 0, 100 gives 127.5 and -100 gives -127.5. It overwrites any offsets set by setR, setG or
		// setB.
		float scale = (1 - brightness / 100);
		float translate = -0.5f * scale + 0.5f;

		translate *= 255;

		float[] matrix = cm.getArray();

		matrix[GREEN_INDEX] = translate;
		matrix[BLUE_INDEX] = translate;
		matrix[RED_INDEX] = translate;

		cm.set(matrix);
	}

	public void setSaturation(float saturation)
	{
		cm.setSaturation(saturation);
	}
	
	public void setContrast(float cFactor) {

		// Contrast c sets the three colour diagonals to 1 + c/100, so 40 gives 1.4 and 0 keeps the
		// identity.
		float scale = (1 + cFactor / 100);

		float[] matrix = cm.getArray();

		matrix[GREEN_FACTOR] = scale;
		matrix[BLUE_FACTOR] = scale;
		matrix[RED_FACTOR] = scale;

		cm.set(matrix);
	}

	private int convertToColor(int r) {
		// Converts a percentage to the 0-255 range: 50 gives 127.5, which the cast cuts to 127.
		float rF = 255f * r / 100f;
		return (int) rF;
	}

	@Override
	public Bitmap filter(Bitmap src) {
		if (wasApplied()) {
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			paint.setColorFilter(new ColorMatrixColorFilter(cm));

			Bitmap res = src;
			
			// Immutable input is replaced by BitmapManager's mutable form, because Canvas cannot
			// draw into an immutable bitmap.
			if (!src.isMutable()) {
				res = BitmapManager.convertToMutable(res);
			}
			
			Canvas canvas = new Canvas(res);

			canvas.drawColor(Color.TRANSPARENT);
			canvas.drawBitmap(res, 0, 0, paint);
			src = res;
		}
		return src;
	}

	@Override
	public boolean wasApplied() {
		boolean changed = false;
		float[] matrix = cm.getArray();

		ColorMatrix colorMatrix = new ColorMatrix();
		float[] idealMatrix = colorMatrix.getArray();

		// Any entry that differs from a fresh identity matrix counts as a change. The comparison
		// is exact, so entries set back to exactly their identity values count as unchanged.
		for (int i = 0; i < matrix.length; i++) {
			if (idealMatrix[i] != matrix[i]) {
				changed = true;
				break;
			}
		}

		return changed;
	}
	
	@Override
	public void recycleFilter() {

	}

	public static ColorFilter getSepiaFilter(float rFactor, float gFactor,
			float bFactor) {
		ColorMatrix matrixA = new ColorMatrix();

		matrixA.setSaturation(0);

		ColorMatrix matrixB = new ColorMatrix();
		matrixB.setScale(rFactor, gFactor, bFactor, 1f);
		// setConcat(B, A) yields B times A, so the gray conversion is applied first and each
		// channel is then scaled by its factor.
		matrixA.setConcat(matrixB, matrixA);

		return new ColorFilter(matrixA);
	}

	public static ColorFilter getGrayStyleFilter() {
		ColorMatrix matrixA = new ColorMatrix();

		matrixA.setSaturation(0);

		return new ColorFilter(matrixA);
	}

	public static ColorFilter getNegative() {
		ColorMatrix matrixA = new ColorMatrix();

		matrixA.set(new float[] { -1, 0, 0, 1, 1, 0, -1, 0, 1, 1, 0, 0, -1, 1,
				1, 0, 0, 0, 1, 0 });

		return new ColorFilter(matrixA);
	}
}
