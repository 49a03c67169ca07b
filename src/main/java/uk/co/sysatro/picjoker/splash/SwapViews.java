/*
 * Runs the second half of a logo flip. It hides the logo that just turned edge-on, shows the other
 * one, and turns that one back to flat over 500 ms, slowing as it goes. When mIsFirstView is true,
 * image1 is hidden and image2 turns in from -90 degrees. Otherwise image2 is hidden and image1
 * turns in from 90 degrees. The callback is attached to this animation, so the caller hears when
 * the whole flip is done.
 */
package uk.co.sysatro.picjoker.splash;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

// Swaps the two images and flips the newly shown one back into view
public final class SwapViews implements Runnable {

    private boolean mIsFirstView;
    ImageView image1;
    ImageView image2;
    private Animation.AnimationListener callback;

    public SwapViews(boolean isFirstView, ImageView image1, ImageView image2, Animation.AnimationListener callback) {
        mIsFirstView = isFirstView;
        this.image1 = image1;
        this.image2 = image2;
        this.callback = callback;
    }

    public void run() {
        // The pivot comes from image1 in both branches, matching applyFlip, which also measures
        // logo1.
        final float centerX = image1.getWidth() / 2.0f;
        final float centerY = image1.getHeight() / 2.0f;
        Flip3dAnimation rotation;

        if (mIsFirstView) {
            image1.setVisibility(View.GONE);
            image2.setVisibility(View.VISIBLE);
            image2.requestFocus();

            rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
        } else {
            image2.setVisibility(View.GONE);
            image1.setVisibility(View.VISIBLE);
            image1.requestFocus();


            rotation = new Flip3dAnimation(90, 0, centerX, centerY);
        }

        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());
        rotation.setAnimationListener(callback);

        if (mIsFirstView) {
            image2.startAnimation(rotation);
        } else {
            image1.startAnimation(rotation);
        }
    }
}
