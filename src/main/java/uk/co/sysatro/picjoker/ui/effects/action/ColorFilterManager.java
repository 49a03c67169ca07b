/*
 * Holds the user's colour adjustments as three chained colour-matrix filters: RGB and alpha, then
 * brightness and contrast, then saturation. Each setter updates its filter, records the raw value
 * for the getters and calls updateChanges. The manager can be parcelled: writeToParcel writes the
 * seven recorded values and then the three matrices, and the parcel constructor reads them back in
 * the same order.
 */
package uk.co.sysatro.picjoker.ui.effects.action;

import android.graphics.ColorMatrix;
import android.os.Parcel;
import android.os.Parcelable;

import uk.co.sysatro.picjoker.ui.effects.filters.ColorFilter;

public class ColorFilterManager extends Action implements Parcelable {
    /**
     * Each filter starts from an identity ColorMatrix, so it changes nothing until a setter runs.
     */
    private ColorFilter rgb = new ColorFilter(new ColorMatrix());
    private ColorFilter brightnessContrast = new ColorFilter(new ColorMatrix());
    private ColorFilter saturation = new ColorFilter(new ColorMatrix());


    /**
     * The last values given to the setters, kept for the getters and for parcelling; the remove
     * methods reset these to 0, except saturation, which they reset to 1.
     */
    private float r;
    private float g;
    private float b;
    private float a;
    private float contrastTranslate;
    private float brightnessTranslate;
    private float saturationTranslate = 1;



    public ColorFilterManager() {
        // Filters are added in this fixed order, and the parcel constructor repeats it.
        addFilter(rgb);
        addFilter(brightnessContrast);
        addFilter(saturation);
        setCopySource(true);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misreads every value after the change.
     */
    public ColorFilterManager(Parcel parcel) {
        r = parcel.readFloat();
        g = parcel.readFloat();
        b = parcel.readFloat();
        a = parcel.readFloat();


        contrastTranslate = parcel.readFloat();
        brightnessTranslate = parcel.readFloat();
        saturationTranslate = parcel.readFloat();

        // readFloatArray fills the existing matrix arrays, which must be the same length as the
        // arrays that were written.
        parcel.readFloatArray(rgb.getColorMatrix().getArray());
        parcel.readFloatArray(brightnessContrast.getColorMatrix().getArray());
        parcel.readFloatArray(saturation.getColorMatrix().getArray());
        addFilter(rgb);
        addFilter(brightnessContrast);
        addFilter(saturation);
        setCopySource(true);
    }

    public void setR(int r) {
        this.r = r;
        rgb.setR(r);
        updateChanges();
    }

    public void setG(int g) {
        this.g = g;
        rgb.setG(g);
        updateChanges();
    }

    public void setB(int b) {
        this.b = b;
        rgb.setB(b);
        updateChanges();
    }

    public void setAlpha(int alpha) {
        // A percent from 0 to 100 is scaled to 0..255 and negated; for example, 50 gives (int)
        // 127.5 = 127, stored as -127. getA returns this value, not the percent.
        this.a = -convertToColor(alpha);
        rgb.setAlpha(-convertToColor(alpha));
        updateChanges();
    }

    public void setBrightness(float brightness) {

        brightnessContrast.setBrightness(brightness);
        brightnessTranslate = brightness;
        updateChanges();
    }

    public void setContrast(float cFactor) {

        brightnessContrast.setContrast(cFactor);
        contrastTranslate = cFactor;
        updateChanges();

    }

    public void setSaturation(float saturation) {

        this.saturation.setSaturation(saturation);
        this.saturationTranslate = saturation;

        updateChanges();

    }

    private int convertToColor(int alpha) {
        return (int) (alpha * 255f / 100f);
    }

    public void removeRGBChanges() {
        setR(0);
        setG(0);
        setB(0);
        updateChanges();
    }

    public void removeAlphaChanges() {
        setAlpha(0);
        updateChanges();
    }

    public void removeContrastChanges() {
        setContrast(0);
        updateChanges();
    }

    public void removeBrightnessChanges() {
        setBrightness(0);
        updateChanges();
    }

    public void removeSaturationChanges() {
        // Saturation resets to 1 rather than 0, matching the field's starting value.
        setSaturation(1f);
    }

    public float getContrast() {
        return contrastTranslate;
    }

    public float getBrightness() {
        return brightnessTranslate;
    }

    public float getR() {
        return r;
    }

    public float getB() {
        return b;
    }

    public float getG() {
        return g;
    }

    public float getA() {
        return a;
    }

    public float getSaturation() {
        return saturationTranslate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(r);
        dest.writeFloat(g);
        dest.writeFloat(b);
        dest.writeFloat(a);


        dest.writeFloat(contrastTranslate);
        dest.writeFloat(brightnessTranslate);
        dest.writeFloat(saturationTranslate);

        dest.writeFloatArray(rgb.getColorMatrix().getArray());
        dest.writeFloatArray(brightnessContrast.getColorMatrix().getArray());
        dest.writeFloatArray(saturation.getColorMatrix().getArray());
    }


    /**
     * Parcelable factory that rebuilds the manager through the parcel constructor.
     */
    public static final Creator<ColorFilterManager> CREATOR = new Creator<ColorFilterManager>() {
        @Override
        public ColorFilterManager createFromParcel(Parcel parcel) {
            return new ColorFilterManager(parcel);
        }

        @Override
        public ColorFilterManager[] newArray(int size) {
            return new ColorFilterManager[size];
        }
    };


}
