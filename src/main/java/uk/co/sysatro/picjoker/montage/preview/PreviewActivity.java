/*
 * Shows a gallery's effects as swipeable preview pages and lets the user supply a photo to apply
 * the current effect to. Clicks in the source panel and on the previous-result thumbnail first go
 * through onPreClickListener, which opens the billing widget when the current effect needs a
 * purchase the user lacks. Otherwise the image reaches onReceiveImage, which resolves the current
 * effect's config and starts CropActivity. The "loading" and "finish_loading" broadcasts drive a
 * loading overlay while the activity is started, and "new.permission" refreshes pages after a
 * purchase. The loading flag and any visible billing offer are kept across state saving.
 */
package uk.co.sysatro.picjoker.montage.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import uk.co.sysatro.picjoker.ButtonFragment;
import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.Advert;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.decorate.CropActivity;
import uk.co.sysatro.picjoker.history.HistoryManager;
import uk.co.sysatro.picjoker.montage.gallery.GalleriesPanel;
import uk.co.sysatro.picjoker.montage.gallery.OnGallerySelectedListener;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.Versioned;
import uk.co.sysatro.picjoker.source.PhotoSource;
import uk.co.sysatro.picjoker.source.SourceChooserPanel;
import uk.co.sysatro.picjoker.source.SourceListener;
import uk.co.sysatro.picjoker.widget.BillingWidget;
import uk.co.sysatro.picjoker.widget.LoadingWidget;

public class PreviewActivity extends FragmentActivity implements SourceListener {
    public static final String EFFECT_NAME = "effect_name";
    public static final String GALLERY_CONFIG = "gallery_config";
    /**
     * Source name passed on with the previous generated image.
     */
    public static final String PREVIOUS_GEN = "previous gen";

    private SourceChooserPanel sourceChooserPanel;
    private BillingWidget billingWidget;
    private AResourceProvider resourceProvider;
    private GalleryConfig galleryConfig;
    private ViewPager pager;
    private PreviewAdapter previewAdapter;
    private BroadcastReceiver billingBroadcastReceiver;
    private static final String BILLING_PURCHASE = "billing_purchase";
    private static final String BILLING_GALLERY = "billing_gallery";
    private Advert advert;
    private GalleriesPanel galleriesPanel;
    private GroupConfig groupConfig;
    private ImageView previousGeneratedView;
    /**
     * Path from the "picture_processed" extra; when it is null the thumbnail stays hidden.
     */
    private String previousGenerated;

    /**
     * True while the loading overlay should be shown; it is saved and restored so that onStart can
     * show the overlay again.
     */
    private boolean loading = false;
    private LoadingWidget loadingWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_layout);

        resourceProvider = new AResourceProvider(this);
        previousGenerated = getIntent().getStringExtra("picture_processed");
        galleryConfig = getIntent().getParcelableExtra(GALLERY_CONFIG);
        String effectName = getIntent().getStringExtra(EFFECT_NAME);

        // The intent must carry a gallery config whose parent is a GroupConfig, or this cast
        // fails.
        groupConfig = (GroupConfig) galleryConfig.getParent();

        galleriesPanel = (GalleriesPanel) findViewById(R.id.galleries_panel_container);
        galleriesPanel.setGroupConfig(groupConfig);
        galleriesPanel.setOnGallerySelected(new OnGallerySelectedListener() {
            @Override
            public void onGallerySelected(GalleryConfig gallery, int position) {
                GalleriesPanel.startGalleriesActivity(groupConfig, gallery.getName(), PreviewActivity.this);
            }
        });

        previewAdapter = new PreviewAdapter(getSupportFragmentManager(), galleryConfig);
        pager = (ViewPager) findViewById(R.id.effect_pager);
        pager.setAdapter(previewAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
            }
        });
        // Opens on the requested effect; if indexOf finds no match it returns -1, which ViewPager
        // turns into the first page.
        pager.setCurrentItem(galleryConfig.getEffects().indexOf(new Versioned(effectName)));

        sourceChooserPanel = (SourceChooserPanel) findViewById(R.id.source_panel_container);
        sourceChooserPanel.init(getSupportFragmentManager(), savedInstanceState);
        sourceChooserPanel.setSourceListener(this);
        sourceChooserPanel.setOnPreClickListener(onPreClickListener);

        // The gallery switcher is hidden when the group has fewer than two galleries; otherwise
        // the current gallery is highlighted in it.
        if (groupConfig.getGalleries().size() < 2) {
            galleriesPanel.setVisibility(View.GONE);
        } else {
            galleriesPanel.setSelectedGallery(groupConfig.getGalleries().indexOf(new Versioned(galleryConfig.getName())));
        }

        // The advert is created only for version 1 without the remove_advert permission; in every
        // other case the field stays null.
        if (ProVersion.getInstance().getVersion() == 1 && !ProVersion.getInstance().hasPermission(
                "remove_advert")) {
            advert = new Advert(this);
            advert.show();
        }

        sourceChooserPanel.show(true);

        previousGeneratedView = (ImageView) findViewById(R.id.previous_generated);
        if (previousGenerated != null) {
            BitmapWorkerTask.loadImage(previousGeneratedView, previousGenerated, false, 300,
                    1000000, Bitmap.Config.RGB_565);
            previousGeneratedView.setVisibility(View.VISIBLE);
            findViewById(R.id.previous_generated_border).setVisibility(View.VISIBLE);
            previousGeneratedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onPreClick returns true when it has opened the buy widget, so the image is
                    // used only when it returns false.
                    if (!onPreClickListener.onPreClick()) {
                        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // Compression runs off the main thread, and the result goes to
                                // onReceiveImage tagged PREVIOUS_GEN.
                                String compressedPrevGen = PhotoSource.compressImage(previousGenerated, getApplicationContext());
                                onReceiveImage(compressedPrevGen, PREVIOUS_GEN);
                                return null;
                            }
                        };
                        AsyncUtil.startAsyncTask(asyncTask);

                    }
                }
            });
        }

        billingWidget = (BillingWidget) findViewById(R.id.billing_widget);
        billingWidget.setActivity(this);
        billingBroadcastReceiver = new BillingBroadcastReceiver();

        // Re-opens a billing offer that onSaveInstanceState stored because it was on screen.
        if (savedInstanceState != null) {
            String purchase = savedInstanceState.getString(BILLING_PURCHASE);
            GalleryConfig curGallery = savedInstanceState.getParcelable(BILLING_GALLERY);
            if (purchase != null && purchase.length() > 0) {
                billingWidget.setPurchase(purchase);
                billingWidget.setCurGallery(curGallery);
                billingWidget.show();
            }
        }

        loadingWidget = (LoadingWidget) findViewById(R.id.loading);

        if (savedInstanceState != null) {
            loading = savedInstanceState.getBoolean("loading");
        }

        // History is told only about a fresh creation, not about a recreation from saved state.
        if (savedInstanceState == null) {
            HistoryManager.onActivityCreate(this);
        }

        // Stays registered for the activity's whole life, until onDestroy.
        registerReceiver(billingBroadcastReceiver, new IntentFilter("new.permission"));
        PicJokerApplication.logHeap();
    }

    /**
     * The pager index doubles as an index into the gallery's effect list. The cached config is
     * tried first, then a synchronous load and a second lookup; the result is null when both fail.
     */
    private EffectConfig getCurrentEffect() {
        int position = pager.getCurrentItem();
        String effectName = galleryConfig.getEffects().get(position).getName();
        EffectConfig effectConfig = resourceProvider.getEffect(effectName, galleryConfig);
        if (effectConfig == null) {
            if (resourceProvider.loadResource(AResourceProvider.getEffectConfigPath(effectName), galleryConfig)) {
                effectConfig = resourceProvider.getEffect(effectName, galleryConfig);
            }
        }
        return effectConfig;
    }

    /**
     * Consumes the click by returning true when the effect names a non-empty purchase the user
     * does not hold.
     */
    private ButtonFragment.OnPreClickListener onPreClickListener = new ButtonFragment.OnPreClickListener() {
        @Override
        public boolean onPreClick() {
            EffectConfig effectConfig = getCurrentEffect();
            if (effectConfig != null) {
                if (effectConfig.getPurchase() != null && effectConfig.getPurchase().length() > 0
                        && !ProVersion.getInstance().hasPermission(effectConfig.getPurchase())) {
                    showBuyWidget(effectConfig);
                    return true;
                }
            }
            return false;
        }
    };

    public void showBuyWidget(EffectConfig effectConfig) {
        billingWidget.setPurchase(effectConfig.getPurchase());
        billingWidget.setCurGallery(galleryConfig);
        billingWidget.show();
    }


    @Override
    public void onReceiveImage(String imagePath, String sourceName) {
        if (imagePath != null) {
            int position = pager.getCurrentItem();
            EffectConfig effectConfig = resourceProvider.getEffect(galleryConfig.getEffects().get(position).getName(), galleryConfig);
            if (effectConfig == null) {
                if (resourceProvider.loadResource(AResourceProvider.getEffectConfigPath(galleryConfig.getEffects().get(position).getName()), galleryConfig)) {
                    effectConfig = resourceProvider.getEffect(galleryConfig.getEffects().get(position).getName(), galleryConfig);
                    startCropActivity(imagePath, effectConfig, sourceName);
                }
            } else {
                startCropActivity(imagePath, effectConfig, sourceName);
            }
        }
    }

    private void startCropActivity(String imagePath, EffectConfig effectConfig, String sourceName) {
        Intent i = new Intent(this, CropActivity.class);
        i.putExtra("source_path", imagePath);
        i.putExtra("effect_config", effectConfig);
        i.putExtra("sourceName", sourceName);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        if (!billingWidget.isVisible()) {
            super.onBackPressed();
        } else {
            billingWidget.hide();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("loading", loading);
        // Only an offer that is on screen is saved, under the keys onCreate reads back.
        if (billingWidget.isVisible()) {
            savedInstanceState.putString(BILLING_PURCHASE, billingWidget.getPurchase());
            savedInstanceState.putParcelable(BILLING_GALLERY, billingWidget.getCurGallery());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing widget handles the result first; the superclass gets it only if the widget
        // does not.
        if (!billingWidget.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Result 1 is the only value passed here and triggers the refresh. It refreshes the current
     * page and its neighbours within the offscreen limit, the fragments ViewPager keeps alive, so
     * their purchase state is redrawn. For example, with current page 2, limit 1 and 5 pages,
     * pages 1, 2 and 3 refresh; at page 0, only 0 and 1 refresh.
     */
    protected void onPurchaseFinished(int result) {
        if (result == 1) {
            int curPos = pager.getCurrentItem();
            PreviewFragment fragment = (PreviewFragment) pager.getAdapter().instantiateItem(pager, curPos);
            fragment.refresh();

            for (int i = 1; i <= pager.getOffscreenPageLimit(); i++) {
                if (curPos + i < pager.getAdapter().getCount()) {
                    PreviewFragment nextFragment = (PreviewFragment) pager.getAdapter().instantiateItem(pager, curPos + i);
                    nextFragment.refresh();
                }
                if (curPos - i >= 0) {
                    PreviewFragment prevFragment = (PreviewFragment) pager.getAdapter().instantiateItem(pager, curPos - i);
                    prevFragment.refresh();
                }
            }
        }
    }

    private class BillingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newPermission = intent.getStringExtra("new_permission");
            // Any non-empty permission refreshes the pages; only remove_advert also hides the
            // advert.
            if (newPermission != null && newPermission.length() > 0) {
                onPurchaseFinished(1);
                // the advert exists only when it was shown in onCreate
                if (newPermission.equals("remove_advert") && advert != null) {
                    advert.hide();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the overlay if loading was still in progress when the activity ends.
        if (loading) {
            switchToNormal();
        }
        unregisterReceiver(billingBroadcastReceiver);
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

    private BroadcastReceiver onLoadingStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchToLoading();
        }
    };

    private BroadcastReceiver onLoadingEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With a crop path, the image goes to onReceiveImage and the overlay stays up; without
            // one, the overlay is hidden.
            String cropPath = intent.getStringExtra("source_image_path");
            String sourceName = intent.getStringExtra("sourceName");
            if (cropPath != null) {
                onReceiveImage(cropPath, sourceName);
            } else {
                switchToNormal();
            }
            // Clearing the flag in both cases means a later onStart hides the overlay instead of
            // showing it again.
            loading = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // These receivers are active only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are not received.
        registerReceiver(onLoadingStart, new IntentFilter("loading"));
        registerReceiver(onLoadingEnd, new IntentFilter("finish_loading"));
        EasyTracker.getInstance().activityStart(this);
        // Re-applies the overlay state, including a loading state restored from saved state.
        if (loading) {
            switchToLoading();
        } else {
            switchToNormal();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(onLoadingStart);
        unregisterReceiver(onLoadingEnd);
        EasyTracker.getInstance().activityStop(this);
    }
}
