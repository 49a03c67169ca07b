/*
 * XmlParser set up to read PicjokeTransformation entities from effect XML.
 */
package uk.co.sysatro.picjoker.imageprocessing;

import uk.co.sysatro.picjoker.imageprocessing.online.PicjokeTransformation;

public class AEffectParser extends XmlParser {

	public AEffectParser() {
		addEntityClass(PicjokeTransformation.class);
	}
	
}
