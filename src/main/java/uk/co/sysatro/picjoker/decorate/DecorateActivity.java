/*
 * Runs the decorate screen, where the user places clip-art objects as layers over a source
 * picture, tunes each layer's colour and flips it, then renders everything into a result image.
 * Gallery, sub-gallery and object taps flow from the panels into the Decorate fragment, and each
 * added layer index is mapped to its EffectConfig so purchase locks can be checked. Apply either
 * opens the billing widget for missing permissions or starts generateAsync, which reports through
 * PREGENERATE/POSTGENERATE local broadcasts and ends in ResultActivity. The panel selection,
 * focused layer, added effects, billing widget contents and loading flag are saved in the instance
 * state and restored after the first layout pass.
 */
package uk.co.sysatro.picjoker.decorate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.PermissionHelper;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.history.HistoryManager;
import uk.co.sysatro.picjoker.imageprocessing.ALayer;
import uk.co.sysatro.picjoker.imageprocessing.OfflineTransformation;
import uk.co.sysatro.picjoker.imageprocessing.Transformation;
import uk.co.sysatro.picjoker.montage.gallery.GalleriesPanel;
import uk.co.sysatro.picjoker.montage.gallery.OnGallerySelectedListener;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.result.save.MemorySaver;
import uk.co.sysatro.picjoker.ui.effects.action.ColorFilterManager;
import uk.co.sysatro.picjoker.ui.fragments.Decorate;
import uk.co.sysatro.picjoker.ui.fragments.PicGeniusUIFragment;
import uk.co.sysatro.picjoker.ui.math.RegionResult;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;
import uk.co.sysatro.picjoker.widget.BillingWidget;
import uk.co.sysatro.picjoker.widget.FlipPanel;
import uk.co.sysatro.picjoker.widget.HideButton;
import uk.co.sysatro.picjoker.widget.LoadingWidget;

public class DecorateActivity extends FragmentActivity {
	/**
	 * Keys for the instance-state Bundle and the extras of the local broadcasts sent within this
	 * activity.
	 */
	private static final String LARGE_IMAGE_LOADED_PATH = "large_image_loaded_path";
	private static final String LARGE_IMAGE_LOADED_INDEX = "large_image_loaded_index";
	private static final String DRAG_PANEL_BOTTOM = "drag_panel_bottom";
	private static final String SELECTED_OBJECT = "selected_object";
	private static final String SELECTED_GALLERY = "selected_gallery";
	private static final String SELECTED_SUB_GALLERY = "selected_sub_gallery";
	public static final String DECORATE_FRAGMENT = "decorate";
	private static final String LARGE_IMAGE_LOADED = "large_image_loaded";
	private static final String PREGENERATE = "pregenerate";
	private static final String POSTGENERATE = "postgenerate";
	private static final String ADDED_EFFECTS = "added_effects";
	private static final String BILLING_PURCHASES = "billing_purchase";
	private static final String BILLING_MULTI = "billing_multi";
	private static final String SELECTED_SETTING = "selected_setting";
	private static final String PANELS_STATE = "panels_state";
	/**
	 * Values stored under PANELS_STATE; onCreate maps each back to the matching panel layout, and
	 * a missing key defaults to PANELS_STATE_SUB_GALLERY.
	 */
	private static final int PANELS_STATE_SETTINGS = 2;
	private static final int PANELS_STATE_SUB_GALLERY = 1;
	private static final int PANELS_STATE_SLIDER = 3;

	private LoadingWidget loadingWidget;
	private String sourcePath;
	/**
	 * Mirrors whether the loading widget is shown; it is saved and restored so that a recreated
	 * screen still accepts the POSTGENERATE broadcast even though its genTask is null.
	 */
	private boolean loading = false;

	protected GroupConfig groupConfig;
	protected GalleriesPanel galleriesPanel;
	protected SubGalleryPanel subGalleryPanel;
	protected DragGalleryPanel dragGalleryPanel;

	protected Decorate decorateFragment;
	private List<EffectConfig> effectsInUse;

	private SettingsPanel settingsPanel;
	/**
	 * Non-null from the moment the layers are saved until POSTGENERATE arrives; together with
	 * loading it marks the instance that owns the running generation.
	 */
	private AsyncTask<Void, Void, Void> genTask;

	private SliderPanel sliderPanel;

	private FlipPanel flipPanel;

	private AResourceProvider resourceProvider;

	private HideButton applyButton;
	private int objectCount = 0;
	/**
	 * Maps the layer index returned by the fragment to the effect placed there; it drives purchase
	 * checks in onApply and updateObjectsLock and is saved as a Serializable.
	 */
	private HashMap<Integer, EffectConfig> addedEffects = new HashMap<Integer, EffectConfig>();

	/**
	 * Index of the focused layer as reported by the fragment's focus listener, -1 when none; all
	 * colour-setting handlers act on this layer.
	 */
	private int selectedObject;

	private BillingWidget billingWidget;

	private BroadcastReceiver billingBroadcastReceiver;

	/**
	 * Listens for the global "new.permission" broadcast and treats a non-empty "new_permission"
	 * extra as a successful purchase, which refreshes the object grid and layer locks.
	 */
	private class BillingBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String purchase = intent.getStringExtra("new_permission");
			if (purchase != null && purchase.length() > 0) {
				onPurchaseFinished(1);
			}

		}

	}

	/*
	 * Image gets loaded in large resolution if needed asynchronously
	 */
	private BroadcastReceiver onLargeImageLoaded = new BroadcastReceiver() {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			// The index defaults to -1 when missing, which setPicture is then expected to reject
			// as an unknown layer.
			String path = intent.getStringExtra(LARGE_IMAGE_LOADED_PATH);
			int index = intent.getIntExtra(LARGE_IMAGE_LOADED_INDEX, -1);
			onLargeImageLoaded(path, index);
		};
	};
	/*
	 * Generation task. Only the screen running it (or recreated while loading) takes these, not
	 * another decorate screen further back.
	 */
	private BroadcastReceiver onPreGenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			// LocalBroadcastManager delivers to every registered instance, so only the one that
			// started or inherited the generation shows its loading widget.
			if (genTask != null || loading) {
				switchToLoading();
			}
		};
	};

	private BroadcastReceiver onPostGenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			// Ignores POSTGENERATE in instances that did not start the generation, so only one
			// result screen is opened.
			if (genTask == null && !loading) {
				return;
			}
			// Cleared before the result opens so a repeated broadcast is ignored by the check
			// above.
			genTask = null;
			sendImageProcessIntent();
			startResultActivity(intent.getStringExtra("picture_processed"));
			switchToNormal();
			PicJokerApplication.logHeap();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.decorate_layout);

		// Every selected effect is appended here, including ones whose layer is later removed; it
		// only feeds the image_processed broadcasts.
		effectsInUse = new ArrayList<EffectConfig>();

		groupConfig = getIntent().getParcelableExtra("group_config");
		sourcePath = getIntent().getStringExtra("source_path");

		galleriesPanel = (GalleriesPanel) findViewById(R.id.galleries_panel_container);
		galleriesPanel.setGroupConfig(groupConfig);
		galleriesPanel.setOnGallerySelected(new OnGallerySelectedListener() {

			@Override
			public void onGallerySelected(GalleryConfig galleryConfig, int position) {
				DecorateActivity.this.onGallerySelected(galleryConfig, position);
			}
		});

		subGalleryPanel = (SubGalleryPanel) findViewById(R.id.sub_galleries_panel_container);
		subGalleryPanel.setOnGallerySelected(new OnGallerySelectedListener() {

			@Override
			public void onGallerySelected(GalleryConfig galleryConfig, int position) {
				onSubGallerySelected(galleryConfig, position);
			}
		});
		// Panels keep their layout height so their own show/hide code can return to it.
		subGalleryPanel.setHeight(subGalleryPanel.getLayoutParams().height);

		loadingWidget = (LoadingWidget) findViewById(R.id.loading);
		// loading
		if (savedInstanceState != null) {
			// The loading flag is restored before the fragment is looked up so the widget covers
			// the screen right away after recreation.
			loading = savedInstanceState.getBoolean("loading");
		}
		if (loading) {
			switchToLoading();
		}

		// Only a fresh start adds the fragment; after recreation the FragmentManager has already
		// restored it under the DECORATE_FRAGMENT tag.
		if (savedInstanceState == null) {
			decorateFragment = Decorate.newInstance(sourcePath, false);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.decorate_fragment, decorateFragment, DECORATE_FRAGMENT);
			ft.commit();
		} else {
			decorateFragment = (Decorate) getSupportFragmentManager().findFragmentByTag(DECORATE_FRAGMENT);
		}

		applyButton = (HideButton) findViewById(R.id.button_apply);
		applyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onApply();
			}
		});

		// Hides the apply button while a finger is down on the picture and shows it again on
		// release.
		decorateFragment.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					applyButton.hide();
					break;
				case MotionEvent.ACTION_UP:
					applyButton.show();
					break;
				}
				// Returning false leaves the event unconsumed so the fragment still moves and
				// scales layers.
				return false;
			}
		});

		// When the fragment removes a layer, its index is dropped from addedEffects so that effect
		// no longer counts toward purchases.
		decorateFragment.setOnLayerRemovedListener(new LayersContainer.OnLayerRemovedListener() {

			@Override
			public void layerRemoved(int index) {
				onRemoveButtonClicked(index);
			}
		});

		dragGalleryPanel = (DragGalleryPanel) findViewById(R.id.drag_gallery_panel);

		dragGalleryPanel.setOnObjectSelectedListener(new DragGalleryPanel.OnObjectSelectedListener() {

			@Override
			public void onObjectSelected(EffectConfig effectConfig, int index) {
				DecorateActivity.this.onObjectSelected(effectConfig, index);
			}
		});

		settingsPanel = (SettingsPanel) findViewById(R.id.setting_panel);
		settingsPanel.setHeight(settingsPanel.getLayoutParams().height);
		settingsPanel.setOnBrightnessClickedListener(new SettingsPanel.OnBrightnessClickedListener() {

			@Override
			public void onClicked() {
				onBrightnessClicked();
			}
		});

		settingsPanel.setOnContrastClickedListener(new SettingsPanel.OnContrastClickedListener() {

			@Override
			public void onClicked() {
				onContrastClicked();
			}
		});

		settingsPanel.setOnFlipClickedListener(new SettingsPanel.OnFlipClickedListener() {

			@Override
			public void onClicked() {
				onFlipClicked();
			}
		});

		settingsPanel.setOnHueClickedListener(new SettingsPanel.OnHueClickedListener() {

			@Override
			public void onClicked() {
				onHueClicked();
			}
		});

		settingsPanel.setOnOpacityClickedListener(new SettingsPanel.OnOpacityClickedListener() {

			@Override
			public void onClicked() {
				onOpacityClicked();
			}
		});

		settingsPanel.setOnSaturationClickedListener(new SettingsPanel.OnSaturationClickedListener() {

			@Override
			public void onClicked() {
				onSaturationClicked();
			}
		});

		settingsPanel.hideOption(SettingsPanel.OPTION_SATURATION);
		settingsPanel.hideOption(SettingsPanel.OPTION_REMOVE);

		sliderPanel = (SliderPanel) findViewById(R.id.slider_panel);
		sliderPanel.setHeight(sliderPanel.getLayoutParams().height);
		sliderPanel.setOnCancelClickedListener(new SliderPanel.OnCancelClickedListener() {

			@Override
			public void onCancelClicked() {
				onSettingCanceled();
			}
		});

		sliderPanel.setOnOkClickedListener(new SliderPanel.OnOkClickedListener() {

			@Override
			public void onOkClicked() {
				onSettingOk();
			}
		});

		sliderPanel.setOnProgressChangeListener(new SliderPanel.OnProgressChangeListener() {

			@Override
			public void onProgressChange(int val) {
				onSettingProgressChanged(val);
			}
		});

		flipPanel = (FlipPanel) findViewById(R.id.flip_panel);
		flipPanel.setHeight(flipPanel.getLayoutParams().height);
		flipPanel.setOnFlipHorizontalListener(new FlipPanel.OnFlipHorizontalListener() {

			@Override
			public void onFlipHorizontal() {
				decorateFragment.flipHorizontal();
			}
		});

		flipPanel.setOnFlipVerticalListener(new FlipPanel.OnFlipVerticalListener() {

			@Override
			public void onFlipVertical() {
				decorateFragment.flipVertical();
			}
		});

		final View decorateView = findViewById(R.id.decorate_fragment);

		// Sizing and state restore wait for the first layout pass, because before it decorateView
		// reports a height of 0.
		dragGalleryPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removed at once so the restore below runs a single time and does not repeat on
				// later layouts.
				dragGalleryPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				dragGalleryPanel.setMaxHeight(decorateView.getHeight());
				// The drag panel can grow to the full picture height; for example, a 1200 px high
				// picture gives a max of 1200 and a minimum scroll-up height of 1150.
				dragGalleryPanel.setMinScrollUpHeight(decorateView.getHeight() - 50);
				dragGalleryPanel.getLayoutParams().height = decorateView.getHeight();
				// A fresh screen starts on the first gallery, which through onGallerySelected also
				// selects its first sub gallery.
				if (savedInstanceState == null) {
					selectGallery(0);
				} else {
					int selectedGallery = savedInstanceState.getInt(SELECTED_GALLERY);
					int selectedSubGallery = savedInstanceState.getInt(SELECTED_SUB_GALLERY);
					selectedObject = savedInstanceState.getInt(SELECTED_OBJECT);
					boolean dragPanelBottom = savedInstanceState.getBoolean(DRAG_PANEL_BOTTOM);
					// Order matters: selectGallery re-inits the sub-gallery panel and selects sub
					// gallery 0, so the saved sub gallery is applied after it, and the panel
					// layout after both, because onSubGallerySelected resets the panels to browse
					// mode.
					selectGallery(selectedGallery);
					selectSubGallery(selectedSubGallery);
					if (dragPanelBottom) {
						dragGalleryPanel.scrollDown();
					}

					// Restores the panel layout with animations off; the slider case also switches
					// back to the saved setting.
					switch (savedInstanceState.getInt(PANELS_STATE, PANELS_STATE_SUB_GALLERY)) {
					case PANELS_STATE_SUB_GALLERY:
						hideSettingsPanel(false);
						break;
					case PANELS_STATE_SETTINGS:
						showSettingPanel(false);
						break;
					case PANELS_STATE_SLIDER:
						showSliderPanel(false);
						sliderPanel.switchTo(savedInstanceState.getInt(SELECTED_SETTING));
						break;
					}
				}

				// The focus listener is attached after the restore so that the restore's own panel
				// changes are not overridden by a focus callback.
				decorateFragment.setOnFocus(new LayersContainer.OnFocusChangeListener() {

					@Override
					public void focusChange(int index) {
						// Focusing a layer opens its settings with nothing preselected; -1,
						// meaning no focus, returns to gallery browsing.
						selectedObject = index;
						if (index != -1) {
							showSettingPanel(false);
							hideSliderPanel(true);
							settingsPanel.deselectAll();
						} else {
							hideSettingsPanel(false);
						}
					}
				});

			}
		});

		resourceProvider = new AResourceProvider(getApplicationContext());

		billingWidget = (BillingWidget) findViewById(R.id.billing_widget);
		billingWidget.setActivity(this);

		billingBroadcastReceiver = new BillingBroadcastReceiver();

		if (savedInstanceState != null) {
			// The saved map replaces the empty one so the layer indices still match the fragment's
			// restored layers.
			addedEffects = (HashMap<Integer, EffectConfig>) savedInstanceState.getSerializable(ADDED_EFFECTS);
		}

		// Reopens the billing widget if it was showing: the multi form lists every missing
		// purchase, the single form shows one purchase with the current sub gallery.
		if (savedInstanceState != null) {
			boolean multi = savedInstanceState.getBoolean(BILLING_MULTI);
			if (multi) {
				ArrayList<String> billingPurchases = savedInstanceState.getStringArrayList(BILLING_PURCHASES);
				if (billingPurchases != null && !billingPurchases.isEmpty()) {
					showBuyWidget(billingPurchases);
				}
			} else {
				String purchase = savedInstanceState.getString(BILLING_PURCHASES);
				if (purchase != null) {
					showBuyWidget(purchase, getCurrentSubGallery());
				}
			}
		}

		// Only a fresh creation is reported to HistoryManager; onDestroy reports every
		// destruction.
		if (savedInstanceState == null) {
			HistoryManager.onActivityCreate(this);
		}
		// Unregistered in onDestroy, so purchases completed while the screen is stopped still
		// update the locks.
		registerReceiver(billingBroadcastReceiver, new IntentFilter("new.permission"));
		// Also until onDestroy, so a generation that ends while the screen is stopped still opens
		// the result.
		LocalBroadcastManager.getInstance(this).registerReceiver(onPreGenReceiver, new IntentFilter(PREGENERATE));
		LocalBroadcastManager.getInstance(this).registerReceiver(onPostGenReceiver, new IntentFilter(POSTGENERATE));

		// setAlpha(int) takes 0 to 255, so 170 leaves the hand hint partly transparent.
		ImageView handImage = (ImageView) findViewById(R.id.hand_scale);
		handImage.setAlpha(170);
		PicJokerApplication.logHeap();
	}

	private void onRemoveButtonClicked(int index) {
		// The int index autoboxes to the Integer key, so this removes the map entry rather than a
		// position.
		addedEffects.remove(index);
		hideSettingsPanel(true);
	}

	/**
	 * Slider setting codes used in this class: 1 contrast, 2 brightness, 3 hue, 4 opacity, 5
	 * saturation.
	 */
	private void onOpacityClicked() {
		showSliderPanel(true);
		sliderPanel.switchTo(4);
		try {
			// The filter keeps the alpha as a negative offset (setAlpha(50) stores -127): back to the percentage.
			sliderPanel.setOpacity(Math.round(-decorateFragment.getColorFilterOfLayer(selectedObject).getA() * 100 / 255));
		} catch (DeadObjectException e) {
			Log.e(DecorateActivity.class.getName(), "Error on seekbar progress change");
		}
	}

	/**
	 * Seeds the hue slider from the layer's current RGB; for example, RGB (0, 204, 0) converts to
	 * hue 120.
	 */
	private void onHueClicked() {
		showSliderPanel(true);
		sliderPanel.switchTo(3);
		try {
			ColorFilterManager colorFilter = decorateFragment.getColorFilterOfLayer(selectedObject);

			// DeadObjectException from the filter lookup is only logged, and the slider keeps its
			// previous value.
			float[] hsv = new float[3];
			Color.RGBToHSV((int) colorFilter.getR(), (int) colorFilter.getG(), (int) colorFilter.getB(), hsv);
			sliderPanel.setHue((int) hsv[0]);

		} catch (DeadObjectException e) {
			Log.e(DecorateActivity.class.getName(), "Error on seekbar progress change");
		}
	}

	/**
	 * The slider shows the HSV value component as a percentage, so RGB (0, 204, 0) gives 0.8 and a
	 * slider position of 80.
	 */
	private void onSaturationClicked() {
		showSliderPanel(true);
		sliderPanel.switchTo(5);
		float[] hsv = new float[3];
		try {

			ColorFilterManager colorFilterManager = decorateFragment.getColorFilterOfLayer(selectedObject);
			Color.RGBToHSV((int) colorFilterManager.getR(), (int) colorFilterManager.getG(), (int) colorFilterManager.getB(), hsv);
			sliderPanel.setSaturation((int) (hsv[2] * 100));

		} catch (DeadObjectException e) {
			Log.e(DecorateActivity.class.getName(), "Error on seekbar progress change");
		}
	}

	private void onFlipClicked() {
		showFlipPanel(true);
	}

	/**
	 * Contrast and brightness are stored from -100 to 100 and the sliders run from 0 to 200; a
	 * stored contrast of -30 shows as 70.
	 */
	private void onContrastClicked() {
		showSliderPanel(true);
		sliderPanel.switchTo(1);
		try {
			sliderPanel.setContrast((int) decorateFragment.getColorFilterOfLayer(selectedObject).getContrast() + 100);
		} catch (DeadObjectException e) {
			Log.e(DecorateActivity.class.getName(), "Error on seekbar progress change");
		}
	}

	private void onBrightnessClicked() {
		showSliderPanel(true);
		sliderPanel.switchTo(2);
		try {
			sliderPanel.setBrightness((int) decorateFragment.getColorFilterOfLayer(selectedObject).getBrightness() + 100);
		} catch (DeadObjectException e) {
			Log.e(DecorateActivity.class.getName(), "Error on seekbar progress change");
		}
	}

	/**
	 * Shared by user taps and selectGallery: closes the settings and slider panels, refills the
	 * sub-gallery panel and selects its first entry.
	 */
	protected void onGallerySelected(GalleryConfig galleryConfig, int position) {

		settingsPanel.hide(false);
		sliderPanel.hide(false);
		if (galleryConfig != null) {
			subGalleryPanel.init(galleryConfig);
			// The sub-gallery strip is only shown when there is a choice; with a single sub
			// gallery it is hidden and that one is selected automatically.
			if (galleryConfig.getSubGalleries().size() > 1) {
				if (subGalleryPanel.getVisibility() != View.VISIBLE) {
					subGalleryPanel.show(true);
				}
			} else {
				subGalleryPanel.hide(true);
			}

			// An empty adapter leaves the drag panel showing its previous objects.
			if (subGalleryPanel.getAdapter().getCount() > 0) {
				selectSubGallery(0);
			}
		}
	}

	/**
	 * Loads the chosen sub gallery's objects into the drag panel and returns the panels to
	 * browsing.
	 */
	protected void onSubGallerySelected(GalleryConfig galleryConfig, int position) {
		dragGalleryPanel.init(galleryConfig);
		hideSettingsPanel(false);
		dragGalleryPanel.scrollCenter();
	}

	/**
	 * Reverts only the property the slider was editing, picked by the setting codes 1 to 5, and
	 * leaves the rest of the layer's filter as it is.
	 */
	protected void onSettingCanceled() {
		hideSliderPanel(true);
		settingsPanel.deselectAll();
		try {
			ColorFilterManager colorFilter = decorateFragment.getColorFilterOfLayer(selectedObject);

			switch (sliderPanel.getCurSetting()) {
			case 1:
				colorFilter.removeContrastChanges();
				break;
			case 2:
				colorFilter.removeBrightnessChanges();
				break;
			case 3:
				colorFilter.removeRGBChanges();
				break;
			case 4:
				colorFilter.removeAlphaChanges();
				break;
			case 5:
				// The saturation slider changes the RGB, as hue does.
				colorFilter.removeRGBChanges();
				break;
			}

		} catch (DeadObjectException e) {
			Log.e(DecorateActivity.class.getName(), "Error on color filter reset");
		}
	}

	/**
	 * Nothing needs saving here, because onSettingProgressChanged already applies each slider move
	 * to the layer's filter.
	 */
	protected void onSettingOk() {
		hideSliderPanel(true);
		settingsPanel.deselectAll();
	}

	/**
	 * Applies each slider move live to the focused layer's colour filter, using the setting code
	 * to choose the property.
	 */
	protected void onSettingProgressChanged(int val) {

		try {

			ColorFilterManager colorFilter = decorateFragment.getColorFilterOfLayer(selectedObject);
			switch (sliderPanel.getCurSetting()) {
			case 1:
				// The 0..200 slider becomes -100..100; a slider value of 150 sets contrast to 50.
				colorFilter.setContrast(val - 100);
				break;

			case 2:
				colorFilter.setBrightness(val - 100);
				break;
			// Hue is rebuilt as a fully saturated colour whose brightness comes from the
			// saturation slider; hue 120 with the saturation slider at 80 gives HSV (120, 1, 0.8),
			// which is RGB (0, 204, 0).
			case 3:
				float[] hsv = new float[3];
				hsv[0] = (float) val;
				hsv[1] = 1;
				hsv[2] = (float) sliderPanel.getSaturation() / 100;
				int color = Color.HSVToColor(hsv);
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				colorFilter.setR(red);
				colorFilter.setG(green);
				colorFilter.setB(blue);
				break;
			case 4:
				colorFilter.setAlpha(val);
				break;
			// Keeps the current hue and replaces only the HSV value with val/100; for example,
			// from RGB (0, 204, 0) a value of 100 gives (0, 255, 0).
			case 5:
				float[] hsvSat = new float[3];
				Color.RGBToHSV((int) colorFilter.getR(), (int) colorFilter.getG(), (int) colorFilter.getB(), hsvSat);
				hsvSat[2] = (float) val / 100;
				hsvSat[1] = 1;
				color = Color.HSVToColor(hsvSat);
				red = Color.red(color);
				green = Color.green(color);
				blue = Color.blue(color);
				colorFilter.setR(red);
				colorFilter.setG(green);
				colorFilter.setB(blue);
				break;
			}

		} catch (DeadObjectException e) {
			Log.e(DecorateActivity.class.getName(), "Error on color filter applying");
		}
	}

	/**
	 * Collects the distinct purchase ids of added effects the user lacks permission for; the set
	 * means two layers from the same locked pack ask for one purchase.
	 */
	protected void onApply() {
		Set<String> purchases = new HashSet<String>();
		for (Integer index : addedEffects.keySet()) {
			EffectConfig effectConfig = addedEffects.get(index);
			if (effectConfig.getPurchase() != null && effectConfig.getPurchase().length() > 0) {
				if (!ProVersion.getInstance().hasPermission(effectConfig.getPurchase())) {
					purchases.add(effectConfig.getPurchase());
				}
			}
		}
		// With anything missing, the multi-purchase widget opens, and its use-credit listener
		// starts the generation later.
		if (purchases.size() > 0) {
			showBuyWidget(purchases);
		} else {
			generateAsync();
		}
	}

	/**
	 * Adds the chosen effect as a new centred layer; an effect without permission is still added,
	 * but locked and with the buy widget shown.
	 */
	protected void onObjectSelected(EffectConfig effectConfig, int position) {
		boolean locked = false;
		if (effectConfig.getPurchase() != null && effectConfig.getPurchase().length() > 0) {
			if (!ProVersion.getInstance().hasPermission(effectConfig.getPurchase())) {
				locked = true;
				showBuyWidget(effectConfig);
			}
		}
		if (effectConfig != null) {
			// A null path means the preview is not available yet.
			String objectPath = resourceProvider.getResource(effectConfig.getPreview(), effectConfig);
			effectsInUse.add(effectConfig);
			if (objectPath == null) {
				// Show the thumbnail first and swap in the preview once it is loaded
				String thumbObjectPath = resourceProvider.getResource(effectConfig.getThumb(), effectConfig);
				if (thumbObjectPath != null) {
					// The thumbnail layer is added first, and its index is captured so the later
					// broadcast can swap the preview into that same layer.
					final int index = addObject(decorateFragment, thumbObjectPath, locked);

					// The result is sent as a local broadcast rather than applied directly, so it
					// only reaches the screen while it is started, and a layer removed in the
					// meantime is handled in onLargeImageLoaded.
					resourceProvider.loadResourceAsync(effectConfig.getPreview(), effectConfig, new ResourceLoadCallback() {

						@Override
						public void handle(int status, String resourcePath) {
							if (status == ResourceLoadCallback.STATUS_OK) {
								Intent intent = new Intent(LARGE_IMAGE_LOADED);
								intent.putExtra(LARGE_IMAGE_LOADED_INDEX, index);
								intent.putExtra(LARGE_IMAGE_LOADED_PATH, resourcePath);
								LocalBroadcastManager.getInstance(DecorateActivity.this).sendBroadcast(intent);
							}
						}
					});
					// If neither the preview nor the thumbnail path is available, no layer is
					// added and addedEffects is left unchanged.
					addedEffects.put(index, effectConfig);
				}
			} else {
				int index = addObject(decorateFragment, objectPath, locked);
				addedEffects.put(index, effectConfig);
			}
			// After an object is placed, the drag panel collapses and the settings panel opens.
			dragGalleryPanel.scrollDown();
			showSettingPanel(true);
		}
	}

	private void showBuyWidget(EffectConfig effectConfig) {
		showBuyWidget(effectConfig.getPurchase(), getCurrentSubGallery());
	}

	/**
	 * Single-purchase form; the use-credit listener is cleared so a listener left from an earlier
	 * multi showing cannot start a generation.
	 */
	private void showBuyWidget(String purchase, GalleryConfig galleryConfig) {
		billingWidget.setPurchase(purchase);
		billingWidget.setCurGallery(galleryConfig);

		billingWidget.setMulti(false);
		billingWidget.setUseCreditListener(null);
		billingWidget.show();
	}

	/**
	 * Multi-purchase form opened from onApply or a restore; using credits on the listed purchases
	 * starts generateAsync directly.
	 */
	private void showBuyWidget(Collection<String> purchases) {
		billingWidget.setPurchases(purchases);
		billingWidget.setMulti(true);
		billingWidget.setPurchaseCallback(new PermissionHelper.PurchaseCallback() {

			@Override
			public void handle(int status) {
			}
		});
		billingWidget.setUseCreditListener(new BillingWidget.UseCreditListener() {

			@Override
			public void onUseCredit(int count, Collection<String> purchases) {
				generateAsync();
			}
		});
		billingWidget.show();
	}

	/**
	 * Swaps the full preview into the layer that first showed the thumbnail; if the user removed
	 * that layer meanwhile, the exception is only logged.
	 */
	private void onLargeImageLoaded(String imagePath, int objectIndex) {
		try {
			decorateFragment.setPicture(objectIndex, imagePath, false);
		} catch (PicGeniusUIFragment.NoSuchLayerException e) {
			Log.w(DecorateActivity.class.getName(), "Layer was removed");
		}
	}

	/**
	 * Only status 1 counts as success: the current sub gallery is reselected to refresh its
	 * objects, and then the layer locks are updated.
	 */
	protected void onPurchaseFinished(int status) {
		if (status == 1) {
			selectSubGallery(subGalleryPanel.getSelectedGallery());
			updateObjectsLock();
		}
	}

	/**
	 * Locks each added layer whose effect has a non-empty purchase the user lacks, and unlocks all
	 * others.
	 */
	protected void updateObjectsLock() {
		for (Integer index : addedEffects.keySet()) {
			EffectConfig effectConfig = addedEffects.get(index);
			if (effectConfig.getPurchase() != null && effectConfig.getPurchase().length() > 0) {
				if (!ProVersion.getInstance().hasPermission(effectConfig.getPurchase())) {
					decorateFragment.setLock(index, true);
				} else {
					decorateFragment.setLock(index, false);
				}
			} else {
				decorateFragment.setLock(index, false);
			}

		}
	}

	/**
	 * Resolves the selected gallery and then its selected sub gallery by name through the resource
	 * provider, using the positions held by the two panels.
	 */
	private GalleryConfig getCurrentSubGallery() {
		int galleryPos = galleriesPanel.getSelectedGallery();
		int subGalleryPos = subGalleryPanel.getSelectedGallery();
		GalleryConfig galleryConfig = resourceProvider.getGallery(groupConfig.getGalleries().get(galleryPos).getName(), groupConfig);
		GalleryConfig subGalleryConfig = resourceProvider.getGallery(galleryConfig.getSubGalleries().get(subGalleryPos).getName(), galleryConfig);
		return subGalleryConfig;
	}

	/**
	 * Selects the gallery in the panel, then runs the same handler a user tap would run.
	 */
	public void selectGallery(int galleryIndex) {
		galleriesPanel.setSelectedGallery(galleryIndex);
		onGallerySelected((GalleryConfig) galleriesPanel.getAdapter().getItem(galleryIndex), galleryIndex);
	}

	/**
	 * Selects the sub gallery and runs its tap handler, which reloads the drag panel.
	 */
	public void selectSubGallery(int subGalleryIndex) {
		subGalleryPanel.setSelectedGallery(subGalleryIndex);
		onSubGallerySelected((GalleryConfig) subGalleryPanel.getAdapter().getItem(subGalleryIndex), subGalleryIndex);
	}

	/**
	 * Turns saved regions into one offline layer tree: each region with a path becomes a layer
	 * with its rect position, size, rotation and alpha flag.
	 */
	public static Transformation buildTransformation(List<RegionResult> objects) {
		OfflineTransformation offlineTransformation = new OfflineTransformation();

		List<ALayer> layers = new ArrayList<ALayer>();

		for (RegionResult regionResult : objects) {
			// Regions without a path are skipped; at least one must have a path, otherwise
			// layers.get(0) below throws.
			if (regionResult.path != null) {
				ALayer layer = new ALayer();
				layer.setBackground(regionResult.path);
				layer.setX(regionResult.rect.left);
				layer.setY(regionResult.rect.top);
				layer.setWidth(regionResult.rect.width());
				layer.setHeight(regionResult.rect.height());
				layer.setRotateAngle(regionResult.angle);
				layer.setHasAlpha(regionResult.hasAlpha);
				layers.add(layer);
			}
		}

		// The first layer is the root, the rest are drawn on top of it
		ALayer rootLayer = layers.get(0);
		// The children are a subList view of the built list; for example, with three regions where
		// the second has no path, the first is the root and the third its only child.
		rootLayer.setLayers(layers.subList(1, layers.size()));
		offlineTransformation.setLayer(rootLayer);
		return offlineTransformation;
	}

	/**
	 * Hands the rendered file path and the group config to ResultActivity.
	 */
	private void startResultActivity(String imagePath) {
		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtra("picture_processed", imagePath);
		intent.putExtra("group", groupConfig);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A destroyed screen hides its loading widget and clears the flag.
		if (loading) {
			switchToNormal();
		}
		// Releases the receivers registered in onCreate; onLargeImageLoaded is released separately
		// in onStop.
		unregisterReceiver(billingBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onPostGenReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onPreGenReceiver);
		HistoryManager.onActivityDestroy(this);
	}

	private void switchToLoading() {
		loadingWidget.show();
		loading = true;
	}

	private void switchToNormal() {
		loadingWidget.hide();
		loading = false;
	}

	/**
	 * The saved-layers callback must be set before getResult(), which is what delivers the regions
	 * to it. The flow is: regions go to a background build, PREGENERATE shows the loading widget,
	 * and POSTGENERATE opens the result. Both broadcasts reach this activity from onCreate to
	 * onDestroy.
	 */
	public void generateAsync() {
		// Generation starts only when the fragment delivers the saved layers to this callback.
		decorateFragment.setOnSavedCallBack(new LayersContainer.OnLayersSaved() {

			@Override
			public void onLayersSaved(final ArrayList<RegionResult> results) {
				// Assigning genTask marks this instance as the owner, so its PREGENERATE and
				// POSTGENERATE receivers accept the broadcasts.
				genTask = new AsyncTask<Void, Void, Void>() {

					private String result;

					@Override
					protected void onPreExecute() {
						Intent intent = new Intent(PREGENERATE);
						LocalBroadcastManager.getInstance(DecorateActivity.this).sendBroadcast(intent);
					}

					@Override
					protected Void doInBackground(Void... params) {
						// Runs off the UI thread: builds the layer tree and renders it into the
						// result file.
						Transformation transformation = buildTransformation(results);
						File file = MemorySaver.getResultFile(getApplicationContext());
						// The path is stored before rendering so onPostExecute can report it; the
						// field shadows the Void result parameter there.
						result = file.getPath();
						PicJokerApplication.logHeap();
						transformation.apply(new ArrayList<>(), file.getAbsolutePath(), resourceProvider);
						PicJokerApplication.logHeap();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						Intent intent = new Intent(POSTGENERATE);
						intent.putExtra("picture_processed", this.result);
						LocalBroadcastManager.getInstance(DecorateActivity.this).sendBroadcast(intent);
					}
				};
				// AsyncUtil chooses how the task is executed.
				AsyncUtil.startAsyncTask(genTask, new Void[0]);
			}
		});
		// Asks the fragment to collect its layers, which then invokes the callback above.
		decorateFragment.getResult();
	}

	/**
	 * Sends one global image_processed broadcast per entry in effectsInUse with the source name
	 * and effect path, so an effect selected twice is reported twice.
	 */
	private void sendImageProcessIntent() {
		String sourceName = getIntent().getStringExtra("sourceName");

		for (EffectConfig effectConfig : effectsInUse) {
			Intent intent = new Intent("image_processed");
			intent.putExtra("sourceName", sourceName);
			intent.putExtra("clipartId", effectConfig.getPath());
			sendBroadcast(intent);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A null Bundle is replaced so the puts below cannot throw.
		if (outState == null) {
			outState = new Bundle();
		}
		outState.putBoolean("loading", loading);
		outState.putInt(SELECTED_GALLERY, galleriesPanel.getSelectedGallery());
		outState.putInt(SELECTED_SUB_GALLERY, subGalleryPanel.getSelectedGallery());
		outState.putInt(SELECTED_OBJECT, selectedObject);
		// The drag panel counts as collapsed when its height equals its minimum height.
		outState.putBoolean(DRAG_PANEL_BOTTOM, dragGalleryPanel.getMinHeight() == dragGalleryPanel.getLayoutParams().height);

		// The layer-to-effect map is saved whole so purchase checks still match the layers after
		// recreation.
		outState.putSerializable(ADDED_EFFECTS, addedEffects);
		// Billing keys are written only while the widget shows, so onCreate reopens it only in
		// that case.
		if (billingWidget.isVisible()) {
			outState.putBoolean(BILLING_MULTI, billingWidget.isMulti());
			if (billingWidget.isMulti()) {
				ArrayList<String> purchases = new ArrayList<String>();
				purchases.addAll(billingWidget.getPurchases());
				outState.putStringArrayList(BILLING_PURCHASES, purchases);
			} else {
				outState.putString(BILLING_PURCHASES, billingWidget.getPurchase());
			}
		}

		// The slider is checked first because showSliderPanel also shows the settings panel; the
		// reverse order would always record PANELS_STATE_SETTINGS.
		if (sliderPanel.getVisibility() == View.VISIBLE) {
			outState.putInt(PANELS_STATE, PANELS_STATE_SLIDER);
			outState.putInt(SELECTED_SETTING, sliderPanel.getCurSetting());
		} else if (settingsPanel.getVisibility() == View.VISIBLE) {
			outState.putInt(PANELS_STATE, PANELS_STATE_SETTINGS);
		} else {
			outState.putInt(PANELS_STATE, PANELS_STATE_SUB_GALLERY);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Back first closes an open billing widget and only leaves the screen when no widget is
	 * showing.
	 */
	@Override
	public void onBackPressed() {
		if (billingWidget.isVisible()) {
			billingWidget.hide();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Adds a layer sized to a quarter of the picture's shorter side while keeping the image's
	 * aspect ratio, and centres it on the picture.
	 */
	private int addObject(final Decorate decorate, final String object, boolean locked) {
		// Decoding with inJustDecodeBounds reads only the image dimensions without loading its
		// pixels.
		BitmapFactory.Options objectOptions = new BitmapFactory.Options();
		objectOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(object, objectOptions);
		int rectWidth;
		int rectHeight;
		View decorateView = decorate.getView();
		// For example, a 1080x1600 view gives displaySize 1080 and pictureSize 270.
		final int displaySize = Math.min(decorateView.getWidth(), decorateView.getHeight());
		final int pictureSize = displaySize / 4;
		// A 400x200 image is wider, so its rect is 270x135; square or tall images take the else
		// branch and get the full height of 270.
		if (objectOptions.outWidth > objectOptions.outHeight) {
			rectWidth = pictureSize;
			rectHeight = (int) ((pictureSize) * (objectOptions.outHeight * 1.0 / objectOptions.outWidth));
		} else {
			rectWidth = (int) ((pictureSize) * (objectOptions.outWidth * 1.0 / objectOptions.outHeight));
			rectHeight = pictureSize;
		}
		// Centring the 270x135 rect in a 1080x1600 view gives (405, 733) to (675, 868), since
		// integer division gives 135/2 = 67.
		int rectX = decorateView.getWidth() / 2 - rectWidth / 2;
		int rectY = decorateView.getHeight() / 2 - rectHeight / 2;
		objectCount++;
		// Returns the fragment's index for the new layer, which callers use as the addedEffects
		// key.
		return decorate.addLayerInScreenRect(object, new RectF(rectX, rectY, rectX + rectWidth, rectY + rectHeight), locked);
	}

	/**
	 * The billing widget gets the first chance at each result, and only results it does not handle
	 * go to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!billingWidget.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	};

	/**
	 * Slider mode keeps the settings row visible above the slider and hides the galleries and the
	 * flip panel; only the slider animates.
	 */
	private void showSliderPanel(boolean anim) {
		subGalleryPanel.hide(false);
		dragGalleryPanel.hide(false);
		settingsPanel.show(false);
		flipPanel.hide(false);
		sliderPanel.show(anim);
	}

	/**
	 * Flip mode mirrors slider mode but shows the flip panel instead of the slider.
	 */
	private void showFlipPanel(boolean anim) {
		subGalleryPanel.hide(false);
		dragGalleryPanel.hide(false);
		settingsPanel.show(false);
		sliderPanel.hide(false);
		flipPanel.show(anim);
	}

	/**
	 * Leaves slider or flip mode but keeps the settings row; the drag gallery returns.
	 */
	private void hideSliderPanel(boolean anim) {
		sliderPanel.hide(false);
		flipPanel.hide(false);
		dragGalleryPanel.show(anim);
	}

	/**
	 * Settings mode only hides the sub-gallery strip and keeps the drag gallery visible.
	 */
	private void showSettingPanel(boolean anim) {
		subGalleryPanel.hide(false);
		settingsPanel.show(anim);
	}

	/**
	 * Returns to gallery browsing with all settings cleared.
	 */
	private void hideSettingsPanel(boolean anim) {
		settingsPanel.hide(false);
		settingsPanel.deselectAll();
		sliderPanel.hide(false);
		flipPanel.hide(false);
		// Shows the apply button again in case a touch hid it.
		applyButton.show();

		subGalleryPanel.show(anim);
		dragGalleryPanel.show(anim);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Registered here and unregistered in onStop, so preview broadcasts are only handled while
		// started.
		localBroadcastManager.registerReceiver(onLargeImageLoaded, new IntentFilter(LARGE_IMAGE_LOADED));
		// Starts the analytics session for this activity.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Stopped screens miss preview broadcasts; the layer keeps showing its thumbnail.
		localBroadcastManager.unregisterReceiver(onLargeImageLoaded);
		EasyTracker.getInstance().activityStop(this);
	}

}
