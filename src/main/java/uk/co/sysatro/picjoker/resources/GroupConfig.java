/*
 * Describes a group node: display name, icon, example and example-press references, a workflow
 * label and versions, plus a list of gallery entries as Versioned name/version pairs. Its parent
 * is a GroupList, so a group's path is the list name followed by the group name. Like the other
 * resources it is Parcelable, writing its fields and parent in a fixed order that CREATOR reads
 * back.
 */
package uk.co.sysatro.picjoker.resources;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;

@XStreamAlias("group-config")
public class GroupConfig implements Resource {

    /**
     * The workflow field keeps the raw attribute text; nothing in this class converts it to one of
     * these constants.
     */
    public enum Workflow {
        decorate,
        montage,
        correction,
        crop,
        filters,
        empty
    }

    @XStreamAlias("display-name")
    @XStreamAsAttribute
    private String displayName;

    @XStreamImplicit(itemFieldName = "gallery")
    private ArrayList<Versioned> galleries = new ArrayList<Versioned>();

    @XStreamAlias("icon")
    @XStreamAsAttribute
    private String icon;

    @XStreamAlias("upper-level-version")
    @XStreamAsAttribute
    private int upperLevelVersion;

    @XStreamAlias("version")
    @XStreamAsAttribute
    private int version;

    @XStreamAlias("example")
    @XStreamAsAttribute
    private String example;

    @XStreamAlias("example-press")
    @XStreamAsAttribute
    private String examplePress;

    @XStreamAlias("workflow")
    @XStreamAsAttribute
    private String workflow;

    @XStreamOmitField
    private GroupList parent;

    private String name;

    public Resource getParent() {
        return parent;
    }

    public void setParent(GroupList parent) {
        this.parent = parent;
    }

    public String getPath() {
        // Example: group "photo" under the GroupList gives "groups/photo"; without a parent it
        // gives "photo".
        return (getParent() == null) ? getName() : getParent().getPath() + '/' + getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList<Versioned> getGalleries() {
        return galleries;
    }

    public String getExample() {
        return example;
    }

    public String getExamplePress() {
        return examplePress;
    }

    public int getVersion() {
        return version;
    }

    public int getUpperLevelVersion() {
        return upperLevelVersion;
    }

    /**
     * Returns the raw string; a caller converting it with Workflow.valueOf gets
     * IllegalArgumentException for text that matches no constant, and NullPointerException when
     * the attribute was absent.
     */
    public String getWorkflow() {
        return workflow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Galleries go first; the read side must take them in this same position, followed by the
        // six strings and then the parent.
        parcel.writeList(galleries);
        parcel.writeString(name);
        parcel.writeString(displayName);
        parcel.writeString(icon);
        parcel.writeString(example);
        parcel.writeString(examplePress);
        parcel.writeString(workflow);
        parcel.writeParcelable(parent, i);
    }

    public static final Creator<GroupConfig> CREATOR = new Creator<GroupConfig>() {
        @Override
        public GroupConfig createFromParcel(Parcel parcel) {
            GroupConfig value = new GroupConfig();
            // Fresh list first, since readList appends to the list passed in.
            value.galleries = new ArrayList<Versioned>();
            parcel.readList(value.galleries, Versioned.class.getClassLoader());
            value.name = parcel.readString();
            value.displayName = parcel.readString();
            value.icon = parcel.readString();
            value.example = parcel.readString();
            value.examplePress = parcel.readString();
            value.workflow = parcel.readString();
            value.parent = parcel.readParcelable(getClass().getClassLoader());
            return value;
        }

        @Override
        public GroupConfig[] newArray(int size) {
            return new GroupConfig[size];
        }
    };

    public void setUpperLevelVersion(int upperLevelVersion) {
        this.upperLevelVersion = upperLevelVersion;
    }
}
