/*
 * Drives an image layer with one finger and an on-screen control instead of multi-touch gestures:
 * a drag that starts on the layer's content moves it, and a drag that starts on its scale control
 * both scales and rotates it. The RotateCalculation is refreshed on every event from the first
 * pointer and the layer's scaled rect, so the scale and rotation it holds match the current
 * position when a move reads them. The layer also serves as the listener that is told when the
 * control turns on or off.
 */
package uk.co.sysatro.picjoker.ui.widget.touchwork;

import android.view.MotionEvent;
import android.view.View;

import uk.co.sysatro.picjoker.ui.math.rotate.RotateCalculation;
import uk.co.sysatro.picjoker.ui.widget.DrawImageLayerView;

public class WithoutGestureTouchWork implements View.OnTouchListener {
    private float start_x, start_y;
    private boolean touchHere = false;
    private DrawImageLayerView layer;
    private boolean scaleEnable = false;
    private OnScaleControlChangeState changeState;
    private RotateCalculation rc = new RotateCalculation();

    public interface OnScaleControlChangeState   {
        void onControlChangeState(boolean scaleControlState);
    }

    public WithoutGestureTouchWork(DrawImageLayerView layer) {
        this.layer = layer;
        changeState = layer;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        float x, y;
        rc.calculateVectors(event.getX(0), event.getY(0),layer.getScaledRect());
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchHere = layer.getDrawer().contains(event.getX(0), event.getY());
                // Only a down outside the content can grab the scale control, so a drag and the
                // control do not start together.
                if (!touchHere)
                    checkScaleControlClick(event.getX(), event.getY());
                result = false;
                break;
            }
            case MotionEvent.ACTION_UP:
                touchHere = false;
                releaseScaleControlActive();
                result = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!touchHere && !scaleEnable)
                    break;
                x = event.getX(0) - start_x;
                y = event.getY(0) - start_y;
                if (touchHere)
                    layer.move(x, y);
                scale();
                rotate();
                result = true;

        }
        // The start point follows the finger only while dragging or controlling; after an up both
        // flags are false, so the start point stays put and the event returns false.
        if (touchHere || scaleEnable) {
            start_x = event.getX(0);
            start_y = event.getY(0);
            result = true;
        }
        return result;
    }

    public void checkScaleControlClick(float x, float y) {
        scaleEnable = layer.getDrawer().scaleTouchContains(x, y);
        changeState.onControlChangeState(scaleEnable);
    }

    public void releaseScaleControlActive() {
        scaleEnable = false;
        changeState.onControlChangeState(scaleEnable);
    }

    private void scale() {
        if (scaleEnable)
            layer.scale((float) rc.getScale());
    }

    public void rotate() {
        if (scaleEnable)
            layer.rotate(rc.getRotate());
    }
}
