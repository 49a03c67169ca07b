/*
 * Sets up an XmlParser for resource XML: registers the effect, gallery, group, group-list,
 * application and Versioned classes, then the converter that reads Versioned entries.
 */
package uk.co.sysatro.picjoker.resources;

import uk.co.sysatro.picjoker.imageprocessing.XmlParser;

public class ResourceParser extends XmlParser {

    public ResourceParser() {
        addEntityClass(EffectConfig.class);
        addEntityClass(GalleryConfig.class);
        addEntityClass(GroupConfig.class);
        addEntityClass(GroupList.class);
        addEntityClass(AppConfig.class);
        addEntityClass(Versioned.class);

        registerConverter(new VersionedConverted());
    }

}
