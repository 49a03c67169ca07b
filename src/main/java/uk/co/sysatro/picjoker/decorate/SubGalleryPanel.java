/*
 * Lists a gallery's sub-galleries in a horizontal, selectable strip that expands and collapses the
 * same way SliderPanel does. init builds the GalleryPanelAdapter, and it must run before
 * setSelectedGallery or any selection, since those use the adapter. A tap on an item goes through
 * setSelectedGallery, which updates the adapter, the list and the matching item view. Only then
 * does the listener receive the GalleryConfig and its position.
 */
package uk.co.sysatro.picjoker.decorate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import it.sephiroth.android.library.widget.HorizontalVariableListView;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.animation.ResizeAnimation;
import uk.co.sysatro.picjoker.montage.gallery.GalleryPanelAdapter;
import uk.co.sysatro.picjoker.montage.gallery.OnGallerySelectedListener;
import uk.co.sysatro.picjoker.resources.GalleryConfig;

/**
 * Horizontal strip of the sub-galleries of one gallery, like GalleriesPanel for the galleries of a
 * group. Selections are reported to an OnGallerySelectedListener.
 */
public class SubGalleryPanel extends RelativeLayout {
    private HorizontalVariableListView horizontalListView;
    private GalleryPanelAdapter adapter;
    private OnGallerySelectedListener onGallerySelected;

    /**
     * Target height for show(), given by setHeight().
     */
    private int height;

    public SubGalleryPanel(Context context) {
        super(context);
        onCreate();
    }

    public SubGalleryPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public SubGalleryPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    private void onCreate() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sub_galleries_panel, this);

        // The strip is looked up by the action_bar id of the inflated layout.
        horizontalListView = (HorizontalVariableListView) findViewById(R.id.action_bar);
        horizontalListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Marks the selection in the adapter and the list first, so a listener that calls
                // getSelectedGallery already sees the new position.
                setSelectedGallery(i);
                if (onGallerySelected != null) {
                    // The cast holds because the adapter was built from the gallery's sub-gallery
                    // list.
                    onGallerySelected.onGallerySelected((GalleryConfig) adapter.getItem(i), i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Lists the sub-galleries of the given gallery. The selection goes back to the first one.
     */
    public void init(GalleryConfig galleryConfig) {
        // Each call replaces the adapter, so any earlier selection state is dropped with it.
        adapter = new GalleryPanelAdapter(galleryConfig, galleryConfig.getSubGalleries(), R.layout.sub_gallery_panel_item, getContext());
        horizontalListView.setAdapter(adapter);
    }

    public void setSelectedGallery(int position) {
        // Off-screen items have no view; then only the adapter's position changes.
        adapter.setSelectedPosition(position);
        // Both the list's selection and a scroll by the adapter's item width are needed to bring
        // the chosen item into view.
        horizontalListView.setSelection(position);
        horizontalListView.scrollToViewAtPosition(position, adapter.getItemWidth());
        // Item views are found by a tag equal to their position. The adapter has to tag each view
        // with its Integer position, or no view will be found and re-styled.
        View selectedView = horizontalListView.findViewWithTag(position);
        if (selectedView != null) {
            adapter.selectView(selectedView);
        }
    }

    /**
     * 0 until init() is called.
     */
    public int getSelectedGallery() {
        return adapter == null ? 0 : adapter.getSelectedPosition();
    }

    public void setOnGallerySelected(OnGallerySelectedListener onGallerySelected) {
        this.onGallerySelected = onGallerySelected;
    }

    public GalleryPanelAdapter getAdapter() {
        return adapter;
    }

    public void show(boolean animation) {
        setVisibility(VISIBLE);

        if (animation) {
            // The width stays the same, so only the height grows from its current value up to
            // height.
            ResizeAnimation anim = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, height, getLayoutParams().width);
            anim.setDuration(700);
            startAnimation(anim);
        } else {
            // Without an animation the height jumps straight to the target.
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    public void hide(boolean animation) {
        if (animation) {
            ResizeAnimation anim = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, 0, getLayoutParams().width);
            anim.setDuration(700);
            // GONE is set only once the shrink finishes, so the strip stays visible while it
            // collapses.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(anim);
        } else {
            // Setting height 0 as well means a later animated show() grows from 0.
            setVisibility(GONE);
            getLayoutParams().height = 0;
            requestLayout();
        }
    }

    public void setHeight(int height) {
        // Only stored here; it is read by the next show().
        this.height = height;
    }
}
