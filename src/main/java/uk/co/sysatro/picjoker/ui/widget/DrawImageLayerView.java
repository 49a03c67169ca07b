/*
 * A view draws one image layer through a replaceable Drawable and turns calls to move, scale and
 * rotate into changes of the drawer's region followed by a redraw. Touches go to a listener object
 * chosen by useTwoFingerGesture or notUseTwoFingerGesture. An ActionMask decides whether layout
 * recomputes the view scale and how. In wrapper mode the layer also sizes its LayersContainer
 * parent to the drawer's rect, and a measured flag limits that resize to once per change.
 */
package uk.co.sysatro.picjoker.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.sysatro.picjoker.ui.MainActivity;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;
import uk.co.sysatro.picjoker.ui.drawing.DefaultImageDrawer;
import uk.co.sysatro.picjoker.ui.drawing.Drawable;
import uk.co.sysatro.picjoker.ui.widget.touchwork.GestureTouchWork;
import uk.co.sysatro.picjoker.ui.widget.touchwork.WithoutGestureTouchWork;

public class DrawImageLayerView extends View implements BitmapManager.OnBitmapReloaded, WithoutGestureTouchWork.OnScaleControlChangeState {

    /**
     * These limits are copied into every new drawer by setDrawer.
     */
    protected float minScale = 0.25f;
    protected float maxScale = 4.0f;
    private ActionMask actionMask;
    private Drawable drawer;
    private float wrapperScale;
    /**
     * Also pushed into each new drawer.
     */
    private float minDisplaySize = 15f;
    private boolean wrapper = false;
    /**
     * measured is true once the parent has been sized for the current geometry; setPicture clears
     * it, and so do move, scale and rotate in wrapper mode.
     */
    private boolean overflow = true, measured = false;
    /**
     * setDrawer installs a wrapper that reads this field on every draw, so the callback can be set
     * or removed later without touching the drawer.
     */
    private Drawable.PostDraw pd = null;


    public DrawImageLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setFocusableInTouchMode(true);
        // Starts with every action allowed and the default image drawer.
        this.setActionMask(new ActionMask(ActionMask.ALLOW_ALL_ACTIONS));
        setDefaultDrawer();
    }

    public void setWrapperScale(float ws) {
        this.wrapperScale = ws;
    }

    public DrawImageLayerView(Context context) {
        this(context, null);
    }

    private void setDefaultDrawer() {
        setDrawer(new DefaultImageDrawer(MainActivity.NO_IMAGE, getContext()));
    }

    public void setWrapper(boolean w) {
        wrapper = w;
    }

    public void setActionMask(ActionMask actionMask) {
        this.actionMask = actionMask;
    }

    public ActionMask getActionMask() {
        return actionMask;
    }

    /**
     * Each new drawer receives the current display size and scale limits, and a DefaultImageDrawer
     * also reports bitmap reloads back to this view.
     */
    public void setDrawer(Drawable newDrawer) {
        drawer = newDrawer;
        Log.i("Set Drawer", newDrawer.getClass().getName());
        setMinDisplaySize(minDisplaySize);
        setScaleRestrictions(minScale,maxScale);
        if (drawer instanceof DefaultImageDrawer)
            ((DefaultImageDrawer) drawer).setReloaded(this);
        drawer.setPostDraw(new Drawable.PostDraw() {
            @Override
            public void postDraw(RectF currentRegion, float angle, Canvas canvas) {
                if (pd != null)
                    pd.postDraw(currentRegion, angle, canvas);
            }
        });
    }

    public void setMinDisplaySize(float f) {
        this.minDisplaySize = f;
        getDrawer().minDisplaySize = this.minDisplaySize;
    }

    public void setScaleRestrictions(float min, float max) {
        this.minScale = min;
        this.maxScale = max;
        getDrawer().minScale = min;
        getDrawer().maxScale = max;
    }

    public void setPostDraw(Drawable.PostDraw p) {
        pd = p;
    }

    public void removePostDraw() {
        pd = null;
    }

    public Drawable getDrawer() {
        return drawer;
    }


    public void useTwoFingerGesture(boolean rotate, boolean scale) {
        // Replaces the current touch listener; two-finger rotation and two-finger scaling are
        // allowed separately.
        onTouchListener = new GestureTouchWork(this);
        ((GestureTouchWork) onTouchListener).setAllowTwoFingerRotateGesture(rotate);
        ((GestureTouchWork) onTouchListener).setAllowTwoFingerScaleGesture(scale);
    }

    public void notUseTwoFingerGesture() {
        onTouchListener = new WithoutGestureTouchWork(this);
    }


    private OnTouchListener onTouchListener = new WithoutGestureTouchWork(this);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handler runs for its side effects, but its result is ignored and the listener's
        // answer is returned.
        super.onTouchEvent(event);
        return onTouchListener.onTouch(this, event);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawer.draw(canvas);
    }


    @Override
    protected void onLayout(boolean c, int l, int t, int r, int b) {
        super.onLayout(c, l, t, r, b);
        // The view scale is recomputed only when the layout changed and the mask has the
        // VIEW_SCALE bit.
        if (c && actionMask.canDo(ActionMask.VIEW_SCALE))
            updateViewScale();
    }

    public void updateViewScale() {
        View parent = (View) this.getParent();
        // Without both VIEW_AUTO_SCALE bits, the drawer gets the parent's size as its widget rect
        // plus the fixed wrapper scale. With them, it fits to the parent size and then resizes the
        // parent through setParentLayoutParams.
        if (!actionMask.canDo(ActionMask.VIEW_AUTO_SCALE)) {
            getDrawer().setWidgetRect(parent.getWidth(), parent.getHeight());
            getDrawer().setViewScale(wrapperScale, actionMask.canDo(ActionMask.VIEW_SCALE_FLIP_CENTER));
        } else {
            getDrawer().setViewScale(parent.getWidth(), parent.getHeight(), actionMask.canDo(ActionMask.VIEW_SCALE_FLIP_CENTER));
            View parent1 = (View) this.getParent().getParent();
            setParentLayoutParams();
        }

    }

    public void askForFocus(float x, float y) {
        if (getDrawer().getRect() == null) {
            Log.i("Contains null", "at " + ((FrameLayout) getParent()).indexOfChild(this));
        }

        // Focus is requested when the point is inside the drawn image, or, for the non-gesture
        // listener only, inside the drawer's scale-touch area.
        if (getDrawer().contains(x, y) || (onTouchListener instanceof WithoutGestureTouchWork && getDrawer().scaleTouchContains(x, y)))
            askForFocus();
    }

    public void askForFocus() {
        ((LayersContainer) getParent()).childFocus(this, this.isFocusable());
    }


    public void setParentLayoutParams() {
        View lContainer = (View) getParent();
        // The resize runs only in wrapper mode while measured is false. Because measured becomes
        // true in every case, repeated calls do nothing until a change clears it. The parent is
        // given the rect and the product of view scale and region scale.
        if (wrapper && !measured) {
            if (lContainer instanceof LayersContainer) {
                RectF rect = getScaledRect();
                ((LayersContainer) lContainer).setLayoutParams(rect, getDrawer().getViewScale() * getDrawer().getScale());
            } else throw new RuntimeException("Parent of " + this.getClass().getName() + " should be " + LayersContainer.class.getName());

        }
        measured = true;
    }

    public void setWrapperViewScale(int pWidth, int pHeight) {
        getDrawer().setViewScale(pWidth, pHeight, actionMask.canDo(ActionMask.VIEW_SCALE_FLIP_CENTER));
    }


    public RectF getScaledRect() {
        // The drawer's rect is returned as it is; no scaling is applied here.
        return getDrawer().getRect();
    }

    public boolean isWrapper() {
        return wrapper;
    }

    @Override
    public void onBitmapReloaded() {
        // postInvalidate is used because it can request a redraw from any thread.
        postInvalidate();
    }


    @Override
    public void onControlChangeState(boolean active) {
        // Only the focused layer tells its container about the scale control's state.
        if (hasFocus()) {
            ((LayersContainer) getParent()).setScaleZoneTouch(active);
            invalidate();
        }
    }

    public void saveFilterChanges(String path) {
        if (drawer instanceof DefaultImageDrawer) {
            // Only a DefaultImageDrawer is saved. A null path saves in place, and any other path
            // gets a JPEG written to it.
            if (path == null) {
                drawer.getBitmapManager().save();
            } else drawer.getBitmapManager().saveToPath(path, Bitmap.CompressFormat.JPEG);
        }
    }

    public LayerState getState() {
        // The mask is stored as its raw int value.
        LayerState ls = new LayerState(actionMask.getMask(), getDrawer(), isFocusable(), isWrapper());
        ls.setFocusable(isFocusable());
        return ls;
    }

    public void move(float dx, float dy) {
        Log.i("PostPos", "from touch");
        getDrawer().moveRegion(dx, dy);
        if (isWrapper()) {
            // Clearing measured lets setParentLayoutParams resize the parent to the moved rect.
            measured = false;
            setParentLayoutParams();
        }
        invalidate();
    }

    public float scale(float scaleFactor) {
        float scale;
        invalidate();

        if (isWrapper()) {
            measured = false;
            // Wrapper layers scale around the view centre, with width and height halved by integer
            // division. If the view is then wider or taller than the rect, the view scale is
            // recomputed; otherwise only the parent is resized.
            scale = getDrawer().scaleRegionInPoint(scaleFactor, this.getWidth() / 2, this.getHeight() / 2);

            if (this.getWidth() > drawer.getRect().width() || this.getHeight() > drawer.getRect().height()) {
                updateViewScale();
            } else setParentLayoutParams();
        } else
            scale = getDrawer().scaleRegion(scaleFactor, false);
        return scale;
    }

    public void rotate(double angle) {
        invalidate();
        // The angle is narrowed to float for the drawer, and wrapper layers then refit their view
        // scale.
        getDrawer().rotateRegion((float) angle);
        if (isWrapper()) {
            measured = false;
            updateViewScale();
        }
    }

    public void setPicture(String path) {
        measured = false;
        ((DefaultImageDrawer) getDrawer()).setPicture(path);
        try {
            // When the view has no parent, getParent().getParent() throws a NullPointerException;
            // it is caught and logged, and the parent resize is skipped.
            View parent = (View) getParent().getParent();
            setParentLayoutParams();
        } catch (NullPointerException e) {
            Log.i("Null Pointer", "View has not parent");
        }

    }

    public void setPicture(String path, RectF rect) {
        measured = false;
        ((DefaultImageDrawer)getDrawer()).setPicture(path);
        // A null rect keeps whatever rect the drawer has after loading.
        if (rect != null)
            getDrawer().setRect(rect);
        try {
            View parent = (View) getParent().getParent();
            setParentLayoutParams();
        } catch (NullPointerException e) {
            Log.i("Null Pointer", "View has not parent");
        }
    }


}
