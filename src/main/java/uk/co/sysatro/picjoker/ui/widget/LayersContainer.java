/*
 * Stacks image layers as children of a frame layout, with one full-size foreground view kept on
 * top that draws the border of the focused layer. Touches enter through dispatchTouchEvent: on a
 * down event it asks children from the top down to take focus, and on a short tap that no child
 * claimed it releases focus. It then calls onTouchEvent, which forwards the event to the focused
 * child, or to the wrapper when background scaling is on. Children report focus back through
 * childFocus, which raises the new layer and the foreground and registers this container as the
 * layer's post-draw hook, so postDraw can copy the layer's region and angle into the border
 * drawer. Saving runs each layer's filter save on a worker thread and reports the results on the
 * UI thread.
 */
package uk.co.sysatro.picjoker.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import uk.co.sysatro.picjoker.ui.drawing.Drawable;
import uk.co.sysatro.picjoker.ui.drawing.ForegroundDrawer;
import uk.co.sysatro.picjoker.ui.math.RegionResult;
import uk.co.sysatro.picjoker.ui.math.restriction.BackgroundRestriction;

/**
 * This class acts as a view container. It dispatches touch events to its
 * children's views and manages every child's drawing and positioning.
 */
public class LayersContainer extends FrameLayout implements Drawable.PostDraw {
    /**
     * Index given to the foreground layer's drawer.
     */
    private final static int FOREGROUND_INDEX = -2;
    /**
     * Indicates that no layer is currently focused.
     */
    public final static int NO_LAYER_FOCUSED = -1;
    /**
     * Indicates that the wrapper view is brought above the other layers.
     */
    private boolean wrapperOnTheTop = false;
    /**
     * indicates whether the second view received focus and consumed the touch
     * event.
     */
    private boolean focusReceived = false;
    /*
     * Index for the last layer added.
     */
    private int lastIndex = 0;
    /**
     * The DrawImageLayerView that draws the Foreground view
     */
    private DrawImageLayerView fLayer;
    /**
     * The drawer that draws the border for the focused view
     */
    private ForegroundDrawer fDrawer;
    /**
     * Activity with which this view is associated.
     */
    private Activity activity;
    /**
     * If set to true, touch events not consumed by the focused layer are
     * forwarded to the wrapper.
     */
    boolean scalingBackground = false;
    /**
     * Decides whether the foreground will be showed.
     */
    private boolean foregroundVisible = true;
    /**
     * Tolerance in pixels between down and up positions for a touch to count
     * as a click.
     */
    private float ERROR_FOR_CLICK = 5f;
    /**
     * Decides whether to unfocus the focusedView if we click outside the
     * borders.
     */
    private boolean canReleaseFocus = false;
    /**
     * The color of the borders that are drawn on the foreground.
     */
    private int selectionColor = Color.WHITE;
    /**
     * Empty view that takes the focus when no layer is focused.
     */
    private View focusView;
    /**
     * Region last given to setLayoutParams; addLayer hands it to new layers, so it is null until
     * setLayoutParams has run.
     */
    private RectF wrapperRegion;
    /**
     * Scale set by setLayoutParams and copied into each layer; it is 0 until then.
     */
    private float wrapperScale;

    /**
     * Interface that gets notified when the focused view has changed. It is
     * also called when all Layers lose focus.
     *
     * @see #NO_LAYER_FOCUSED
     */
    private OnFocusChangeListener onFocusChange = null;
    /**
     * Receives the index passed to removeLayer, after the view has been removed.
     */
    private OnLayerRemovedListener onLayerRemovedListener;
    /**
     * Sees every event at the start of dispatchTouchEvent, before focus handling; its return value
     * is ignored.
     */
    private OnTouchListener onContainerTouchListener = null;
    /**
     * Position of the last down event, used on the up event to decide whether the gesture was a
     * tap; onTouchEvent resets both to -100 while canReleaseFocus is false, so the tap window sits
     * around (-100, -100).
     */
    private float previousDownX;
    private float previousDownY;
    /**
     * Receives the RegionResult lists from both save methods, always on the UI thread.
     */
    private OnLayersSaved onLayersSaved;

    public LayersContainer(Context context) {
        this(context, null);
    }

    /**
     * Builds the foreground layer as a full-size, transparent, non-focusable view whose index
     * FOREGROUND_INDEX keeps it apart from real layers and from NO_LAYER_FOCUSED.
     */
    public LayersContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        fDrawer = new ForegroundDrawer(getContext());
        fDrawer.setRect(new RectF());
        fLayer = new DrawImageLayerView(getContext());
        fLayer.setDrawer(fDrawer);
        fLayer.setFocusableInTouchMode(false);
        fLayer.setFocusable(false);
        fLayer.setBackgroundColor(Color.TRANSPARENT);
        fLayer.getDrawer().setIndex(FOREGROUND_INDEX);
        addView(fLayer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero-sized focusable view that releaseFocus hands focus to, so that no layer stays the
        // focused child.
        focusView = new View(context);
        focusView.setLayoutParams(new FrameLayout.LayoutParams(new ViewGroup.LayoutParams(0, 0)));
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
        // Goes through the overridden addView, which raises fLayer again, so fLayer must already
        // be assigned here.
        addView(focusView);

    }


    /**
     * Read both in onTouchEvent and in setWrapper, so it must be set before setWrapper for the
     * wrapper to get its scale and move restrictions.
     */
    public void setScalingBackground(boolean scalingBackground) {
        this.scalingBackground = scalingBackground;

    }

    /**
     * Only takes effect on the next focus change in childFocus; the current visibility of fLayer
     * is left as it is.
     */
    public void setForegroundVisible(boolean foregroundVisible) {
        this.foregroundVisible = foregroundVisible;

    }

    public float getWrapperScale() {
        return wrapperScale;
    }

    /**
     * While false, onTouchEvent moves the stored down position to -100, so a tap inside the view
     * never releases focus.
     */
    public void setCanReleaseFocus(boolean can) {
        canReleaseFocus = can;

    }

    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        onFocusChange = l;
    }

    public void setOnLayerRemovedListener(OnLayerRemovedListener onLayerRemovedListener) {
        this.onLayerRemovedListener = onLayerRemovedListener;
    }

    public void setOnLayersSavedCallback(OnLayersSaved callback) {
        this.onLayersSaved = callback;
    }

    /**
     * Border color is written straight into the foreground drawer, so the change shows on its next
     * redraw.
     */
    public void setSelectionColor(int color) {
        selectionColor = color;
        fDrawer.borderColor = color;
    }

    /**
     * Forwards the event to the focused child. If the child does not consume
     * it and the background is being scaled, the event goes to the wrapper.
     * A down event on the remove zone of the foreground removes the focused
     * layer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("Layers Container", "Received Touch " + event.toString());
        // Done after dispatchTouchEvent has stored the down position, which overrides that
        // position whenever releasing focus is disabled.
        if (canReleaseFocus == false) {
            previousDownY = previousDownX = -100;
        }
        // When no child has focus, getFocusedChild returns null, the call throws, and the catch
        // below gives the event to the wrapper instead.
        try {
            View focused = getFocusedChild();
            if (focused.onTouchEvent(event) == false) {
                if (scalingBackground) {
                    DrawImageLayerView v = getWrapper();
                    Log.d("Layers Container", "Received Touch to wrapper" + event.toString());
                    v.onTouchEvent(event);

                }
            }
        } catch (NullPointerException e) {
            if (scalingBackground) {
                DrawImageLayerView v = getWrapper();
                v.onTouchEvent(event);
            }
        }
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // The remove zone is checked only on down events. If focusView holds focus, the cast
            // fails and the method returns false without removing anything.
            if (fDrawer.containsRemove(event.getX(), event.getY())) {
                boolean handled = false;

                DrawImageLayerView currentLayer;
                try {
                    currentLayer = (DrawImageLayerView) getFocusedChild();
                } catch (ClassCastException e) {
                    return handled;
                }
                if (currentLayer != null)
                    removeLayer(currentLayer.getDrawer().getIndex());
            }
        }

        // Always true, so the container keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * This method is used to determine whether a release of focus is needed,
     * and whether a different layerImage has gained focus.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (onContainerTouchListener != null) {
            onContainerTouchListener.onTouch(LayersContainer.this, event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Cleared before children are asked; childFocus sets it again if a child claims
                // focus during askChildForFocus.
                focusReceived = false;


                askChildForFocus(event.getX(), event.getY());
                previousDownX = event.getX();
                previousDownY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:

                break;
            case MotionEvent.ACTION_UP:
                if (focusReceived == false) {
                    // Strict tap window of ERROR_FOR_CLICK pixels: a down at (50,50) and an up at
                    // (53,47) differ by 3 on each axis, under 5, so focus is released; a 5-pixel
                    // move on either axis fails the test.
                    if (previousDownY + ERROR_FOR_CLICK > event.getY()
                            && previousDownY - ERROR_FOR_CLICK < event.getY()
                            && previousDownX + ERROR_FOR_CLICK > event.getX()
                            && previousDownX - ERROR_FOR_CLICK < event.getX()) {

                        releaseFocus();
                    }
                }

                break;
        }
        // Called directly in place of super.dispatchTouchEvent, so children get events only
        // through askForFocus and onTouchEvent's forwarding to the focused child.
        onTouchEvent(event);
        return true;
    }

    /**
     * Iterates through the child views to check whether one of them can gain
     * focus. The iteration starts from the views with the bigger indexes i.e.
     * the ones on the top.
     */
    private void askChildForFocus(float x, float y) {
        // Walks from the last child, which is drawn on top, and stops as soon as childFocus has
        // set focusReceived; fLayer is skipped, and focusView fails the cast and is only logged.
        int amount = getChildCount();
        for (int i = amount - 1; i > -1; i--) {
            try {
                DrawImageLayerView child = (DrawImageLayerView) getChildAt(i);
                if (child != fLayer) {
                    child.askForFocus(x, y);
                    if (focusReceived)
                        return;
                }
            } catch (ClassCastException e) {
                Log.w("LayersContainer", "Cannot cast", e);
            }
        }
    }

    /**
     * Called to release the focusView of the children. State of foreground is reseted.
     */
    private void releaseFocus() {
        // Detaches the border hook from the focused layer; exceptions, such as a null child or a
        // failed cast when focusView is focused, are ignored.
        try {
            ((DrawImageLayerView) getFocusedChild()).removePostDraw();
        } catch (Exception e) {
        }
        // Moving focus to the empty view means getFocusedChild no longer returns a layer.
        focusView.requestFocus();
        fLayer.setVisibility(INVISIBLE);
        if (onFocusChange != null)
            onFocusChange.focusChange(NO_LAYER_FOCUSED);
    }

    /**
     * Goes through getLayers, so the wrapper itself does not get the new scale and region here.
     */
    private void updateLayerParams(RectF wRect) {
        for (DrawImageLayerView v : getLayers()) {
            v.setWrapperScale(wrapperScale);
            v.getDrawer().setWrapperRegion(wRect);
            v.updateViewScale();
            v.invalidate();
        }
    }

    /**
     * Called by the child to indicate that its focus state has changed.
     */
    public void childFocus(View view, boolean focusReceived) {

        // Setting this flag stops the loop in askChildForFocus and stops dispatchTouchEvent from
        // treating the following up event as a release tap.
        this.focusReceived = focusReceived;
        Log.i("Image Layer", "Focus received " + focusReceived + " at layer" + indexOfChild(view));
        View oldView = getFocusedChild();

        if (focusReceived == true) {
            // A different view took focus: make it active, then raise it and fLayer in that order
            // so the border stays above the new layer.
            if (oldView != view) {
                try {
                    setNewActiveLayer(view);
                    fLayer.setVisibility(foregroundVisible == true ? View.VISIBLE : View.INVISIBLE);
                    bringChildToFront(view);
                    bringChildToFront(fLayer);
                    Log.i("Image Layer", "Request focus " + view.requestFocus()
                            + " in layer:" + indexOfChild(view));
                    // If oldView is null, this throws and the remaining steps are skipped; if it
                    // is focusView, only the cast below fails. Both exceptions are caught.
                    oldView.clearFocus();
                    invalidate();
                    ((DrawImageLayerView) oldView).removePostDraw();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                if (onFocusChange != null) {
                    onFocusChange.focusChange(((DrawImageLayerView) view).getDrawer().getIndex());
                }
            }

        } else if (oldView == view) {
            if (onFocusChange != null)
                onFocusChange.focusChange(((DrawImageLayerView) view).getDrawer().getIndex());

        }

    }

    /**
     * Notifies the listener first, then makes this container the layer's post-draw hook so
     * postDraw can follow its region and angle.
     */
    private void setNewActiveLayer(View view) {
        if (onFocusChange != null) {
            onFocusChange.focusChange(((DrawImageLayerView) view).getDrawer().getIndex());
        }

        ((DrawImageLayerView) view).setPostDraw(this);
    }

    /**
     * Stores the wrapper region and scale, passes them to every layer and
     * requests a new layout.
     *
     * @param wRect
     * @param wrapperScale
     */
    public void setLayoutParams(RectF wRect, float wrapperScale) {
        // Has the same name as View.setLayoutParams but a different signature; it stores the
        // wrapper geometry used later by addLayer.
        this.wrapperScale = wrapperScale;
        this.wrapperRegion = wRect;
        Log.i("Measure setLayoutParams", "width: " + wRect.width() + " height: " + wRect.height());
        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        updateLayerParams(wRect);

        requestLayout();

    }

    /**
     * Returns the first child flagged as wrapper, scanning from the bottom, or null if no wrapper
     * has been set.
     */
    public DrawImageLayerView getWrapper() {
        int amount = getChildCount();
        for (int i = 0; i < amount; i++) {
            try {
                DrawImageLayerView childAt = (DrawImageLayerView) getChildAt(i);
                if (childAt.isWrapper()) {
                    return (childAt);
                }
            } catch (ClassCastException e) {
                Log.i("Layer Container", "View i is not a layer");
            }

        }
        return null;
    }

    public boolean isWrapperOnTheTop() {
        return wrapperOnTheTop;
    }

    /**
     * Sets the wrapper flag and restrictions before addLayer, because addLayer assigns the index,
     * raises the view and asks it to take focus.
     */
    public void setWrapper(final DrawImageLayerView wView, LayoutParams lp, boolean wrapperOnTheTop, boolean hasOpacity) {
        this.wrapperOnTheTop = wrapperOnTheTop;
        wView.getDrawer().Name = "Wrapper";
        wView.setWrapper(true);
        wView.getDrawer().initContext(getContext().getApplicationContext());
        // Limits the wrapper's zoom to between 1x and 4x.
        wView.setScaleRestrictions(1f, 4f);

        if (scalingBackground) {
            wView.getActionMask().addActionRestriction(ActionMask.SCALE);
            wView.getActionMask().addActionRestriction(ActionMask.MOVE);
            wView.useTwoFingerGesture(false, true);
            wView.getDrawer().setOverflowRestriction(new BackgroundRestriction(wView.getDrawer()));
        }


        wView.getDrawer().setIsJpeg(hasOpacity);
        addLayer(wView);
        // addLayer left fLayer on top, so raising the wrapper here places it above the foreground
        // as well.
        if (wrapperOnTheTop) {
            bringChildToFront(getWrapper());
        }
    }

    /**
     * Keeps fLayer as the last child, which FrameLayout draws on top, after every single-argument
     * add.
     */
    @Override
    public void addView(View view) {
        super.addView(view);
        bringChildToFront(fLayer);
    }

    /**
     * Lists layers from bottom to top, leaving out the foreground, the wrapper and non-layer
     * children such as focusView.
     */
    public ArrayList<DrawImageLayerView> getLayers() {
        ArrayList<DrawImageLayerView> layers = new ArrayList<DrawImageLayerView>();
        int amount = getChildCount();
        for (int i = 0; i < amount; i++) {
            try {
                DrawImageLayerView v = (DrawImageLayerView) getChildAt(i);
                if (v != fLayer && v.isWrapper() != true)
                    layers.add(v);
            } catch (ClassCastException e) {
                Log.i("Layer Container", "View i is not a layer");
            }

        }
        return layers;
    }

    public void removeLayer(int index) {
        View l = getLayerByIndex(index);

        removeView(l);
        // If a layer other than focusView still holds focus, it becomes the active layer again;
        // otherwise the border is hidden and NO_LAYER_FOCUSED is reported.
        if (getFocusedChild() != focusView && getFocusedChild() != null) {

            setNewActiveLayer(getFocusedChild());
        } else {
            fLayer.setVisibility(View.INVISIBLE);
            if (onFocusChange != null)
                onFocusChange.focusChange(NO_LAYER_FOCUSED);
        }
        // The listener gets the requested index whether or not a layer with that index existed.
        if (onLayerRemovedListener != null) {
            onLayerRemovedListener.layerRemoved(index);
        }


    }

    public void setOnContainerTouchListener(OnTouchListener onContainerTouchListener) {
        this.onContainerTouchListener = onContainerTouchListener;
    }

    public OnTouchListener getOnContainerTouchListener() {
        return onContainerTouchListener;
    }

    /**
     * Copies results so the list passed to the callback is separate from the caller's list. Each
     * layer saves with a null path on a worker thread, and the callback then runs on the given
     * activity's UI thread.
     */
    public void saveFilterChanges(final ArrayList<RegionResult> results, final Activity activity) {
        final ArrayList<RegionResult> rResults = new ArrayList<RegionResult>(results);
        // Taken on the UI thread, which adds and removes layers.
        final ArrayList<DrawImageLayerView> layers = getAllLayers();
        new Thread() {
            @Override
            public void run() {
                super.run();
                for (DrawImageLayerView view : layers) {
                    view.saveFilterChanges(null);
                    Log.i("Filter Changes", "Saved");
                }
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (onLayersSaved != null) {
                            onLayersSaved.onLayersSaved(rResults);
                        }

                    }
                });

            }
        }.start();


    }

    /**
     * Uses the activity field, so setActivity must have been called first; the wrapper is looked
     * up again on both threads.
     */
    public void saveWrapperFilterChanges(final String path, final Object lock) {

        Log.e("Processing bug", "saveWrapperFilterChanges");
        new Thread() {
            @Override
            public void run() {
                super.run();
                Log.e("Processing bug", "saveWrapperFilterChanges doInBackground");
                getWrapper().saveFilterChanges(path);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (onLayersSaved != null) {
                            ArrayList<RegionResult> results = new ArrayList<RegionResult>();
                            // Built on the UI thread from the wrapper drawer at the current
                            // wrapper scale; pathChanged reports whether the bitmap manager's
                            // action was applied.
                            RegionResult result = getWrapper().getDrawer().getResult(
                                    getWrapperScale());
                            result.path = path;
                            result.pathChanged = getWrapper().getDrawer().getBitmapManager().getAction().wasApplied();
                            results.add(result);
                            onLayersSaved.onLayersSaved(results);

                        }

                    }
                });

            }
        }.start();

    }

    /**
     * Called by the active layer through the hook registered in setNewActiveLayer; it copies that
     * layer's region and angle, then redraws fLayer so the border follows.
     */
    @Override
    public void postDraw(RectF currentRegion, float angle, Canvas canvas) {
        fDrawer.setRect(currentRegion);
        fDrawer.setAngle(angle);
        fLayer.invalidate();
    }

    /**
     * Returns NO_LAYER_FOCUSED when no child is focused or when focusView holds focus.
     */
    public int getFocusedIndex() {
        int i = NO_LAYER_FOCUSED;
        try {
            i = ((DrawImageLayerView) getFocusedChild()).getDrawer().getIndex();
        } catch (ClassCastException | NullPointerException e) {
        }
        return i;
    }

    /**
     * lastIndex takes the value returned by setIndex and is then incremented, so each later layer
     * is offered a larger index. Scale and region come from the last setLayoutParams call.
     */
    public int addLayer(DrawImageLayerView view) {
        lastIndex = view.getDrawer().setIndex(lastIndex);
        lastIndex++;
        view.setWrapperScale(wrapperScale);
        view.getDrawer().setWrapperRegion(wrapperRegion);
        view.getDrawer().setScaleTouchRect(fDrawer.getScaleTouchRect());
        addView(view);
        bringChildToFront(view);
        bringChildToFront(fLayer);
        Log.i("Creating", view.getDrawer().Name + " added");
        // The new layer asks for focus, which normally makes it the active layer through
        // childFocus.
        view.askForFocus();
        return view.getDrawer().getIndex();
    }

    /**
     * Each saved state becomes a new view that goes through addLayer, so index assignment, raising
     * and focus follow addLayer's rules.
     */
    public void restoreLayers(LayerState[] layerStates) {
        for (LayerState lState : layerStates) {
            addLayer(getViewFromState(lState));
        }
    }

    /**
     * States come from getLayers, so the wrapper and foreground are not saved, and the order is
     * bottom to top.
     */
    public ArrayList<LayerState> getLayerStates() {

        ArrayList<DrawImageLayerView> layers = getLayers();
        ArrayList<LayerState> states = new ArrayList<LayerState>();
        for (DrawImageLayerView l : layers) {
            states.add(l.getState());
        }

        return states;

    }

    /**
     * Reuses the drawer object held by the state and attaches it to the application context again.
     */
    private DrawImageLayerView getViewFromState(LayerState lState) {
        DrawImageLayerView view = new DrawImageLayerView(getContext());
        view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setWrapperScale(wrapperScale);
        view.setActionMask(new ActionMask(lState.getActionMask()));
        view.setDrawer(lState.getDrawer());
        view.getDrawer().initContext(getContext().getApplicationContext());
        view.setFocusable(lState.isFocusable());
        return view;
    }

    /**
     * Unlike getLayers, this includes the wrapper; only fLayer and non-layer children are left
     * out.
     */
    public ArrayList<DrawImageLayerView> getAllLayers() {
        ArrayList<DrawImageLayerView> layers = new ArrayList<DrawImageLayerView>();
        int amount = getChildCount();
        for (int i = 0; i < amount; i++) {
            try {
                DrawImageLayerView v = (DrawImageLayerView) getChildAt(i);
                if (fLayer != getChildAt(i))
                    layers.add(v);
            } catch (ClassCastException e) {
                Log.i("Layer Container", "View i is not a layer");
            }

        }
        return layers;
    }

    /**
     * The index must belong to an existing layer, because getLayerByIndex returns null otherwise.
     */
    public void setLockToLayer(boolean lock, int index) {
        getLayerByIndex(index).getDrawer().locked = lock;
    }

    /**
     * Linear search that includes the wrapper; returns null when no layer has the index.
     */
    public DrawImageLayerView getLayerByIndex(int index) {
        for (DrawImageLayerView view : getAllLayers()) {
            if (view.getDrawer().getIndex() == index)
                return view;
        }
        return null;
    }

    /**
     * The count includes the wrapper.
     */
    public int getLayersCount() {

        return getAllLayers().size();
    }


    public void setShowBorders(boolean showBorders) {
        fDrawer.setShowBorders(showBorders);
    }

    public void setScaleZoneTouch(boolean scaleZoneTouch) {
        fDrawer.setScaleActive(scaleZoneTouch);
    }

    /**
     * Needed by saveWrapperFilterChanges to post its callback to the UI thread.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Receives a layer index, or NO_LAYER_FOCUSED when no layer keeps focus.
     */
    public interface OnFocusChangeListener {
        public void focusChange(int index);
    }

    public interface OnLayerRemovedListener {
        public void layerRemoved(int index);
    }

    public interface OnLayersSaved {
        public void onLayersSaved(ArrayList<RegionResult> results);
    }

}
