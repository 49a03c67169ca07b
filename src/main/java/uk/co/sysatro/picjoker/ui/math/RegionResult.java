/*
 * Value holder for a finished region: its rectangle, rotation angle and path, plus flags callers
 * may set; hasAlpha starts true.
 */
package uk.co.sysatro.picjoker.ui.math;

import android.graphics.Rect;

public class RegionResult {
    public String path;
    public Rect rect;
    public float angle;
    public boolean hasAlpha = true;
    public boolean pathChanged;

    public RegionResult(String path, Rect rect, float angle) {
        this.path = path;
        this.rect = rect;
        this.angle = angle;
    }
}
