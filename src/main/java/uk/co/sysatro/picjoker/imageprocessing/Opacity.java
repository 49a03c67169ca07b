/*
 * Abstract filter carrying one double value from an XML attribute; subclasses decide how to apply
 * it.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public abstract class Opacity implements Filter {

	@XStreamAsAttribute
	private double value;

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

}
