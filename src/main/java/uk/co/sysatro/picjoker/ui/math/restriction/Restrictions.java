/*
 * Base for limiting a DrawRegion's scale and moves: subclasses turn a requested factor or delta
 * into the allowed one.
 */
package uk.co.sysatro.picjoker.ui.math.restriction;

import uk.co.sysatro.picjoker.ui.math.DrawRegion;

public abstract class Restrictions {
	protected DrawRegion region;
	
	public Restrictions(DrawRegion region) {
		this.region = region;
	}
	
	/**
	 * Keeps the cumulative scale in range. With regionScale 2, max 3 and a request of 2, the
	 * product 4 exceeds 3, so the factor becomes 1.5.
	 */
	public float getCorrectScale(float scale, float regionScale, float minScale, float maxScale)
	{
		if (regionScale * scale > maxScale)
	         scale = maxScale / regionScale;
	      else if(regionScale * scale < minScale)
	         scale = minScale / regionScale;
		return scale;
	}

	public abstract float getScale(float scale);
	public abstract float getDx(float dx);
	public abstract float getDy(float dy);
}
