/*
 * Implements a bottom panel holding a grid of effects whose height the user changes by dragging a
 * handle, and which snaps open or shut when released. Touches on the drag line, the drag button
 * and the panel itself feed one startDrag, drag, stopDrag sequence, which shares the start height
 * and start Y stored on a press. A tap on the button without real movement toggles between the
 * minimum and maximum heights instead. Every height change goes through the layout params' height,
 * set directly with requestLayout or through a ResizeAnimation, and show and hide remember the
 * last non-zero height between calls. Picking a grid item reports the clicked view and its
 * EffectConfig to two optional listeners.
 */
package uk.co.sysatro.picjoker.decorate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.animation.ResizeAnimation;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.montage.gallery.EffectAdapter;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.resources.GalleryConfig;

public class DragGalleryPanel extends RelativeLayout {

    private OnObjectSelectedListener onObjectSelectedListener;

    /**
     * Panel height when the current drag began; drag measures each new height from it.
     */
    private int oldHeight = 0;
    private int offsetX = 0;
    /**
     * Raw screen Y of the press that began the drag.
     */
    private int offsetY = 0;

    /**
     * True between a press and its release, so drag ignores moves that arrive without a preceding
     * press.
     */
    private boolean dragging = false;
    /**
     * Set once a drag has moved the height more than 5 pixels, which stops the button's click from
     * also toggling the panel.
     */
    private boolean dragged = false;

    private GridView effectsView;

    /**
     * minHeight is computed in onCreate; maxHeight stays Integer.MAX_VALUE until setMaxHeight is
     * called, and while it does stopDrag never expands the panel.
     */
    private int minHeight, maxHeight = Integer.MAX_VALUE;
    /**
     * A release above this height expands to maxHeight; at the default Integer.MAX_VALUE no height
     * exceeds it, so only setMinScrollUpHeight enables expanding on release.
     */
    private int minScrollUpHeight = Integer.MAX_VALUE;
    /**
     * A release below this height collapses the panel to minHeight.
     */
    private int maxScrollDownHeight = 200;

    private View dragButton;

    private int padding;

    private View.OnClickListener onItemClick;


    public DragGalleryPanel(Context context) {
        super(context);
        onCreate();
    }

    public DragGalleryPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public DragGalleryPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    private void onCreate() {
        // Initialize the drag panel layout
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children to the panel, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.drag_gallery_panel, this);

        // Init the views
        View dragLine = findViewById(R.id.drag_line);
        effectsView = (GridView) findViewById(R.id.effect_grid);
        dragButton = findViewById(R.id.drag_button);

        dragButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A press resets dragged in startDrag, so only a release after a real drag
                // suppresses the toggle; only an exact match with minHeight counts as collapsed,
                // and any other height collapses.
                if (!dragged) {
                    if (getLayoutParams().height == minHeight) {
                        scrollUp();
                    } else {
                        scrollDown();
                    }
                }
            }
        });

        padding = dragButton.getPaddingBottom();

        // Init the drag line
        dragLine.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;

                // Only press and release are handled here and return false; other actions, moves
                // included, return true without resizing.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startDrag((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                        break;
                    case MotionEvent.ACTION_UP:
                        stopDrag((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                        break;
                    default:
                        result = true;
                }

                return result;
            }
        });

        // Init the drag button
        dragButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startDrag((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                        break;
                    case MotionEvent.ACTION_UP:
                        stopDrag((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                        break;
                    // A move resizes and then falls into the default branch, so it returns true
                    // like any action other than press and release.
                    case MotionEvent.ACTION_MOVE:
                        drag((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                    default:
                        result = true;
                }

                return result;
            }
        });

        // Init the drag view
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = true;

                // There is no press case here, so a move only resizes after a press on the line or
                // the button has set dragging; a release snaps the panel and returns false.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        stopDrag((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                        result = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        drag((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                    default:
                        result = true;
                }

                return result;
            }
        });

        // Init the grid view
        effectsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (onItemClick != null) {
                    onItemClick.onClick(view);
                }

                if (onObjectSelectedListener != null) {
                    EffectConfig config = (EffectConfig) adapterView.getAdapter().getItem(i);

                    if (config != null) {
                        onObjectSelectedListener.onObjectSelected(config, i);
                    }
                }
            }
        });

        // Collapsed height is half the button height plus half the drag line height, for example
        // 60 and 20 give 40; it is read after inflation so those layout params exist.
        minHeight = dragButton.getLayoutParams().height / 2 + dragLine.getLayoutParams().height / 2;
    }

    /**
     * Does nothing for a null config; otherwise disposes any existing adapter before replacing it
     * with a new one built on the application context.
     */
    public void init(GalleryConfig config) {
        if (config != null) {
            EffectAdapter adapter = (EffectAdapter) effectsView.getAdapter();

            if (adapter != null) {
                adapter.dispose();
            }

            adapter = new EffectAdapter(config, getContext().getApplicationContext(), ProVersion.getInstance());

            effectsView.setAdapter(adapter);
        }
    }

    /**
     * Records the press position and current height that drag measures against, and clears dragged
     * so a later click can toggle again.
     */
    private void startDrag(int x, int y) {
        dragButton.setPressed(true);
        dragging = true;
        dragged = false;
        lastY = y;
        offsetX = x;
        offsetY = y;
        oldHeight = getLayoutParams().height;
    }

    private void stopDrag(int x, int y) {
        dragButton.setPressed(false);
        dragging = false;

        // With the default limit of 200, a release at 150 collapses; at 250 it expands only if
        // maxHeight was set and 250 exceeds minScrollUpHeight, otherwise the height stays where
        // the finger left it.
        if (getLayoutParams().height < maxScrollDownHeight) {
            scrollDown();
        } else {
            if (maxHeight != Integer.MAX_VALUE && getLayoutParams().height > minScrollUpHeight) {
                scrollUp();
            }
        }
    }

    /**
     * Moving the finger up grows the panel: with a start height of 300 and start Y of 800, a Y of
     * 750 gives 350, which is then clamped between minHeight and maxHeight.
     */
    private void drag(int x, int y) {
        if (dragging) {
            // Compute the new height
            int newHeight = oldHeight - y + offsetY;
            if (newHeight != oldHeight) {
                // Apply the height restrictions
                if (newHeight > getMaxHeight()) {
                    newHeight = maxHeight;
                }
                if (newHeight < getMinHeight()) {
                    newHeight = minHeight;
                }
                // Change the height
                getLayoutParams().height = newHeight;
                requestLayout();
                // Tell the system it was dragged
                if (Math.abs(oldHeight - newHeight) > 5) {
                    dragged = true;
                }
            }
        }
    }

    /**
     * Animates from the current height to minHeight over 300 ms, then calls dispose on the grid's
     * adapter, which stays attached to the grid.
     */
    public void scrollDown() {
        ResizeAnimation animation = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, minHeight, getLayoutParams().width);
        animation.setDuration(300);
        startAnimation(animation);
        // Do some cleanup
        EffectAdapter adapter = (EffectAdapter) effectsView.getAdapter();
        if (adapter != null) {
            adapter.dispose();
        }
    }

    /**
     * Animates to maxHeight over 300 ms; setMaxHeight should be called first, since the default is
     * Integer.MAX_VALUE.
     */
    public void scrollUp() {
        ResizeAnimation animation = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, maxHeight, getLayoutParams().width);
        animation.setDuration(300);
        startAnimation(animation);
    }

    /**
     * Animates over 300 ms to half of maxHeight.
     */
    public void scrollCenter() {
        ResizeAnimation animation = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, maxHeight / 2, getLayoutParams().width);
        animation.setDuration(300);
        startAnimation(animation);
    }

    // The last seen height of the view
    private int lastHeight = 0;

    // The last seen Y value
    private int lastY = 0;

    /**
     * Restores the height saved by hide, never less than minHeight; before any hide lastHeight is
     * 0, so the panel opens at minHeight.
     */
    public void show(boolean animation) {
        // Show the view
        setVisibility(VISIBLE);

        // Never restore a height below the minimum height
        int height = (lastHeight > minHeight ? lastHeight : minHeight);

        if (animation) { // Resize the layout if we need to animate
            ResizeAnimation anim = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, height, getLayoutParams().width);
            anim.setDuration(700);
            startAnimation(anim);
        } else { // Update the height if no animation is required
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    public void hide(boolean animation) {
        // Save the last height
        lastHeight = getLayoutParams().height != 0 ? getLayoutParams().height : lastHeight;

        // Hide the view if required
        if (animation) {
            // Visibility becomes GONE only when the 700 ms shrink ends, so the panel stays drawn
            // while it shrinks.
            ResizeAnimation anim = new ResizeAnimation(this, getLayoutParams().height, getLayoutParams().width, 0, getLayoutParams().width);
            anim.setDuration(700);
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
            // Deal with view visibility
            setVisibility(GONE);

            // Resize
            getLayoutParams().height = 0;
            requestLayout();
        }
    }

    /** Getters and Setters **/

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public int getMaxScrollDownHeight() {
        return maxScrollDownHeight;
    }

    public void setMaxScrollDownHeight(int maxScrollDownHeight) {
        this.maxScrollDownHeight = maxScrollDownHeight;
    }

    public int getMinScrollUpHeight() {
        return minScrollUpHeight;
    }

    public void setMinScrollUpHeight(int minScrollUpHeight) {
        this.minScrollUpHeight = minScrollUpHeight;
    }

    public void setOnObjectSelectedListener(OnObjectSelectedListener onObjectSelectedListener) {
        this.onObjectSelectedListener = onObjectSelectedListener;
    }

    public void setOnItemClick(View.OnClickListener onItemClick) {
        this.onItemClick = onItemClick;
    }

    public EffectAdapter getAdapter() {
        return (EffectAdapter) effectsView.getAdapter();
    }

    /** Listeners **/

    public interface OnObjectSelectedListener {
        void onObjectSelected(EffectConfig config, int position);
    }
}
