/*
 * Manages a plain text banner inside the activity's advert container. The banner is built once;
 * show() attaches it and reveals the container, and hide() detaches it and collapses the
 * container.
 */
package uk.co.sysatro.picjoker.billing;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.sysatro.picjoker.R;

/**
 * The free build's banner, shown in the activity's R.id.advert container (plain banner, no ad network).
 */
public class Advert {
	private final ViewGroup container;
	private final TextView banner;

	public Advert(Activity activity) {
		container = (ViewGroup) activity.findViewById(R.id.advert);
		banner = new TextView(activity);
		banner.setText("Advert");
		banner.setGravity(Gravity.CENTER);
	}

	public void show() {
		// A view that already has a parent cannot be added again, so a repeated show() skips the
		// add.
		if (banner.getParent() == null)
			container.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		container.setVisibility(View.VISIBLE);
	}

	public void hide() {
		// Detaching here is what lets the next show() add the banner again.
		container.removeView(banner);
		container.setVisibility(View.GONE);
	}
}
