/*
 * Handles touch on an image layer: a one-finger drag moves the layer, and, when the setters enable
 * them, two-finger pinch and twist scale and rotate it through Android's ScaleGestureDetector and
 * a RotateGestureDetector. Both detector listeners share the newMove and lockMove flags with
 * onTouch. A gesture's begin sets lockMove, which stops the drag from moving the layer, and
 * lockMove is cleared only by a later down that arrives after the gesture has ended. A drag also
 * needs the touch to start inside the layer's drawer and the layer's action mask to allow moving.
 */
package uk.co.sysatro.picjoker.ui.widget.touchwork;

import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;

import uk.co.sysatro.picjoker.ui.widget.ActionMask;
import uk.co.sysatro.picjoker.ui.widget.DrawImageLayerView;

public class GestureTouchWork implements View.OnTouchListener {
    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;
    /**
     * Both gestures are off until their setters enable them; while off, their detectors receive no
     * events at all.
     */
    private boolean allowTwoFingerScaleGesture = false;

    private boolean allowTwoFingerRotateGesture = false;
    private boolean newMove = true;
    private boolean lockMove = false;
    private boolean touchHere = false;
    private DrawImageLayerView layer;
    float start_x, start_y;

    public void setAllowTwoFingerScaleGesture(boolean allowTwoFingerScaleGesture) {
        this.allowTwoFingerScaleGesture = allowTwoFingerScaleGesture;
    }

    public GestureTouchWork(DrawImageLayerView layer) {
        mScaleDetector = new ScaleGestureDetector(layer.getContext(), new ScaleListener());
        mRotateDetector = new RotateGestureDetector(layer.getContext(), new RotateListener());
        this.layer = layer;
    }

    public void setAllowTwoFingerRotateGesture(boolean allowTwoFingerRotateGesture) {
        this.allowTwoFingerRotateGesture = allowTwoFingerRotateGesture;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = true;

            // The detectors run before the switch, so a gesture that begins on this event has set
            // lockMove before the move case reads it.
            if (allowTwoFingerScaleGesture)
                mScaleDetector.onTouchEvent(event);
            if (allowTwoFingerRotateGesture)
                mRotateDetector.onTouchEvent(event);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // A drag may move the layer only if it began on the drawn content.
                    touchHere = layer.getDrawer().contains(event.getX(0), event.getY());
                    // A down that arrives during a gesture keeps the lock and the old start point.
                    if (newMove) {
                        lockMove = false;
                        start_x = event.getX(0);
                        start_y = event.getY(0);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    touchHere = false;
                    start_x = event.getX(0);
                    start_y = event.getY(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The offset is measured from the previous event, not from the down. Downs and
                    // moves at x 10, 14, 20 move the layer by 4 and then by 6.
                    float x = event.getX(0) - start_x;
                    float y = event.getY(0) - start_y;
                    // 4 = move action bit of the layer's action mask
                    if (!lockMove && layer.getActionMask().canDo(ActionMask.MOVE) && touchHere)
                        layer.move(x, y);
                    // The start point advances even when the move is skipped, so a locked drag
                    // builds up no offset that could make the layer jump later.
                    start_x += x;
                    start_y += y;
                    break;
                default:
                    // Other actions, such as a second finger going down or up, return false so
                    // that the view's own touch handling also sees them; the detectors have
                    // already been fed.
                    result = false;
            }
        return result;
    }

    private class RotateListener implements RotateGestureDetector.OnRotateGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // The rotation step is applied only when the layer's action mask allows rotating.
            if (layer.getActionMask().canDo(ActionMask.ROTATE)) {
                float angle = detector.getRotationDegreesDelta();
                Log.i("DrawImageLayerView","onRotate Angle: "+angle);
                layer.rotate(angle);
            }
            return true;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            Log.i("DrawImageLayerView", "Rotate begin");
            newMove = false;
            lockMove = true;
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
            newMove = true;
            Log.i("DrawImageLayerView", "Rotate end");
        }
    }

    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private AbstractScaleListener scaleListener;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (layer.getActionMask().canDo(ActionMask.SCALE)) {
                if (scaleListener != null)
                    scaleListener.execute(detector);
                else {
                    float scale = detector.getScaleFactor();
                    layer.scale(scale);
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Locks the drag for the rest of this touch sequence; the lock is released only by a
            // down that comes after onScaleEnd.
            newMove = false;
            lockMove = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            newMove = true;
        }

    }
}
