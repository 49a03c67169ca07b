/*
 * Restricts a background region so it keeps covering the widget. Moves are limited so no gap opens
 * at any edge, and scale is clamped to the region's minScale and maxScale.
 */
package uk.co.sysatro.picjoker.ui.math.restriction;

import android.graphics.RectF;

import uk.co.sysatro.picjoker.ui.math.DrawRegion;
import uk.co.sysatro.picjoker.ui.math.PostScale;

public class BackgroundRestriction extends Restrictions {
    public BackgroundRestriction(DrawRegion region) {
        super(region);
    }

    @Override
    public float getScale(float scale) {
        // Replaces any listener on the region. After each scale the listener calls moveRegion(0,
        // 0), and getDx and getDy turn those zero deltas into shifts that close gaps left by the
        // new size.
        region.setScaleOffsetListener(new PostScale() {
            @Override
            public void postScale(RectF oldRect, RectF newRect, float factor) {
                region.moveRegion(0, 0);
            }
        });
        return getCorrectScale(scale, region.getScale(), region.minScale, region.maxScale);

    }

    @Override
    public float getDx(float dx) {
        RectF rRect = region.getRect();
        RectF wRect = region.getWidgetRect();
        // A region no wider than the widget can't cover it, so horizontal motion is blocked.
        // Otherwise the move is clamped: with widget 0-1000 and region -200 to 1300, dx -400 would
        // leave right at 900, so dx becomes -300.
        if (wRect.width() >= rRect.width())
            dx = 0;
        else if (rRect.right + dx < wRect.right)
            dx = wRect.right - rRect.right;
        else if (rRect.left + dx > wRect.left)
            dx = wRect.left - rRect.left;
        return dx;
    }

    @Override
    public float getDy(float dy) {
        RectF rRect = region.getRect();
        RectF wRect = region.getWidgetRect();
        // Same rule as getDx, applied to the vertical edges.
        if (wRect.height() >= rRect.height())
            dy = 0;
        else if (rRect.bottom + dy < wRect.bottom)
            dy = wRect.bottom - rRect.bottom;
        else if (rRect.top + dy > wRect.top)
            dy = wRect.top - rRect.top;
        return dy;
    }
}
