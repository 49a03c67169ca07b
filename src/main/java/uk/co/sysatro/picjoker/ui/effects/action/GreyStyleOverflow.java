/*
 * Grey overlay effect named from Actions.names[6]. On Honeycomb or newer, it blends a half-scale
 * gray pass onto the image in OVERLAY mode; on older versions, it is marked unsupported and gets
 * no filters.
 */
package uk.co.sysatro.picjoker.ui.effects.action;

import android.content.Context;
import android.graphics.PorterDuff;

import uk.co.sysatro.picjoker.ui.effects.filters.ActionBitmapFilter;
import uk.co.sysatro.picjoker.ui.effects.filters.ColorFilter;

public class GreyStyleOverflow extends Actions.Effect{

    public GreyStyleOverflow(Context context, String galleryName) {
        super(context, galleryName);
    }

    @Override
    protected void init(Context context) {
        // Set before the branch below; when it is false, getAction refuses this effect.
        supports = Actions.checkVersion();
        name = Actions.names[6];

        if (supports) {
            Action action = new Action();
            action.setScale(0.5f);
            action.addFilter(ColorFilter.getGrayStyleFilter());
            addFilter(new ActionBitmapFilter(
                    PorterDuff.Mode.OVERLAY,
                    action)
            );

        }
    }
}
