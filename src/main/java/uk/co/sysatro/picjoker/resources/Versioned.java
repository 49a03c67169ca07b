/*
 * Pairs a resource name with a version number; galleries, groups and the group list keep their
 * children as lists of these. Equality and hash code use only the name.
 */
package uk.co.sysatro.picjoker.resources;

import android.os.Parcel;
import android.os.Parcelable;

public class Versioned implements Parcelable {

    private String name;

    /**
     * Stays 0 when no version is set.
     */
    private int version;

    public Versioned() {
    }

    public Versioned(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Name then version; createFromParcel reads them in the same order.
        parcel.writeString(name);
        parcel.writeInt(version);
    }

    public static final Parcelable.Creator<Versioned> CREATOR = new Creator<Versioned>() {
        @Override
        public Versioned createFromParcel(Parcel parcel) {
            Versioned versioned = new Versioned();
            versioned.name = parcel.readString();
            versioned.version = parcel.readInt();
            return versioned;
        }

        @Override
        public Versioned[] newArray(int i) {
            return new Versioned[i];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Versioned versioned = (Versioned) o;

        return !(name != null ? !name.equals(versioned.name) : versioned.name != null);

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
