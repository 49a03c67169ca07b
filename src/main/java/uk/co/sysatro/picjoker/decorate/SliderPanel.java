/*
 * A collapsible panel with five seek bars, one visible at a time, plus OK and Cancel buttons.
 * switchTo picks the visible bar. The setters move a bar without notifying anyone, while moves by
 * the user reach the progress listener as the raw progress value. show and hide animate the layout
 * height between its current value and the height given to setHeight or 0, so setHeight has to be
 * called before show.
 */
package uk.co.sysatro.picjoker.decorate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.animation.ResizeAnimation;

/**
 * The panel with one slider for the chosen setting and the OK and Cancel buttons.
 * Settings: 1 contrast, 2 brightness, 3 hue, 4 opacity, 5 saturation.
 */
public class SliderPanel extends RelativeLayout {

    private OnCancelClickedListener onCancelClickedListener;

    private OnOkClickedListener onOkClickedListener;

    private OnProgressChangeListener onProgressChangeListener;

    /**
     * Indexed by setting; entry 0 is unused.
     */
    private SeekBar[] seekBars;

    /**
     * The last value passed to switchTo; it is 0 until switchTo is first called.
     */
    private int curSetting;

    /**
     * True while a setter moves a bar, so that only user moves reach the listener.
     */
    private boolean silent;

    /**
     * The expanded height used by show(). It is 0 until setHeight is called, so show() before that
     * leaves the panel at height 0.
     */
    private int height;

    public SliderPanel(Context context) {
        super(context);
        onCreate();
    }

    public SliderPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public SliderPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    private void onCreate() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.slider_panel, this);

        // The array order must match the setting numbers that switchTo and setProgress use: index
        // 1 is contrast and index 5 is saturation.
        seekBars = new SeekBar[]{null, (SeekBar) findViewById(R.id.contrast_seek_bar), (SeekBar) findViewById(R.id.brightness_seek_bar),
                (SeekBar) findViewById(R.id.hue_seek_bar), (SeekBar) findViewById(R.id.opacity_seek_bar), (SeekBar) findViewById(R.id.saturation_seek_bar)};

        // One listener serves all five bars and reports only the progress, not which bar moved, so
        // the receiver has to go by getCurSetting().
        SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the silent flag screens out changes made by the setters; fromUser is not
                // consulted.
                if (!silent && onProgressChangeListener != null) {
                    onProgressChangeListener.onProgressChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Starts at 1 to skip the null slot at index 0.
        for (int i = 1; i < seekBars.length; i++) {
            seekBars[i].setOnSeekBarChangeListener(seekBarListener);
        }

        // The button callbacks do nothing while no listener is set.
        findViewById(R.id.button_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onOkClickedListener != null) {
                    onOkClickedListener.onOkClicked();
                }
            }
        });

        findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onCancelClickedListener != null) {
                    onCancelClickedListener.onCancelClicked();
                }
            }
        });
    }

    /**
     * Shows the bar of the given setting and hides the others.
     */
    public void switchTo(int setting) {
        curSetting = setting;
        // A setting outside 1..5 matches no bar, so every bar is hidden, but curSetting still
        // stores that value.
        for (int i = 1; i < seekBars.length; i++) {
            seekBars[i].setVisibility(i == setting ? VISIBLE : GONE);
        }
    }

    public int getCurSetting() {
        return curSetting;
    }

    private void setProgress(int setting, int value) {
        // On the UI thread SeekBar calls the change listener inside setProgress. Raising the flag
        // around that call is what keeps the callback from firing.
        silent = true;
        // setting must be 1..5. Slot 0 is null, and anything past 5 is outside the array.
        seekBars[setting].setProgress(value);
        silent = false;
    }

    /**
     * 0..200, 100 is neutral.
     */
    public void setContrast(int contrast) {
        setProgress(1, contrast);
    }

    /**
     * 0..200, 100 is neutral.
     */
    public void setBrightness(int brightness) {
        setProgress(2, brightness);
    }

    /**
     * Degrees, 0..360.
     */
    public void setHue(int hue) {
        setProgress(3, hue);
    }

    public void setOpacity(int opacity) {
        // There is no range check here; SeekBar itself clamps the value to 0..max.
        setProgress(4, opacity);
    }

    public void setSaturation(int saturation) {
        setProgress(5, saturation);
    }

    public int getSaturation() {
        // Read straight from the bar, so it reflects user moves and setter calls alike.
        return seekBars[5].getProgress();
    }

    /**
     * Animates from the current height to the value given to setHeight() over 700 ms.
     */
    public void show(boolean animation) {
        setVisibility(VISIBLE);

        if (animation) {
            // The width is passed as both start and end, so only the height changes. The animation
            // grows from whatever height the panel has now, for example 0 after hide(), up to
            // height.
            ResizeAnimation anim = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, height, getLayoutParams().width);
            anim.setDuration(700);
            startAnimation(anim);
        } else {
            // Without an animation the height jumps to the target and a layout pass is requested.
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    public void hide(boolean animation) {
        if (animation) {
            ResizeAnimation anim = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, 0, getLayoutParams().width);
            anim.setDuration(700);
            // GONE is set only once the shrink ends, so the panel stays visible while it
            // collapses.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(anim);
        } else {
            // Both GONE and height 0 are set, so a later animated show() grows from 0.
            setVisibility(GONE);
            getLayoutParams().height = 0;
            requestLayout();
        }
    }

    public void setHeight(int height) {
        // Only stored here; it takes effect on the next show().
        this.height = height;
    }

    public interface OnCancelClickedListener {
        public void onCancelClicked();
    }

    public interface OnOkClickedListener {
        public void onOkClicked();
    }

    public interface OnProgressChangeListener {
        /**
         * value is the raw progress of whichever bar the user moved.
         */
        public void onProgressChange(int value);
    }

    public void setOnCancelClickedListener(OnCancelClickedListener listener) {
        onCancelClickedListener = listener;
    }

    public void setOnOkClickedListener(OnOkClickedListener listener) {
        onOkClickedListener = listener;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        onProgressChangeListener = listener;
    }
}
