/*
 * Pairs a gallery name with a numeric id.
 */
package uk.co.sysatro.picjoker.ui.effects.action;

public class GalleryData {

    public String name;
    public int id;

    public GalleryData(String name, int id) {
        this.name = name;
        this.id = id;
    }


}
