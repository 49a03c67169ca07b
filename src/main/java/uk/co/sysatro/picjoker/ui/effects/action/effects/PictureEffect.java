/*
 * Base for effects that blend a bundled drawable into the photo. It keeps the context, resource id
 * and scale mode, and holds the overlay filter that each subclass builds on first use and caches
 * in bFilter.
 */
package uk.co.sysatro.picjoker.ui.effects.action.effects;

import android.content.Context;

import uk.co.sysatro.picjoker.ui.effects.action.Actions;
import uk.co.sysatro.picjoker.ui.effects.filters.BitmapFilter;

public abstract class PictureEffect extends Actions.Effect {


	protected Context context;
	protected int resourceId;
	protected BitmapFilter bFilter;
	protected BitmapFilter.Scale scale = BitmapFilter.Scale.SCALE_CENTER_OVERFLOW;

	protected PictureEffect(Context context, int resourceId, String name,
			String galleryName) {
		super(context, galleryName);
		this.context = context;
		this.resourceId = resourceId;
		this.name = name;
	}

	@Override
	protected void init(Context context) {

	}

	public void setScale(BitmapFilter.Scale scale) {
		this.scale = scale;
	}
}
