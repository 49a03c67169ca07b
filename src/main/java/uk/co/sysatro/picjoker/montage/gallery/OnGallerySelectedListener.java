/*
 * Callback for a gallery picked from a list, given its config and list position.
 */
package uk.co.sysatro.picjoker.montage.gallery;

import uk.co.sysatro.picjoker.resources.GalleryConfig;

public interface OnGallerySelectedListener {
    public void onGallerySelected(GalleryConfig gallery, int position);
}
