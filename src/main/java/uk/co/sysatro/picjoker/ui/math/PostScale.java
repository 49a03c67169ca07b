/*
 * Callback run after a region's scale changes, given the old and new rects and the factor.
 */
package uk.co.sysatro.picjoker.ui.math;

import android.graphics.RectF;

public interface PostScale {
    public void postScale(RectF oldRect, RectF newRect, float factor);
}
