/*
 * Collapsible panel holding two flip buttons, whose clicks are passed to an optional horizontal or
 * vertical listener. show and hide either animate the layout height over 700 ms with
 * ResizeAnimation or change it at once. The target height for show comes from setHeight, and an
 * animated hide heads toward 0. Both read the layout params, so the panel must already sit in a
 * parent before either is called.
 */
package uk.co.sysatro.picjoker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.animation.ResizeAnimation;

public class FlipPanel extends RelativeLayout {
    /**
     * Expanded height used by show and put back by hide(false); it stays 0 until setHeight is
     * called, and until then show expands to nothing.
     */
    private int height;

    private OnFlipHorizontalListener onFlipHorizontalListener;
    private OnFlipVerticalListener onFlipVerticalListener;

    public FlipPanel(Context context) {
        super(context);
        onCreate();
    }

    public FlipPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public FlipPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    private void onCreate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.flip_panel, this);

        findViewById(R.id.flip_horizontal).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the click does nothing.
                if(onFlipHorizontalListener != null) {
                    onFlipHorizontalListener.onFlipHorizontal();
                }
            }
        });

        findViewById(R.id.flip_vertical).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onFlipVerticalListener != null) {
                    onFlipVerticalListener.onFlipVertical();
                }
            }
        });
    }

    public void show(boolean anim) {
        setVisibility(View.VISIBLE);

        if(anim) {
            // Grows from the present layout height to the stored height, passing the present width
            // for both ends; after an animated hide the present height is 0, so the panel grows
            // from 0.
            ResizeAnimation resizeAnimation = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, height, getLayoutParams().width);
            resizeAnimation.setDuration(700);
            startAnimation(resizeAnimation);
        } else {
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    public void hide(boolean anim) {
        if(anim) {
            // Shrinks to 0 while still visible; the view becomes GONE only in onAnimationEnd, so
            // the collapse stays on screen.
            ResizeAnimation resizeAnimation = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, 0, getLayoutParams().width);
            resizeAnimation.setDuration(700);
            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(resizeAnimation);
        } else {
            // Without animation the height is put back to the stored value while the view is GONE,
            // so a later show(true) starts from that value and shows no growth.
            setVisibility(View.GONE);
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    /**
     * Must be called before show; it does not resize the panel by itself.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public interface OnFlipHorizontalListener {
        public void onFlipHorizontal();
    }

    public interface OnFlipVerticalListener {
        public void onFlipVertical();
    }

    public OnFlipHorizontalListener getOnFlipHorizontalListener() {
        return onFlipHorizontalListener;
    }

    public void setOnFlipHorizontalListener(OnFlipHorizontalListener onFlipHorizontalListener) {
        this.onFlipHorizontalListener = onFlipHorizontalListener;
    }

    public OnFlipVerticalListener getOnFlipVerticalListener() {
        return onFlipVerticalListener;
    }

    public void setOnFlipVerticalListener(OnFlipVerticalListener onFlipVerticalListener) {
        this.onFlipVerticalListener = onFlipVerticalListener;
    }
}
