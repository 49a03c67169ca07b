package uk.co.sysatro.picjoker.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows the view's layout height from 0 to height (show) or shrinks it from height to 0.
 */
public class HideShowAnim extends Animation {
	private View view;
	private int height;
	private boolean show;

	public HideShowAnim(View v, int height, boolean show) {
		this.view = v;
		this.height = height;
		this.show = show;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float part = show ? interpolatedTime : 1 - interpolatedTime;
		view.getLayoutParams().height = (int) (height * part);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
