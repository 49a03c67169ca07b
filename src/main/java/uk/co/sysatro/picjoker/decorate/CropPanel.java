/*
 * Inflates the crop_panel layout into this RelativeLayout and wires its three buttons: rotate
 * left, crop and rotate right. Each button grows to 120% around its centre while pressed and
 * shrinks back on release. The touch listeners return false, so the click listeners still fire.
 * Clicks go to the OnCropListener or OnRotateListener set by the owner, and a click with no
 * listener set does nothing. All three constructors run the same setup.
 */
package uk.co.sysatro.picjoker.decorate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import uk.co.sysatro.picjoker.R;

public class CropPanel extends RelativeLayout {

    private OnCropListener onCropListener;
    private OnRotateListener onRotateListener;

    public interface OnCropListener {
        void onCrop();
    }

    public interface OnRotateListener {
        /**
         * Direction codes passed to onRotate: the rotate_left_button sends 2 and the
         * rotate_right_button sends 1.
         */
        int ROTATE_LEFT = 2;
        int ROTATE_RIGHT = 1;

        void onRotate(int direction);
    }

    public CropPanel(Context context) {
        super(context);
        onCreate();
    }

    public CropPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public CropPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    /**
     * A private setup helper called from each constructor, not an Android lifecycle callback. The
     * buttons are looked up only after the layout has been inflated into this view.
     */
    private void onCreate() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.crop_panel, this);
        final ImageView rotateMinus = (ImageView) findViewById(R.id.rotate_left_button);

        rotateMinus.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Scales both axes from 1.0 to 1.2 in 250 ms, pivoting at the button's centre
                    // in its own pixels; for an 80 by 60 button the pivot is at 40, 30. Fill-after
                    // keeps the button enlarged until the finger lifts.
                    ScaleAnimation zoomInAnim = new ScaleAnimation(1.0f, 1.2f, 1.0f,
                            1.2f, rotateMinus.getWidth() / 2,
                            rotateMinus.getHeight() / 2);
                    zoomInAnim.setDuration(250);
                    zoomInAnim.setFillAfter(true);
                    rotateMinus.startAnimation(zoomInAnim);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // The release animation runs from 1.2 back to 1.0 without fill-after, so once
                    // it ends the button is drawn at normal size.
                    ScaleAnimation zoomInAnim = new ScaleAnimation(1.2f, 1.0f, 1.2f,
                            1.0f, rotateMinus.getWidth() / 2,
                            rotateMinus.getHeight() / 2);
                    zoomInAnim.setDuration(250);
                    rotateMinus.startAnimation(zoomInAnim);
                }

                // Not consuming the event lets the view's normal handling still turn a tap into
                // the click delivered to the listeners further down.
                return false;
            }
        });

        final ImageView crop = (ImageView) findViewById(R.id.crop_button);

        // The crop button uses the same grow-on-press, shrink-on-release animation, with its pivot
        // at its own centre.
        crop.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    ScaleAnimation zoomInAnim = new ScaleAnimation(1.0f, 1.2f, 1.0f,
                            1.2f, crop.getWidth() / 2, crop.getHeight() / 2);
                    zoomInAnim.setDuration(250);
                    zoomInAnim.setFillAfter(true);
                    crop.startAnimation(zoomInAnim);

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    ScaleAnimation zoomInAnim = new ScaleAnimation(1.2f, 1.0f, 1.2f,
                            1.0f, crop.getWidth() / 2, crop.getHeight() / 2);
                    zoomInAnim.setDuration(250);
                    crop.startAnimation(zoomInAnim);
                }

                return false;
            }
        });

        final ImageView rotatePlus = (ImageView) findViewById(R.id.rotate_right_button);

        // The rotate right button uses the same animation pattern, and its listener also returns
        // false so its click still fires.
        rotatePlus.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    ScaleAnimation zoomInAnim = new ScaleAnimation(1.0f, 1.2f, 1.0f,
                            1.2f, rotatePlus.getWidth() / 2,
                            rotatePlus.getHeight() / 2);
                    zoomInAnim.setDuration(250);
                    zoomInAnim.setFillAfter(true);
                    rotatePlus.startAnimation(zoomInAnim);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    ScaleAnimation zoomInAnim = new ScaleAnimation(1.2f, 1.0f, 1.2f,
                            1.0f, rotatePlus.getWidth() / 2,
                            rotatePlus.getHeight() / 2);
                    zoomInAnim.setDuration(250);
                    rotatePlus.startAnimation(zoomInAnim);
                }

                return false;
            }
        });

        // Each click listener checks its listener at click time, so a listener set after
        // construction is used, and a null one makes the click a no-op.
        crop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (onCropListener != null) {

                    onCropListener.onCrop();
                }
            }
        });

        rotateMinus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (onRotateListener != null) {

                    onRotateListener.onRotate(OnRotateListener.ROTATE_LEFT);
                }
            }
        });

        rotatePlus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (onRotateListener != null) {

                    onRotateListener.onRotate(OnRotateListener.ROTATE_RIGHT);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null stops crop clicks from being reported.
     */
    public void setOnCropListener(OnCropListener listener) {
        this.onCropListener = listener;
    }

    /**
     * One listener receives both rotate buttons and tells them apart by the direction code.
     */
    public void setOnRotateListener(OnRotateListener listener) {
        this.onRotateListener = listener;
    }
}
