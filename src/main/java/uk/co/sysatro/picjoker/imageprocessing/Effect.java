/*
 * Parses an offline transformation from XML once, then applies it to source images with the
 * provider given at construction.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import java.io.InputStream;
import java.util.List;

public class Effect {

	private OfflineTransformation transformation;
	private ResourceProvider resourceProvider;
	
	public Effect(InputStream inputStream, XmlParser effectParser, ResourceProvider resourceProvider) {
		this.resourceProvider = resourceProvider;
		// The parsed root must be an OfflineTransformation, or the cast throws ClassCastException.
		transformation = (OfflineTransformation) (effectParser.parseXML(inputStream));
	}
	
	public void apply(List<String> sources, String dst) {
		transformation.apply(sources, dst, resourceProvider);
	}

}
