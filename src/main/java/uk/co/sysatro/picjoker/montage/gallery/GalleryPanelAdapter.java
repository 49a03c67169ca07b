/*
 * Fills a list with one row per gallery of an owner resource, each showing the gallery's icon and
 * display name. When getItem cannot supply a gallery's config yet, getView shows a blank row and
 * starts an async load; its callback redraws the row only if the row still shows the same
 * position. Icons are read from a local stream when one is available, or fetched first and then
 * decoded by BitmapWorkerTask. Each row's tag holds its position, which selectView reads to track
 * the highlighted row. Every started task is kept in one list so that dispose can cancel them all.
 */
package uk.co.sysatro.picjoker.montage.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.Resource;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;
import uk.co.sysatro.picjoker.resources.Versioned;

public class GalleryPanelAdapter extends BaseAdapter {

    private Resource owner;
    private List<Versioned> galleries;
    private int itemLayout;
    private Context context;
    private AResourceProvider resourceProvider;
    private LayoutInflater inflater;
    /**
     * Taken from the layout width of the first row inflated; it stays 0 until getView has inflated
     * one.
     */
    public int itemWidth;
    /**
     * Starts on the first entry; it is changed by selectView, from a row's tag, or by
     * setSelectedPosition.
     */
    private int selectedPosition = 0;
    private View selectedView;
    private Typeface robotoTypeface;
    /**
     * Keeps the connection-problem toast to one per adapter, however many loads fail.
     */
    private boolean isWifiErrorMessageShowed = false;
    /**
     * Holds every task started for rows and icons so dispose can cancel them; tasks are only
     * added, never removed.
     */
    private List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();

    public GalleryPanelAdapter(GroupConfig groupConfig, Context context) {
        // Lists the group's own galleries with the default row layout.
        this(groupConfig, groupConfig.getGalleries(), R.layout.gallery_panel_item, context);
    }

    /**
     * Lists the given galleries of owner (a group's galleries, or a gallery's sub-galleries).
     */
    public GalleryPanelAdapter(Resource owner, List<Versioned> galleries, int itemLayout, Context context) {
        this.owner = owner;
        this.galleries = galleries;
        this.itemLayout = itemLayout;
        this.context = context;
        resourceProvider = new AResourceProvider(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The font is created once per adapter and reused for every row.
        robotoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return galleries.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null while the provider does not yet hold this gallery's config; getView takes
        // null to mean the config still has to be loaded.
        GalleryConfig galleryConfig = resourceProvider.getGallery(galleries.get(i).getName(), owner);
        return galleryConfig;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        // Only new rows get the click listener and the width reading; recycled rows already have
        // both.
        if (convertView == null) {
            resultView = inflater.inflate(itemLayout, parent, false);
            resultView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view);
                }
            });
            itemWidth = resultView.getLayoutParams().width;
        }
        // The tag holds the Integer position the row last showed. A row asked again for the same
        // position is returned unchanged, so it is not blanked and no second load starts. For
        // example, a row tagged 3 asked for 3 is returned as is; asked for 7, it is rebound.
        if (resultView.getTag() == null || !resultView.getTag().equals(position)) {
            resultView.setTag(position);
            final GalleryConfig galleryConfig = (GalleryConfig) getItem(position);
            final View itemView = resultView;
            // With a null config this blanks the icon and name until the load callback fills them.
            initView(resultView, galleryConfig, position);
            if (galleryConfig == null) {
                AsyncTask task = resourceProvider.loadResourceAsync(
                        AResourceProvider.getGalleryConfigPath(galleries.get(position).getName()), owner, new ResourceLoadCallback() {
                    @Override
                    public void handle(int result, String resourcePath) {
                        if (result == ResourceLoadCallback.STATUS_OK) {
                            GalleryConfig galleryConfig = (GalleryConfig) getItem(position);
                            // A row recycled for another position meanwhile keeps what it shows.
                            if (galleryConfig != null && itemView.getTag().equals(position)) {
                                initView(itemView, galleryConfig, position);
                            }
                        } else {
                            // Only the first failed load shows the toast.
                            if (!isWifiErrorMessageShowed) {
                                Toast.makeText(context, R.string.connection_problem, Toast.LENGTH_SHORT).show();
                                isWifiErrorMessageShowed = true;
                            }
                        }
                    }
                }, -position);
                asyncTasks.add(task);
            }

            // The highlight follows the position, not the recycled view, so a row rebound to the
            // selected position is highlighted again.
            if (selectedPosition == position) {
                selectView(resultView);
            } else {
                // Clears any highlight the recycled row kept from the position it showed before.
                resultView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
        }

        return resultView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Fills a row's icon and name, or blanks both when the config is null. An icon with a local
     * stream is decoded straight away; otherwise the icon resource is loaded first and then
     * decoded from the path handed to the callback.
     */
    private void initView(final View view, final GalleryConfig galleryConfig, final int position) {

        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        final TextView name = (TextView) view.findViewById(R.id.name);

        if (galleryConfig == null) {
            icon.setImageResource(android.R.color.transparent);
            name.setText("");
        } else {
            InputStream iconIs = resourceProvider.getResourceAsStream(galleryConfig.getIcon(),
                    galleryConfig);
            if (iconIs == null) {
                ResourceLoadCallback callback = new ResourceLoadCallback() {
                    @Override
                    public void handle(int result, String resourcePath) {
                        if (result == ResourceLoadCallback.STATUS_OK) {
                            AsyncTask loadTask = BitmapWorkerTask.loadImage(icon,
                                    resourcePath, true, 1000000,
                                    Bitmap.Config.ARGB_8888);
                            asyncTasks.add(loadTask);
                        }
                    }
                };
                AsyncTask loadTask = resourceProvider.loadResourceAsync(galleryConfig.getIcon(), galleryConfig, callback, -position);
                asyncTasks.add(loadTask);
            } else {
                AsyncTask loadTask = BitmapWorkerTask.loadImage(icon, iconIs,
                        resourceProvider.getResourcePath(galleryConfig.getIcon(), galleryConfig), true,
                        1000000,
                        Bitmap.Config.ARGB_8888);
                asyncTasks.add(loadTask);
            }

            name.setText(galleryConfig.getDisplayName());
        }
        // The typeface is set on every bind, including the blank state.
        name.setTypeface(robotoTypeface);
    }

    public int getItemWidth() {
        return itemWidth;
    }

    /**
     * Moves the highlight from the previous row to this one and reads the position from the tag.
     * The tag must already hold an Integer, which getView sets before any call here.
     */
    public void selectView(View resultView) {
        if (selectedView != null) {
            selectedView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
        selectedView = resultView;
        resultView.setBackgroundColor(context.getResources().getColor(R.color.menu_item_selected));
        selectedPosition = (Integer) resultView.getTag();
    }

    public void dispose() {
        for (AsyncTask task : asyncTasks) {
            // With false, running tasks are not interrupted; AsyncTask then calls onCancelled
            // instead of onPostExecute.
            task.cancel(false);
        }
    }
}
