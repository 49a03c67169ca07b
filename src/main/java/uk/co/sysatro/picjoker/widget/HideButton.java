/*
 * ImageButton that slides sideways with 500 ms translate animations: hide moves it right by its
 * width less visibleOffset, show moves it back, and fill-after keeps each end position.
 */
package uk.co.sysatro.picjoker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

public class HideButton extends ImageButton {
    /**
     * Pixels left on screen when hidden; with a width of 100 the button moves 80 to the right.
     */
    private int visibleOffset = 20;

    public HideButton(Context context) {
        super(context);
    }

    public HideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HideButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getPaddingLeft();
    }

    public void hide() {
        TranslateAnimation animation = new TranslateAnimation(
                getLeftPaddingOffset(), getWidth() - visibleOffset, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(500);
        startAnimation(animation);
    }

    public void show() {
        TranslateAnimation animation = new TranslateAnimation(
                getWidth() - visibleOffset, 0, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(500);
        startAnimation(animation);
    }
}
