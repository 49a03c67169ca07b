/*
 * Shows one group's galleries as swipeable pages, with a horizontal tab strip that stays in step
 * with the pager. The group arrives in the launching intent, and GalleryAdapter builds one
 * GalleryFragment per gallery. A tab pick or a swipe selects the other side and calls
 * updatePriority, which marks the shown fragment active and its neighbours inactive. One
 * BillingWidget is shared by the adapter and every fragment; an open purchase in it is saved
 * across recreation and reopened in onCreate. A "new.permission" broadcast refreshes the pages
 * near the current one and may hide the advert.
 */
package uk.co.sysatro.picjoker.montage.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.Advert;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.history.HistoryManager;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.Versioned;
import uk.co.sysatro.picjoker.widget.BillingWidget;

public class GalleriesActivity extends FragmentActivity {
    public static final String GROUP = "group";
    public static final String SELECTED_GALLERY = "selected_gallery";
    /**
     * Bundle keys for the billing widget's open purchase and its gallery, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String BILLING_PURCHASE = "billing_purchase";
    private static final String BILLING_GALLERY = "billing_gallery";

    private ViewPager viewPager;
    private GroupConfig groupConfig;
    private BillingWidget billingWidget;
    private GalleriesPanel galleriesPanel;
    private Advert advert;
    private GalleryAdapter galleryAdapter;
    private BroadcastReceiver billingBroadcastReceiver;
    private BroadcastReceiver finishReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.galleries_layout);

        // The intent must carry GROUP, because groupConfig is used below without a null check.
        groupConfig = getIntent().getParcelableExtra(GROUP);
        // The "picture_processed" value is passed through the adapter to each fragment and from
        // there to PreviewActivity.
        String previousGenerated = getIntent().getStringExtra("picture_processed");

        galleriesPanel = (GalleriesPanel) findViewById(R.id.galleries_panel_container);
        galleriesPanel.setGroupConfig(groupConfig);

        // A tab pick moves the pager; when the page changes, the pager's own listener sends the
        // position back to the panel.
        galleriesPanel.setOnGallerySelected(new OnGallerySelectedListener() {
            @Override
            public void onGallerySelected(GalleryConfig galleryConfig, int position) {
                setSelectionPager(position);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.gallery_pager);
        billingWidget = (BillingWidget) findViewById(R.id.billing_widget);
        billingWidget.setActivity(this);

        billingBroadcastReceiver = new BillingBroadcastReceiver();

        //setup the adapter
        galleryAdapter = new GalleryAdapter(getSupportFragmentManager(), groupConfig, previousGenerated, this, billingWidget);
        viewPager.setAdapter(galleryAdapter);


        // A swipe selects the matching tab and moves the active mark to the new page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                galleriesPanel.setSelectedGallery(i);
                updatePriority(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        View actionBarContainer = findViewById(R.id.galleries_panel_container);

        // With fewer than two galleries the tab strip is hidden and the pager stays on page 0.
        if (groupConfig.getGalleries().size() < 2) {
            actionBarContainer.setVisibility(View.GONE);
        } else {
            String selGallery = getIntent().getStringExtra(SELECTED_GALLERY);
            int position = 0;

            if (selGallery != null && selGallery.length() > 0) {
                // indexOf returns -1 when no gallery equals a Versioned built from the name.
                position = groupConfig.getGalleries().indexOf(new Versioned(selGallery));
            }

            galleriesPanel.setSelectedGallery(position);
            setSelectionPager(position);


        }

        // The advert is shown only on version 1 without the remove_advert permission; otherwise
        // advert stays null, which the receiver checks before hiding it.
        if (ProVersion.getInstance().getVersion() == 1 && !ProVersion.getInstance().hasPermission("remove_advert")) {
            advert = new Advert(this);
            advert.show();
        }

        // An empty or missing purchase means the widget was not visible when the state was saved,
        // so it stays closed.
        if (savedInstanceState != null) {
            String purchase = savedInstanceState.getString(BILLING_PURCHASE);
            GalleryConfig galleryConfig = savedInstanceState.getParcelable(BILLING_GALLERY);
            if (purchase != null && purchase.length() > 0) {
                billingWidget.setPurchase(purchase);
                billingWidget.setCurGallery(galleryConfig);
                billingWidget.show();
            }
        }

        // History is recorded only on first creation, not when the activity is recreated.
        if (savedInstanceState == null) {
            HistoryManager.onActivityCreate(GalleriesActivity.this);
        }

        // Registered here and unregistered in onDestroy, so the receiver stays active while the
        // activity is stopped.
        registerReceiver(billingBroadcastReceiver, new IntentFilter("new.permission"));

        PicJokerApplication.logHeap();
    }

    /**
     * Only resultCode 1 is acted on. instantiateItem returns the fragment the FragmentManager
     * already holds for a position. For example, on page 3 with an offscreen limit of 1, pages 2,
     * 3 and 4 are refreshed; on page 0, only pages 0 and 1.
     */
    protected void onPurchaseFinished(int resultCode) {
        if (resultCode == 1) {
            GalleryFragment curFragment = (GalleryFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
            curFragment.refresh();

            // Walks outward on both sides up to the offscreen limit, skipping positions below 0 or
            // at getCount and above.
            for (int i = 1; i <= viewPager.getOffscreenPageLimit(); i++) {
                if (viewPager.getCurrentItem() + i < viewPager.getAdapter().getCount()) {
                    GalleryFragment fragment = (GalleryFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem() + i);
                    fragment.refresh();
                }

                if (viewPager.getCurrentItem() - i >= 0) {
                    GalleryFragment prevFragment = (GalleryFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem() - i);
                    prevFragment.refresh();
                }
            }
        }
    }

    private void setSelectionPager(int position) {
        viewPager.setCurrentItem(position);
        updatePriority(position);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open billing widget; only the next press leaves the activity.
        if (billingWidget.isVisible()) {
            billingWidget.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }

        // Only a visible widget's state is saved, which matches the non-empty check in onCreate.
        if (billingWidget.isVisible()) {
            outState.putString(BILLING_PURCHASE, billingWidget.getPurchase());
            outState.putParcelable(BILLING_GALLERY, billingWidget.getCurGallery());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing widget gets first claim on results from its purchase flow; any result it
        // does not handle goes to the superclass.
        if (!billingWidget.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HistoryManager.onActivityDestroy(GalleriesActivity.this);
        unregisterReceiver(billingBroadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session start, paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    // Marks the fragment at the given position as active and its direct neighbours as inactive.
    private void updatePriority(int position) {
        GalleryFragment curFragment = (GalleryFragment) galleryAdapter.getRegisteredFragment(position);
        if (curFragment != null) {
            curFragment.setActive(true);
        }

        // Bounds checks keep the neighbour lookups inside the pager. For example, at position 0 of
        // 3 pages, only page 1 is deactivated; positions without a registered fragment are
        // skipped.
        if (position > 0) {
            GalleryFragment prevFragment = (GalleryFragment) galleryAdapter.getRegisteredFragment(position - 1);
            if (prevFragment != null) {
                prevFragment.setActive(false);
            }
        }

        if (position < galleryAdapter.getCount() - 1) {
            GalleryFragment nextFragment = (GalleryFragment) galleryAdapter.getRegisteredFragment(position + 1);
            if (nextFragment != null) {
                nextFragment.setActive(false);
            }
        }
    }

    /**
     * Turns a permission broadcast into a page refresh, so effects can redraw under the new
     * permissions.
     */
    private class BillingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newPermission = intent.getStringExtra("new_permission");

            // Any non-empty permission refreshes the pages; only remove_advert also hides the
            // advert.
            if (newPermission != null && newPermission.length() > 0) {
                onPurchaseFinished(1);

                if (newPermission.equals("remove_advert") && advert != null) {
                    advert.hide();
                }
            }
        }
    }
}
