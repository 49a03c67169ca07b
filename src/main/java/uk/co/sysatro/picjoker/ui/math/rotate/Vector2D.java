package uk.co.sysatro.picjoker.ui.math.rotate;

/**
 * Vector from (x1, y1) to (x2, y2).
 */
public class Vector2D {
    public float x;
    public float y;

    public Vector2D(float x1, float y1, float x2, float y2) {
        x = x2 - x1;
        y = y2 - y1;
    }

    public double getModule() {
        return Math.sqrt(x * x + y * y);
    }
}
