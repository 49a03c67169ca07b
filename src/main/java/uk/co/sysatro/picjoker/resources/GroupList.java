/*
 * Root of the resource tree: a "group-list" XML element holding Versioned entries for the groups,
 * plus version numbers. Its name is the fixed "groups" and it has no parent, so every resource
 * path that reaches it starts with "groups".
 */
package uk.co.sysatro.picjoker.resources;

import android.os.Parcel;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;

@XStreamAlias("group-list")
public class GroupList implements Resource {

    public static final String GROUPS = "groups";

    @XStreamImplicit(itemFieldName = "group")
    private ArrayList<Versioned> groups = new ArrayList<Versioned>();

    @XStreamAlias("version")
    @XStreamAsAttribute
    private int version;

    @XStreamAlias("upper-level-version")
    @XStreamAsAttribute
    private int upperLevelVersion;

    @Override
    public String getName() {
        // Fixed name, independent of the XML; it is the first path segment for every group linked
        // under this list.
        return GROUPS;
    }

    @Override
    public Resource getParent() {
        return null;
    }

    @Override
    public String getPath() {
        // getParent is always null here, so this always returns "groups".
        return (getParent() == null) ? getName() : getParent().getPath() + '/' + getName();
    }

    public ArrayList<Versioned> getGroups() {
        return groups;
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
        // Only the group entries are parcelled; CREATOR reads back just that one list.
        parcel.writeList(groups);
    }

    public static final Creator<GroupList> CREATOR = new Creator<GroupList>() {
        public GroupList createFromParcel(Parcel in) {
            GroupList group = new GroupList();
            // A new list receives the entries because readList appends into the list it is given.
            ArrayList<Versioned> groupList = new ArrayList<Versioned>();
            in.readList(groupList, Versioned.class.getClassLoader());
            group.groups = groupList;
            return group;
        }

        public GroupList[] newArray(int size) {
            return new GroupList[size];
        }
    };

    public void setUpperLevelVersion(int upperLevelVersion) {
        this.upperLevelVersion = upperLevelVersion;
    }
}
