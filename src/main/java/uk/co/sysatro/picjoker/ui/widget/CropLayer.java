/*
 * A transparent view lets the user drag a crop frame drawn by a CropDrawer. Each touch goes first
 * to the inner BorderMoveListener: a down inside a touch zone starts a drag, each move shifts
 * edges or corners by the step since the last event, and up clears the zone. In flexable mode
 * edges move freely; otherwise a corner drag is turned into a uniform scale through
 * RotateCalculation, tried only while the rotation summed over the drag stays under 90 degrees.
 * Events the listener refuses fall through to the base view, which here allows two-finger scaling
 * but not rotation.
 */
package uk.co.sysatro.picjoker.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import uk.co.sysatro.picjoker.ui.drawing.CropDrawer;
import uk.co.sysatro.picjoker.ui.drawing.Drawable;
import uk.co.sysatro.picjoker.ui.math.CropDrawableAdapter;
import uk.co.sysatro.picjoker.ui.math.rotate.RotateCalculation;

public class CropLayer extends DrawImageLayerView {

    private View.OnTouchListener listener = new BorderMoveListener();
    private boolean layoutAtFirst = true;
    private boolean flexable;

    public CropLayer(Context context, boolean flexable) {
        super(context);
        // Swaps the base one-finger listener for a gesture listener with two-finger rotation off
        // and two-finger scaling on.
        useTwoFingerGesture(false, true);
        this.flexable = flexable;
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void rotate(boolean dir) {
        // true turns by +90 degrees, false by -90.
        rotate(dir ? 90 : -90);
    }

    @Override
    public void setDrawer(Drawable dr) {
        super.setDrawer(dr);
        // A drawer that is not a CropDrawer is kept but gets no flexable flag; the failed cast is
        // only logged.
        try {
            ((CropDrawer) getDrawer()).setFlexable(flexable);
        } catch (ClassCastException e) {
            Log.i(CropLayer.class.getSimpleName(), "Current Drawer is not CropDrawer", e);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The base handler only sees events the border listener returns false for, such as a down
        // outside every touch zone.
        return listener.onTouch(this, event) ? true : super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean c, int l, int t, int r, int b) {
        // Layout is skipped only when both height and width are zero, so the one-time shrink waits
        // for a real size.
        if ((b - t) != 0 || (l - r) != 0) {
            super.onLayout(c, l, t, r, b);
            if (layoutAtFirst) {
                // Shrinks the frame to 95% once, on the first layout with a non-zero size.
                scale(0.95f);
                layoutAtFirst = false;
            }
        }
    }


    private class BorderMoveListener implements View.OnTouchListener {

        /**
         * Last pointer position. Each move measures its delta from here and then replaces it.
         */
        private float start_x;
        private float start_y;
        private boolean preventCalculation = false;
        /**
         * Rotation in degrees summed over one drag; reset to zero on ACTION_UP.
         */
        private float angle = 0;
        private RotateCalculation rc = new RotateCalculation();

        /**
         * Asks the drawer which zone the point hits and records the start point only on a hit; the
         * result decides whether the down event is consumed.
         */
        private boolean checkDown(MotionEvent e) {
            ((CropDrawer) getDrawer()).checkTouch(e.getX(), e.getY());
            CropDrawableAdapter.TouchZone touchZone = ((CropDrawer) getDrawer()).getTouch();
            boolean result;
            if (touchZone != CropDrawableAdapter.TouchZone.NOT_CONTAINS) {
                start_y = e.getY(0);
                start_x = e.getX(0);
                result = true;
            } else result = false;
            return result;
        }

        private int getSign(float f) {
            // Zero counts as positive, so a corner still moves when one delta is 0.
            return f >= 0 ? 1 : -1;
        }

        private void moveBorder(float dx, float dy) {
            CropDrawer drawer = (CropDrawer) getDrawer();
            // For a corner, both edges move by the larger delta, each keeping its own sign. For
            // example, dx=3, dy=-5 on TOP_LEFT gives moveLeft(5) and moveTop(-5).
            float max = Math.max(Math.abs(dx), Math.abs(dy));
            CropDrawableAdapter.TouchZone touch = ((CropDrawer) getDrawer()).getTouch();
            if (flexable) {
                switch (touch) {
                    case TOP:
                        drawer.moveTop(dy);
                        break;
                    case BOTTOM:
                        drawer.moveBottom(dy);
                        break;
                    case LEFT:
                        drawer.moveLeft(dx);
                        break;
                    case RIGHT:
                        drawer.moveRight(dx);
                        break;
                    case TOP_LEFT:
                        drawer.moveLeft(getSign(dx) * max);
                        drawer.moveTop(getSign(dy) * max);
                        break;
                    case TOP_RIGHT:
                        drawer.moveRight(getSign(dx) * max);
                        drawer.moveTop(getSign(dy) * max);
                        break;
                    case BOTTOM_LEFT:
                        drawer.moveLeft(getSign(dx) * max);
                        drawer.moveBottom(getSign(dy) * max);
                        break;
                    case BOTTOM_RIGHT:
                        drawer.moveRight(getSign(dx) * max);
                        drawer.moveBottom(getSign(dy) * max);
                        break;
                }
            } else {
                float scale = 1;
                // getRotate compares the vector from the frame centre to the previous point with
                // the vector to the current point, so it gives the turn of this step alone.
                angle += rc.getRotate();
                // Scaling is tried only while the summed rotation is below 90 degrees either way;
                // when it is skipped, scale stays at 1.
                if (Math.abs(angle) < 90)
                    scale = drawer.scaleForCorner((float) rc.getScale());
                Log.d("Get unsigned angle", angle + " ");
                // When no scaling was applied, the rotation reference goes back to the point
                // before this move. The next move then measures from there and keeps the unapplied
                // step, so the step leaves the total here.
                if (scale == 1) {
                    angle -= rc.getRotate();
                    preventCalculation = true;
                    rc.calculateVectors(start_x, start_y, getDrawer().getRect());
                }

            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Vectors are refreshed on every event before the switch, so on a move they span from
            // the previous event's point to this one.
            rc.calculateVectors(event.getX(), event.getY(), getDrawer().getRect());
            boolean b = false;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    b = checkDown(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves from a drag that began outside every zone are refused, so the base
                    // class can handle them.
                    if (((CropDrawer) getDrawer()).getTouch() == CropDrawableAdapter.TouchZone.NOT_CONTAINS)
                        return false;
                    moveBorder(event.getX(0) - start_x, event.getY(0) - start_y);
                    start_x = event.getX(0);
                    start_y = event.getY(0);
                    invalidate();
                    b = true;
                    break;
                case MotionEvent.ACTION_UP:
                    ((CropDrawer) getDrawer()).setTouchZone(CropDrawableAdapter.TouchZone.NOT_CONTAINS);
                    invalidate();
                    // The zone and angle are reset on up, but b stays false, so the up event is
                    // not consumed.
                    angle = 0;
                    break;
            }
            return b;
        }

    }
}
