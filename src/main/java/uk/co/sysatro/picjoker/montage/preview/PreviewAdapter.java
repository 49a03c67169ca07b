/*
 * Supplies one preview fragment per effect of a gallery, in the order of its effect list, so a
 * page index equals an effect index, as PreviewActivity assumes when it reads the current page.
 */
package uk.co.sysatro.picjoker.montage.preview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import uk.co.sysatro.picjoker.resources.GalleryConfig;

public class PreviewAdapter extends FragmentPagerAdapter {

    private GalleryConfig galleryConfig;

    public PreviewAdapter(FragmentManager fm, GalleryConfig galleryConfig) {
        super(fm);
        this.galleryConfig = galleryConfig;
    }

    @Override
    public Fragment getItem(int i) {
        return PreviewFragment.newInstance(galleryConfig, galleryConfig.getEffects().get(i).getName());
    }

    @Override
    public int getCount() {
        return galleryConfig.getEffects().size();
    }

}
