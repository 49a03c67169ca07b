// Stand-in for Almer's android-gesture-detectors RotateGestureDetector (multitouch gestures): the turn of the line between two pointers, frame to frame.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {
    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private float prevAngle, currAngle;

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!inProgress && event.getPointerCount() == 2) {
                    prevAngle = currAngle = angle(event);
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    currAngle = angle(event);
                    // As with the platform detectors, a listener that returns false lets the delta add up.
                    if (listener.onRotate(this)) {
                        prevAngle = currAngle;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    listener.onRotateEnd(this);
                }
                break;
        }
        return true;
    }

    /** Degrees since the last onRotate, positive counter-clockwise on screen, within -180..180. */
    public float getRotationDegreesDelta() {
        double delta = Math.toDegrees(prevAngle - currAngle);
        return (float) (delta - 360 * Math.round(delta / 360));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }
}
