/*
 * Lets a region leave the widget only in part: at least minDisplaySize of it must stay visible on
 * each axis. Scale is clamped to the region's minScale and maxScale.
 */
package uk.co.sysatro.picjoker.ui.math.restriction;

import android.graphics.RectF;

import uk.co.sysatro.picjoker.ui.math.DrawRegion;

public class OverflowRestrictions extends Restrictions {
    public OverflowRestrictions(DrawRegion region) {
        super(region);
    }

    @Override
    public float getScale(float scale) {
        return getCorrectScale(scale, region.getScale(), region.minScale, region.maxScale);
    }

    @Override
    public float getDx(float dx) {
        RectF rRect = region.getRect();
        RectF wRect = region.getWidgetRect();
        // Edges are measured from 0, the widget's left as set by setWidgetRect. With
        // minDisplaySize 50, widget width 1000, left 900 and dx 100, the sum of 1000 exceeds 950,
        // so dx becomes 50.
        if (rRect.right + dx < region.minDisplaySize)
            dx = region.minDisplaySize - rRect.right;
        else if (rRect.left + dx > wRect.width() - region.minDisplaySize)
            dx = wRect.width() - region.minDisplaySize - rRect.left;
        return dx;
    }

    @Override
    public float getDy(float dy) {
        RectF rRect = region.getRect();
        RectF wRect = region.getWidgetRect();
        if (rRect.bottom + dy < region.minDisplaySize)
            dy = region.minDisplaySize - rRect.bottom;
        else if (rRect.top + dy > wRect.height() - region.minDisplaySize)
            dy = wRect.height() - region.minDisplaySize - rRect.top;
        return dy;

    }
}
