/*
 * Holds a crop rectangle as four int corners, start (X, Y) and end (X, Y), which XStream reads
 * from XML attributes. Concrete subclasses implement Filter to apply it.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Crop rectangle read from XML attributes; applying is left to subclasses.
 */
public abstract class Crop implements Filter {

	/**
	 * The annotation applies to all four fields in this one declaration, so each corner is an
	 * attribute rather than a child element.
	 */
	@XStreamAsAttribute
	private int startX,
		startY,
		endX,
		endY;

	public int getStartX() {
		return startX;
	}

	public void setStartX(int startX) {
		this.startX = startX;
	}

	public int getStartY() {
		return startY;
	}

	public void setStartY(int startY) {
		this.startY = startY;
	}

	public int getEndX() {
		return endX;
	}

	public void setEndX(int endX) {
		this.endX = endX;
	}

	public int getEndY() {
		return endY;
	}

	public void setEndY(int endY) {
		this.endY = endY;
	}

}
