/*
 * Sets up a crop screen: a LayersContainer whose wrapper draws the picture through a
 * CropBackgroundDrawer and whose single added layer is a CropLayer with a CropDrawer built from
 * the picture path, the crop size and the flexable flag. newInstance packs these values into the
 * arguments that onCreateView reads on first creation. save writes the flag, the wrapper state and
 * the layer states, and restore rebuilds both views from them. rotate turns the crop layer and the
 * wrapper together.
 */
package uk.co.sysatro.picjoker.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.drawing.CropBackgroundDrawer;
import uk.co.sysatro.picjoker.ui.drawing.CropDrawer;
import uk.co.sysatro.picjoker.ui.widget.ActionMask;
import uk.co.sysatro.picjoker.ui.widget.CropLayer;
import uk.co.sysatro.picjoker.ui.widget.DrawImageLayerView;
import uk.co.sysatro.picjoker.ui.widget.LayerState;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

public class Crop extends PicGeniusUIFragment {
	
	/**
	 * Bundle keys; cropX and cropY hold the same text as the literal keys newInstance writes, so
	 * onCreateView can read the arguments through either.
	 */
	private static final String cropX = "cropX";
	private static final String cropY = "cropY";
	private static final String flexableKey = "flexable";
	private static final String layersStateKey = "layers";
	
	/**
	 * Set in both branches of onCreateView; rotate uses it with no null check, so rotate must not
	 * run before the view is created.
	 */
	private CropLayer cropView;
	/**
	 * Kept apart from the arguments so that save can store it; restore reads it back before
	 * building the CropLayer.
	 */
	private boolean flexSaveVal;

	/**
	 * Container can contain only one layer
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.crop_fragment, container,
				false);
		setLayersContainer((LayersContainer) view
				.findViewById(R.id.cropContainer));

		if (savedInstanceState == null) {
			// Get access to supplied arguments
			Bundle args = this.getArguments();


			DrawImageLayerView wrapper = new DrawImageLayerView(context);
			wrapper.setDrawer(new CropBackgroundDrawer(args.getString("pPath")));
			wrapper.setFocusable(false);
			getLayersContainer().setWrapper(wrapper,
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT), false, false);

			flexSaveVal = args.getBoolean("flexable");
			
			cropView = new CropLayer(getActivity(), args.getBoolean("flexable"));
			
			CropDrawer cd = new CropDrawer(getActivity(),
					args.getInt(cropX), args.getInt(cropY),
					args.getString("pPath"));
			
			cd.setFlexable(flexSaveVal);
			
			cropView.setDrawer(cd);
			
			cropView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			cropView.getActionMask().removeActionRestriction(56);
			getLayersContainer().addLayer(cropView);
			
		} else {
			// Restore properties
			restore(savedInstanceState);
		}
		
		view.setBackgroundColor(Color.TRANSPARENT);
		return view;
	}

	@Override
	protected void restore(Bundle ss) {	
		
		LayerState lState = ss.getParcelable("wrapperViewState");
		new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		DrawImageLayerView wrapper = new DrawImageLayerView(context);
		wrapper.setDrawer(lState.getDrawer());
		wrapper.setActionMask(new ActionMask(lState.getActionMask()));
		wrapper.setFocusable(lState.isFocusable());
		getLayersContainer().setWrapper(wrapper, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT), false, false);
		
		flexSaveVal = ss.getBoolean(flexableKey);
		Parcelable[] parcelables = ss.getParcelableArray(layersStateKey);
		// Bundle hands back a Parcelable[]; Arrays.copyOf with LayerState[].class makes a typed
		// copy and throws ArrayStoreException if any element is not a LayerState.
		LayerState[] states  = Arrays.copyOf(parcelables, parcelables.length, LayerState[].class);
		cropView = new CropLayer(getActivity(),flexSaveVal);
		// Only the first saved state is used, since the container holds just the crop layer; an
		// empty array would throw here.
		cropView.setDrawer(states[0].getDrawer());
		// This drawer comes out of the parcel rather than from the CropDrawer constructor that
		// took the activity, so it is handed a context before use.
		cropView.getDrawer().initContext(getActivity().getApplicationContext());
		cropView.getActionMask().removeActionRestriction(56);
		getLayersContainer().addLayer(cropView);
	}

	@Override
	void save(Bundle oState) {
		// restore reads these three entries back under the same keys, so the keys here and there
		// must stay in step.
		oState.putBoolean(flexableKey, flexSaveVal);
		saveWrapper(oState);
		saveLayers(oState);
	}

	private void saveWrapper(Bundle outState) {
		outState.putParcelable("wrapperViewState",
				getLayersContainer().getWrapper().getState());
	}

	private void saveLayers(Bundle outState) {
		ArrayList<LayerState> states = getLayersContainer().getLayerStates();
		outState.putParcelableArray(layersStateKey,
				states.toArray(new LayerState[states.size()]));
	}
	
	public void rotate(boolean direction){
		cropView.rotate(direction);
		// true turns the wrapper by 90 degrees and false by -90; the crop layer gets the same flag
		// so the two stay aligned, and invalidate redraws the container.
		getLayersContainer().getWrapper().rotate(direction?90.0:-90.0);
		getLayersContainer().invalidate();
	}
	
	public static Crop newInstance(String picPath, int cropX, int cropY,
			boolean flexable) {
		Bundle args = new Bundle();
		args.putBoolean("flexable", flexable);
		args.putString("pPath", picPath);
		args.putInt("cropX", cropX);
		args.putInt("cropY", cropY);
		Crop crop = new Crop();
		crop.setArguments(args);
		return crop;
	}
	
	/**
	 * Get result int data
	 */
	@Override
	public void getResult() {
		super.getResult();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		//TODO: Clear Drawer data
	}
	
}
