/*
 * Describes a single effect: display name, purchase identifier, thumbnail and preview references,
 * offline and online transformation references, size and versions. Its attributes come from an
 * "effect-config" XML element, while name and parent are assigned through setName and setParent,
 * linking the effect under a GalleryConfig so getPath can walk up the tree. The object is also
 * Parcelable, flattening its fields and its whole parent chain in a fixed order that
 * createFromParcel reads back.
 */
package uk.co.sysatro.picjoker.resources;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

@XStreamAlias("effect-config")
public class EffectConfig implements Resource {

    @XStreamAlias("purchase")
    @XStreamAsAttribute
    private String purchase;

    @XStreamAlias("display-name")
    @XStreamAsAttribute
    private String displayName;

    @XStreamAlias("thumb")
    @XStreamAsAttribute
    private String thumb;

    @XStreamAlias("preview")
    @XStreamAsAttribute
    private String preview;

    @XStreamAlias("offline-transformation")
    @XStreamAsAttribute
    private String offlineConfig;

    @XStreamAlias("online-transformation")
    @XStreamAsAttribute
    private String onlineConfig;

    @XStreamAsAttribute
    @XStreamAlias("version")
    private int version;

    @XStreamAlias("upper-level-version")
    @XStreamAsAttribute
    private int upperLevelVersion;

    @XStreamAsAttribute
    @XStreamAlias("width")
    private int width;

    @XStreamAsAttribute
    @XStreamAlias("height")
    private int height;

    @XStreamOmitField
    private GalleryConfig parent;

    private String name;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Resource getParent() {
        return parent;
    }

    public void setParent(GalleryConfig parent) {
        this.parent = parent;
    }

    protected void setThumb(String thumb) {
        this.thumb = thumb;
    }

    protected void setPreview(String preview) {
        this.preview = preview;
    }

    public String getPath() {
        // Joins ancestor names with '/', recursing through getParent until it reaches a node
        // without a parent. Example: effect "sepia" under gallery "retro" under group "photo"
        // under the GroupList gives "groups/photo/retro/sepia".
        return (getParent() == null) ? getName() : getParent().getPath() + '/' + getName();
    }

    public String getPurchase() {
        return purchase;
    }

    public String getThumb() {
        return thumb;
    }

    public String getPreview() {
        return preview;
    }

    public String getOfflineConfig() {
        return offlineConfig;
    }

    public String getOnlineConfig() {
        return onlineConfig;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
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
        // Write order must match the read order in createFromParcel exactly; Parcel stores values
        // by position, so adding or reordering a field here without the same change there shifts
        // every later value.
        parcel.writeString(name);
        parcel.writeString(purchase);
        parcel.writeString(thumb);
        parcel.writeString(preview);
        parcel.writeString(offlineConfig);
        parcel.writeString(onlineConfig);
        parcel.writeInt(width);
        parcel.writeInt(height);
        // Writes the parent through its own writeToParcel, which in turn writes its parent, so the
        // whole ancestor chain travels with each effect.
        parcel.writeParcelable(parent, i);
    }

    public static final Creator<EffectConfig> CREATOR = new Creator<EffectConfig>() {

        @Override
        public EffectConfig createFromParcel(Parcel parcel) {
            EffectConfig value = new EffectConfig();
            value.name = parcel.readString();
            value.purchase = parcel.readString();
            value.thumb = parcel.readString();
            value.preview = parcel.readString();
            value.offlineConfig = parcel.readString();
            value.onlineConfig = parcel.readString();
            value.width = parcel.readInt();
            value.height = parcel.readInt();
            // The parent comes back as a new GalleryConfig, so two effects restored from separate
            // parcels no longer share one parent object.
            value.parent = parcel.readParcelable(getClass().getClassLoader());
            return value;
        }

        @Override
        public EffectConfig[] newArray(int size) {
            return new EffectConfig[size];
        }
    };

    public void setPurchase(String purchase) {
        this.purchase = purchase;
    }

    public void setUpperLevelVersion(int upperLevelVersion) {
        this.upperLevelVersion = upperLevelVersion;
    }
}
