/*
 * Lets the user crop and rotate an image in a Crop fragment. The regions the fragment saves are
 * turned into a crop transformation, which runs off the UI thread and may be followed by an effect
 * built from an EffectConfig. Both the panel's crop button and the apply button ask the fragment
 * for its result, and its saved callback feeds buildTransformation and then generateAsync. The
 * background task announces its start and end with broadcasts that this activity receives; these
 * switch the loading widget and, on success, open ResultActivity with the output path. The loading
 * flag is kept across recreation in the saved state, and Back cancels a running task.
 */
package uk.co.sysatro.picjoker.decorate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.history.HistoryManager;
import uk.co.sysatro.picjoker.imageprocessing.ACrop;
import uk.co.sysatro.picjoker.imageprocessing.ALayer;
import uk.co.sysatro.picjoker.imageprocessing.OfflineTransformation;
import uk.co.sysatro.picjoker.imageprocessing.Transformation;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.result.save.MemorySaver;
import uk.co.sysatro.picjoker.ui.fragments.Crop;
import uk.co.sysatro.picjoker.ui.math.RegionResult;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;
import uk.co.sysatro.picjoker.widget.HideButton;
import uk.co.sysatro.picjoker.widget.LoadingWidget;

public class CropActivity extends FragmentActivity {
    public static final String CROP_FRAGMENT = "crop_fragment";
    public static final String EFFECT_CONFIG = "effect_config";
    private AResourceProvider resourceProvider;
    private Crop cropFragment;
    private EffectConfig effectConfig;
    private HideButton applyButton;
    private LoadingWidget loadingWidget;
    /**
     * Stored under LOADING on save and restored in onCreate, so a recreated screen shows the
     * loading widget again and still reacts to the broadcasts of a generation that is still
     * running.
     */
    private boolean loading = false;
    private static final String LOADING = "loading";
    /**
     * These are plain action strings. Any crop screen that has registered for them receives them,
     * which is why the receivers also check genTask and loading.
     */
    private static final String PREGENERATE = "pregenerate";
    private static final String POSTGENERATE = "postgenerate";
    /**
     * Set by generateAsync before the task starts and reset to null in onPostGenerate and
     * cancelGeneration, so non-null means a generation started here is in progress.
     */
    private AsyncTask<Transformation, Void, Void> genTask;

    /**
     * Generation progress comes back as broadcasts. These receivers exist from onCreate to
     * onDestroy, so a generation that ends while the activity is stopped still opens the result.
     * Only the screen running a generation (or recreated while loading) takes them, not another
     * crop screen further back.
     */
    private BroadcastReceiver onPreGenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (genTask != null || loading) {
                onPreGenerate();
            }
        }
    };
    private BroadcastReceiver onPostGenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (genTask != null || loading) {
                onPostGenerate(intent.getStringExtra("picture_processed"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_layout);
        final String imagePath = getIntent().getStringExtra("source_path");
        effectConfig = getIntent().getParcelableExtra(EFFECT_CONFIG);
        resourceProvider = new AResourceProvider(this);
        CropPanel cropPanel = (CropPanel) findViewById(R.id.crop_panel);
        cropPanel.setOnCropListener(new CropPanel.OnCropListener() {
            @Override
            public void onCrop() {
                // The callback is replaced just before getResult, so the regions the fragment
                // reports go straight to generateAsync. The source path passed on is null because
                // the transformation carries the image path from the first region.
                cropFragment.setOnSavedCallBack(new LayersContainer.OnLayersSaved() {
                    @Override
                    public void onLayersSaved(ArrayList<RegionResult> regions) {
                        generateAsync(null, buildTransformation(regions));
                    }
                });
                cropFragment.getResult();
            }
        });
        cropPanel.setOnRotateListener(new CropPanel.OnRotateListener() {
            @Override
            public void onRotate(int direction) {
                // The constants come from OnRotateListener: right (1) rotates with false and left
                // (2) with true. Any other value is ignored.
                switch (direction) {
                    case ROTATE_RIGHT:
                        cropFragment.rotate(false);
                        break;
                    case ROTATE_LEFT:
                        cropFragment.rotate(true);
                        break;
                }
            }
        });
        applyButton = (HideButton) findViewById(R.id.button_apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropFragment.setOnSavedCallBack(new LayersContainer.OnLayersSaved() {
                    @Override
                    public void onLayersSaved(ArrayList<RegionResult> regions) {
                        generateAsync(null, buildTransformation(regions));
                    }
                });
                cropFragment.getResult();
            }
        });
        loadingWidget = (LoadingWidget) findViewById(R.id.loading);
        // Loading must be restored before the receivers are registered, so a recreated screen
        // accepts the post-generation broadcast and shows its spinner again.
        if (savedInstanceState != null) {
            loading = savedInstanceState.getBoolean(LOADING);
        }
        if (loading) {
            switchToLoading();
        }
        registerReceiver(onPreGenReceiver, new IntentFilter(PREGENERATE));
        registerReceiver(onPostGenReceiver, new IntentFilter(POSTGENERATE));
        // A new fragment is added only on first creation; after recreation the fragment manager
        // has already restored it, and it is found by its CROP_FRAGMENT tag. A zero width or
        // height in the config falls back to 2 or 3, so a config of width 4 and height 0 gives 4
        // by 3. With no config, the fragment gets 10 by 10 and true.
        if (savedInstanceState == null) {
            if (effectConfig != null) {
                int width = 2;
                if (effectConfig.getWidth() != 0) {
                    width = effectConfig.getWidth();
                }
                int height = 3;
                if (effectConfig.getHeight() != 0) {
                    height = effectConfig.getHeight();
                }
                cropFragment = cropImage(imagePath, width, height);
            } else {
                cropFragment = cropImage(imagePath);
            }
        } else {
            cropFragment = (Crop) getSupportFragmentManager().findFragmentByTag(CROP_FRAGMENT);
        }
        // The apply button hides while a finger is down on the crop area and comes back on
        // release. Returning false leaves the event to the fragment's own handling.
        cropFragment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        applyButton.hide();
                        break;
                    case MotionEvent.ACTION_UP:
                        applyButton.show();
                        break;
                }
                return false;
            }

        });
        // History is recorded only on first creation, not when the activity is rebuilt after a
        // configuration change.
        if (savedInstanceState == null) {
            HistoryManager.onActivityCreate(this);
        }
        PicJokerApplication.logHeap();
    }

    /**
     * The new fragment goes into the crop_fragment container under the tag that onCreate uses to
     * find it after recreation. commit only schedules the transaction, so the returned fragment
     * may not be attached yet.
     */
    private Crop cropImage(String imagePath, int width, int height) {
        Crop cropFragment = Crop.newInstance(imagePath, width, height, false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.crop_fragment, cropFragment, CROP_FRAGMENT);
        ft.commit();
        return cropFragment;
    }

    private Crop cropImage(String imagePath) {
        Crop cropFragment = Crop.newInstance(imagePath, 10, 10, true);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.crop_fragment, cropFragment, CROP_FRAGMENT);
        ft.commit();
        return cropFragment;
    }

    private void switchToLoading() {
        loadingWidget.show();
        loading = true;
    }

    private void switchToNormal() {
        loadingWidget.hide();
        loading = false;
    }

    private void startResultActivity(String imagePath) {
        Intent resultIntent = new Intent(this, ResultActivity.class);
        resultIntent.putExtra("picture_processed", imagePath);
        startActivity(resultIntent);
    }

    /**
     * The pre-execute step broadcasts PREGENERATE on the UI thread, and the receiver turns on the
     * loading widget. The background step runs generate on the single crop transformation. The
     * post-execute step broadcasts POSTGENERATE and adds the output path only when it is
     * non-empty. Otherwise it shows connection_problem and sends the broadcast without the extra,
     * so onPostGenerate gets null and only resets the screen.
     */
    public void generateAsync(final String path, final Transformation cropTransformation) {
        genTask = new AsyncTask<Transformation, Void, Void>() {
            // Written on the worker thread in doInBackground and read back on the UI thread in
            // onPostExecute.
            private String result;
            @Override
            protected void onPreExecute() {
                Intent intent = new Intent(PREGENERATE);
                sendBroadcast(intent);
            }

            @Override
            protected Void doInBackground(Transformation... params) {
                List<Transformation> transformations = new ArrayList<Transformation>();
                Collections.addAll(transformations, params);
                PicJokerApplication.logHeap();
                result = generate(path, transformations);
                PicJokerApplication.logHeap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Intent intent = new Intent(POSTGENERATE);
                if (result != null && result.length() > 0) {
                    intent.putExtra("picture_processed", result);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.connection_problem, Toast.LENGTH_SHORT).show();
                }
                sendBroadcast(intent);
            }
        };
        AsyncUtil.startAsyncTask(genTask, new Transformation[]{cropTransformation});
    }

    /**
     * Returns the result file path on success, null when any transformation fails, and an empty
     * string when the effect cannot be loaded; both of the last two count as failure in
     * onPostExecute. Every transformation in the list reads the same imagePath and writes the same
     * result file. After at least one has run, the effect reads that result file and writes its
     * output back to it.
     */
    public String generate(String imagePath, List<Transformation> transformations) {
        File resultFile = MemorySaver.getResultFile(getApplicationContext());

        for (Transformation transformation : transformations) {
            boolean result = transformation.apply(Arrays.asList(new String[]{imagePath}), resultFile.getAbsolutePath(), resourceProvider);
            if (!result) {
                return null;
            }
        }
        if (transformations.size() > 0) {
            imagePath = resultFile.getPath();
        }

        // When the provider has no transformation for the config yet, the offline config is loaded
        // first. The online one is tried only if the offline config is missing, empty or fails to
        // load, and then the provider is asked again.
        if (effectConfig != null) {
            Transformation transformation = resourceProvider.getTransformation(effectConfig);
            if (transformation == null) {

                // Try the offline config first and fall back to the online one if it fails
                boolean loaded = false;
                if (effectConfig.getOfflineConfig() != null && effectConfig.getOfflineConfig().length() > 0) {
                    loaded = resourceProvider.loadResource(effectConfig.getOfflineConfig(), effectConfig);
                }
                if (!loaded && effectConfig.getOnlineConfig() != null && effectConfig.getOnlineConfig().length() > 0) {
                    resourceProvider.loadResource(effectConfig.getOnlineConfig(), effectConfig);
                }

                transformation = resourceProvider.getTransformation(effectConfig);
                if (transformation == null) {
                    return "";
                }
            }
            boolean result = transformation.apply(Arrays.asList(new String[]{imagePath}), resultFile.getAbsolutePath(), resourceProvider);
            if (!result) {
                return null;
            }
        }
        return resultFile.getPath();
    }

    public void onPreGenerate() {
        switchToLoading();

    }

    /**
     * Called through the POSTGENERATE receiver. On a non-empty path it reports the effect use, if
     * any, and opens the result screen. In every case it clears genTask and hides the loading
     * widget, so the screen can start another generation.
     */
    public void onPostGenerate(String imagePath) {
        if (imagePath != null && imagePath.length() > 0) {
            if (effectConfig != null) {
                sendImageProcessIntent();
            }
            startResultActivity(imagePath);
        }
        genTask = null;
        switchToNormal();
    }

    /**
     * Broadcasts "image_processed" with the launch intent's sourceName and the effect config's
     * path as clipartId.
     */
    private void sendImageProcessIntent() {
        String clipartId = effectConfig.getPath();
        String sourceName = getIntent().getStringExtra("sourceName");
        Intent intent = new Intent("image_processed");
        intent.putExtra("sourceName", sourceName);
        intent.putExtra("clipartId", clipartId);
        sendBroadcast(intent);
    }

    /**
     * After cancel, the task's post-execute step does not run, so no POSTGENERATE arrives. That is
     * why the loading widget is reset here directly.
     */
    private void cancelGeneration() {
        if (genTask != null && !genTask.isCancelled()) {
            genTask.cancel(true);
            genTask = null;
        }
        switchToNormal();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loading) {
            switchToNormal();
        }
        // Matches the two registrations in onCreate; both receivers live for the whole life of the
        // activity instance.
        unregisterReceiver(onPostGenReceiver);
        unregisterReceiver(onPreGenReceiver);
        HistoryManager.onActivityDestroy(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putBoolean(LOADING, loading);
        super.onSaveInstanceState(outState);
    }

    /**
     * Expects exactly two regions. The first gives the layer's background path, alpha flag and
     * rotation angle; the second gives the crop rectangle. A list with more entries uses only the
     * first two, and with fewer, get throws after the wtf log. For a crop rect of left 10, top 20,
     * right 110, bottom 220, the crop runs from x 10 to 110 and y 20 to 220.
     */
    public static Transformation buildTransformation(List<RegionResult> results) {

        if (results.size() != 2) {
            Log.wtf("CropActivity", "It should be 2!!!");
        }

        Log.e(CropActivity.class.getName(), "origin " + results.get(0).rect.toString()
                + ", crop " + results.get(1).rect.toString());

        OfflineTransformation transformation = new OfflineTransformation();

        ALayer layer = new ALayer();
        Log.e(DecorateActivity.class.getName(), results.get(0).path);
        layer.setBackground(results.get(0).path);
        layer.setHasAlpha(results.get(0).hasAlpha);
        layer.setRotateAngle(results.get(0).angle);

        ACrop crop = new ACrop();

        crop.setStartX(results.get(1).rect.left);
        crop.setEndX(results.get(1).rect.right);
        crop.setStartY(results.get(1).rect.top);
        crop.setEndY(results.get(1).rect.bottom);

        // The crop is the layer's only filter, so the output is the rotated background cut to the
        // second region's rectangle.
        layer.setFilters(Arrays.asList(new ACrop[]{crop}));

        transformation.setLayer(layer);
        return transformation;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop are paired in onStart and onStop, so each visible period of the
        // screen is tracked.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * A first Back while a generation runs only cancels it and hides the loading widget; a later
     * Back leaves the screen as usual.
     */
    @Override
    public void onBackPressed() {

        if (genTask != null && !genTask.isCancelled()) {
            cancelGeneration();
        } else {
            super.onBackPressed();
        }
    }
}
