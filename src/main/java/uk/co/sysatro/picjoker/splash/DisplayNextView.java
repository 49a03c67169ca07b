/*
 * Listens for the end of the first half of a logo flip and then queues a SwapViews job on image1,
 * handing on which logo was showing and the listener for the second half. Start and repeat events
 * do nothing.
 */
package uk.co.sysatro.picjoker.splash;

import android.view.animation.Animation;
import android.widget.ImageView;

// This view listener sets up a new animation and kicks it off
public final class DisplayNextView implements Animation.AnimationListener {

    private boolean mIsFirstView;
    ImageView image1;
    ImageView image2;
    private Animation.AnimationListener callback;


    public DisplayNextView(boolean isFirstView, ImageView image1, ImageView image2, Animation.AnimationListener callback) {
        mIsFirstView = isFirstView;
        this.image1 = image1;
        this.image2 = image2;
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Posting queues the swap to run after this end callback has returned, instead of running
        // it inside the callback.
        image1.post(new SwapViews(mIsFirstView, image1, image2, callback));
    }

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
