package uk.co.sysatro.picjoker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Headless fragment that handles the clicks of one view of its activity: the one whose id is the
 * "button_id" argument.
 */
public abstract class ButtonFragment extends Fragment {
	public interface OnPreClickListener {
		/** true blocks the click. */
		boolean onPreClick();
	}

	private OnPreClickListener onPreClickListener;

	public abstract String getFragmentTag();

	protected abstract View.OnClickListener getOnClickListener();

	public void setOnPreClickListener(OnPreClickListener onPreClickListener) {
		this.onPreClickListener = onPreClickListener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// the activity's content view is set by now
		View button = getActivity().findViewById(getArguments().getInt("button_id"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onPreClickListener == null || !onPreClickListener.onPreClick()) {
					getOnClickListener().onClick(v);
				}
			}
		});
	}
}
