/*
 * Sorts each pinch step by the direction of the two-finger span and passes the step's scale factor
 * to one of three subclass callbacks: horizontal, vertical or diagonal. execute is the only entry
 * point; it stores the factor and the span components in fields, and the three private tests then
 * read those fields.
 */
package uk.co.sysatro.picjoker.ui.widget.touchwork;

import android.view.ScaleGestureDetector;

public abstract class AbstractScaleListener {
    private final static double ACTAN_DIAGONAL = Math.PI / 4;
    private final static double EPSILON = Math.PI / 8;

    private float x, y;
    private float factor;

    public final void execute(ScaleGestureDetector detector) {
        factor = detector.getScaleFactor();
        // The direction of the pinch is that of the span between the fingers.
        x = detector.getCurrentSpanX();
        y = detector.getCurrentSpanY();
        if (isHorizontal())
            scaleHorizontal(factor);
        else if (isVertical())
            scaleVertical(factor);
        else if (isDiagonal())
            scaleDiagonal(factor);
    }

    public abstract void scaleHorizontal(float factor);

    public abstract void scaleVertical(float factor);

    public abstract void scaleDiagonal(float factor);

    private boolean isHorizontal() {
        boolean result = false;
        try {
            // This is the span's angle from the horizontal, folded into 0..π/2 by abs; a span of
            // 100 by 20 gives atan(0.2) ≈ 0.197 rad, which is within π/8 ≈ 0.393, so the step
            // counts as horizontal.
            if (Math.abs(Math.atan(y / x)) <= EPSILON)
                result = true;
        } catch (Exception e) {
        }
        return result;
    }

    private boolean isVertical() {
        boolean result = false;
        try {
            // Swapping the ratio measures the angle from the vertical, so this matches spans at
            // 3π/8 or more from the horizontal.
            if (Math.abs(Math.atan(x / y)) <= EPSILON)
                result = true;
        } catch (Exception e) {
        }
        return result;
    }

    private boolean isDiagonal() {
        boolean result = false;
        try {
            final double angle = Math.abs(Math.atan(y / x));
            // The open band between π/8 and 3π/8 takes a span of 100 by 100 (π/4); the other two
            // tests take the exact boundaries, so every finite angle picks one callback, while two
            // zero spans give NaN and pick none.
            if (angle < (ACTAN_DIAGONAL + EPSILON) && angle > (ACTAN_DIAGONAL - EPSILON))
                result = true;
        } catch (Exception e) {

        }

        return result;
    }

}
