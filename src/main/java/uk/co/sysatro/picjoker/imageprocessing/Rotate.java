/*
 * Abstract filter carrying a rotation angle, read as a double XML attribute; subclasses perform
 * the turn.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public abstract class Rotate implements Filter {

	@XStreamAsAttribute
	private double angle;

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}
	
}
