/*
 * Keeps one editable rectangle in two coordinate spaces: originalRegion in image coordinates and
 * region in screen coordinates, linked by viewScale. The field scale holds the cumulative zoom and
 * angle holds the rotation in degrees. Move and scale requests first pass through the attached
 * Restrictions, which may shrink the delta, and are then applied to both rectangles; a PostScale
 * listener hears each scale change. setRect, setWidgetRect, setWrapperRegion and
 * setOverflowRestriction must be called before moving, scaling or setViewScale, since those use
 * the rects and restrictions directly. Parcelling writes relativeTopLeft as two ints followed by a
 * Bundle holding the rest of the state.
 */
package uk.co.sysatro.picjoker.ui.math;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import uk.co.sysatro.picjoker.ui.math.restriction.Restrictions;

public class DrawRegion implements Parcelable {
    /**
     * Offset of region from the wrapper's top-left, set by calculateRelativeTopLeft and carried as
     * the first two ints of the parcel.
     */
    protected Point relativeTopLeft;

    private float scale = 1.0f;
    public float minScale, maxScale;

    public float minDisplaySize;
    public Restrictions restrictions;

    /**
     * Scale from true size image to screen canvas
     */
    protected float viewScale = 1.0f;

    /**
     * Sentinel default of -100 until a user sets it; it is parcelled under indexKey.
     */
    protected int index = NOT_USED_DRAWER;

    /**
     * Transforms screen coordinates to original size images coordinates.
     */
    private RectF originalRegion;

    /**
     * Region scaled by scale parameter.
     */
    private RectF region,

    widgetRect;
    protected RectF wrapperRegion;
    private float angle;
    protected RectF scaleTouchRect;
    public String Name;
    /**
     * Notified by scale and scaleRegionInPoint after each real size change; may be null.
     */
    private PostScale so;
    public static final Creator<DrawRegion> CREATOR = new Creator<DrawRegion>() {
        @Override
        public DrawRegion createFromParcel(Parcel in) {
            return new DrawRegion(in);
        }

        @Override
        public DrawRegion[] newArray(int size) {
            return new DrawRegion[size];
        }
    };

    /**
     * Pixel slack used by rectContains and getScaleTouchRect to widen hit areas.
     */
    protected final static int TOUCH_ERROR = 5;
    protected final static int NOT_USED_DRAWER = -100;
    private final String relativeTopLeftKey = "RTPL";


    private final String originalRegionKey = "OR";
    private final String regionKey = "R";
    private final String widgetRectKey = "WVR";
    private final String wrapperRegionKey = "WR";
    protected final String scaleKey = "source_scale";
    protected final String angleKey = "rotate_angle";
    protected final String indexKey = "region_index";

    public DrawRegion() {

    }

    /**
     * Reads in the same order that writeToParcel writes: two ints for relativeTopLeft, then the
     * Bundle. Fields that are not in the Bundle, such as viewScale, restrictions and
     * scaleTouchRect, keep their initial values.
     */
    public DrawRegion(Parcel in) {
        int x = in.readInt();
        int y = in.readInt();
        relativeTopLeft = new Point(x, y);
        Bundle params = in.readBundle(DrawRegion.class.getClassLoader());
        getFromBundle(params);
    }

    public void setScaleOffsetListener(PostScale so) {
        this.so = so;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Each rect gets its own copy, so later edits to one don't move the other or the caller's
     * rect.
     */
    public void setRect(RectF rect) {
        region = new RectF(rect);
        originalRegion = new RectF(rect);
    }

    public void setOverflowRestriction(Restrictions restriction) {
        restrictions = restriction;
    }

    public RectF getRect() {
        return region;
    }

    public RectF getOriginal() {
        return originalRegion;
    }

    public RectF getWidgetRect() {
        return widgetRect;
    }

    public float getAngle() {
        return angle;
    }

    public float getViewScale() {
        return viewScale;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * viewScale is the smaller of the width and height ratios, so the scaled region fits the
     * widget. For example, a 2000x500 original at scale 1 in a 1000x500 widget gives min(0.5, 1) =
     * 0.5.
     */
    public void setViewScale(int width, int height, boolean flip) {

        setWidgetRect(width, height);
        Log.i("S rect", "Screen rect" + this.widgetRect);
        setViewScale(Math.min(width / originalRegion.width() * scale,
                height / originalRegion.height() * scale), flip);
    }

    /**
     * Returns the factor actually applied after the restriction clamps it, which may differ from
     * the one requested.
     */
    public float scaleRegion(float factor, boolean flipToCenter) {
        factor = restrictions.getScale(factor);
        scale(factor, flipToCenter);
        return factor;
    }

    /**
     * Each axis is clamped on its own before the shift.
     */
    public void moveRegion(float dx, float dy) {
        float x = restrictions.getDx(dx);

        float y = restrictions.getDy(dy);
        move(x, y);
    }

    /**
     * Not passed through restrictions; angle is in degrees, since rectContains converts it to
     * radians.
     */
    public void rotateRegion(float dAngle) {
        angle -= dAngle;
    }

    /**
     * The screen shift is divided by viewScale to get the image shift, so dx 10 at viewScale 0.5
     * moves originalRegion by 20.
     */
    private void move(float dx, float dy) {
        region.offset(dx, dy);
        originalRegion.offset(dx / viewScale, dy / viewScale);
    }

    protected void scale(float factor, boolean flipToCenter) {
        // A factor of exactly 1 skips everything, including the listener.
        if (factor != 1) {
            scale *= factor;
            // Copy taken before region is replaced, so the listener gets the old bounds.
            RectF oldRect = new RectF(region);
            originalRegion = getScaledRect(factor, originalRegion);

            if (!flipToCenter) {

                region = getScaledRect(factor, region);
            } else {
                // Region is rebuilt from the image size times viewScale and centred in the widget;
                // a 600-wide region in a 1000-wide widget gets addX 200.
                region = new RectF(0, 0,
                        originalRegion.width() * viewScale,
                        originalRegion.height() * viewScale);
                float addY = (widgetRect.bottom - region.bottom) / 2;
                float addX = (widgetRect.right - region.right) / 2;
                region.offset(addX, addY);
            }
            if (so != null)
                so.postScale(oldRect, region, factor);
        }
    }

    /**
     * The parameter scale shadows the field, hence this.scale. A request of 1 returns 1 without
     * consulting the restrictions.
     */
    public float scaleRegionInPoint(float scale, float x, float y) {
        if (scale != 1) {
            scale = restrictions.getScale(scale);
            this.scale *= scale;
            // Holds the previous region object; region is reassigned to a new RectF below, so this
            // one keeps the old bounds.
            RectF oldRect = getRect();
            originalRegion = getScaledRect(scale, originalRegion, x, y);
            region = getScaledRect(scale, region, x, y);
            if (so != null)
                so.postScale(oldRect, region, scale);

        }
        return scale;
    }


    /**
     * Each edge keeps its distance ratio to (x, y). Example:
     * left 0, right 100, x 100 and factor 2 give left -100, right 100.
     */
    private RectF getScaledRect(float factor, RectF rect, float x, float y) {
        float right;

        right = (rect.right - x) * factor + x;

        float left = x - (x - rect.left) * factor;
        float bottom = (rect.bottom - y) * factor + y;
        float top = y - (y - rect.top) * factor;
        RectF newRect = new RectF(left,
                top,
                right,
                bottom);

        return newRect;
    }

    /**
     * Scales about the centre: a 100-wide rect with factor 2 gives w 100, so each side moves out
     * by 50.
     */
    public RectF getScaledRect(float factor, RectF input) {
        float inputWidth = input.width();
        float inputHeight = input.height();
        float w = (inputWidth * factor) - inputWidth;
        float h = (inputHeight * factor) - inputHeight;
        RectF result = new RectF(input.left - w / 2,
                input.top - h / 2,
                input.right + w / 2,
                input.bottom + h / 2);
        return result;
    }

    public boolean contains(float x, float y) {
        return rectContains(getRect(), x, y);
    }

    /**
     * Rotates (x, y) by -angle about the centre of region, not of rect, which maps the point into
     * the unrotated frame before testing it against rect.
     */
    protected boolean rectContains(RectF rect, float x, float y) {
        double angle = this.angle * Math.PI / 180.0;
        float pointX = x - getRect().centerX();
        float pointY = y - getRect().centerY();
        float quaterX = (float) (pointX * Math.cos(-angle) - pointY * Math.sin(-angle));
        float quaterY = (float) (pointX * Math.sin(-angle) + pointY * Math.cos(-angle));
        quaterX += getRect().centerX();
        quaterY += getRect().centerY();
        Log.i("Math", "Point projection: " + quaterX + " " + quaterY);
        // Counts as a hit if any of four points offset diagonally by TOUCH_ERROR lies inside,
        // which widens the target by up to 5 px per side.
        return rect.contains(quaterX + TOUCH_ERROR, quaterY + TOUCH_ERROR)
                || rect.contains(quaterX - TOUCH_ERROR, quaterY - TOUCH_ERROR)
                || rect.contains(quaterX - TOUCH_ERROR, quaterY + TOUCH_ERROR)
                || rect.contains(quaterX + TOUCH_ERROR, quaterY - TOUCH_ERROR);
    }

    /**
     * @param flipToCenter Специальный флаг для добавления центрирования.
     */
    public void setViewScale(float viewScale, boolean flipToCenter) {
        this.viewScale = viewScale;
        if (originalRegion == null)
            Log.i("asd", "asd");
        // Widths are truncated to int before the multiply, so a 100.7-wide original at viewScale
        // 0.5 gives 50, not 50.35.
        region = new RectF(0, 0,
                (int) originalRegion.width() * viewScale,
                (int) originalRegion.height() * viewScale);
        if (flipToCenter) {
            // Centres region in the widget the same way scale does, so widgetRect must be set.
            float addY = (widgetRect.bottom - region.bottom) / 2;
            float addX = (widgetRect.right - region.right) / 2;
            region.offset(addX, addY);
        } else {
            // Places region at the image offset scaled to the screen, then shifts it by the
            // wrapper's top-left. For example, left 10 at 0.5 with wrapper left 20 gives 25.
            // wrapperRegion must be set.
            region.offset((int) (originalRegion.left) * viewScale, (int) originalRegion.top * viewScale);
            region.offset(wrapperRegion.left, wrapperRegion.top);
        }
    }

    public void setWidgetRect(int width, int height) {
        widgetRect = new RectF(0, 0, width, height);
    }

    protected void setOriginalRegion(RectF original) {
        originalRegion = original;
    }

    /**
     * Maps region back by dividing each edge by previewWrapperScale and truncating toward zero;
     * path is left null.
     */
    public RegionResult getResult(float previewWrapperScale) {
        return new RegionResult(null,
                new Rect((int) (region.left / previewWrapperScale),
                        (int) (region.top / previewWrapperScale),
                        (int) (region.right / previewWrapperScale),
                        (int) (region.bottom / previewWrapperScale)), angle);

    }

    public boolean
    scaleTouchContains(float x, float y) {
        if (scaleTouchRect == null)
            return false;
        // Magnifier hit box around region's top-right corner, reaching 0.75 of scaleTouchRect's
        // size inward and 1.5 outward. With a 40x40 rect, right 200 and top 100, it spans x
        // 170-260 and y 40-130.
        RectF magnifierRect = new RectF(
                region.right - scaleTouchRect.width() * 0.75f,
                region.top - scaleTouchRect.height() * 1.5f,
                region.right + scaleTouchRect.width() * 1.5f,
                region.top + scaleTouchRect.height() * 0.75f);

        // rectContains applies the region's rotation to the touch point.
        return rectContains(magnifierRect, x, y);
    }

    /**
     * Sits just right of the top-right corner and rises scaleTouchRect's height plus TOUCH_ERROR
     * above the top; setScaleTouchRect must have been called first.
     */
    public RectF getScaleTouchRect() {
        return new RectF(region.right,
                region.top - TOUCH_ERROR - scaleTouchRect.height(),
                region.right + scaleTouchRect.width(),
                region.top + TOUCH_ERROR);
    }

    public void setScaleTouchRect(RectF scaleTouchRect) {
        this.scaleTouchRect = scaleTouchRect;
    }

    public void setWrapperRegion(RectF wrapperRegion) {
        this.wrapperRegion = wrapperRegion;
    }

    /**
     * Both offsets are truncated to ints.
     */
    protected void calculateRelativeTopLeft() {
        relativeTopLeft = new Point((int) (getRect().left - wrapperRegion.left),
                (int) (getRect().top - wrapperRegion.top));
    }

    /**
     * Makes the rect relative to region's top-left, then divides by viewScale*scale. With
     * viewScale 0.5 and scale 2 the divisor is 1, so only the offset changes.
     */
    public RectF convertToImageRect(RectF screenRect) {
        RectF originalObjectRect = new RectF(screenRect);
        originalObjectRect.offset(-getRect().left, -getRect().top);
        originalObjectRect.top /= (viewScale * scale);
        originalObjectRect.left /= (viewScale * scale);
        originalObjectRect.right /= (viewScale * scale);
        originalObjectRect.bottom /= (viewScale * scale);
        return originalObjectRect;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public RectF getWrapperRegion() {
        return wrapperRegion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        // A missing point is written as (0, 0), so the reader always gets two ints and builds a
        // Point.
        if (relativeTopLeft == null) {

            dest.writeInt(0);
            dest.writeInt(0);
        } else {

            dest.writeInt(relativeTopLeft.x);
            dest.writeInt(relativeTopLeft.y);
        }
        // Bundle goes last, matching the read order in the Parcel constructor.
        writeToBundle(b);
        dest.writeBundle(b);
    }

    /**
     * Protected so subclasses can add their own keys alongside these.
     */
    protected void writeToBundle(Bundle b) {
        b.putParcelable(originalRegionKey, originalRegion);
        b.putParcelable(regionKey, region);
        b.putParcelable(widgetRectKey, widgetRect);
        b.putParcelable(wrapperRegionKey, wrapperRegion);
        b.putFloat(scaleKey, scale);
        b.putFloat(angleKey, angle);
        b.putInt(indexKey, index);
    }

    /**
     * Missing keys give null rects and 0 for scale, angle and index, per the Bundle defaults.
     */
    protected void getFromBundle(Bundle params) {
        originalRegion = params.getParcelable(originalRegionKey);
        region = params.getParcelable(regionKey);
        widgetRect = params.getParcelable(widgetRectKey);
        wrapperRegion = params.getParcelable(wrapperRegionKey);
        scale = params.getFloat(scaleKey);
        angle = params.getFloat(angleKey);
        index = params.getInt(indexKey);
    }
}
