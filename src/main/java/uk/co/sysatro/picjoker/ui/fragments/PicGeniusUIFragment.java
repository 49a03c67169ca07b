/*
 * Abstract fragment base that owns a LayersContainer and forwards the container's focus, touch,
 * save and removal events to listeners that may be set at any time. It also saves and restores
 * per-layer state when the fragment is recreated. setLayersContainer should run before the layer
 * methods, because several of them dereference the container directly. Subclasses supply save and
 * restore for their own state. saveFilters and restoreFilters pair up by storing
 * ColorFilterManager actions in layer order under one key. getResult collects each layer's region
 * relative to the wrapper, adds the wrapper itself, and passes the list to the container. Creation
 * configures BitmapStorage, stop releases each layer's storage, and destroy clears the temp
 * folder.
 */
package uk.co.sysatro.picjoker.ui.fragments;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

import uk.co.sysatro.picjoker.PicJokerUtils;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapStorage;
import uk.co.sysatro.picjoker.ui.drawing.DefaultImageDrawer;
import uk.co.sysatro.picjoker.ui.drawing.Drawable;
import uk.co.sysatro.picjoker.ui.effects.action.Action;
import uk.co.sysatro.picjoker.ui.effects.action.Actions;
import uk.co.sysatro.picjoker.ui.effects.action.ColorFilterManager;
import uk.co.sysatro.picjoker.ui.math.DrawRegion;
import uk.co.sysatro.picjoker.ui.math.RegionResult;
import uk.co.sysatro.picjoker.ui.widget.DrawImageLayerView;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

public abstract class PicGeniusUIFragment extends Fragment {
    /**
     * Bundle key for the focused layer index written by onSaveInstanceState and read by
     * restoreActiveLayer.
     */
    private static final String activeLayerIndex = "ActiveIndex";
    protected static final String wViewStateKey = "wrapperViewState";
    protected static final String picturePathKey = "pPath";
    protected static final String COLOR_FILTERS_MANAGER_ARRAY_KEY = "color_filter_managers";
    private Bundle ss;
    private boolean resumed;
    private LayersContainer lContainer;
    private View.OnTouchListener onTouch;
    private LayersContainer.OnFocusChangeListener onFocus;
    private LayersContainer.OnLayersSaved layersSaved;
    private LayersContainer.OnLayerRemovedListener onLayerRemovedListener;
    /**
     * Set in onCreate, so getCacheDir only works once onCreate has run.
     */
    protected Activity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // getCacheDir already ends in "/ui", so the bitmap cache lands in <files
        // root>/ui/ui/cache.
        BitmapStorage.setCacheDir(getCacheDir() + "/ui/cache");
        Display display = context.getWindowManager().getDefaultDisplay();
        // BitmapStorage receives the default display's full width and height in pixels.
        BitmapStorage.setScreenSize(display.getWidth(), display.getHeight());
    }

    /**
     * Each callback registered here reads the matching listener field when it fires. A listener
     * set before or after this call therefore takes effect, and a null listener is simply skipped.
     */
    public void setLayersContainer(LayersContainer lContainer) {
        this.lContainer = lContainer;
        this.lContainer.setActivity(getActivity());
        lContainer.setOnFocusChangeListener(new LayersContainer.OnFocusChangeListener() {
            @Override
            public void focusChange(int layerIndex) {
                if (onFocus != null) {
                    onFocus.focusChange(layerIndex);
                }
            }
        });
        lContainer.setOnContainerTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (onTouch != null) {
                    return onTouch.onTouch(v, event);
                }
                // With no touch listener the event is reported as not consumed.
                return false;
            }
        });
        lContainer.setOnLayersSavedCallback(new LayersContainer.OnLayersSaved() {

            @Override
            public void onLayersSaved(ArrayList<RegionResult> layers) {
                if (layersSaved != null) {
                    layersSaved.onLayersSaved(layers);
                }
            }
        });
        lContainer.setOnLayerRemovedListener(new LayersContainer.OnLayerRemovedListener() {

            @Override
            public void layerRemoved(int index) {
                if ((onLayerRemovedListener !=  null)) {
                  onLayerRemovedListener.layerRemoved(index);   
                }
            }
        });
    }

    LayersContainer getLayersContainer() {
        return lContainer;
    }

    public void setOnTouchListener(View.OnTouchListener l) {
        onTouch = l;
    }

    public void setOnFocus(LayersContainer.OnFocusChangeListener l) {
        onFocus = l;
    }

    public void setOnLayerRemovedListener(LayersContainer.OnLayerRemovedListener onLayerRemovedListener) {
        this.onLayerRemovedListener = onLayerRemovedListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fragment that built no view has no container, and no layers to save.
        if (getLayersContainer() != null)
            save(outState);
        try {
            // If the container is missing, the lookup throws, and the catch stores
            // NO_LAYER_FOCUSED instead of an index.
            outState.putInt(activeLayerIndex, getLayersContainer().getFocusedIndex());
        } catch (NullPointerException e) {
            outState.putInt(activeLayerIndex, LayersContainer.NO_LAYER_FOCUSED);
        }
    }

    abstract void save(Bundle state);

    abstract void restore(Bundle state);

    /**
     * A null anywhere along the chain becomes a DeadObjectException carrying the
     * NullPointerException as its cause. That covers a missing container, no layer at the index,
     * or a missing manager.
     */
    public Action getFilterAction(int layerIndex) throws DeadObjectException {
        try {
            return ((DefaultImageDrawer) getLayersContainer().getLayerByIndex(layerIndex).getDrawer()).getBitmapManager().getAction();
        } catch (NullPointerException e) {
            DeadObjectException ex = new DeadObjectException();
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Only layers whose manager currently holds a ColorFilterManager contribute, in getAllLayers
     * order, so the array can be shorter than the layer list. For example, layers A (filter), B
     * (other action), C (filter) give [A's, C's]. restoreFilters depends on this same order.
     */
    public void saveFilters(Bundle os) {
        ArrayList<DrawImageLayerView> layers = lContainer.getAllLayers();
        ArrayList<ColorFilterManager> cfm = new ArrayList<ColorFilterManager>();
        for (DrawImageLayerView d : layers) {
            BitmapManager mgr = d.getDrawer().getBitmapManager();
            if ((mgr != null) && (mgr.getAction() instanceof ColorFilterManager)) {
                cfm.add((ColorFilterManager) mgr.getAction());
            }
        }
        ColorFilterManager[] cfmArray = cfm.toArray(new ColorFilterManager[cfm.size()]);
        os.putParcelableArray(PicGeniusUIFragment.COLOR_FILTERS_MANAGER_ARRAY_KEY, cfmArray);
    }

    /**
     * Managers are assigned in layer order to the layers whose action is a ColorFilterManager, as
     * saveFilters stored them. An empty saved array returns without touching any layer. An index
     * past the end of the array is rethrown as a RuntimeException that reports both lengths.
     */
    public void restoreFilters(Bundle ss) {
        // The key must have been written by saveFilters, since the length check below dereferences
        // the array.
        Parcelable[] managers = ss.getParcelableArray(PicGeniusUIFragment.COLOR_FILTERS_MANAGER_ARRAY_KEY);
        if (managers.length == 0) {
            return;
        }
        ArrayList<DrawImageLayerView> layers = lContainer.getAllLayers();
        int next = 0;
        try {
            for (int index = 0; index < layers.size(); index++) {
                BitmapManager bm = layers.get(index).getDrawer().getBitmapManager();
                if ((bm != null) && (bm.getAction() instanceof ColorFilterManager)) {
                    // next advances only on filter layers. In the A, B, C example, A takes
                    // managers[0], B is skipped and C takes managers[1].
                    bm.setAction((ColorFilterManager) managers[next++]);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            throw new RuntimeException("layers length: " + layers.size() + " colorManagers length: " + managers.length, e);
        }
    }

    /**
     * Does nothing while the fragment is detached. An unknown action or gallery name surfaces as
     * NotSupportedException from Actions.
     */
    public void setFilterAction(final int layerIndex, String actionName, String galleryName) throws Actions.NotSupportedException {
        if (isAdded()) {
            getLayersContainer().getLayerByIndex(layerIndex).getDrawer().getBitmapManager().setAction(new Actions(getActivity()).getAction(actionName, galleryName));
        }
    }

    public String getCacheDir() {
        // getExternalFilesDir returns null when external storage is unavailable, so internal app
        // storage is used instead.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root.getPath() + "/ui";
    }

    public void setOnSavedCallBack(LayersContainer.OnLayersSaved callback) {
        this.layersSaved = callback;
    }

    public void restoreActiveLayer(Bundle sState) {
        try {
            // Without a container, or with no layer at the saved index (as with NO_LAYER_FOCUSED),
            // the lookup throws, and the exception is only logged.
            getLayersContainer().getLayerByIndex(sState.getInt(activeLayerIndex)).askForFocus();
        } catch (NullPointerException e) {
            Log.i("PicGemiusUIFragment", "Rotating Fragment with no layers");
        }
    }

    public void getResult() {
        ArrayList<RegionResult> layers = new ArrayList<RegionResult>();
        DrawRegion wrapperRegion = getLayersContainer().getWrapper().getDrawer();
        // Every region is measured at the wrapper's combined view and zoom scale, so all results
        // share one coordinate scale.
        float viewScale = wrapperRegion.getViewScale() * wrapperRegion.getScale();
        RegionResult wrapperRegionResult = wrapperRegion.getResult(viewScale);
        ArrayList<DrawImageLayerView> views = getLayersContainer().getLayers();
        for (DrawImageLayerView view : views) {
            RegionResult result = view.getDrawer().getResult(viewScale);
            // Shifts each layer into wrapper-relative coordinates. A wrapper at (40, 60) and a
            // layer at (100, 100) give the layer (60, 40).
            result.rect.offset(-wrapperRegionResult.rect.left, -wrapperRegionResult.rect.top);
            Drawable drawer = view.getDrawer();
            if (drawer instanceof DefaultImageDrawer) {
                // Marks the layer as changed when its filter action was applied or its bitmap was
                // flipped. Other drawer types keep the default pathChanged.
                result.pathChanged = ((DefaultImageDrawer)drawer).getBitmapManager().getAction().wasApplied() ||
                        ((DefaultImageDrawer)drawer).getBitmapManager().isFlipped();
            }
            layers.add(result);
        }

        // Moves the wrapper to the origin, matching the offsets applied to the layers.
        wrapperRegionResult.rect.offset(-wrapperRegionResult.rect.left, -wrapperRegionResult.rect.top);
        // JPEG wrappers are reported without alpha, and every other format with alpha.
        wrapperRegionResult.hasAlpha = !lContainer.getWrapper().getDrawer().isJpeg();
        // The wrapper's place in the list follows isWrapperOnTheTop: last when on top, otherwise
        // first.
        if (getLayersContainer().isWrapperOnTheTop()) {
            layers.add(wrapperRegionResult);
        } else {
            layers.add(0, wrapperRegionResult);
        }
        getLayersContainer().saveFilterChanges(layers, getActivity());
    }

    public static class NoSuchLayerException extends Exception {
        public NoSuchLayerException(String detailMessage) {
            super(detailMessage);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PicJokerUtils.logHeap(this.getClass() + "onStart");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        BitmapStorage.clearTempFolder();
    }
    /**
     * A null layer lookup becomes NoSuchLayerException instead of a NullPointerException.
     */
    public void setPicture(int layerIndex, String path, boolean restoreOriginal) throws NoSuchLayerException {
        DrawImageLayerView v = getLayersContainer().getLayerByIndex(layerIndex);
        if (v == null) {
            throw new NoSuchLayerException("no layer with index " + layerIndex);
        }
        // The region is read before the picture changes. Without restoreOriginal it is passed
        // back, so the new picture keeps the layer's previous region.
        RectF region = v.getDrawer().getOriginal();
        if (restoreOriginal) {
            v.setPicture(path);
        } else {
            v.setPicture(path, region);
        }

        // Recomputes the view scale for the new picture's dimensions.
        v.updateViewScale();
    }

    public int getWrapperIndex() {
        return lContainer.getWrapper().getDrawer().getIndex();
    }

    public void setLockToLayer(boolean lock, int layerIndex) {
        lContainer.setLockToLayer(lock, layerIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Layers lacking a drawer, manager or storage are skipped, so one such layer does not stop
        // the others from being released. A fragment that built no view has no container.
        if (getLayersContainer() != null) {
            for (DrawImageLayerView l : getLayersContainer().getAllLayers()) {
                try {
                    l.getDrawer().getBitmapManager().
                     getbStorage().release();
                } catch (NullPointerException e) {
                    // A layer without a drawer, manager or storage throws here, and continue moves
                    // on to the next layer.
                    continue;
                }
            }
        }

        PicJokerUtils.logHeap(this.getClass() + "onStop");
    }

    public void updateViewScale() {
        getLayersContainer().getWrapper().updateViewScale();
        
    }
}
