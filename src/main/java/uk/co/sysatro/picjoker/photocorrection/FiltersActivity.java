/*
 * Lets the user preview effects from a group of galleries on a PhotoCorrection fragment that holds
 * the source image, and then applies the chosen effect. Choosing a gallery builds a new
 * FilterPreviewAdapter for the preview panel. Choosing an effect applies it in the fragment on a
 * background AsyncTask, framed by loading_start and loading_finish broadcasts that show and hide
 * the loading overlay. Apply checks whether the effect needs a purchase, then asks the fragment
 * for its result, and the saved-layers callback opens ResultActivity. loadingState, usedEffectId
 * and selectedGallery are shared across these paths and across recreation.
 */
package uk.co.sysatro.picjoker.photocorrection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.PermissionHelper;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.history.HistoryManager;
import uk.co.sysatro.picjoker.montage.gallery.GalleriesPanel;
import uk.co.sysatro.picjoker.montage.gallery.OnGallerySelectedListener;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.result.save.MemorySaver;
import uk.co.sysatro.picjoker.ui.effects.action.Actions;
import uk.co.sysatro.picjoker.ui.fragments.PhotoCorrection;
import uk.co.sysatro.picjoker.ui.math.RegionResult;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;
import uk.co.sysatro.picjoker.widget.BillingWidget;
import uk.co.sysatro.picjoker.widget.HideButton;
import uk.co.sysatro.picjoker.widget.LoadingWidget;

/**
 * Activity с эффектами и PhotoCorrection
 */
public class FiltersActivity extends FragmentActivity {

    private static final String CORRECTION_FRAGMENT = "correction_fragment";
    private static final String APPLIED_FILTER = "applied_filter";
    private static final String SELECTED_GALLERY = "selected_gallery";
    private static final String BILLING_PURCHASES = "billing_purchase";

    /**
     * loadingState is LOADING_START while an effect is being set or a result is being produced,
     * and LOADING_NONE when idle. onApplyStart starts a new result only from LOADING_NONE.
     */
    private static final int LOADING_NONE = 0;
    private static final int LOADING_START = 1;
    private static final int LOADING_FINISH = 3;

    private String sourcePath;
    private File resultFile;
    private PhotoCorrection correctionFragment;
    private NewFilterPreviewPanel filterPreviewPanel;
    private LoadingWidget loadingWidget;
    private FilterPreviewAdapter adapter;
    private GalleryConfig selectedGallery;
    private String usedEffectId;
    private HideButton applyButton;
    private BillingWidget billingWidget;

    private int loadingState = LOADING_NONE;

    private int selectedColor;
    private int transparentColor;

    private BroadcastReceiver loadingStartBroadcastReceiver;
    private BroadcastReceiver loadingFinishedBroadcastReceiver;
    private BroadcastReceiver billingBroadcastReceiver;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filters_layout);

        // The image path and the gallery group come from the launching intent; groupConfig
        // supplies the galleries listed below.
        sourcePath = getIntent().getStringExtra("source_path");
         GroupConfig groupConfig = getIntent().getParcelableExtra("group_config");

        loadingWidget = (LoadingWidget) findViewById(R.id.loading);
        loadingWidget.setText(LoadingWidget.TEXT_PROCESSING);

        // After recreation, the applied effect id and the gallery are restored, and the loading
        // state is read under the "loading" key.
        if (savedInstanceState != null) {
            loadingState = savedInstanceState.getInt("loading");
            usedEffectId = savedInstanceState.getString(APPLIED_FILTER);
            selectedGallery = savedInstanceState.getParcelable(SELECTED_GALLERY);
        }

        // If the restored state is not idle, the overlay is shown before the rest of the screen is
        // set up.
        if (loadingState != LOADING_NONE) {
            switchToLoading();
        }

        applyButton = (HideButton) findViewById(R.id.button_apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view) {
                 onApplyStart();
            }
        });

        filterPreviewPanel = (NewFilterPreviewPanel) findViewById(R.id.preview_panel);
        filterPreviewPanel.setOnEffectSelectedListener(new NewFilterPreviewPanel.OnEffectSelectedListener() {
            @Override
            public void onEffectSelected( final String id) {
                // Setting LOADING_START before the task starts makes an Apply press during the
                // work do nothing. onPreExecute and onPostExecute run on the UI thread, and their
                // broadcasts reach the receivers registered in onStart.
                loadingState = LOADING_START;
                AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        sendBroadcast(new Intent("loading_start"));
                    }

                    @Override
                    protected void onPostExecute( Void aVoid) {
                        super.onPostExecute(aVoid);
                        sendBroadcast(new Intent("loading_finish"));
                        loadingState = LOADING_NONE;
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // The effect id is split at dots. Part 1 becomes usedEffectId and is
                        // passed with part 0 to setFilterAction; for "g.sepia" this gives
                        // usedEffectId "sepia" and setFilterAction(index, "sepia", "g"). Further
                        // parts are ignored, and an id without a dot throws on this background
                        // thread.
                        usedEffectId = id.split("\\.")[1];
                        try {
                            correctionFragment.setFilterAction(correctionFragment.getWrapperIndex(),
                                    id.split("\\.")[1], id.split("\\.")[0]);
                        } catch ( Actions.NotSupportedException e) {
                            Log.e(FiltersActivity.class.getName(), id + " - not supported");
                        }
                        return null;
                    }
                };

                AsyncUtil.startAsyncTask(asyncTask);
            }
        });

         GalleriesPanel galleriesPanel = (GalleriesPanel) findViewById(R.id.galleries_panel_container);
        galleriesPanel.setGroupConfig(groupConfig);
        galleriesPanel.setOnGallerySelected(new OnGallerySelectedListener() {
            @Override
            public void onGallerySelected( GalleryConfig galleryConfig,  int id) {
                FiltersActivity.this.onGallerySelected(galleryConfig, id);
            }
        });

        resultFile = MemorySaver.getResultFile(getApplicationContext());

        // On a fresh start the fragment is created with the source and result-file paths and added
        // under a tag. After recreation the fragment manager restores it, so it is looked up by
        // that tag rather than added a second time.
        if ( savedInstanceState == null) {
            correctionFragment = PhotoCorrection.newInstance(sourcePath, resultFile.getPath(), 150, 150);
             FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.correction_fragment, correctionFragment, CORRECTION_FRAGMENT);
            ft.commit();
        } else {
            correctionFragment = ((PhotoCorrection) getSupportFragmentManager().findFragmentByTag(CORRECTION_FRAGMENT));
        }

        correctionFragment.setOnSavedCallBack(new LayersContainer.OnLayersSaved() {
            @Override
            public void onLayersSaved( ArrayList<RegionResult> resultFiles) {
                 // Only the first RegionResult is used: its path if pathChanged is set, otherwise
                 // the original source path, which then goes to ResultActivity.
                 if (resultFiles.get(0).pathChanged)
                     onApplyFinish(resultFiles.get(0).path);
                 else
                     onApplyFinish(sourcePath);
            }
        });

        if (selectedGallery != null) {
            // The restored gallery is matched by name to mark it in the galleries panel. The
            // adapter is rebuilt from the saved config even when no name matches.
            for (int i = 0; i < groupConfig.getGalleries().size(); i++) {
                if (groupConfig.getGalleries().get(i).getName().equals(selectedGallery.getName())) {
                    galleriesPanel.setSelectedGallery(i);
                    break;
                }
            }
            onGallerySelected(selectedGallery, 0);
        } else {
            // On a fresh start the first gallery is selected, and its full config is loaded by
            // name through AResourceProvider.
            galleriesPanel.setSelectedGallery(0);
             GalleryConfig config =  new AResourceProvider(getApplicationContext())
                    .getGallery(groupConfig.getGalleries().get(0).getName(), groupConfig);
            onGallerySelected(config, 0);
        }

        selectedColor = getResources().getColor(R.color.menu_item_selected);
        transparentColor = getResources().getColor(android.R.color.transparent);

        // History is registered only on first creation, while onDestroy calls onActivityDestroy
        // every time.
        if (savedInstanceState == null)
            HistoryManager.onActivityCreate(this);

        billingWidget = (BillingWidget) findViewById(R.id.billing_widget);
        billingWidget.setActivity(this);

        billingBroadcastReceiver = new BillingBroadcastReceiver();
        loadingStartBroadcastReceiver = new LoadingStartBroadcastReceiver();
        loadingFinishedBroadcastReceiver = new LoadingFinishBroadcastReceiver();

        // A purchase key found in the saved state reopens the buy widget for that purchase.
        if (savedInstanceState != null) {
            String purchase = savedInstanceState.getString(BILLING_PURCHASES);
            if (purchase != null) {
                showBuyWidget(purchase);
            }
        }

        // This receiver stays registered from onCreate to onDestroy, unlike the loading receivers,
        // so a new-permission broadcast that arrives while the activity is stopped still refreshes
        // the adapter.
        registerReceiver(billingBroadcastReceiver, new IntentFilter("new.permission"));

        PicJokerApplication.logHeap();
    }

    /**
     * With an effect chosen, its config is looked up in the selected gallery. A non-empty purchase
     * key without permission opens the buy widget; otherwise the fragment is asked for its result
     * if nothing is loading. A null config does nothing. With no effect chosen, the result is
     * requested directly. getResult ends in the onLayersSaved callback, which calls onApplyFinish.
     */
    private void onApplyStart() {
        if (usedEffectId != null) {
             AResourceProvider resourceProvider = new AResourceProvider(this);
             EffectConfig effectConfig = resourceProvider.getEffect(usedEffectId, selectedGallery);
            if (effectConfig != null) {
                if (effectConfig.getPurchase() != null && effectConfig.getPurchase().length() != 0
                        && !ProVersion.getInstance().hasPermission(effectConfig.getPurchase())) {
                    showBuyWidget(effectConfig.getPurchase());
                } else if (loadingState == LOADING_NONE) {
                    loadingState = LOADING_START;
                    switchToLoading();
                    correctionFragment.getResult();
                }
            }
        } else {
            if (loadingState == LOADING_NONE) {
                loadingState = LOADING_START;
                switchToLoading();
                correctionFragment.getResult();
            }
        }
    }

    /**
     * The widget is set up for a single purchase, and its purchase callback does nothing. Using a
     * credit runs onApplyStart again, which repeats the permission check before applying.
     */
    private void showBuyWidget(String purchase) {
        billingWidget.setPurchase(purchase);
        billingWidget.setMulti(false);
        billingWidget.setPurchaseCallback(new PermissionHelper.PurchaseCallback() {
            @Override
            public void handle(int resultCode) {

            }
        });
        billingWidget.setUseCreditListener(new BillingWidget.UseCreditListener() {
            @Override
            public void onUseCredit(int count, Collection<String> credits) {
                FiltersActivity.this.onApplyStart();
            }
        });
        billingWidget.show();
    }

    /**
     * Завершение установки фильтра
     * @param path Путь к изображению
     */
    private void onApplyFinish(String path) {
        // The state returns to idle before ResultActivity starts, so a later Apply is accepted
        // again.
        loadingState = LOADING_NONE;

        startResultActivity(path);
        switchToNormal();
    }

    /**
     * Обработчик выбора галереи
     * @param galleryConfig Конфиг
     * @param id Индекс в массиве конфигов (не используется)
     */
    private void onGallerySelected( GalleryConfig galleryConfig,  int id) {
        // On the first call adapter is null. Later calls destroy the old adapter and dispose the
        // panel before the new adapter is attached.
        if (adapter != null) {
            adapter.destroy();
            filterPreviewPanel.dispose();
        }

        adapter = new FilterPreviewAdapter(galleryConfig, this, correctionFragment);
        filterPreviewPanel.setAdapter(adapter);

        selectedGallery = galleryConfig;
    }

    /**
     * Переход к ResultActivity
     * @param imagePath Путь к изображению
     */
    private void startResultActivity( String imagePath) {
         Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("picture_processed", imagePath);
        startActivity(intent);
    }

    private void switchToLoading() {
        loadingWidget.show();
    }

    private void switchToNormal() {
        loadingWidget.hide();
    }

    protected void onPurchaseFinished(int resultCode) {
        // Only code 1 refreshes the adapter; BillingBroadcastReceiver passes 1 when a non-empty
        // permission arrives.
        if (resultCode == 1) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each register here is paired with an unregister in onStop. A loading_finish sent while
        // stopped is missed, so the overlay follows loadingState here.
        registerReceiver(loadingStartBroadcastReceiver, new IntentFilter("loading_start"));
        registerReceiver(loadingFinishedBroadcastReceiver, new IntentFilter("loading_finish"));
        if (loadingState == LOADING_NONE) {
            switchToNormal();
        }
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the loading receivers registered in onStart, so loading broadcasts are not
        // delivered while the activity is stopped.
        unregisterReceiver(loadingStartBroadcastReceiver);
        unregisterReceiver(loadingFinishedBroadcastReceiver);
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the overlay and removes the billing receiver registered in onCreate.
        loadingWidget.hide();
        unregisterReceiver(billingBroadcastReceiver);

        HistoryManager.onActivityDestroy(this);
    }

    @Override
    protected void onSaveInstanceState( Bundle outState) {
        // Puts the effect id and the gallery into the bundle before super saves the view and
        // fragment state into it.
        if (outState == null)
            outState = new Bundle();

        outState.putString(APPLIED_FILTER, usedEffectId);
        outState.putParcelable(SELECTED_GALLERY, selectedGallery);

        super.onSaveInstanceState(outState);
    }

    private class LoadingStartBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context,  Intent intent) {
            switchToLoading();
        }
    }

    private class LoadingFinishBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context,  Intent intent) {
            switchToNormal();
        }
    }

    private class BillingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context,  Intent intent) {
            // Reads the purchase key from the "new_permission" extra; a null or empty value is
            // ignored.
            String purchase = intent.getStringExtra("new_permission");
            if (purchase != null) {
                if (purchase.length() > 0) {
                    onPurchaseFinished(1);
                }
            }
        }
    }
}
