/*
 * Parcelable contract shared by resource-tree nodes: name, parent, slash-joined path and version.
 */
package uk.co.sysatro.picjoker.resources;

import android.os.Parcelable;

public interface Resource extends Parcelable {

    String getName();

    Resource getParent();

    String getPath();

    int getVersion();

}
