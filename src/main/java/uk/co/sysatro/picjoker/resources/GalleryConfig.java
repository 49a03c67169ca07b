/*
 * Describes a gallery node in the resource tree: display name, icon, purchase identifier and
 * versions, plus lists of effect and sub-gallery entries. Those entries are Versioned name/version
 * pairs read through VersionedConverted, not full configs. The parent may be any Resource, so a
 * gallery can sit under a group or another gallery, and getPath follows that link. Parcelling
 * writes the lists, strings and parent chain in one fixed order that CREATOR mirrors.
 */
package uk.co.sysatro.picjoker.resources;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;

@XStreamAlias("gallery-config")
public class GalleryConfig implements Resource {

    @XStreamAlias("purchase")
    @XStreamAsAttribute
    private String purchase;

    @XStreamAlias("display-name")
    @XStreamAsAttribute
    private String displayName;

    @XStreamAlias("icon")
    @XStreamAsAttribute
    private String icon;

    @XStreamOmitField
    private Resource parent;

    @XStreamConverter(VersionedConverted.class)
    @XStreamImplicit(itemFieldName = "effect")
    private ArrayList<Versioned> effects = new ArrayList<Versioned>();

    @XStreamConverter(VersionedConverted.class)
    @XStreamImplicit(itemFieldName = "sub-gallery")
    private ArrayList<Versioned> subGalleries = new ArrayList<Versioned>();

    @XStreamAsAttribute
    @XStreamAlias("version")
    private int version;

    @XStreamAlias("upper-level-version")
    @XStreamAsAttribute
    private int upperLevelVersion;

    private String name;

    public Resource getParent() {
        return parent;
    }

    public void setParent(Resource parent) {
        this.parent = parent;
    }

    public String getPath() {
        // Same recursive path rule as the other resources: the parent's path, a slash, then this
        // name; a gallery with no parent returns just its name.
        return (getParent() == null) ? getName() : getParent().getPath() + '/' + getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPurchase() {
        return purchase;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList<Versioned> getEffects() {
        return effects;
    }

    public ArrayList<Versioned> getSubGalleries() {
        return subGalleries;
    }

    public String getIcon() {
        return icon;
    }

    public int getVersion() {
        return version;
    }

    public int getUpperLevelVersion() {
        return upperLevelVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The two lists go first and must be read back first, in the same order, by
        // createFromParcel.
        parcel.writeList(effects);
        parcel.writeList(subGalleries);
        parcel.writeString(name);
        parcel.writeString(displayName);
        parcel.writeString(purchase);
        parcel.writeParcelable(parent, i);
    }

    public static final Creator<GalleryConfig> CREATOR = new Creator<GalleryConfig>() {

        @Override
        public GalleryConfig createFromParcel(Parcel parcel) {
            GalleryConfig value = new GalleryConfig();
            // A fresh list is assigned before each readList because readList appends into the list
            // it is given.
            value.effects = new ArrayList<Versioned>();
            parcel.readList(value.effects, Versioned.class.getClassLoader());
            value.subGalleries = new ArrayList<Versioned>();
            parcel.readList(value.subGalleries, Versioned.class.getClassLoader());
            value.name = parcel.readString();
            value.displayName = parcel.readString();
            value.purchase = parcel.readString();
            // Restores the parent as a new object through its own CREATOR, so the ancestor chain
            // is copied rather than shared.
            value.parent = parcel.readParcelable(getClass().getClassLoader());
            return value;
        }

        @Override
        public GalleryConfig[] newArray(int size) {
            return new GalleryConfig[size];
        }
    };

    public void setUpperLevelVersion(int upperLevelVersion) {
        this.upperLevelVersion = upperLevelVersion;
    }
}
