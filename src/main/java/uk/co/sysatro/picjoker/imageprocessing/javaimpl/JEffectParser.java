/*
 * XML parser preset with the aliases and type permissions of the javaimpl filter classes, JLayer
 * and OfflineTransformation. Each is registered through addEntityClass in the constructor, so a
 * new instance can parse such documents at once.
 */
package uk.co.sysatro.picjoker.imageprocessing.javaimpl;

import uk.co.sysatro.picjoker.imageprocessing.OfflineTransformation;
import uk.co.sysatro.picjoker.imageprocessing.XmlParser;

public class JEffectParser extends XmlParser {
    public JEffectParser() {
        super();
        addEntityClass(JGrayScale.class);
        addEntityClass(JBlur.class);
        addEntityClass(JEdges.class);
        addEntityClass(JCrop.class);
        addEntityClass(JLayer.class);
        addEntityClass(JResize.class);
        addEntityClass(JRotate.class);
        addEntityClass(JSepia.class);
        addEntityClass(JWarp.class);
        addEntityClass(JOpacity.class);
        addEntityClass(OfflineTransformation.class);

    }
}
