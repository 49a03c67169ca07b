/*
 * Limits a crop box so it stays inside both the background (the wrapper) and the widget. Its size
 * stays between a quarter of the background and the largest size that fits both. Before a scale
 * takes effect, getScale shifts the box so that the box scaled about its centre lands inside the
 * background.
 */
package uk.co.sysatro.picjoker.ui.math.restriction;

import android.graphics.RectF;
import android.util.Log;

import uk.co.sysatro.picjoker.ui.math.CropDrawableAdapter;

public class CropRestriction extends Restrictions {
    public CropRestriction(CropDrawableAdapter adapter) {
        super(adapter);
    }

    @Override
    public float getScale(float scale) {

        RectF bgRect = region.getWrapperRegion();
        RectF widgetRect = region.getWidgetRect();
        RectF regionRect = region.getRect();

        // Largest factor that fits both the widget and the background. A 1000x800 widget, an
        // 800x600 background and a 200x100 box give min(4, 3) = 3; minScale there is min(1.5, 1) =
        // 1.
        float maxScale = Math.min(Math.min(widgetRect.height() / regionRect.height(), widgetRect.width() / regionRect.width()),
                Math.min(bgRect.height() / regionRect.height(), bgRect.width() / regionRect.width()));
        float minScale = Math.min(bgRect.height() * 0.25f / regionRect.height(), bgRect.width() * 0.25f / regionRect.width());
        // Clamped to the maximum first, then the minimum, so the minimum wins when it exceeds the
        // maximum.
        scale = scale > maxScale ? maxScale : scale;
        scale = scale < minScale ? minScale : scale;
        RectF newRect = region.getScaledRect(scale, regionRect);
        int offX = 0;
        int offY = 0;
        // Right and bottom checks run after left and top, so they win on a box bigger than the
        // background. Offsets are truncated to int.
        if (newRect.left < bgRect.left) {
            offX = (int) (bgRect.left - newRect.left);
        }
        if (newRect.right > bgRect.right) {
            offX = (int) (bgRect.right - newRect.right);

        }
        if (newRect.top < bgRect.top) {
            offY = (int) (bgRect.top - newRect.top);

        }
        if (newRect.bottom > bgRect.bottom) {
            offY = (int) (bgRect.bottom - newRect.bottom);

        }
        Log.i("New rect", "After: " + bgRect.width() + " " + bgRect.height());
        // Applied through moveRegion, which passes the shift through the region's restrictions,
        // before the caller applies the scale.
        region.moveRegion(offX, offY);

        return scale;
    }

    @Override
    public float getDx(float dx) {
        RectF wRect = region.getWrapperRegion();
        RectF rect = region.getRect();
        if (rect.left + dx < wRect.left)
            dx = (int) (wRect.left - rect.left);
        if (rect.right + dx > wRect.right)
            dx = (int) (wRect.right - rect.right);
        // The widget clamp runs second, so the widget bound wins where it conflicts with the
        // wrapper. Clamped deltas are truncated to int.
        wRect = region.getWidgetRect();
        if (rect.left + dx < wRect.left)
            dx = (int) (wRect.left - rect.left);
        if (rect.right + dx > wRect.right)
            dx = (int) (wRect.right - rect.right);
        return dx;
    }

    @Override
    public float getDy(float dy) {
        RectF wRect = region.getWrapperRegion();
        RectF rect = region.getRect();
        if (rect.top + dy < wRect.top)
            dy = (int) (wRect.top - rect.top);
        if (rect.bottom + dy > wRect.bottom)
            dy = (int) (wRect.bottom - rect.bottom);
        wRect = region.getWidgetRect();
        if (rect.top + dy < wRect.top)
            dy = (int) (wRect.top - rect.top);
        if (rect.bottom + dy > wRect.bottom)
            dy = (int) (wRect.bottom - rect.bottom);
        return dy;
    }
}
