/*
 * Callback contract for reporting how far a scale or move request went past its limit.
 */
package uk.co.sysatro.picjoker.ui.math.restriction;

import uk.co.sysatro.picjoker.ui.drawing.CropDrawer;

public interface RestrictionExceeding {
    public void scaleExceeding(float distance, CropDrawer activeDrawer);
    public void dxExceeding(float distance);
    public void dyExceeding(float distance);
}
