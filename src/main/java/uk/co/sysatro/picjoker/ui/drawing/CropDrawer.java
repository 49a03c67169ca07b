/*
 * Draws the crop overlay: a translucent dark layer over the widget, a clear window over the crop
 * rectangle and a handle icon at each corner. All of it goes into an offscreen layer, so clearing
 * the window cuts only the overlay and the content beneath shows through. A corner icon switches
 * to the selected image when tz is that corner, or, in flexable mode, one of its two edges.
 * initContext must load the icons before any draw.
 */
package uk.co.sysatro.picjoker.ui.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Calendar;

import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;
import uk.co.sysatro.picjoker.ui.math.CropDrawableAdapter;
import uk.co.sysatro.picjoker.ui.math.restriction.CropRestriction;
import uk.co.sysatro.picjoker.ui.math.restriction.RestrictionExceeding;

public class CropDrawer extends CropDrawableAdapter {
    public static final Parcelable.Creator<CropDrawer> CREATOR = new Parcelable.Creator<CropDrawer>() {
        @Override
        public CropDrawer createFromParcel(Parcel in) {
            return new CropDrawer(in);
        }

        @Override
        public CropDrawer[] newArray(int size) {
            return new CropDrawer[size];
        }
    };
	private Bitmap selected;
	private Bitmap unselected;
	private int iconOffset = 0;
    private boolean flexable = false;
    public RestrictionExceeding exceeding;

	/**
	 * Loads the handle icons before installing a CropRestriction built on this drawer.
	 */
	public CropDrawer(Context context, int w, int h, String path) {
		super(w, h, path);
		initContext(context);
        restrictions = new CropRestriction(this);
	}

	@Override
	public void setFlexable(boolean flexable) {
        this.flexable = flexable;
    }

    private void drawPoint(Canvas canvas, RectF r, boolean isSelected) {
		canvas.drawBitmap(isSelected ? selected : unselected, null, r, null);
	}

    @Override
    public void draw(Canvas canvas, RectF drawRect, float angle) {
        calculateRelativeTopLeft();

        // The layer spans the widget rect, and restore composites it onto the canvas beneath.
        canvas.saveLayer(getWidgetRect(), null, Canvas.ALL_SAVE_FLAG
                | Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG);
        drawTransparent(canvas, drawRect);
        canvas.restore();
    }

    /**
     * This drawer has no image to manage, so callers get null.
     */
    @Override
    public BitmapManager getBitmapManager() {
        return null;
    }

    private void drawTransparent(Canvas canvas, RectF r) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        long timeBefore = Calendar.getInstance().getTimeInMillis();

        Paint p = new Paint();
        // Alpha 77 of 255 darkens everything outside the window by about 30 percent.
        p.setColor(Color.argb(77, 0x00, 0x00, 0x00));
        p.setStyle(Paint.Style.FILL);
        canvas.drawRect(getWidgetRect(), p);


        // Handles are drawn before the window is cleared, so the part of each handle inside r is
        // erased too; with an offset of 0 that is the inner quarter.
        drawPoints(canvas, r);

        // SRC with a fully transparent colour writes alpha 0 into r instead of blending over it,
        // which opens the window; the clip lasts until draw restores the layer.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        p.setColor(Color.argb(0,0x00, 0x00, 0x00));

        canvas.clipRect(r, Region.Op.INTERSECT);
        canvas.drawRect(r, p);

        Log.i("Time dA", (Calendar.getInstance().getTimeInMillis() - timeBefore) + " ");
    }

    private void drawPoints(Canvas canvas, RectF r) {
        RectF rect = buildRect(r.left, r.top);
        rect.offset(-iconOffset, -iconOffset);
        // Without short-circuiting, & binds before |, so this reads TOP_LEFT, or TOP or LEFT
        // together with flexable: dragging the top edge lights both top corners only in flexable
        // mode.
        drawPoint(canvas, rect, (tz == TouchZone.TOP_LEFT|(tz== TouchZone.TOP | tz== TouchZone.LEFT)&flexable));


        rect = buildRect(r.right, r.top);
        rect.offset(iconOffset, -iconOffset);
        drawPoint(canvas, rect, (tz == TouchZone.TOP_RIGHT|(tz== TouchZone.TOP | tz== TouchZone.RIGHT)&flexable));

        rect = buildRect(r.left, r.bottom);
        rect.offset(-iconOffset, iconOffset);
        drawPoint(canvas, rect, (tz == TouchZone.BOTTOM_LEFT|(tz== TouchZone.BOTTOM | tz== TouchZone.LEFT)&flexable));

        rect = buildRect(r.right, r.bottom);
        rect.offset(iconOffset, iconOffset);
        boolean inRight = tz == TouchZone.BOTTOM_RIGHT;
        inRight |= (tz == TouchZone.RIGHT | tz == TouchZone.BOTTOM) & flexable;
        drawPoint(canvas, rect, inRight);
    }

	@Override
	public void initContext(Context context) {
		unselected = BitmapFactory.decodeResource(context.getResources(),  R.drawable.crop_mark_push);
		selected = BitmapFactory.decodeResource(context.getResources(),  R.drawable.crop_mark);
		// Each handle is a square with sides of twice iconRadius, which is the width of the
		// selected icon.
		iconRadius = selected.getWidth() / 2;
	}
	
	@Override
	public void draw(Canvas canvas) {
        // Draws a copy of the rect; if pDraw is set, postDraw receives that copy and an angle of
        // 0.
        RectF r1 = new RectF(getRect());
        float angle = getAngle();
        draw(canvas, r1,angle);

        if (pDraw !=null) {
            pDraw.postDraw(r1,0,canvas);
        }
	}

	private RectF buildRect(float x, float y) {
		return new RectF(x - iconRadius, y - iconRadius, x
				+ iconRadius, y + iconRadius);
	}

    /**
     * Reads the top-left x, then y, then the bundle, in that order. The icons are not loaded here,
     * so initContext must run before drawing.
     */
    protected CropDrawer(Parcel in) {
        int tlX = in.readInt();
        int tlY = in.readInt();
        relativeTopLeft = new Point(tlX, tlY);
        Bundle b = in.readBundle(CropDrawer.class.getClassLoader());
        getFromBundle(b);
    }

}
