/*
 * Base for transformations performed by a remote service; the picture count and service address
 * are read from XML attributes picture-count and service-url.
 */
package uk.co.sysatro.picjoker.imageprocessing.online;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import uk.co.sysatro.picjoker.imageprocessing.Transformation;

public abstract class OnlineTransformation implements Transformation {
	@XStreamAlias("picture-count")
	@XStreamAsAttribute
	private int picCount;
	
	@XStreamAlias("service-url")
	@XStreamAsAttribute
	protected String serviceUrl;
}
