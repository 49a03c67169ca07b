/*
 * Resizes a view frame by frame by writing interpolated width and height into its layout
 * parameters. Both panels use it to grow and shrink their height.
 */
package uk.co.sysatro.picjoker.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes the view's layout size step by step from the given size to the target one.
 */
public class ResizeAnimation extends Animation {
	private View view;
	private int fromHeight, fromWidth, toHeight, toWidth;

	public ResizeAnimation(View v, int fromHeight, int fromWidth, int toHeight, int toWidth) {
		this.view = v;
		this.fromHeight = fromHeight;
		this.fromWidth = fromWidth;
		this.toHeight = toHeight;
		this.toWidth = toWidth;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// A linear blend: with fromHeight 0, toHeight 300 and interpolatedTime 0.5, the height
		// becomes 150. The cast truncates toward zero.
		params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		params.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
		// The new size only shows after a layout pass, so each frame asks for one.
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
