package uk.co.sysatro.picjoker.ui.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import uk.co.sysatro.picjoker.PicJokerUtils;
import uk.co.sysatro.picjoker.ui.bitmap.BitmapStorage;
import uk.co.sysatro.picjoker.ui.effects.action.Actions;

/**
 * Class to generate template images and save the required actions
 *
 */
public class EffectTemplateProvider {

    /**
     * Defines actions used to generate
     * template images
     */
    private static Actions actions;
    /**
     * Callback which is used when image has been generated
     */
    private OnTemplateSaved templateSaved;

    private int effectCounter = 0;

    /**
     * Constructs provider
     * @param context Context for provider
     */
    public EffectTemplateProvider(Context context) {
        // actions is static, so each new provider replaces the instance shared by all providers
        // and by checkFilterSupport. The application context is kept so the static field does not
        // hold the caller's context.
        actions = new Actions(context.getApplicationContext());
    }

    /**
     * @return generator used to perform various actions (filters) on image
     */
    public Actions getActions() {
        return actions;
    }

    /**
     * Sets callback on template generation finished
     * @param ts Callback
     */
    public void setTemplateSaved(OnTemplateSaved ts) {
        templateSaved = ts;
    }

    /**
     * @return Callback set for this provider
     */
    public OnTemplateSaved getTemplateSaved() {
        return templateSaved;
    }

    /**
     * Generates template from path using required action
     * present in gallery.
     *
     * @param path Path to image to be used
     * @param actionName Action name to apply
     * @param galleryName Gallery name to load action from
     * @param maxWidth Maximum width of resulting image
     * @param maxHeight Maximum height of resulting image
     * @throws Actions.NotSupportedException If this action is not supported in target gallery
     */
    public void generate(String path, String actionName, String galleryName, int maxWidth, int maxHeight) throws Actions.NotSupportedException {
        BitmapStorage bs = new BitmapStorage(path, maxWidth, maxHeight);
        // An unsupported action throws here, before any background work is started.
        Actions.Effect eff = actions.getAction(actionName, galleryName);
        AsyncTask<TemplateGenerationResult, TemplateGenerationResult, TemplateGenerationResult> req = new AsyncTask<TemplateGenerationResult, TemplateGenerationResult, TemplateGenerationResult>() {

            // Set in the background and read in onPostExecute. AsyncTask makes the value written
            // in doInBackground visible there.
            private boolean wasBroken;

            @Override
            protected TemplateGenerationResult doInBackground(TemplateGenerationResult... params) {
                TemplateGenerationResult result;
                try {
                    Bitmap bmp = params[0].bmpStorage.getBitmap();
                    bmp = params[0].action.applyAction(bmp);
                    params[0].action.release();
                    params[0].bmp = bmp;
                    result = params[0];
                } catch (NullPointerException ex) {
                    wasBroken = true;
                    result = params[0];
                }
                return result;
            }

            @Override
            protected void onPostExecute(TemplateGenerationResult result) {
                // The callback is read when the task finishes on the main thread. A callback
                // replaced after generate was called is the one that fires.
                if (templateSaved != null && !wasBroken) {
                    templateSaved.onSaved(result.action.galleryName, result.action.name, result.bmp);
                }
            }

        };

        // The single parameter carries the storage and effect into the background. bmp starts as
        // null and is filled in there.
        PicJokerUtils.startAsyncTask(req, new TemplateGenerationResult[]{new TemplateGenerationResult(bs, null, eff, effectCounter)});
    }

    /**
     * Checks filter support
     * @param ctx Context for check
     * @param actionName
     * @param gallery
     * @return True if action is supported in this gallery, otherwise false
     */
    public static boolean checkFilterSupport(Context ctx, String actionName, String gallery) {
        // Creates the shared actions lazily if no provider has been constructed yet.
        if (actions == null) {
            actions = new Actions(ctx.getApplicationContext());
        }
        return actions.checkSupport(actionName, gallery);
    }

    /**
     * The class stores partial result from async task
     * @see EffectTemplateProvider generate(...)
     */
    private class TemplateGenerationResult {

        BitmapStorage bmpStorage;
        Actions.Effect action;
        Bitmap bmp;
        int effectId;

        public TemplateGenerationResult(BitmapStorage src, Bitmap result, Actions.Effect tAction, int effectId) {
            bmpStorage = src;
            action = tAction;
            bmp = result;
            this.effectId = effectId;
        }
    }

    /**
     * Callback used when template image has been generated
     */
    public interface OnTemplateSaved {

        /**
         * Called when requested template image was generated
         * @param galleryName Name of the gallery action was loaded from
         * @param actionName Name of the action used for image
         * @param bmp Generated template image
         */
        void onSaved(String galleryName, String actionName, Bitmap bmp);
    }
}
