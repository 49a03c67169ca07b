/*
 * Builds and looks up the catalogue of photo effects. The constructor fills one list with
 * hand-built effects of the main gallery, made of colour curves, gray filters, texture overlays
 * and overlay blends, followed by effects from the boke, lights and grunge generators. getAction
 * then finds an effect by gallery and name, and refuses one the device cannot run. Texture
 * pictures are decoded from resources once and cached as files under the app's external files
 * directory; the static helpers share that directory, so a path saved here can be found again with
 * getPath or wasSaved.
 */
package uk.co.sysatro.picjoker.ui.effects.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AndroidException;
import android.util.Log;

import com.jabistudio.androidjhlabs.filter.Curve;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import uk.co.sysatro.picjoker.ui.R;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapStorage;
import uk.co.sysatro.picjoker.ui.effects.action.effects.MultiplyBoke;
import uk.co.sysatro.picjoker.ui.effects.action.effects.ScreenBoke;
import uk.co.sysatro.picjoker.ui.effects.action.effects.SimpleEffect;
import uk.co.sysatro.picjoker.ui.effects.filters.ActionBitmapFilter;
import uk.co.sysatro.picjoker.ui.effects.filters.ActionFilter;
import uk.co.sysatro.picjoker.ui.effects.filters.BitmapFilter;
import uk.co.sysatro.picjoker.ui.effects.filters.ColorFilter;
import uk.co.sysatro.picjoker.ui.effects.filters.CurvesFilter;

public class Actions {


    /**
     * Indexes into fileNames, choosing which cached texture file a resource is written to; each
     * constant must stay in step with the array order.
     */
    private static final int TINSEL_GRAY = 0;
    private static final int TINSEL_GREEN = 1;
    private static final int TINSEL_YELLOW = 2;

    private static final int RAINBOW = 3;
    private static final int HEARTS = 4;
    private static final int CAMERA = 5;
    private static final int CLOUDY = 6;

    /**
     * File names for the cached textures, indexed by the constants above; an entry containing
     * "jpg" is saved as JPEG, and any other entry as PNG.
     */
    private static String[] fileNames = {"tinsel_gray.jpg", "tinsel_green.jpg",
            "tinsel_yellow.jpg", "rainbow.png", "hearts.png", "camera.png", "clouds.png"};

    /**
     * Effect names. Effects of the main gallery take their name from this array by index, so
     * reordering it renames those effects and GreyStyleOverflow, which reads index 6.
     */
    public static String[] names = {"vintage", "sepia", "vanilla", "lomo", "sunset", "film", "drama", "century",
            "2color", "happiness", "magic", "forrest", "violetto", "wishes"};
    /**
     * Gallery names an Effect can belong to; every hand-built effect here uses index 0.
     */
    public static String[] galleryNames = {"main", "boke", "grunge"};

    /**
     * Returns true when no file exists yet at the path getPath builds for the same prefix and
     * resource id; for example, prefix "boke" with id 12 checks the directory plus "boke12".
     */
    public static boolean wasSaved(Context context, String prePath, int res){
        String dirPath = context.getExternalFilesDir(null) + "ui/effects/";
        File f = new File(dirPath + prePath + res);
        return !f.exists();
    }

    /**
     * Caches a drawable resource as the file named by fileNames[pathId] and returns its path. An
     * existing file is returned without decoding, so the resource is read only on the first call.
     * For CLOUDY, index 6 maps to "clouds.png", which contains no "jpg" and so is saved as PNG.
     * The decoded bitmap is recycled after saving, because only the path is handed on.
     */
    static String saveEffectsPictures(Context context, int pathId, int id) {

        String dirPath = context.getExternalFilesDir(null) + "ui/effects/";
        File f = new File(dirPath + fileNames[pathId]);
        if (f.exists()) {
            return f.getPath();
        }
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), id);
        BitmapStorage.saveBitmap(f.getPath(), bmp,
                fileNames[pathId].contains("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
        bmp.recycle();
        return f.getPath();
    }

    /**
     * Saves a bitmap supplied by the caller under prefix plus id and returns the path, in the same
     * form getPath builds. The bitmap is recycled on both branches, including when the file
     * already exists and nothing is written, so the caller must not draw it afterwards. Bitmaps
     * with alpha are saved as PNG so transparency survives; others are saved as JPEG.
     */
    public static String saveEffectsPictures(Bitmap bmp, String pathBefore, Context context, int id) {
        String dirPath = context.getExternalFilesDir(null) + "ui/effects/";
        File f = new File(dirPath + pathBefore + id);
        if (f.exists()) {
            bmp.recycle();
            return f.getPath();
        }
        BitmapStorage.saveBitmap(f.getPath(), bmp,
                bmp.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
        bmp.recycle();
        return f.getPath();
    }

    /**
     * True on Honeycomb or newer; the film, drama and century effects set supports from this, and
     * 2color uses it to choose between its two filter chains.
     */
    public static boolean checkVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Every known effect in lookup order; getAction returns the first match, so an earlier entry
     * wins when a gallery and name repeat.
     */
    private ArrayList<Effect> effects = new ArrayList<Effect>();

    public Actions(Context context) {
        initEffectsArray(context);
    }

    /**
     * Each anonymous Effect runs its init while it is being constructed, so its filters are built
     * and its texture files written before the array is complete.
     */
    private void initEffectsArray(final Context context) {

        Effect[] effects = {

                new Effect(context, galleryNames[0]) {
                    @Override
                    protected void init(Context context) {
                        // Curve knots are (input, output) pairs on a 0..1 scale; red is pulled
                        // down at 0.341 (to 0.184) and raised at 0.749 (to 0.859).
                        name = names[0];
                        Curve rCurve = new Curve();

                        rCurve.addKnot(0.34117648f, 0.18431373f);
                        rCurve.addKnot(0.5019608f, 0.5058824f);
                        rCurve.addKnot(0.7490196f, 0.85882354f);

                        Curve gCurve = new Curve();
                        gCurve.addKnot(0.2901961f, 0.1254902f);
                        gCurve.addKnot(0.5137255f, 0.49803922f);

                        Curve bCurve = new Curve();
                        bCurve.addKnot(0.15294118f, 0.21568628f);
                        bCurve.addKnot(0.59607846f, 0.47058824f);


                        CurvesFilter cf = new CurvesFilter(rCurve, gCurve, bCurve);

                        addFilter(cf);
                    }
                },
                new Effect(context, galleryNames[0]) {
                    @Override
                    protected void init(Context context) {
                        name = names[1];

                        addFilter(ColorFilter.getGrayStyleFilter());

                        Curve rCurve = new Curve();
                        rCurve.addKnot(0.47058824f, 0.5568628f);
                        rCurve.addKnot(0.14509805f, 0.24313726f);

                        Curve gCurve = new Curve();
                        gCurve.addKnot(0.50980395f, 0.5294118f);
                        gCurve.addKnot(0.25490198f, 0.1764706f);

                        Curve bCurve = new Curve();
                        bCurve.addKnot(0.6117647f, 0.49411765f);
                        bCurve.addKnot(0.25490198f, 0.11372549f);

                        CurvesFilter cf = new CurvesFilter(rCurve, gCurve, bCurve);

                        addFilter(cf);

                    }
                },
                new Effect(context, galleryNames[0]) {
                    @Override
                    protected void init(Context context) {
                        name = names[2];

                        Curve rCurve = new Curve();
                        rCurve.addKnot(0.6392157f, 0.84313726f);
                        rCurve.addKnot(0.36862746f, 0.5529412f);
                        rCurve.addKnot(0.21176471f, 0.29411766f);

                        Curve gCurve = new Curve();
                        // Green has a single knot, which lifts input 0.365 to 0.580.
                        gCurve.addKnot(0.3647059f, 0.5803922f);

                        Curve bCurve = new Curve();
                        bCurve.addKnot(0.6313726f, 0.72156864f);
                        bCurve.addKnot(0.28235295f, 0.5686275f);

                        CurvesFilter cf = new CurvesFilter(rCurve, gCurve, bCurve);

                        addFilter(cf);

                    }
                },
                new Effect(context, galleryNames[0]) {
                    @Override
                    protected void init(Context context) {

                        // Uses the same curves as the violetto effect below, which differs only by
                        // the gray filter added in front of them.
                        name = names[3];

                        Curve rCurve = new Curve();
                        rCurve.addKnot(0.75686276f, 0.7882353f);
                        rCurve.addKnot(0.2509804f, 0.17254902f);

                        Curve gCurve = new Curve();
                        gCurve.addKnot(0.93333334f, 1f);
                        gCurve.addKnot(0.69803923f, 0.8039216f);
                        gCurve.addKnot(0.2901961f, 0.18039216f);

                        Curve bCurve = new Curve();
                        bCurve.addKnot(0.7647059f, 0.63529414f);
                        bCurve.addKnot(0.22352941f, 0.29803923f);

                        CurvesFilter cf = new CurvesFilter(rCurve, gCurve, bCurve);

                        addFilter(cf);
                    }
                },
                new Effect(context, galleryNames[0]) {
                    @Override
                    protected void init(Context context) {

                        name = names[4];

                        // The cloud texture is blended with MULTIPLY. It is written to the cache
                        // the first time this effect is constructed, and the filter is given only
                        // the file path.
                        addFilter(new BitmapFilter(saveEffectsPictures(context, CLOUDY,
                                R.drawable.cloudy_screen), PorterDuff.Mode.MULTIPLY));
                    }
                },
                new Effect(context, galleryNames[0]) {

                    @Override
                    protected void init(Context context) {
                        // supports must be set before the check below. When it is false, no
                        // filters are added and getAction throws NotSupportedException for this
                        // effect.
                        supports = checkVersion();
                        name = names[5];

                        if (supports) {
                            // A GreyStyleOverflow with no gallery name serves only as a nested
                            // action wrapped in ActionFilter; the camera texture is then
                            // multiplied on top.
                            Action action = new GreyStyleOverflow(context, null);
                            addFilter(new ActionFilter(action));
                            addFilter(new BitmapFilter(saveEffectsPictures(context, CAMERA,
                                    R.drawable.camera_screen), PorterDuff.Mode.MULTIPLY
                            ));
                        }
                    }

                },

                new GreyStyleOverflow(context, galleryNames[0]),

                new Effect(context, galleryNames[0]) {
                    @Override
                    protected void init(Context context) {
                        supports = checkVersion();
                        // Same nested grey action as film, with the rainbow texture in place of
                        // the camera one.
                        name = names[7];
                        if (supports) {

                            Action action = new GreyStyleOverflow(context, null);
                            addFilter(new ActionFilter(action));

                            addFilter(new BitmapFilter(saveEffectsPictures(context, RAINBOW,
                                    R.drawable.effect_rainbow_screen), PorterDuff.Mode.MULTIPLY
                            ));
                        }
                    }
                },

                new Effect(context, galleryNames[0]) {
                    @Override
                    protected void init(Context context) {

                        name = names[8];

                        // The version is checked here, but supports is left true, so 2color stays
                        // available on older devices with a curve fallback in place of the overlay
                        // blend.
                        if (checkVersion()) {
                            addFilter(ColorFilter.getGrayStyleFilter());
                            // A half-scale gray action that ActionBitmapFilter blends onto the
                            // result in OVERLAY mode.
                            Action action = new Action();
                            action.setScale(0.5f);
                            action.addFilter(ColorFilter.getGrayStyleFilter());
                            try {
                                addFilter(new ActionBitmapFilter(
                                        PorterDuff.Mode.OVERLAY,
                                        action));
                            } catch (Exception e) {
                                // If building the blend filter fails, the error is logged and the
                                // effect keeps only the gray filter.
                                Log.e("Actions", "E5", e);
                            }
                        } else {
                            addFilter(ColorFilter.getGrayStyleFilter());

                            // One curve shared by all three channels raises contrast: input 0.157
                            // maps to 0 and input 0.796 maps to 1.
                            Curve c = new Curve();
                            c.addKnot(0.79607844f, 1.0f);
                            c.addKnot(0.15686275f, 0f);

                            CurvesFilter cf = new CurvesFilter(c, c, c);
                            addFilter(cf);
                        }
                    }
                },
                new Effect(context, galleryNames[0]) {
                    @Override
                    protected void init(Context context) {

                        name = names[12];

                        addFilter(ColorFilter.getGrayStyleFilter());

                        Curve rCurve = new Curve();
                        rCurve.addKnot(0.75686276f, 0.7882353f);
                        rCurve.addKnot(0.2509804f, 0.17254902f);

                        Curve gCurve = new Curve();
                        gCurve.addKnot(0.93333334f, 1f);
                        gCurve.addKnot(0.69803923f, 0.8039216f);
                        gCurve.addKnot(0.2901961f, 0.18039216f);

                        Curve bCurve = new Curve();
                        bCurve.addKnot(0.7647059f, 0.63529414f);
                        bCurve.addKnot(0.22352941f, 0.29803923f);

                        CurvesFilter cf = new CurvesFilter(rCurve, gCurve, bCurve);

                        addFilter(cf);
                    }
                },

        };

        this.effects.addAll(Arrays.asList(effects));


        // Generated effects follow the hand-built ones, so when a name clashes within a gallery,
        // the hand-built effect is found first.
        this.effects.addAll(ScreenBoke.generateBoke(context));
        this.effects.addAll(ScreenBoke.generateLights(context));
        this.effects.addAll(MultiplyBoke.generateBoke(context));
        this.effects.addAll(SimpleEffect.generateGrange(context));
        this.effects.addAll(MultiplyBoke.generateGrange(context));
    }

    /**
     * Scans effects in order and returns the first one whose gallery and name both match, or null
     * when none does. A matching but unsupported effect throws NotSupportedException instead of
     * being skipped, so a later entry with the same names is never reached.
     */
    public Effect getAction(String name, String galleryName) throws NotSupportedException {

        for (Effect effect : effects) {
            if (effect.galleryName.equals(galleryName)) {
                if (effect.name.equals(name)) {
                    if (!effect.supports)
                        throw new NotSupportedException("Effect is not supported in current device version");
                    else
                        return effect;
                }
            }
        }

        return null;
    }

    /**
     * True unless the match is unsupported; a name that is not found at all also gives true,
     * because getAction then returns null without throwing.
     */
    public boolean checkSupport(String name, String galleryName) {
        boolean supports = true;
        try {
            getAction(name, galleryName);
        } catch (NotSupportedException e) {
            supports = false;
        }
        return supports;
    }

    /**
     * An inner, non-static class, so it can only be created through an Actions instance, as
     * getAction does.
     */
    public class NotSupportedException extends AndroidException {

        public NotSupportedException(String name) {
            super(name);
        }
    }

    /**
     * Same path form as wasSaved and the bitmap overload of saveEffectsPictures: the directory,
     * then the prefix, then the resource id.
     */
    public static String getPath(Context context, String preName, int res) {
        return context.getExternalFilesDir(null) + "ui/effects/" + preName + res;
    }

    /**
     * A named action placed in a gallery; subclasses set name, supports and filters in init.
     */
    public abstract static class Effect extends Action {

        /**
         * Field initializers run before the constructor body calls init, so init can override this
         * default; the value stays true for effects that never set it.
         */
        public boolean supports = true;
        public String galleryName;

        public Effect(Context context, String galleryName) {
            // The gallery is stored before init runs, so init sees it already set.
            this.galleryName = galleryName;
            init(context);
        }

        protected abstract void init(Context context);
    }
}
