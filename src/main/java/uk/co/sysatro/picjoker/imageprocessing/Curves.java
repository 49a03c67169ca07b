/*
 * Abstract filter holding a list of control points for each of the red, green and blue channels;
 * subclasses apply them.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

public abstract class Curves implements Filter {

	private List<Point> red,
		green,
		blue;

	public List<Point> getRed() {
		return red;
	}

	public void setRed(List<Point> red) {
		this.red = red;
	}

	public List<Point> getGreen() {
		return green;
	}

	public void setGreen(List<Point> green) {
		this.green = green;
	}

	public List<Point> getBlue() {
		return blue;
	}

	public void setBlue(List<Point> blue) {
		this.blue = blue;
	}

	
	/**
	 * Each point, written as a point element, maps an input level in to an output level out.
	 */
	@XStreamAlias("point")
	public static class Point {
		
		@XStreamAsAttribute
		public int in,
			out;
		
	}
}
