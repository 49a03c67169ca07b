/*
 * Shows one picture as the wrapper of a LayersContainer and lets effects be put on a layer's
 * bitmap manager, either a new ColorFilterManager or an action looked up by name and gallery from
 * an EffectTemplateProvider. getResult writes the wrapper with its filter changes to savePath,
 * passing save_lock to the container. The save path, the template size and the source path come
 * from the arguments on first creation and from the Bundle after that. previewPath and the
 * template provider are not stored and are rebuilt on each onCreateView. setPicture keeps
 * sourcePath current for template generation.
 */
package uk.co.sysatro.picjoker.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

import uk.co.sysatro.picjoker.PicJokerUtils;
import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapStorage;
import uk.co.sysatro.picjoker.ui.drawing.DefaultImageDrawer;
import uk.co.sysatro.picjoker.ui.effects.EffectTemplateProvider;
import uk.co.sysatro.picjoker.ui.effects.action.Actions;
import uk.co.sysatro.picjoker.ui.effects.action.ColorFilterManager;
import uk.co.sysatro.picjoker.ui.widget.DrawImageLayerView;
import uk.co.sysatro.picjoker.ui.widget.LayerState;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

/**
 * Fragment for photo correction 
 */
public class PhotoCorrection extends PicGeniusUIFragment {
	/**
	 * Listener that receives the path of the saved preview file.
	 */
	public interface OnPreviewSaved {
		void previewSaved(String path);
	}

	private static final String CURRENT_EFFECT_KEY = "effect_name";
	private static final String CURRENT_GALLERY_KEY = "effect_gallery";
	private static final String SAVE_PATH_KEY = "save_path";
	private static final String SAVE_TEMPLATE_WIDTH = "temp_width";
	private static final String SAVE_TEMPLATE_HEIGHT = "temp_height";

	/**
	 * Target that getResult writes the wrapper and its filter changes to; it comes from the
	 * arguments or from the saved Bundle.
	 */
	private String savePath;
	/**
	 * Template size handed to EffectTemplateProvider.generate, which receives the height before
	 * the width.
	 */
	private int templateWidth;
	private int templateHeight;
	
	/**
	 * Picture that templates are generated from; it is set from the arguments, from restored state
	 * or by setPicture.
	 */
	private String sourcePath;
	
	private OnPreviewSaved onPreviewSaved;
	private EffectTemplateProvider.OnTemplateSaved onTemplateSaved;
	private EffectTemplateProvider templateProvider;

	public void setOnTemplateSaved(EffectTemplateProvider.OnTemplateSaved onTemplateSaved) {
		this.onTemplateSaved = onTemplateSaved;
	}

	public void setOnPreviewSaved(OnPreviewSaved onPreviewSaved) {
		this.onPreviewSaved = onPreviewSaved;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assigned before the null-container return, so previewPath is set even when no view is
		// built. It is recomputed on each view creation because save does not store it.
		previewPath = getCacheDir() + "/preview/preview";
		View v = null;

		if (container == null) {
			// We have different layout, and in this case we don't need this
			// hence, we just return
			return null;
		}

		v = inflater.inflate(R.layout.alteration, container, false);
		v.setBackgroundColor(Color.TRANSPARENT);
		setLayersContainer((LayersContainer) v.findViewById(R.id.container));
		getLayersContainer().setForegroundVisible(false);

		if (savedInstanceState == null) {
			// Get access to supplied arguments
			Bundle args = this.getArguments();
			DrawImageLayerView wrapper = new DrawImageLayerView(context);
			wrapper.setPicture(args.getString("pPath"));
			wrapper.setFocusable(true);

			getLayersContainer()
					.setWrapper(wrapper,
							new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT,
									FrameLayout.LayoutParams.WRAP_CONTENT), false, true);
			templateHeight = args.getInt(SAVE_TEMPLATE_HEIGHT);
			templateWidth = args.getInt(SAVE_TEMPLATE_WIDTH);

			sourcePath = args.getString("pPath");
			savePath = args.getString(SAVE_PATH_KEY);
						
		} else {
			restore(savedInstanceState);
		}

		// Runs after both branches, so the wrapper always ends up not focusable, even though each
		// branch set it focusable.
		getLayersContainer().getWrapper().setFocusableInTouchMode(false);
		getLayersContainer().getWrapper().setFocusable(false);
		
		// A new provider is made with each view; generateTemplate and setFilterAction use it, so
		// they depend on onCreateView having run first.
		templateProvider = new EffectTemplateProvider(getActivity());
		
		return v;
	}

	public static PhotoCorrection newInstance(String picPath, String savePath,
			int templateWidth, int templateHeight) {
		Bundle args = new Bundle();
		args.putString("pPath", picPath);
		args.putString(SAVE_PATH_KEY, savePath);
		args.putInt(SAVE_TEMPLATE_HEIGHT, templateHeight);
		args.putInt(SAVE_TEMPLATE_WIDTH, templateWidth);
		PhotoCorrection fragment = new PhotoCorrection();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Get result int data
	 */
	@Override
	public void getResult() {
		// save_lock is the one lock object this fragment passes to every saveWrapperFilterChanges
		// call.
		getLayersContainer().saveWrapperFilterChanges(savePath,save_lock);
	}

	@Override
	protected void restore(Bundle ss) {
		DrawImageLayerView view = new DrawImageLayerView(context);
		view.setDrawer(((LayerState) ss.getParcelable("wrapperViewState"))
				.getDrawer());
		view.getActionMask().removeActionRestriction(7);
		view.setFocusable(true);

		getLayersContainer()
				.setWrapper(view,
						new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT), false, true);
		savePath = ss.getString(SAVE_PATH_KEY);
		templateHeight = ss.getInt(SAVE_TEMPLATE_HEIGHT);
		templateWidth = ss.getInt(SAVE_TEMPLATE_WIDTH);
		// Reads the path that save stores under "pPath", the same key the arguments use.
		sourcePath = ss.getString("pPath");

	}

	@Override
	void save(Bundle oState) {
		// Writes every value that restore reads; previewPath and templateProvider are rebuilt in
		// onCreateView instead.
		oState.putParcelable("wrapperViewState", getLayersContainer()
				.getWrapper().getState());
		oState.putString(SAVE_PATH_KEY, savePath);
		oState.putString("pPath",sourcePath);		
		oState.putInt(SAVE_TEMPLATE_WIDTH, templateWidth);
		oState.putInt(SAVE_TEMPLATE_HEIGHT, templateHeight);
	}

	private void savePreview() {
		AsyncTask<Void, Void, BitmapStorage> asyncTask = new AsyncTask<Void, Void, BitmapStorage>() {
			@Override
			protected BitmapStorage doInBackground(Void... arg0) {
				synchronized (save_lock) {
					Log.d("Save Preview", "");
					DefaultImageDrawer imgDrawer = (DefaultImageDrawer) (getLayersContainer().
							getWrapper().getDrawer());
					BitmapStorage.saveBitmap(previewPath, 
							imgDrawer.getPicture(),
							Bitmap.CompressFormat.JPEG);
					Log.d("Save Preview", "Saved");
					return imgDrawer.getBitmapManager().getbStorage();
				}
			}

			@Override
			protected void onPostExecute(BitmapStorage bStorage) {
				bStorage.release();
				getLayersContainer().saveWrapperFilterChanges(savePath,save_lock);
				if (onPreviewSaved != null) onPreviewSaved.previewSaved(previewPath);	
			}
		};
		PicJokerUtils.startAsyncTask(asyncTask, new Void[0]);
	}

	private String previewPath;
	private Object save_lock = new Object();
	/**
	 * Switch current action to ColorFilterManager
	 * 
	 * @param layerIndex
	 *            index of the layer to switch
	 * @return new instance of ColorFilterManager
	 */
	public ColorFilterManager switchToColorFilterManager(int layerIndex) {
		// Replaces whatever action the layer had with a fresh manager; callers configure the
		// instance that is returned.
		ColorFilterManager result = new ColorFilterManager();
		getLayersContainer().getLayerByIndex(layerIndex).getDrawer()
				.getBitmapManager().setAction(result);
		return result;
	}

	public ColorFilterManager getColorFilterManager(int layerIndex) {
		// Returns null instead of throwing when the layer's object has been destroyed or its
		// action is of another type, so callers must check the result.
		ColorFilterManager result = null;
		try {
			result = (ColorFilterManager) super.getFilterAction(layerIndex);
		} catch (DeadObjectException e) {
			Log.i("PhotoCorrection", "Object has been destroyed");
		} catch (ClassCastException ce) {
			Log.w("PhotoCorrection", "Current action is not ColorFilterManager");
		}
		return result;
	}

	/**
	 * Replace BitmapManager source and change wrapper size according to new
	 * picture
	 * 
	 * @param index
	 *            layer index
	 * @param path
	 *            path to new picture
	 */
	@Override
	public void setPicture(int index, String path, boolean updateSize)
			throws PicGeniusUIFragment.NoSuchLayerException {
		super.setPicture(index, path, updateSize);
		// Loading the preview itself leaves the preview folder alone; any other picture clears it.
		// sourcePath changes only after super returns, so a NoSuchLayerException leaves it as it
		// was.
		if (!path.contains("/preview/preview")) {
			clearPreviewFolder();
		}
		sourcePath = path;
	}

	public void clearPreviewFolder() {
		// Removes only the direct entries of the folder; File.delete leaves a non-empty subfolder
		// in place, and its result is ignored.
		if (BitmapStorage.getCacheDirectory() != null) {
			File folder = new File(getCacheDir() + "/preview");
			if (folder.isDirectory()) {
				String[] children = folder.list();
				for (int i = 0; i < children.length; i++) {
					new File(folder, children[i]).delete();
				}
			}
		}
	}
	
	public void generateTemplate(String effectName, String effectGallery) throws Actions.NotSupportedException {
		templateProvider.setTemplateSaved(new EffectTemplateProvider.OnTemplateSaved() {
			
			@Override
			public void onSaved(String gallery, String name, Bitmap template) {
				// The field is read when the template arrives, so a listener set through
				// setOnTemplateSaved after this call still receives it.
				if (onTemplateSaved!=null) {
					onTemplateSaved.onSaved(gallery, name, template);
				}
			}
		});
		// The template size goes in as height, then width.
		templateProvider.generate(sourcePath, effectName, effectGallery, templateHeight, templateWidth);
	}
	
	@Override
	public void setFilterAction(int layerIndex, String name, String gallery) throws Actions.NotSupportedException {	
		// Does nothing while the fragment is not attached; otherwise the action found for this
		// name and gallery replaces the layer's current action.
		if (isAdded()) {
			getLayersContainer().getLayerByIndex(layerIndex).getDrawer().getBitmapManager().setAction(
					templateProvider.getActions().getAction(name, gallery));
		}
	}
}
