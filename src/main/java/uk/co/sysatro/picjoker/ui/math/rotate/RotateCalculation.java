package uk.co.sysatro.picjoker.ui.math.rotate;

import android.graphics.RectF;

public class RotateCalculation {

    float startX;
    float startY;

    /**
     * Each call measures against the point passed on the previous call, then stores cX, cY as the
     * reference for the next call. So the results describe only the step since the last call.
     */
    public void calculateVectors(float cX, float cY, RectF rect)  {

        startVector = new Vector2D(rect.centerX(), rect.centerY(), this.startX, this.startY);
        currentVector = new Vector2D(rect.centerX(), rect.centerY(), cX, cY);
        startX = cX;
        startY = cY;
    }

    public double getScale() {
        // This is the ratio of the current length to the previous length. For example, going from
        // 50 to 100 gives 2.0.
        return currentVector.getModule() / startVector.getModule();
    }

    public double getRotate() {
        double alpha_1 = Math.atan2(startVector.y, startVector.x);
        double alpha_2 = Math.atan2(currentVector.y, currentVector.x);
        // Each atan2 result lies in -π..π, so the result spans -360..360. A positive value means
        // the current direction has a smaller angle than the previous one; for example, 90° to 60°
        // gives 30.
        return (alpha_1 - alpha_2) * 180 / Math.PI;    // Convert rad to degree
    }

    private Vector2D startVector;      // Storing the vector of the previous touch to the centerpoint
    private Vector2D currentVector;    // Storing the vector of the current touch to the centerpoint

    /*
    ** Return the ANGLE between two Vectors on the touchscreen
     */
    public double getUnsignedAngle() {
        double scalarProd = startVector.x * currentVector.x + startVector.y * currentVector.y;    // Calculate the scalar product of the startVector and the currentVector
        return     Math.acos(scalarProd / (startVector.getModule() * currentVector.getModule())) * 180 / Math.PI;    // Return the ANGLE between two Vectors on the touchscreen
    }


}
