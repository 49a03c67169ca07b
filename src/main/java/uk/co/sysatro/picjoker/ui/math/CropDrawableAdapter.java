/*
 * Base drawable for a crop rectangle. It sizes an initial rectangle from an image file's bounds
 * and decides which corner or edge a touch lands on. It then moves or scales the rectangle while
 * keeping it inside the wrapper region and at least a minimum side length. checkTouch sets both
 * the touch zone and that minimum, so it should precede the move methods and scaleForCorner, which
 * read them. After each edge move the rectangle is mapped back into the original region in
 * unscaled coordinates.
 */
package uk.co.sysatro.picjoker.ui.math;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

import uk.co.sysatro.picjoker.ui.drawing.Drawable;
import uk.co.sysatro.picjoker.ui.math.restriction.CropRestriction;

public abstract class CropDrawableAdapter extends Drawable {

	/**
	 * Zone chosen by checkTouch or setTouchZone, which decides how scaleForCorner behaves.
	 */
	protected TouchZone tz;
	private static final int CROP_TOUCH_ERROR = 10;
	/**
	 * Drives the touch sizes: 15 gives a minimum side of (15+5)*6 = 120 and a touch tolerance of
	 * 15*1.5+5 = 27.5.
	 */
	protected int iconRadius = 15;
	private float minDistance;
	/**
	 * Nothing here reassigns it, so corner zones stay centred exactly on the corners.
	 */
	private int iconOffset = 0;
	private boolean flexable = false;

	public void setFlexable(boolean flexable) {
		this.flexable = flexable;
	}

	protected CropDrawableAdapter(){
		this.restrictions = new CropRestriction(this);	
	}
	

	/**
	 * Builds a display-proportioned rectangle scaled by scaleFactor and centres it on the image's
	 * centre. The result becomes both the original region and the current rect, at scale 1.
	 */
	private void scaleOriginal(float scaleFactor, float w, float h, BitmapFactory.Options op) {
		setOriginalRegion(new RectF(0, 0, w * scaleFactor, h * scaleFactor));
		getOriginal().offset(op.outWidth * 1.0f / 2.0f - getOriginal().centerX(),
				(op.outHeight * 1.0f) / 2.0f - getOriginal().centerY());
		setRect(new RectF(this.getOriginal()));
		setScale(1.0f);
	}

	public CropDrawableAdapter(int display_width, int display_height, String path) {
		
		this.path = path;
		this.restrictions = new CropRestriction(this);	
		
		final BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		// With inJustDecodeBounds only the image dimensions are read into op, and no bitmap is
		// allocated.
		BitmapFactory.decodeFile(path, op);

		float wRatio = op.outWidth * 1.0f / display_width;
		float hRatio = op.outHeight * 1.0f / display_height;
		// The smaller ratio keeps the display-shaped box inside the image. A 2000x1000 image on a
		// 1000x800 display gives ratios 2 and 1.25, so the box is 1250x1000, offset to (375, 0,
		// 1625, 1000).
		scaleOriginal(Math.min(hRatio, wRatio), display_width, display_height, op);

	}
	
	private String path;

	@Override
	public void setViewScale(float viewScale, boolean flipCenter) {
		super.setViewScale(viewScale, flipCenter);
		// A factor just below 1 and a zero move change nothing visible, but they run the region
		// back through scaleRegion and moveRegion at the new view scale.
		scaleRegion(0.999999f, false);
		moveRegion(0, 0);
	}

	public void scaleVertical(float factor) {
		RectF rect = getRect();
		// Growth is split evenly above and below: height 200 with factor 1.5 adds 50 to each side.
		float add = (rect.height() * factor - rect.height()) / 2;
		setRect(new RectF(rect.left, rect.top - add, rect.right, rect.bottom + add));
		// Zero moves on top and left re-apply the minimum-size and wrapper clamps to the stretched
		// rect.
		moveTop(0);
		moveLeft(0);
		scaleRegion(1.0f, false);
		moveRegion(0, 0);
	}

	public void checkTouch(float eventX, float eventY) {
		// Minimum side length later enforced by the four move methods.
		minDistance = (iconRadius + 5) * 6;
		float touchError = iconRadius * 1.5f + 5;
		RectF r = getRect();
		// top left
		RectF rect = touchZoneBuilder(r.left, r.top, touchError);
		// Corners are tested before edges, so a touch near a corner picks the corner even though
		// the edge bands overlap it.
		rect.offset(-iconOffset, -iconOffset);

		if (rect.contains(eventX, eventY)) {
			this.tz = TouchZone.TOP_LEFT;
		} else {
			// top right
			rect = touchZoneBuilder(r.right, r.top, touchError);
			rect.offset(iconOffset, -iconOffset);
			if (rect.contains(eventX, eventY)) {
				this.tz = TouchZone.TOP_RIGHT;
			} else {
				// bottom right
				rect = touchZoneBuilder(r.right, r.bottom, touchError);
				rect.offset(iconOffset, iconOffset);
				if (rect.contains(eventX, eventY)) {
					this.tz = TouchZone.BOTTOM_RIGHT;
				} else {
					// bottom left
					rect = touchZoneBuilder(r.left, r.bottom, touchError);
					rect.offset(-iconOffset, iconOffset);
					if (rect.contains(eventX, eventY)) {
						this.tz = TouchZone.BOTTOM_LEFT;
					} else {
						// top
						if (new RectF(r.left, r.top - (touchError), r.right, r.top + (touchError)).contains(eventX,
								eventY))
							this.tz = TouchZone.TOP;
						else {
							// bottom
							if (new RectF(r.left, r.bottom - touchError, r.right, r.bottom + touchError).contains(
									eventX, eventY))
								this.tz = TouchZone.BOTTOM;
							else {
								// left
								if (new RectF(r.left - touchError, r.top, r.left + touchError, r.bottom).contains(eventX,
										eventY))
									this.tz = TouchZone.LEFT;
								else {
									// right
									if (new RectF(r.right - touchError, r.top, r.right + touchError, r.bottom).contains(
											eventX, eventY))
										this.tz = TouchZone.RIGHT;
									else
										this.tz = TouchZone.NOT_CONTAINS;
								}

							}
						}
					}
				}
			}
		}

	}

	public enum TouchZone {
		NOT_CONTAINS, TOP, LEFT, RIGHT, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT
	}

	public TouchZone getTouch() {
		return tz;
	}

	private RectF touchZoneBuilder(float cX, float cY, float touchRadius) {
		return new RectF(cX - touchRadius, cY - touchRadius, cX + touchRadius, cY + touchRadius);
	}

	// move right
	public void moveRight(float dX) {
		// The minimum width is enforced first, then the right edge is clamped to the wrapper. A
		// drag can therefore end below minDistance wide when the wrapper edge is close.
		if (getRect().right + dX < getRect().left + minDistance)
			getRect().right = getRect().left + minDistance;
		else
			getRect().right += dX;
		if (getRect().right > wrapperRegion.right) {
			getRect().right = wrapperRegion.right;
		}
		updateCropOriginalRegion();
	}

	// move left
	public void moveLeft(float dX) {
		if (getRect().left + dX > getRect().right - minDistance)
			getRect().left = getRect().right - minDistance;
		else
			getRect().left += dX;
		if (getRect().left < wrapperRegion.left) {
			getRect().left = wrapperRegion.left;
		}
		updateCropOriginalRegion();
	}

	// move bottom
	public void moveBottom(float dY) {
		if (getRect().bottom + dY < getRect().top + minDistance)
			getRect().bottom = getRect().top + minDistance;
		else
			getRect().bottom += dY;
		if (getRect().bottom > wrapperRegion.bottom) {
			getRect().bottom = wrapperRegion.bottom;
		}
		updateCropOriginalRegion();
	}

	// move top
	public void moveTop(float dY) {
		if (getRect().top + dY > getRect().bottom - minDistance)
			getRect().top = getRect().bottom - minDistance;
		else
			getRect().top += dY;
		if (getRect().top < wrapperRegion.top) {
			getRect().top = wrapperRegion.top;
		}
		updateCropOriginalRegion();
	}

	public void setTouchZone(TouchZone t) {
		this.tz = t;
	}

	public float scaleForCorner(float factor) {
		// Only the four edge zones count as edges. Corners and NOT_CONTAINS fall through to
		// scaling.
		boolean indicator = ((this.tz == TouchZone.TOP) | (this.tz == TouchZone.BOTTOM) | (this.tz == TouchZone.LEFT) | this.tz == TouchZone.RIGHT);
		// Taken before scaling, as the reference for the shift that follows.
		RectF r = getRect();
		// edges are not scaled, only corners
		if (indicator) // indicator - means that there is edge
			return 1.0f;
		else {
			// The square root damps the gesture: a factor of 1.21 becomes 1.1.
			factor = (float) Math.sqrt(factor);
			float result = scaleRegion(factor, false);

			// A shrink attempt at the minimum scale reports no change.
			if ((result < 1.0f) & (getScale() == minScale)) {
				return 1.0f;

			} else

				// keep the corner opposite to the touched one in place
				switch (this.tz) {
				case BOTTOM_RIGHT:
					moveRegion(r.left - getRect().left, r.top - getRect().top);
					break;
				case BOTTOM_LEFT:
					moveRegion(getRect().left - r.left, (getRect().bottom) - r.bottom);
					break;
				case TOP_LEFT:
					moveRegion(r.right - getRect().right, (r.bottom) - (getRect().bottom));
					break;
				case TOP_RIGHT:
					moveRegion(r.left - getRect().left, (getRect().top) - r.top);
					break;
				} // switch
			// Returns the factor reported by scaleRegion, not the requested one.
			return result;
		}
	}

	private void updateCropOriginalRegion() {
		RectF r = new RectF(this.getRect());
		r.offset(-wrapperRegion.left, -wrapperRegion.top);
		// Converts to unscaled, wrapper-relative coordinates. With the wrapper at (50, 20) and
		// viewScale 2, the rect (150, 120, 350, 320) becomes (50, 50, 150, 150).
		setOriginalRegion(new RectF(r.left / viewScale, r.top / viewScale, r.right / viewScale, r.bottom / viewScale));

	}

	@Override
	public void setWrapperRegion(RectF wrapperRegion) {
		super.setWrapperRegion(wrapperRegion);

	}
}
