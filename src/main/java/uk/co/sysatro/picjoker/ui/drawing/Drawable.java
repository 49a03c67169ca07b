package uk.co.sysatro.picjoker.ui.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import uk.co.sysatro.picjoker.ui.bitmap.BitmapManager;
import uk.co.sysatro.picjoker.ui.math.DrawRegion;
import uk.co.sysatro.picjoker.ui.math.restriction.OverflowRestrictions;

/**
 * Base abstract class for all drawables to extend to
 *
 *
 */
public abstract class Drawable extends DrawRegion {

    protected PostDraw pDraw;

    /**
     * Defines if this drawing is locked
     */
    public boolean locked;
    /**
     * Sets up overflow restrictions; the drawing starts unlocked
     */
    public Drawable() {
        restrictions = new OverflowRestrictions(this);
        locked = false;
    }

    protected PostDraw getPostDraw(){
            return pDraw;
    }

    public void draw(Canvas canvas) {
        // The subclass and the post draw get the same rectangle and angle, so an overlay lines up
        // with what was just drawn. The rectangle is a copy, so changing it does not move this
        // drawable.
        RectF region = new RectF(getRect());
        float angle = getAngle();
        draw(canvas,region,angle);
        // Post draw runs after the subclass has drawn, so it paints on top. A null value means
        // nothing extra is drawn.
        if(pDraw != null){
            pDraw.postDraw(region, angle, canvas);
        }
    }

    /**
     * Initializes context for the drawable
     *
     * @param context
     */
    public abstract void initContext(Context context);

    public abstract void draw(Canvas canvas, RectF region, float angle);

    /**
     * @return bitmapmanager used by this drawable
     */
    public abstract BitmapManager getBitmapManager();

    public void removePostDraw(){
        pDraw = null;
    }

    public void setPostDraw(PostDraw postDraw){
        this.pDraw = postDraw;
    }

    public boolean isJpeg() {
        return getBitmapManager().getbStorage().isJpeg();
    }

    public int getIndex() {
        return index;
    }

    public int setIndex(int index) {
        // The index can be set only while it still holds -100. After that, calls are ignored and
        // return the index already stored.
        if(this.index == NOT_USED_DRAWER){
            this.index = index;
        }
        return this.index;
    }

    public void setIsJpeg(boolean jpeg){
        getBitmapManager().getbStorage().setJpeg(jpeg);
    }

    /**
     * This part allows to draw a post image.
     *
     *
     */
    public interface PostDraw {
        void postDraw(RectF region, float angle, Canvas canvas);
    }

}
