/*
 * Runs a photo-correction screen. A PhotoCorrection fragment holds the image, the settings panel
 * picks contrast, brightness, hue or saturation, and the slider panel edits that value on the
 * fragment's current ColorFilterManager. Slider positions are turned into filter values as they
 * change, and filter values are turned back into positions when a setting opens. Cancel removes
 * the edited setting's changes, while OK keeps them. Apply shows a loading widget and asks the
 * fragment for its result, and the fragment's saved callback then opens ResultActivity with either
 * the new path or the source path.
 */
package uk.co.sysatro.picjoker.photocorrection;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;

import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.decorate.SettingsPanel;
import uk.co.sysatro.picjoker.decorate.SliderPanel;
import uk.co.sysatro.picjoker.history.HistoryManager;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.result.save.MemorySaver;
import uk.co.sysatro.picjoker.ui.effects.action.ColorFilterManager;
import uk.co.sysatro.picjoker.ui.fragments.PhotoCorrection;
import uk.co.sysatro.picjoker.ui.math.RegionResult;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;
import uk.co.sysatro.picjoker.widget.HideButton;
import uk.co.sysatro.picjoker.widget.LoadingWidget;

/**
 * Activity containing PhotoCorrection fragment 
 */
public class CorrectionActivity extends FragmentActivity
{
    /**
     * Tag for the fragment transaction, so that after recreation the existing fragment is found
     * again instead of a second one being added.
     */
    private final static String CORRECTION_FRAGMENT = "correction_fragment";

    /**
     * Values of loadingState: any value other than LOADING_NONE shows the loading widget in
     * onCreate and makes onApplyStart ignore further apply clicks.
     */
    private static final int LOADING_NONE = 0;
    private static final int LOADING_START = 1;
    private static final int LOADING_FINISH = 3;

    /**
     * Output file from MemorySaver; its path is passed to the fragment as the place to write the
     * corrected image.
     */
    private File resultFile;
    private SliderPanel sliderPanel;
    private SettingsPanel settingsPanel;
    private HideButton applyButton;
    /**
     * Read from the "source_path" intent extra; it is the fragment's input and is also the result
     * when the first region reports no path change.
     */
    private String sourcePath;

    // tracks whether the result is being applied
    private int loadingState = LOADING_NONE;

    private PhotoCorrection correctionFragment;

    private LoadingWidget loadingWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // we must call super before init content view
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.correction_layout);

        // readParams
        sourcePath = getIntent().getStringExtra("source_path");

        loadingWidget = (LoadingWidget)findViewById(R.id.loading);
        loadingWidget.setText(LoadingWidget.TEXT_PROCESSING);

        // A state read back from the bundle under "loading" reopens the overlay, so an apply still
        // in progress is not shown as idle.
        if (savedInstanceState != null)
            loadingState = savedInstanceState.getInt("loading");
        if (loadingState != LOADING_NONE)
            switchToLoading();


        applyButton = (HideButton)findViewById(R.id.button_apply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onApplyStart();
            }
        });

        // init setting panel
        settingsPanel = (SettingsPanel)findViewById(R.id.setting_panel);
        settingsPanel.setHeight(settingsPanel.getLayoutParams().height);
        settingsPanel.setOnBrightnessClickedListener(new SettingsPanel.OnBrightnessClickedListener()
        {
            @Override
            public void onClicked() {
                onBrightnessClicked();
            }
        });
        settingsPanel.setOnContrastClickedListener(new SettingsPanel.OnContrastClickedListener()
        {
            public void onClicked() {
                onContrastClicked();
            }
        });
        settingsPanel.setOnHueClickedListener(new SettingsPanel.OnHueClickedListener()
        {
            @Override
            public void onClicked() {
                onHueClicked();
            }
        });
        settingsPanel.setOnSaturationClickedListener(new SettingsPanel.OnSaturationClickedListener()
        {
            @Override
            public void onClicked() {
                onSaturationClicked();
            }
        });

        // Only the four colour options wired above stay visible; these three panel options have no
        // handler in this screen.
        settingsPanel.hideOption(SettingsPanel.OPTION_REMOVE);
        settingsPanel.hideOption(SettingsPanel.OPTION_OPACITY);
        settingsPanel.hideOption(SettingsPanel.OPTION_ORIENTATION);

        settingsPanel.setHeight(settingsPanel.getLayoutParams().height);

        sliderPanel = (SliderPanel)findViewById(R.id.slider_panel);
        sliderPanel.setHeight(sliderPanel.getLayoutParams().height);

        // assign callbacks for cancel/ok - to hide settings
        sliderPanel.setOnCancelClickedListener(new SliderPanel.OnCancelClickedListener()
        {
            @Override
            public void onCancelClicked() {
                onSettingCanceled();
            }
        });
        sliderPanel.setOnOkClickedListener(new SliderPanel.OnOkClickedListener()
        {
            @Override
            public void onOkClicked() {
                onSettingOk();
            }
        });

        // assing callbacks for slider progress change
        sliderPanel.setOnProgressChangeListener(new SliderPanel.OnProgressChangeListener()
        {
            @Override
            public void onProgressChange(int val) {
                onSettingProgressChanged(val);
            }
        });

        // Obtained before the fragment is created because its path is a newInstance argument.
        resultFile = MemorySaver.getResultFile(getApplicationContext());

        //Create fragment or get its link
        if (savedInstanceState == null)
        {
            // The fragment is added only on first creation; after recreation the fragment manager
            // has already restored it, and the lookup by tag below is used instead.
            correctionFragment = PhotoCorrection.newInstance(sourcePath, resultFile.getPath(), 200, 200);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.correction_fragment, correctionFragment, CORRECTION_FRAGMENT);
            ft.commit();
        }
        else
            correctionFragment = (PhotoCorrection) getSupportFragmentManager().findFragmentByTag(CORRECTION_FRAGMENT);

        // set for fragment callback to which it will call when all data saved
        correctionFragment.setOnSavedCallBack(
                new LayersContainer.OnLayersSaved()
                {
                    @Override
                    public void onLayersSaved(ArrayList<RegionResult> list)
                    {
                        // The callback is set on both paths so that a restored fragment reports to
                        // this activity instance. Only the first region is read: a changed path
                        // means a new file was written, otherwise the untouched source is shown.
                        if (list.get(0).pathChanged)
                            onApplyFinish(list.get(0).path);
                        else
                            onApplyFinish(sourcePath);
                    }
                }
        );

        // History is registered only on first creation, not on configuration-change recreation.
        if (savedInstanceState==null)
            HistoryManager.onActivityCreate(this);
        PicJokerApplication.logHeap();
    }

    /**
     * The hue slider (setting 3) starts from the manager's current R, G, B tint converted to HSV.
     * Only the hue component, 0 to 360 degrees, is used.
     */
    private void onHueClicked()
    {
        showSliderPanel(true);
        sliderPanel.switchTo(3);

        float []mHSV = new float[3];

        ColorFilterManager manager = correctionFragment.getColorFilterManager(correctionFragment.getWrapperIndex());

        Color.RGBToHSV((int)manager.getR(), (int)manager.getG(), (int)manager.getB(), mHSV);
        sliderPanel.setHue((int)mHSV[0]);
    }


    /**
     * Saturation is setting 5; the stored factor is mapped back to a slider position with
     * calculateSaturation(float).
     */
    private void onSaturationClicked()
    {
        showSliderPanel(true);
        sliderPanel.switchTo(5);

        ColorFilterManager manager = correctionFragment.getColorFilterManager(correctionFragment.getWrapperIndex());

        float saturation = manager.getSaturation();
        sliderPanel.setSaturation(calculateSaturation(saturation));
    }

    /**
     * Contrast is kept as a signed offset and the slider shows it shifted by 100, e.g. a contrast
     * of -30 puts the slider at 70.
     */
    private void onContrastClicked()
    {
        showSliderPanel(true);
        sliderPanel.switchTo(1);

        ColorFilterManager manager = correctionFragment.getColorFilterManager(correctionFragment.getWrapperIndex());
        sliderPanel.setContrast((int)manager.getContrast()+100);
    }

    /**
     * Brightness uses the same +100 shift as contrast, e.g. a brightness of 20 shows as 120.
     */
    private void onBrightnessClicked()
    {
        showSliderPanel(true);
        sliderPanel.switchTo(2);

        ColorFilterManager manager = correctionFragment.getColorFilterManager(correctionFragment.getWrapperIndex());
        sliderPanel.setBrightness((int)manager.getBrightness()+100);
    }

    /**
     * Discards only the setting whose slider is open, found through getCurSetting, so changes made
     * earlier with other settings remain.
     */
    protected void onSettingCanceled() {
        hideSliderPanel(true);
        settingsPanel.deselectAll();

        ColorFilterManager manager = correctionFragment.getColorFilterManager(correctionFragment.getWrapperIndex());

        // 1 - contrast, 2 - brightness, 3 - hue, 5 - saturation
        switch(sliderPanel.getCurSetting())
        {
            case 1:
                manager.removeContrastChanges();
                break;
            case 2:
                manager.removeBrightnessChanges();
                break;
            case 3:
                manager.removeRGBChanges();
                break;
            case 5:
                manager.removeSaturationChanges();
                break;
        }
    }

    /**
     * The values were already applied live by onSettingProgressChanged, so OK only closes the
     * panel.
     */
    protected void onSettingOk() {
        hideSliderPanel(true);
        settingsPanel.deselectAll();
    }

    /**
     * Called on every slider move, so the image updates while dragging. Each case reverses the
     * shift or mapping used when the setting was opened.
     */
    protected void onSettingProgressChanged(int val) {

        ColorFilterManager manager = correctionFragment.getColorFilterManager(correctionFragment.getWrapperIndex());

        // 1 - contrast, 2 - brightness, 3 - hue, 5 - saturation
        switch(sliderPanel.getCurSetting())
        {
            case 1:
                // Inverse of the +100 shift: slider 150 gives contrast 50, slider 0 gives -100.
                manager.setContrast(val-100);
                break;
            case 2:
                manager.setBrightness(val-100);
                break;
            case 3:
                // Hue becomes a tint: the slider value is used as the hue of a dark, fully
                // saturated HSV colour (saturation 1, value 0.1), and that colour's RGB channels
                // are stored on the manager.
                float []tmpHSV = new float[3];
                tmpHSV[0] = (float)val;
                tmpHSV[1] = 1f;
                tmpHSV[2] = .1f;
                int rgb = Color.HSVToColor(tmpHSV);
                int r = Color.red(rgb);
                int g = Color.green(rgb);
                int b = Color.blue(rgb);

                manager.setR(r);
                manager.setG(g);
                manager.setB(b);
                break;
            case 5:
                manager.setSaturation(calculateSaturation(val));
                break;
        }
    }

    // maps slider position (50 is neutral) to saturation factor
    private float calculateSaturation(int val)
    {

        // Piecewise linear with 50 as neutral: 25 gives 0.5, 50 gives 1.0, 75 gives 2.0, 100 gives
        // 3.0.
        return (val<50 ? (float)val/50f : (1f+(float)(val-50)/25f));
    }


    // maps saturation factor back to slider position
    private int calculateSaturation(float val)
    {
        // Inverse of the int overload: 0.5 gives 25, 1.0 gives 50, 3.0 gives 100. The cast
        // truncates, so a factor a hair below exact maps one step lower.
        return (val<1f) ? ((int)(50f*val)) : ((int)(25f*val + 25f));
    }


    /**
     * The state check lets only one apply run at a time. getResult does not return the image;
     * completion arrives through the saved callback set in onCreate, which calls onApplyFinish.
     */
    private void onApplyStart() {
        if (loadingState == LOADING_NONE)
        {
            loadingState = LOADING_START;
            switchToLoading();

            correctionFragment.getResult();
        }
    }

    private void onApplyFinish(String result) {
        // Reset before launching the next screen, so that on return the apply button works again.
        loadingState = LOADING_NONE;

        switchToNormal();

        startResultActivity(result);
    }




    private void startResultActivity(String imagePath) {
        Intent resultActivityIntent = new Intent(this, ResultActivity.class);
        resultActivityIntent.putExtra("picture_processed", imagePath);
        startActivity(resultActivityIntent);
    }

    private void switchToLoading() {
        loadingWidget.show();
    }

    private void switchToNormal() {
        loadingWidget.hide();
    }


    /**
     * The settings panel is always shown with animation; anim applies only to the slider panel.
     */
    private void showSliderPanel(boolean anim) {
        settingsPanel.show(true);
        sliderPanel.show(anim);
    }

    /**
     * anim is not used; the slider panel always hides without animation.
     */
    private void hideSliderPanel(boolean anim) {
        sliderPanel.hide(false);
    }

    private void showSettingPanel(boolean anim) {
        settingsPanel.show(anim);
    }


    /**
     * Closes both panels and clears the selected option, all without animation.
     */
    private void hideSettingsPanel(boolean anim) {
        settingsPanel.hide(false);
        settingsPanel.deselectAll();
        sliderPanel.hide(false);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Analytics start and stop are paired in onStart and onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The loading widget is hidden and the activity is unregistered from history when it is
        // destroyed.
        loadingWidget.hide();

        HistoryManager.onActivityDestroy(this);
    }
}
