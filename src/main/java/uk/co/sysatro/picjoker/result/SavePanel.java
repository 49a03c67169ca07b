/*
 * Provides the save area of the result screen: a layout with a continue button and a set of save
 * or share button fragments for the result picture. init has to be called before anything else,
 * because the constructors inflate nothing. It stores the picture path and adds the fragments from
 * getButtonFragments in one transaction. It also hooks the continue button to the
 * OnContinueListener and gives the button a press animation.
 */
package uk.co.sysatro.picjoker.result;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.sysatro.picjoker.ButtonFragment;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.result.save.FacebookSaver;
import uk.co.sysatro.picjoker.result.save.MemorySaver;
import uk.co.sysatro.picjoker.result.save.ResultSaver;
import uk.co.sysatro.picjoker.result.save.ShareButton;

public class SavePanel extends RelativeLayout {

	private OnContinueListener onContinueListener;
	
	private String resultPicturePath;
	
	/**
	 * Called when the continue button is clicked. With no listener set, the click does nothing.
	 */
	public interface OnContinueListener {
		void onContinue();
	}
	
	public SavePanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SavePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SavePanel(Context context) {
		super(context);
	}
	
	public void init(FragmentManager fragmentManager, String pictureProcessed) {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.save_panel, this);
		
		// Set before the loop, because getButtonFragments parses this path.
		this.resultPicturePath = pictureProcessed;
		FragmentTransaction ft = fragmentManager.beginTransaction();

		// Added without a container, each under its own fragment tag, unless a recreated activity
		// has it back already.
		for (ButtonFragment buttonFragment : getButtonFragments()) {
			if (fragmentManager.findFragmentByTag(buttonFragment.getFragmentTag()) == null) {
				ft.add(buttonFragment, buttonFragment.getFragmentTag());
			}
		}
		ft.commit();
		
		View continueButton = findViewById(R.id.continue_button);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onContinueListener != null) {
					onContinueListener.onContinue();
				}
			}
		});
		continueButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press grows the button to 1.2x about its centre over 250 ms. fillAfter holds
				// that size until release or cancel animates it back.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, v.getWidth() / 2, v.getHeight() / 2);
					scaleAnimation.setDuration(250);
					scaleAnimation.setFillAfter(true);
					v.startAnimation(scaleAnimation);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					ScaleAnimation scaleAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f, v.getWidth() / 2, v.getHeight() / 2);
					scaleAnimation.setDuration(250);
					v.startAnimation(scaleAnimation);
				}
				// Returning false lets the click listener still receive the tap.
				return false;
			}
		});
	}

	/**
	 * Constructs set of buttons with different saving option. Override it to change behavior
	 */
	protected List<ButtonFragment> getButtonFragments() {
		final List<ButtonFragment> result = new ArrayList<ButtonFragment>();
		// One Uri built from the stored path is shared by all three buttons. Each factory also
		// receives its own R.id value, added in the order memory, Facebook, share.
		final Uri imageUri = Uri.parse(resultPicturePath);
		final ResultSaver memorySaver = MemorySaver.newInstance(R.id.memory_save_button, imageUri);
		result.add(memorySaver);
		
		final ResultSaver facebookSaver = FacebookSaver.newInstance(R.id.facebook_save_button, imageUri);
		result.add(facebookSaver);
		
		final ResultSaver shareButton = ShareButton.newInstance(R.id.share_button, imageUri);
		result.add(shareButton);
				
		return result;
	}

	public void setOnContinueListener(OnContinueListener onContinueListener) {
		this.onContinueListener = onContinueListener;
	}
}
