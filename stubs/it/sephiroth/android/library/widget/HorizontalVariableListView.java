// Stand-in for sephiroth's HorizontalVariableListView (Android list widget): a HorizontalScrollView strip of all the adapter's views.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class HorizontalVariableListView extends HorizontalScrollView {
    private final LinearLayout strip;
    private final GestureDetector tapDetector;
    private ListAdapter adapter;
    private int selection = -1;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    /** Set when the strip must be built anew from the adapter; done at the next layout, as a list does. */
    private boolean dataChanged;

    /** A change rebuilds every position with fresh views at the next layout. */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalVariableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Taps are seen here, before the items, whose own click listeners still run.
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float x = e.getX() + getScrollX() - strip.getLeft();
                for (int i = 0; i < strip.getChildCount(); i++) {
                    View item = strip.getChildAt(i);
                    if (x >= item.getLeft() && x < item.getRight()) {
                        long id = adapter.getItemId(i);
                        // The callers read items from their own adapters, so no AdapterView parent is passed.
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(null, item, i, id);
                        }
                        if (onItemSelectedListener != null) {
                            onItemSelectedListener.onItemSelected(null, item, i, id);
                        }
                    }
                }
                return false;
            }
        });
        // Two quick taps are two item taps, not a double tap.
        tapDetector.setOnDoubleTapListener(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        strip.removeAllViews();
        observer.onChanged();
    }

    /** The adapter's views are asked for while the list is measured, as an AdapterView asks for them in layout. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged && adapter != null) {
            dataChanged = false;
            strip.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                View view = adapter.getView(i, null, strip);
                view.setSelected(i == selection);
                strip.addView(view);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Marks the item at position as the selected one; scrolling is scrollToViewAtPosition's. */
    public void setSelection(int position) {
        selection = position;
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == position);
        }
    }

    public void scrollToViewAtPosition(int position, int itemWidth) {
        smoothScrollTo(position * itemWidth, 0);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }
}
