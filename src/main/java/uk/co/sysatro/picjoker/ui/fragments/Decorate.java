package uk.co.sysatro.picjoker.ui.fragments;

import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.sysatro.picjoker.PicJokerUtils;
import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.effects.action.ColorFilterManager;
import uk.co.sysatro.picjoker.ui.widget.ActionMask;
import uk.co.sysatro.picjoker.ui.widget.DrawImageLayerView;
import uk.co.sysatro.picjoker.ui.widget.LayerState;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

public class Decorate extends PicGeniusUIFragment {
	
	/**
	 * Used both as the argument key and as the saved-state key.
	 */
	private static final String wrapperOnTheTopKey = "wOnTop";
	private static final String layersStateKey = "layers";
	
	/**
	 * Numbers new layer names "New 0", "New 1", and so on. It is not saved, so numbering starts
	 * from 0 again after a restore.
	 */
	public int layerCounter = 0; //temporary counter
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		// No view is built here, so no layers container is set either.
		if (container == null) {
			// We have different layout, and in this case we don't need this
			// hence, we just return
			return null;
		}

		v  = inflater.inflate(R.layout.decorate_fragment, container, false);
		setLayersContainer((LayersContainer)v.findViewById(R.id.container));
		
		getLayersContainer().setShowBorders(false);
		getLayersContainer().setScalingBackground(true);
		
		if (savedInstanceState==null) {
			// Get access to supplied arguments
			Bundle args = this.getArguments();	
			DrawImageLayerView wrapper = new DrawImageLayerView(context);
			wrapper.setPicture(args.getString("pPath"));
			wrapper.setFocusable(false);
			getLayersContainer().setWrapper(wrapper,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
			                FrameLayout.LayoutParams.WRAP_CONTENT), args.getBoolean(wrapperOnTheTopKey), false);
		} else {
			restore(savedInstanceState);
		}
		v.setBackgroundColor(Color.TRANSPARENT);	
		// Runs on both the fresh and the restored path.
		getLayersContainer().setCanReleaseFocus(true);
		
		return v;
	}
	
	public static Decorate newInstance(String picPath, boolean wrapperOnTheTop) {
		Bundle args = new Bundle(); 
		args.putString("pPath", picPath);
		args.putBoolean(wrapperOnTheTopKey, wrapperOnTheTop);
		Decorate fragment = new Decorate();
		fragment.setArguments(args);
		return fragment;
	}
	
	
	/**
	 * Adding new layer into <i>LayersContainer</i>.
	 * @param path picture path
	 * @param imageRect  rectangle that bounds picture on the image, or null
	 * @param locked indicates should we set layer as locked
	 * @param scale initial scale of the layer
	 * @return position of new layer in the container
	 */
	private int addLayer(String path,RectF imageRect,boolean locked, float scale){
		
		// The action mask depends on whether a bounding rectangle was given.
		DrawImageLayerView dilv = new DrawImageLayerView(context);
		dilv.notUseTwoFingerGesture();
		if(imageRect!=null) {
			dilv.setPicture(path,imageRect);
			dilv.setActionMask(new ActionMask(23));
		}
		else {
			dilv.setPicture(path);
			dilv.setActionMask(new ActionMask(31));
		}
		dilv.getDrawer().setScale(scale);
		dilv.getDrawer().Name = "New "+layerCounter;
		dilv.getDrawer().locked = locked;
		// Incremented after naming, so the first layer is "New 0".
		layerCounter++;
		int index = getLayersContainer().addLayer(dilv);
		getLayersContainer().invalidate();
		return index;
	}
	
	/**
	 * Adding new layer into <i>LayersContainer</i>.
	 * Exposed function for external usage.
	 * @param path picture path
	 * @param screenRect  rectangle that bounds picture on the display
	 * @param locked indicates should we set layer as locked
	 * @return position of new layer in the container
	 */
	public int addLayerInScreenRect(String path,RectF screenRect,boolean locked) {

		// Screen coordinates are mapped into the wrapper's image coordinates before the layer is
		// placed.
		RectF rect = getLayersContainer().getWrapper().
				getDrawer().convertToImageRect(screenRect);
		
		PicJokerUtils.logHeap(getClass()+"addLayer");
		// Inverse of the wrapper scale; for example, a wrapper at 0.5 gives the new layer a scale
		// of 2.
		return addLayer(path, rect, locked, 1f/getLayersContainer().
				getWrapper().getDrawer().getScale());
	}

	
	
	@Override
	protected void restore(Bundle savedState) {		
		LayerState lState = savedState.getParcelable("wrapperViewState");
		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		DrawImageLayerView wrapper = new DrawImageLayerView(context);
		wrapper.setDrawer(lState.getDrawer());
		wrapper.setActionMask(new ActionMask(lState.getActionMask()));
		wrapper.setFocusable(lState.isFocusable());
		getLayersContainer().setWrapper(wrapper, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT), savedState.getBoolean(wrapperOnTheTopKey), false);
		
		// Layers are restored before the active layer and the filters, which refer to them.
		Parcelable[] parcelables = savedState.getParcelableArray(layersStateKey);
		LayerState[] states = Arrays.copyOf(parcelables, parcelables.length, LayerState[].class);
		getLayersContainer().restoreLayers(states);
		restoreActiveLayer(savedState);
		restoreFilters(savedState);
	}

	/**
	 * Each save step is paired with a restore step in restore(); keep the keys matched.
	 */
	@Override
	void save(Bundle oState) {
		saveWrapper(oState);
		saveLayers(oState);
		saveFilters(oState);
	}

	private void saveWrapper(Bundle outState) {
		outState.putBoolean(wrapperOnTheTopKey,getLayersContainer().isWrapperOnTheTop());
		outState.putParcelable("wrapperViewState",
				getLayersContainer().getWrapper().getState());
	}

	private void saveLayers(Bundle outState) {
		ArrayList<LayerState> states = getLayersContainer().getLayerStates();
		outState.putParcelableArray(layersStateKey,
				states.toArray(new LayerState[states.size()]));
	}
	
	public void removeLayer(int index){
		getLayersContainer().removeLayer(index);
	}

	/**
	 * Flip layer image horizontally
	 */
	public void flipHorizontal() {
		// Acts on the focused child only. Without one, or if it is not a DrawImageLayerView, this
		// throws.
		DrawImageLayerView view = (DrawImageLayerView)getLayersContainer().getFocusedChild();
		view.getDrawer().getBitmapManager().flipHorizontal();
	}
	/**
	 * Flip layer image vertically
	 */
	public void flipVertical() {
		DrawImageLayerView view = (DrawImageLayerView)getLayersContainer().getFocusedChild();
		view.getDrawer().getBitmapManager().flipVertical();
	}
	
	/**
	 * A DeadObjectException passes through unchanged. A wrong action type is logged and then
	 * rethrown.
	 */
	public ColorFilterManager getColorFilterOfLayer(int index) throws DeadObjectException {
		try {
			return (ColorFilterManager)super.getFilterAction(index);
		} catch(DeadObjectException de) {
			throw de;
		}
		catch (ClassCastException ce) {
			Log.e("Decorate", "Layers action is not ColorFilterManager", ce);
			throw ce;
		}
	}
	
	/**
	 * Lock layer for moving
	 * @param layerIndex index of layer
	 * @param lock locking state
	 */
	public void setLock(int layerIndex, boolean lock) {
		// The flag is set on the drawer, then the layer is invalidated so the lock state is
		// redrawn.
		getLayersContainer().
		getLayerByIndex(layerIndex).
		getDrawer().
		locked = lock;
		getLayersContainer().
		getLayerByIndex(layerIndex).
		invalidate();
	}
		
	
}
