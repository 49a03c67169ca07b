/*
 * A compound view that inflates a horizontal list of gallery tabs plus a "next" arrow. The adapter
 * is built only once a GroupConfig is set, so setGroupConfig must come before setSelectedGallery,
 * nextGallery or getSelectedGallery, which all use the adapter. A tab pick or an arrow tap moves
 * the highlight and reports the GalleryConfig and position to the registered listener.
 * setSelectedGallery on its own moves the highlight without notifying anyone. A static helper
 * launches GalleriesActivity with the extras it reads.
 */
package uk.co.sysatro.picjoker.montage.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import it.sephiroth.android.library.widget.HorizontalVariableListView;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.GroupConfig;

public class GalleriesPanel extends RelativeLayout {
    private HorizontalVariableListView horizontalListView;
    private GalleryPanelAdapter adapter;
    private GroupConfig groupConfig;
    private ImageButton buttonNext;
    private OnGallerySelectedListener onGallerySelected;

    /**
     * Every constructor calls init, so the layout is inflated whichever one the layout inflater
     * uses.
     */
    public GalleriesPanel(Context context) {
        super(context);
        init();
    }

    public GalleriesPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public GalleriesPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.galleries_panel, this);

        horizontalListView = (HorizontalVariableListView) findViewById(R.id.action_bar);
        horizontalListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The highlight is moved first, then the listener is told; the listener may be
                // unset, hence the null check.
                setSelectedGallery(i);
                if (onGallerySelected != null) {
                    onGallerySelected.onGallerySelected((GalleryConfig) adapter.getItem(i), i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        buttonNext = (ImageButton) findViewById(R.id.action_bar_arrow);
        // Only tints the arrow while it is pressed; returning false lets the click listener still
        // fire.
        buttonNext.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundColor(getResources().getColor(R.color.menu_item_selected));
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                return false;
            }
        });

        buttonNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nextGallery();
            }
        });

        // During construction groupConfig is still null, so this does nothing until setGroupConfig
        // runs.
        refresh();
    }

    public void setGroupConfig(GroupConfig groupConfig) {
        this.groupConfig = groupConfig;
        refresh();
    }

    /**
     * Each call builds a fresh adapter, so any earlier selected position is dropped.
     */
    private void refresh() {
        if (groupConfig != null) {
            adapter = new GalleryPanelAdapter(groupConfig, getContext());
            horizontalListView.setAdapter(adapter);
        }
    }

    private void nextGallery() {
        int selectedGallery = adapter.getSelectedPosition();
        // Stops at the last gallery. For example, with 4 galleries and index 3 selected, the tap
        // does nothing.
        if (selectedGallery < adapter.getCount() - 1) {
            selectedGallery += 1;
            setSelectedGallery(selectedGallery);
            onGallerySelected.onGallerySelected((GalleryConfig) adapter.getItem(selectedGallery), selectedGallery);
        }
    }

    public void setSelectedGallery(int position) {
        adapter.setSelectedPosition(position);
        horizontalListView.setSelection(position);

        // The item width tells the list how far to scroll to bring the position into view.
        int width = adapter.getItemWidth();

        horizontalListView.scrollToViewAtPosition(position, width);
        // findViewWithTag matches by equals, so it finds only an item view tagged with an Integer
        // equal to position; an item that is off screen gives null and is skipped.
        View selectedView = horizontalListView.findViewWithTag(position);
        if (selectedView != null) {
            adapter.selectView(selectedView);
        }
    }

    public int getSelectedGallery() {
        return adapter.getSelectedPosition();
    }

    public void setOnGallerySelected(OnGallerySelectedListener onGallerySelected) {
        this.onGallerySelected = onGallerySelected;
    }

    /**
     * The extras use GalleriesActivity's own keys, which its onCreate reads back.
     */
    public static void startGalleriesActivity(GroupConfig groupConfig, String selectedGallery, Activity activity) {
        Intent intent = new Intent(activity, GalleriesActivity.class);
        intent.putExtra(GalleriesActivity.GROUP, groupConfig);
        intent.putExtra(GalleriesActivity.SELECTED_GALLERY, selectedGallery);
        activity.startActivity(intent);
    }

    public GalleryPanelAdapter getAdapter() {
        return adapter;
    }
}
