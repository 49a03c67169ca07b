/*
 * Backs a gallery list of effects, one row per effect in a GalleryConfig, each showing a thumbnail
 * and a lock icon. getView tags a row with its position and starts async work: the effect config
 * is fetched, its thumbnail path is resolved or downloaded, and BitmapWorkerTask decodes it into
 * the row. Every task is recorded per row view through registerAsyncTask, so dispose can cancel
 * pending ones and updatePriority can shift their priorities when the gallery becomes active or
 * inactive. Each position has its own view type, so a reused view always belongs to the same
 * position.
 */
package uk.co.sysatro.picjoker.montage.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.PermissionHelper;
import uk.co.sysatro.picjoker.concurrent.PriorityAsyncTask;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;

public class EffectAdapter extends BaseAdapter {

    private GalleryConfig galleryConfig;
    private AResourceProvider resourceProvider;
    /**
     * Tasks are appended per row view; finished ones are dropped at the next append. Both dispose
     * and updatePriority walk every list.
     */
    private HashMap<View,List<AsyncTask>> asyncTasks = new HashMap<View, List<AsyncTask>>();
    /**
     * While true, each new task gets 100 added to its priority; updatePriority applies the same
     * 100 to tasks already queued.
     */
    private boolean active;
    private PermissionHelper permissionHelper;

    public EffectAdapter(GalleryConfig galleryConfig, Context context, PermissionHelper permissionHelper) {
        this.galleryConfig = galleryConfig;
        this.permissionHelper = permissionHelper;
        this.resourceProvider = new AResourceProvider(context);
    }

    @Override
    public int getCount() {
        return galleryConfig.getEffects().size();
    }

    @Override
    public Object getItem(int i) {
        // Looks the config up by the effect's name through the resource provider on each call
        // instead of returning the gallery entry itself.
        String name = galleryConfig.getEffects().get(i).getName();
        EffectConfig effectConfig = resourceProvider.getEffect(name, galleryConfig);
        return effectConfig;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The drawable is detached before the bitmap is recycled, so the view never draws a recycled
     * bitmap.
     */
    private void disposeImageView(ImageView imageView) {


        Drawable imageDrawable = imageView.getDrawable();
        if (imageDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) imageDrawable).getBitmap();
            if (bitmap != null) {
                imageView.setImageDrawable(null);
                bitmap.recycle();
            }
        }
    }

    /**
     * Priorities fall with position, so earlier rows rank higher: row 3 gives -3 when inactive and
     * 97 when active.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View curView = view;
        if (curView == null) {
            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            curView = inflater.inflate(R.layout.effect_item, viewGroup, false);
        }

        final View itemView = curView;

        String name = galleryConfig.getEffects().get(i).getName();
        // The tag is a boxed Integer, so equals(i) matches only a view already set up for this
        // position; then only the lock icon is refreshed once the config arrives.
        if (curView.getTag() != null && curView.getTag().equals(i)) {
            // already there
            registerAsyncTask(itemView, resourceProvider.getEffectAsync(
                    name,
                    galleryConfig,
                    new AResourceProvider.OnEffectLoaded() {
                        @Override
                        public void onEffectLoaded(EffectConfig effectConfig) {
                            if (effectConfig != null) {
                                updateLock(itemView, effectConfig);
                            }
                        }
                    },
                    (active ? 100 : 0) + (-i)));
        } else {
            // Tagging before any loading means a later call for this position takes the lighter
            // branch above, unless dispose has cleared the tag.
            curView.setTag(i);
            // With a null config, initView only puts the loading image in place until the config
            // arrives.
            initView(itemView, null, i);
            registerAsyncTask(itemView, resourceProvider.getEffectAsync(
                    name,
                    galleryConfig,
                    new AResourceProvider.OnEffectLoaded() {
                        @Override
                        public void onEffectLoaded(final EffectConfig effectConfig) {
                            AsyncTask asyncTask;
                            // The config is not available yet, so its config file is loaded first,
                            // and the row is rebuilt from getItem once that finishes.
                            if (effectConfig==null) {
                                asyncTask = resourceProvider.loadResourceAsync(
                                        AResourceProvider.getEffectConfigPath(
                                                galleryConfig.getEffects().get(i).getName()),
                                        galleryConfig,
                                        new ResourceLoadCallback() {
                                            @Override
                                            public void handle(int status, String resource) {
                                                // getItem may still give null here, in which case
                                                // initView shows the loading image again.
                                                initView(itemView, (EffectConfig) getItem(i), i);
                                            }

                                            // The callbacks of one row view equal each other, so
                                            // a view asking again adds none; another view of the
                                            // row (one measured, one laid out) gets its own.
                                            // Passing null to equals throws NullPointerException.
                                            @Override
                                            public int hashCode() {
                                                return itemView.hashCode();
                                            }

                                            @Override
                                            public boolean equals(Object o) {
                                                return o.getClass().equals(this.getClass()) && o.hashCode() == hashCode();
                                            }
                                        },
                                        (-i) + (active ? 100 : 0));
                                if (asyncTask != null) {
                                    registerAsyncTask(itemView, asyncTask);
                                }
                            }
                            // Runs even when the config is null, which leaves the loading image
                            // showing while the config file loads.
                            initView(itemView, effectConfig, i);
                        }
                    },
                    (active ? 100 : 0) + (-i)));
        }

        return curView;
    }

    /**
     * Returning the position gives each row its own view type, so the list only hands getView a
     * view from the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // A list view needs at least one view type, even with no effects.
        return Math.max(1, getCount());
    }

    /**
     * Shows a loading image until a thumbnail path is known, then decodes the thumbnail and
     * updates the lock icon; a missing thumbnail is downloaded first.
     */
    private void initView(final View view, final EffectConfig effectConfig, final int i) {
        final ImageView imageView = (ImageView) view.findViewById(R.id.effect_image);
        if (effectConfig == null) {
            // Placeholder priority 1000000 - i + 2 ranks well above thumbnail decoding at 10000 -
            // i: row 4 inactive gives 999998 against 9996.
            registerAsyncTask(
                    view, BitmapWorkerTask.loadImage(
                            imageView,
                            R.drawable.loading,
                            true,
                            (active?100:0) + (1000000 - i + 2),
                            Bitmap.Config.ARGB_8888));

        } else {
            // A non-null result is a thumbnail path that is already available; null means it must
            // be fetched below.
            final String cached = resourceProvider.getResource(effectConfig.getThumb(), effectConfig);
            if (cached == null) {
                registerAsyncTask(
                        view, BitmapWorkerTask.loadImage(
                        imageView,
                        R.drawable.loading,
                        true,
                        (active?100:0) + (1000000 - i + 2),
                        Bitmap.Config.ARGB_8888));
            } else {
                // Thumbnails decode as RGB_565, using half the memory per pixel of the ARGB_8888
                // loading image.
                registerAsyncTask(
                        view, BitmapWorkerTask.loadImage(
                        imageView,
                        cached,
                        true,
                        (10000 - i) + (active?100:0),
                        Bitmap.Config.RGB_565));
                updateLock(view, effectConfig);
            }

            if (cached == null) {
                // The download task is registered too, so dispose and updatePriority reach it.
                AsyncTask asyncTask = resourceProvider.loadResourceAsync(
                        effectConfig.getThumb(),
                        effectConfig,
                        new ResourceLoadCallback() {
                            @Override
                            public void handle(int status, String resource) {
                                // Only a successful load replaces the loading image and shows the
                                // lock state; on failure the placeholder stays.
                                if (status==ResourceLoadCallback.STATUS_OK) {
                                    registerAsyncTask(view, BitmapWorkerTask.loadImage(
                                            imageView,
                                            resource,
                                            true,
                                            (10000 - i) + (active?100:0),
                                            Bitmap.Config.RGB_565));
                                    updateLock(view, effectConfig);

                                }
                                // Only row 0 logs its load status, which limits the log to one
                                // entry per gallery.
                                if (i==0) {
                                    Log.e(
                                            EffectAdapter.class.getName(),
                                            "Thumb loaded "
                                                    + galleryConfig.getName()
                                                    + " "
                                                    + i
                                                    + " "
                                                    + status);
                                }
                            }
                        },
                        (-i) + (active?100:0));
                if (asyncTask!=null) {
                    registerAsyncTask(view, asyncTask);
                }
            }
        }
    }

    /**
     * Only tasks still PENDING are cancelled, and cancel(false) does not interrupt running ones.
     * Clearing the tag makes the next getView for that view run the full setup again.
     */
    public void dispose() {
        for (View view : asyncTasks.keySet()) {
            for(AsyncTask asyncTask : asyncTasks.get(view)) {
                if (asyncTask.getStatus()== AsyncTask.Status.PENDING) {
                    asyncTask.cancel(false);
                    view.setTag(null);
                }
            }
        }
    }

    /**
     * The lock icon shows only when the effect names a non-empty purchase that permissionHelper
     * does not grant; an empty or null purchase hides it.
     */
    public void updateLock(View view, EffectConfig effectConfig) {
        ImageView lockedView = (ImageView) view.findViewById(R.id.effect_locked);
        if (effectConfig.getPurchase()!=null &&
                effectConfig.getPurchase().length()>0 &&
                !permissionHelper.hasPermission(effectConfig.getPurchase())) {
            lockedView.setVisibility(View.VISIBLE);
        } else {
            lockedView.setVisibility(View.GONE);
        }

    }

    /**
     * The shift applies only when the state changes, so calling twice with true adds 100 once. A
     * task made inactive at -5 moves to 95 and back to -5.
     */
    public void updatePriority(boolean active) {
        if (this.active != active) {
            for (View view : asyncTasks.keySet()) {
                for(AsyncTask asyncTask : asyncTasks.get(view)) {
                    // Only PriorityAsyncTask carries a priority; other tasks in the lists are left
                    // as they are.
                    if (asyncTask instanceof PriorityAsyncTask) {
                        ((PriorityAsyncTask) asyncTask).setPriority(
                                ((PriorityAsyncTask) asyncTask).getPriority()
                                        + (active ? 100 : -100));
                    }
                }
            }
        }
        // Stored after the shift so later tasks pick up the new offset when they are created.
        this.active = active;
    }

    /**
     * The list for a view is created on first use; tasks already finished leave it here.
     */
    private void registerAsyncTask(View view, AsyncTask asyncTask) {
        List<AsyncTask> taskList = asyncTasks.get(view);
        if (taskList==null) {
            taskList = new ArrayList<AsyncTask>();
            asyncTasks.put(view, taskList);
        }
        // Removal goes through the iterator because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        for (Iterator<AsyncTask> it = taskList.iterator(); it.hasNext(); ) {
            if (it.next().getStatus() == AsyncTask.Status.FINISHED) {
                it.remove();
            }
        }
        taskList.add(asyncTask);
    }
}
