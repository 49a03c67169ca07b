/*
 * Abstract filter carrying one integer value read from an XML attribute; subclasses apply it.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public abstract class Blur implements Filter {

	@XStreamAsAttribute
	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

}
