/*
 * A pager adapter that makes one GalleryFragment per gallery in the group. It also keeps weak
 * references to live fragments by position, so the activity can reach them through
 * getRegisteredFragment. Entries are added in instantiateItem and removed in destroyItem.
 */
package uk.co.sysatro.picjoker.montage.gallery;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.widget.BillingWidget;

public class GalleryAdapter extends FragmentPagerAdapter {
    private Context context;
    private GroupConfig groupConfig;
    private AResourceProvider resourceProvider;
    private String previousGenerated;
    private boolean isWifiErrorMessageShowed = false;
    /**
     * Weak references keep this map from holding a fragment alive after the FragmentManager drops
     * it.
     */
    private SparseArray<WeakReference<Fragment>> fragments = new SparseArray<WeakReference<Fragment>>();
    private BillingWidget billingWidget;

    public GalleryAdapter(FragmentManager fm, GroupConfig groupConfig, String previousGenerated, Context context, BillingWidget billingWidget) {
        super(fm);

        this.context = context;
        this.groupConfig = groupConfig;
        resourceProvider = new AResourceProvider(context);

        this.previousGenerated = previousGenerated;
        this.billingWidget = billingWidget;
    }

    @Override
    public Fragment getItem(int i) {
        // The FragmentManager calls this only when it has no fragment for the position; i must be
        // below getCount.
        String galleryName = groupConfig.getGalleries().get(i).getName();
        GalleryFragment galleryFragment = GalleryFragment.newInstance(groupConfig, galleryName, previousGenerated);

        galleryFragment.setBillingWidget(billingWidget);

        return galleryFragment;
    }

    @Override
    public int getCount() {
        return groupConfig.getGalleries().size();
    }

    @Override
    public Object instantiateItem(ViewGroup vg, int position) {
        // Setting the widget here as well as in getItem covers fragments the FragmentManager
        // reuses or restores, which never pass through getItem.
        GalleryFragment result = (GalleryFragment) super.instantiateItem(vg, position);

        result.setBillingWidget(billingWidget);
        fragments.put(position, new WeakReference<Fragment>(result));

        return result;
    }

    public Fragment getRegisteredFragment(int position) {
        WeakReference<Fragment> fragmentWeakReference = fragments.get(position);
        // Returns null if the position was never instantiated, has been destroyed, or its fragment
        // has been collected.
        return fragmentWeakReference != null ? fragmentWeakReference.get() : null;
    }

    @Override
    public void destroyItem(ViewGroup vg, int position, Object obj) {
        fragments.remove(position);
        super.destroyItem(vg, position, obj);
    }
}
