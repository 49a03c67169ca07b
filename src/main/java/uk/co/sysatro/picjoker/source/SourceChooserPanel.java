/*
 * A RelativeLayout that inflates the source buttons and, on first init, adds the Facebook, camera
 * and gallery fragments. Their pre-click checks go through a delegating listener to whatever
 * listener was last set from outside. The panel can expand to the height it captured in init, or
 * collapse to nothing, with or without a HideShowAnim. init must run after construction, because
 * show(false) depends on the height it stores.
 */
package uk.co.sysatro.picjoker.source;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.sysatro.picjoker.ButtonFragment;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.animation.HideShowAnim;

/*
 * Provides a panel that will enable user to pick a source picture. It consists 
 * of a set of {@link ButtonFragment}s.
 */
public class SourceChooserPanel extends RelativeLayout {

	/**
	 * Captured in init from the panel's layout params, and restored by show(false).
	 */
	private int height;
	private ButtonFragment.OnPreClickListener onPreClickListener;
	private SourceListener sourceListener;
	
	/**
	 * Delegates to the current outer listener, so it can be set or replaced after the fragments
	 * exist. With no outer listener it returns false.
	 */
	private ButtonFragment.OnPreClickListener generalOnPreClickListener = new ButtonFragment.OnPreClickListener() {
		@Override
		public boolean onPreClick() {
			return onPreClickListener != null ? onPreClickListener.onPreClick() : false;
		}
	};
	
	private SourceListener generalSourceListener = new SourceListener() {
		@Override
		public void onReceiveImage(String path, String sourceName) {
			if (sourceListener != null) {
				sourceListener.onReceiveImage(path, sourceName);
			}
		}
	};
	
	public SourceChooserPanel(Context context) {
		super(context);
	}
	
	public SourceChooserPanel(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	    
    public SourceChooserPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(FragmentManager fragmentManager, Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// When a root is given, inflate returns that root, so the height read next is this panel's
		// own layout height. The panel must already have layout params.
		View view = inflater.inflate(R.layout.source_panel, this);
		//store layout height for easy expanding/collapsing
		height = view.getLayoutParams().height;
		
		// On restore the fragment manager brings back the earlier fragments, so they are not added
		// a second time.
		if (savedInstanceState == null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			for (ButtonFragment fragment : getButtonFragments()) {
				fragment.setOnPreClickListener(generalOnPreClickListener);
				ft.add(fragment, fragment.getFragmentTag());
			}
			ft.commit();			
		}
	}
	
	/**
	 * These fragments have no listener yet. init attaches the delegating one.
	 */
	protected List<ButtonFragment> getButtonFragments() {
		List<ButtonFragment> all = new ArrayList<ButtonFragment>();		
		PhotoSource fBooSrc = FacebookSource.newInstance(R.id.facebook_button);
		all.add(fBooSrc);
		PhotoSource cameraSrc = CameraSource.newInstance(R.id.camera_button);
		all.add(cameraSrc);		
		PhotoSource gallerySrc = GallerySource.newInstance(R.id.folder_button);
		all.add(gallerySrc);
		return all;
	}
	
	public SourceListener getSourceListener() {
		return sourceListener;
	}

	public void setSourceListener(SourceListener sourceListener) {
		this.sourceListener = sourceListener;
	}

	/**
	 * Shows a panel.
	 * @param animate
	 */
	public void show(boolean animate) {
		
		setVisibility(View.VISIBLE);
		if (animate) {
			//animate->expand to preset height
			HideShowAnim a = new HideShowAnim(this, getLayoutParams().height, true);
			a.setDuration(700);
			startAnimation(a);
		} else {
			//just re-set height
			getLayoutParams().height = height;
			requestLayout();
		}
        
	}
	
	public void hide(boolean animate) {
		if (animate) {
			// The same animation with false collapses from the current height.
			HideShowAnim a = new HideShowAnim(this, getLayoutParams().height, false);
			a.setDuration(700);
			a.setAnimationListener(new Animation.AnimationListener() {	
				@Override
				public void onAnimationStart(Animation animation) {
					// nothing
				}				
				@Override
				public void onAnimationRepeat(Animation animation) {
					// Nothing
				}				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The panel becomes GONE only once the animation ends, so the collapse stays
					// visible while it runs.
					SourceChooserPanel.this.setVisibility(GONE);
				}
			});
			startAnimation(a);
			
		} else {
            // just set height
            setVisibility(GONE);
            // Leaves the height at 0. show(false) later restores the stored height.
            getLayoutParams().height = 0;
            requestLayout();
		}
	}
	
	/**
	 * Sets a listener that will be fired before any button click.
	 */
	public void setOnPreClickListener(ButtonFragment.OnPreClickListener l) {
		onPreClickListener = l;
	}
	
}
