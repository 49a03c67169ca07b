/*
 * Builds a panel of six adjustment buttons, each of which marks itself as the single highlighted
 * button and then calls its own optional listener. Callers choose which buttons appear with
 * hideOption and showOption using the OPTION constants, and open or close the whole panel with
 * show and hide. The open height is the value last given to setHeight, so it must be set before
 * show; hide animates or jumps to height 0 and makes the panel GONE.
 */
package uk.co.sysatro.picjoker.decorate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.animation.ResizeAnimation;

/**
 * The settings panel with the flip, hue, opacity, brightness, contrast and saturation options.
 */
public class SettingsPanel extends RelativeLayout {

    /**
     * Option ids accepted by hideOption and showOption; an id without a case there is ignored.
     */
    public static final int OPTION_REMOVE = 1;
    public static final int OPTION_ORIENTATION = 2;
    public static final int OPTION_HUE = 3;
    public static final int OPTION_OPACITY = 4;
    public static final int OPTION_BRIGHTNESS = 5;
    public static final int OPTION_CONTRAST = 6;
    public static final int OPTION_SATURATION = 7;

    /**
     * Button currently highlighted; selectView clears it before highlighting the next, so at most
     * one stays highlighted.
     */
    private View selectedView;

    private OnRemoveClickedListener onRemoveClickedListener;

    private OnFlipClickedListener onFlipClickedListener;

    private OnContrastClickedListener onContrastClickedListener;

    private OnBrightnessClickedListener onBrightnessClickedListener;

    private OnOpacityClickedListener onOpacityClickedListener;

    private OnHueClickedListener onHueClickedListener;

    private OnSaturationClickedListener onSaturationClickedListener;

    /**
     * Open height used by show; it stays 0 until setHeight is called.
     */
    private int height;

    public SettingsPanel(Context context) {
        super(context);
        onCreate();
    }

    public SettingsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public SettingsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    /**
     * Inflates the layout into this panel, then wires each button to the same pattern: highlight
     * through selectView, then call the matching listener only if one is set.
     */
    private void onCreate() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_panel, this);

        // Register the button handlers

        findViewById(R.id.flip_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlighting happens even when no listener is registered.
                selectView(view);
                if (onFlipClickedListener != null) {
                    onFlipClickedListener.onClicked();
                }
            }
        });

        findViewById(R.id.hue_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectView(view);
                if (onHueClickedListener != null) {
                    onHueClickedListener.onClicked();
                }
            }
        });

        findViewById(R.id.opacity_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectView(view);
                if (onOpacityClickedListener != null) {
                    onOpacityClickedListener.onClicked();
                }
            }
        });

        findViewById(R.id.brightness_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectView(view);
                if (onBrightnessClickedListener != null) {
                    onBrightnessClickedListener.onClicked();
                }
            }
        });

        findViewById(R.id.contrast_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectView(view);
                if (onContrastClickedListener != null) {
                    onContrastClickedListener.onClicked();
                }
            }
        });

        findViewById(R.id.saturation_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectView(view);
                if (onSaturationClickedListener != null) {
                    onSaturationClickedListener.onClicked();
                }
            }
        });

    }

    /**
     * Resets the old selection to transparent before recording and coloring the new one; selecting
     * the same button again simply recolors it.
     */
    private void selectView(View view) {
        if (selectedView != null) {
            selectedView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        }
        selectedView = view;
        // There should only be one selected view
        int color = getContext().getResources().getColor(R.color.menu_item_selected);
        view.setBackgroundColor(color);
    }

    /**
     * Clears the highlight but keeps selectedView, so the next selectView resets that view to
     * transparent again, which has no visible effect.
     */
    public void deselectAll() {
        if (selectedView != null) {
            selectedView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden button takes no space in the layout; showOption
     * undoes it with the same ids.
     */
    public void hideOption(int option_id) {
        switch (option_id) {
            case OPTION_ORIENTATION:
                findViewById(R.id.flip_button).setVisibility(GONE);
                break;
            case OPTION_OPACITY:
                findViewById(R.id.opacity_button).setVisibility(GONE);
                break;
            case OPTION_HUE:
                findViewById(R.id.hue_button).setVisibility(GONE);
                break;
            case OPTION_BRIGHTNESS:
                findViewById(R.id.brightness_button).setVisibility(GONE);
                break;
            case OPTION_CONTRAST:
                findViewById(R.id.contrast_button).setVisibility(GONE);
                break;
            case OPTION_SATURATION:
                findViewById(R.id.saturation_button).setVisibility(GONE);
                break;
        }
    }

    public void showOption(int option_id) {
        switch (option_id) {
            case OPTION_ORIENTATION:
                findViewById(R.id.flip_button).setVisibility(VISIBLE);
                break;
            case OPTION_OPACITY:
                findViewById(R.id.opacity_button).setVisibility(VISIBLE);
                break;
            case OPTION_HUE:
                findViewById(R.id.hue_button).setVisibility(VISIBLE);
                break;
            case OPTION_BRIGHTNESS:
                findViewById(R.id.brightness_button).setVisibility(VISIBLE);
                break;
            case OPTION_CONTRAST:
                findViewById(R.id.contrast_button).setVisibility(VISIBLE);
                break;
            case OPTION_SATURATION:
                findViewById(R.id.saturation_button).setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Makes the panel visible first, then grows it to the stored height over 700 ms or sets that
     * height at once.
     */
    public void show(boolean animation) {
        // Show the view
        setVisibility(VISIBLE);

        if (animation) { // Resize the layout if we need to animate
            // The animation starts from the current layout height, which is 0 after a hide, so the
            // panel grows from closed.
            ResizeAnimation anim = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, height, getLayoutParams().width);
            anim.setDuration(700);
            startAnimation(anim);
        } else { // Update the height if no animation is required
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    /**
     * The animated path sets GONE only when the 700 ms shrink to 0 ends, while the immediate path
     * hides and zeroes the height together. The current height is not saved, so the next show uses
     * the setHeight value.
     */
    public void hide(boolean animation) {
        if (animation) {
            ResizeAnimation anim = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, 0, getLayoutParams().width);
            anim.setDuration(700);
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
            // Deal with view visibility
            setVisibility(GONE);

            // Resize
            getLayoutParams().height = 0;
            requestLayout();
        }
    }

    /** Accessor Methods **/

    public void setHeight(int height) {
        // Takes effect at the next show call; it does not resize the panel by itself.
        this.height = height;
    }

    /** The interfaces for the SettingsPanel **/

    public interface OnContrastClickedListener {
        /**
         * Each button has its own callback type, and every one takes no arguments, so the panel
         * passes no value to its listener.
         */
        public void onClicked();
    }

    public interface OnBrightnessClickedListener {
        public void onClicked();
    }

    public interface OnFlipClickedListener {
        public void onClicked();
    }

    public interface OnRemoveClickedListener {
        public void onClicked();
    }

    public interface OnOpacityClickedListener {
        public void onClicked();
    }

    public interface OnHueClickedListener {
        public void onClicked();
    }

    public interface OnSaturationClickedListener {
        public void onClicked();
    }

    public void setOnRemoveClickedListener(OnRemoveClickedListener listener) {
        onRemoveClickedListener = listener;
    }

    /**
     * Each setter replaces any earlier listener; passing null stops that button's callback while
     * its click still highlights it.
     */
    public void setOnFlipClickedListener(OnFlipClickedListener listener) {
        onFlipClickedListener = listener;
    }

    public void setOnContrastClickedListener(OnContrastClickedListener listener) {
        onContrastClickedListener = listener;
    }

    public void setOnBrightnessClickedListener(OnBrightnessClickedListener listener) {
        onBrightnessClickedListener = listener;
    }

    public void setOnOpacityClickedListener(OnOpacityClickedListener listener) {
        onOpacityClickedListener = listener;
    }

    public void setOnHueClickedListener(OnHueClickedListener listener) {
        onHueClickedListener = listener;
    }

    public void setOnSaturationClickedListener(OnSaturationClickedListener listener) {
        onSaturationClickedListener = listener;
    }




}
