/*
 * Adapts one gallery's effects into preview rows. The constructor keeps only effects the
 * EffectTemplateProvider supports. Each row loads its effect config asynchronously to set the name
 * and lock icon. Preview bitmaps are made by the PhotoCorrection fragment one at a time: getView
 * appends to generationQueue and starts generation only when the queue was empty, and the
 * fragment's saved callback hands the bitmap to that effect's callback, drops the queue head and
 * starts the next. Rows are tagged with their "gallery.effect" key, so late results for a reused
 * row are ignored, and destroy clears the queue and recycles the cached bitmaps.
 */
package uk.co.sysatro.picjoker.photocorrection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;
import uk.co.sysatro.picjoker.resources.Versioned;
import uk.co.sysatro.picjoker.ui.effects.EffectTemplateProvider;
import uk.co.sysatro.picjoker.ui.effects.action.Actions;
import uk.co.sysatro.picjoker.ui.fragments.PhotoCorrection;
import uk.co.sysatro.picjoker.utils.MapEntry;

public class FilterPreviewAdapter extends BaseAdapter {

    /**
     * -1 means nothing is selected; getSelectedFilter then returns null.
     */
    private int selectedPosition = -1;
    /**
     * Supported effect ids in gallery order; adapter position i indexes this list.
     */
    private List<String> effectIds = new ArrayList<String>();
    /**
     * Keyed by the "gallery.effect" string from getItem; the entry for an effect receives its
     * preview bitmap once generated.
     */
    private HashMap<String, EffectTemplateProvider.OnTemplateSaved> callbacks = new HashMap<String, EffectTemplateProvider.OnTemplateSaved>();
    /**
     * Pending (effectId, galleryName) pairs; the head is the request currently being generated.
     * All access synchronizes on the list itself.
     */
    private List<Map.Entry<String, String>> generationQueue = new ArrayList<Map.Entry<String, String>>();
    private HashMap<String, Bitmap> effectBitmaps = new HashMap<String, Bitmap>();
    private HashMap<String, String> effectNames = new HashMap<String, String>();
    private GalleryConfig galleryConfig;

    private PhotoCorrection filterProvider;
    private Typeface robotoTypeface;
    private Context context;
    private LayoutInflater inflater;
    private AResourceProvider resourceProvider;
    private View selectedView;

    /**
     * Taken from the first inflated row's layout params; it is 0 until getView has inflated a row.
     */
    public int itemWidth;

    public FilterPreviewAdapter(GalleryConfig galleryConfig, Context context, PhotoCorrection filterProvider) {
        this.galleryConfig = galleryConfig;
        this.context = context;
        resourceProvider = new AResourceProvider(context);

        this.filterProvider = filterProvider;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        robotoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-Regular.ttf");

        for (Versioned v : galleryConfig.getEffects()) {
            if (EffectTemplateProvider.checkFilterSupport(context, v.getName(), galleryConfig.getName())) {
                effectIds.add(v.getName());
            }
        }

        // previews are generated one by one; start the next queued one when the current is saved
        filterProvider.setOnTemplateSaved(new EffectTemplateProvider.OnTemplateSaved() {
            @Override
            public void onSaved(String galleryId, String effectId, Bitmap bitmap) {
                // A null id or bitmap skips delivery, but the queue still advances below, so one
                // failed preview does not stall the rest.
                if (effectId != null && bitmap != null)
                {
                    EffectTemplateProvider.OnTemplateSaved callback = callbacks.get(galleryId + "." + effectId);
                    if (callback != null)
                        callback.onSaved(galleryId, effectId, bitmap);
                }
                // The head is the request that just finished, so it is removed and the new head,
                // if any, is started after the lock is released.
                Map.Entry<String, String> nextEffect = null;
                synchronized (generationQueue) {
                    if (!generationQueue.isEmpty()) {
                        generationQueue.remove(0);
                        if (!generationQueue.isEmpty()) {
                            nextEffect = generationQueue.get(0);
                        }
                    }
                }

                if (nextEffect != null) {
                    try {
                        FilterPreviewAdapter.this.filterProvider.generateTemplate(nextEffect.getKey(), nextEffect.getValue());
                    } catch (Actions.NotSupportedException e) {
                        Log.e(FilterPreviewAdapter.class.getName(), "filter not supported");
                    }
                }
            }
        });
    }

    @Override
    public int getCount() {
        return effectIds.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns "galleryName.effectId"; this string is the key for callbacks, effectBitmaps and
        // row tags.
        return galleryConfig.getName() + "." + effectIds.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View listItem = view;
        if (listItem == null) {
            listItem = inflater.inflate(R.layout.filter_preview_item, viewGroup, false);
            itemWidth = listItem.getLayoutParams().width;
        }

        listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        final View itemView = listItem;
        final String effectId = (String)getItem(i);
        // A reused row that already shows this effect is returned unchanged; all binding work
        // below runs only for a new row or a changed effect.
        if (listItem.getTag() == null || !listItem.getTag().equals(effectId)) {
            listItem.setTag(effectId);
            // When the effect config is not yet available (null), its config resource is loaded
            // first and getEffectAsync is retried after STATUS_OK. The name and lock are set only
            // if that second attempt returns a config.
            resourceProvider.getEffectAsync(effectIds.get(i), galleryConfig, new AResourceProvider.OnEffectLoaded() {
                @Override
                public void onEffectLoaded(EffectConfig effectConfig) {
                    if (effectConfig == null) {
                        FilterPreviewAdapter.this.resourceProvider.loadResourceAsync(AResourceProvider.getEffectConfigPath(effectIds.get(i)), galleryConfig, new ResourceLoadCallback() {
                            @Override
                            public void handle(int status, String resourcePath) {
                                if (status == ResourceLoadCallback.STATUS_OK) {
                                    FilterPreviewAdapter.this.resourceProvider.getEffectAsync(effectIds.get(i), galleryConfig, new AResourceProvider.OnEffectLoaded() {
                                        @Override
                                        public void onEffectLoaded(EffectConfig loadedConfig) {
                                            if (loadedConfig != null) {
                                                setFilterName(itemView, loadedConfig.getDisplayName(), effectId);
                                                updateLock(itemView, loadedConfig, effectId);
                                            }
                                        }
                                    }, -i);
                                }
                            }
                        });
                    } else {
                        setFilterName(itemView, effectConfig.getDisplayName(), effectId);
                        updateLock(itemView, effectConfig, effectId);
                    }
                }
            }, -i);

            // A cached bitmap is shown at once and no generation is queued.
            if (effectBitmaps.containsKey(effectId)) {
                initView(listItem, effectNames.get(effectId), effectBitmaps.get(effectId), effectId);
            } else {
                // When the preview arrives it is cached and shown, and setFilterPreview skips the
                // image if the row has since been rebound to another effect.
                callbacks.put((String)getItem(i), new EffectTemplateProvider.OnTemplateSaved() {
                    @Override
                    public void onSaved(String galleryId, String name, Bitmap bitmap) {
                        effectBitmaps.put(effectId, bitmap);
                        setFilterPreview(itemView, bitmap, effectId);
                    }
                });
                // Null name and bitmap give an empty name and the loading drawable until the
                // callback fires.
                initView(listItem, null, null, effectId);
                synchronized (generationQueue) {
                    generationQueue.add(new MapEntry(effectIds.get(i), galleryConfig.getName()));
                    // A size of 1 means the queue was empty, so nothing is generating and this
                    // request starts now. Otherwise the saved callback starts it in turn; e.g.
                    // binding rows 0, 1 and 2 queues three entries but starts only row 0's.
                    if (generationQueue.size() == 1) {
                        try {
                            filterProvider.generateTemplate(effectIds.get(i), galleryConfig.getName());
                        } catch (Actions.NotSupportedException e) {
                            Log.e(FilterPreviewAdapter.class.getName(), "filter not supported");
                        }
                    }
                }
            }


            // Only the selected position gets the highlight; any other freshly bound row has its
            // background reset in case it was reused from the selected one.
            if (selectedPosition == i) {
                selectView(listItem, i);
            } else {
                listItem.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
        }
        return listItem;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * A non-null name is written only while the row's tag still equals effectId; a null name
     * clears the text.
     */
    private void setFilterName(View listItem, String filterName, String effectId) {
        TextView displayNameView = (TextView)listItem.findViewById(R.id.preview_name);
        displayNameView.setTypeface(robotoTypeface, Typeface.BOLD);
        if (filterName != null) {
            if (listItem.getTag().equals(effectId)) {
                displayNameView.setText(filterName);
            }
        } else {
            displayNameView.setText("");
        }
    }

    /**
     * The lock shows only when the config names a non-empty purchase that ProVersion does not
     * grant.
     */
    private void updateLock(View listItem, EffectConfig effectConfig, String effectId) {
        View lock = listItem.findViewById(R.id.effect_locked);

        if (effectConfig.getPurchase() != null && effectConfig.getPurchase().length() > 0 &&
                !ProVersion.getInstance().hasPermission(effectConfig.getPurchase())) {
            lock.setVisibility(View.VISIBLE);
        } else {
            lock.setVisibility(View.GONE);
        }
    }

    private void setFilterPreview(View listItem, Bitmap filterPreview, String effectId) {
        ImageView filterImageView = (ImageView) listItem.findViewById(R.id.preview_image);
        if (filterPreview != null) {
            if (listItem.getTag().equals(effectId)) {
                filterImageView.setImageBitmap(filterPreview);
            }
        } else {
            filterImageView.setImageResource(R.drawable.loading);
        }
    }


    /**
     * Same tag checks as setFilterName and setFilterPreview combined; nulls give an empty name and
     * the loading drawable.
     */
    private void initView(View listItem, String filterName, Bitmap filterPreview, String effectId) {

        ImageView filterImageView = (ImageView) listItem.findViewById(R.id.preview_image);
        TextView displayNameView = (TextView) listItem.findViewById(R.id.preview_name);
        displayNameView.setTypeface(robotoTypeface, Typeface.BOLD);
        if (filterName != null) {
            if (listItem.getTag().equals(effectId)) {
                displayNameView.setText(filterName);
            }
        } else {
            displayNameView.setText("");
        }
        if (filterPreview != null) {
            if (listItem.getTag().equals(effectId)) {
                filterImageView.setImageBitmap(filterPreview);
            }
        } else {
            filterImageView.setImageResource(R.drawable.loading);
        }
    }

    /**
     * The previously selected view's background is cleared, so at most one row is highlighted at a
     * time.
     */
    public void selectView(View view, int position) {
        if (selectedView != null) {
            selectedView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
        selectedView = view;
        view.setBackgroundColor(context.getResources().getColor(R.color.menu_item_selected));
        selectedPosition = position;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    /**
     * Clearing the queue first stops the saved callback from starting further generations. After
     * recycling, the bitmaps cannot be drawn, so rows still showing them should no longer be
     * displayed.
     */
    public void destroy() {
        synchronized (generationQueue) {
            generationQueue.clear();
        }
        for (Bitmap b : effectBitmaps.values())
            b.recycle();
        effectBitmaps.clear();
    }

    /**
     * Returns the adapter's own map, so callers see and affect the same cache.
     */
    public HashMap<String, Bitmap> getEffectBitmaps() {
        return effectBitmaps;
    }

    public HashMap<String, String> getEffectNames() {
        return effectNames;
    }

    /**
     * Returns the "gallery.effect" key of the selected row, or null when selectedPosition is
     * negative.
     */
    public String getSelectedFilter() {
        return selectedPosition >= 0 ? (String)getItem(selectedPosition) : null;
    }
}
