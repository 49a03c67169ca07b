package uk.co.sysatro.picjoker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

/**
 * Image button that grows to 120% while pressed and shrinks back on release or cancel.
 */
public class AnimButton extends ImageButton {
    public AnimButton(Context context) {
        super(context);
        onCreate();
    }

    public AnimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public AnimButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    private void onCreate() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Pivot in pixels at the centre, by integer division: a width of 101 gives 50.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f, getWidth() / 2, getHeight() / 2);
                    scaleAnimation.setDuration(250);
                    // Keeps the enlarged size after the 250 ms run until release or cancel. The
                    // release animation has no fill and ends at scale 1.
                    scaleAnimation.setFillAfter(true);
                    startAnimation(scaleAnimation);
                }else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1, 1.2f, 1, getWidth() / 2, getHeight() / 2);
                    scaleAnimation.setDuration(250);
                    startAnimation(scaleAnimation);
                }
                // False leaves the event to the button's own handling, so clicks still fire.
                return false;
            }
        });
    }
}
