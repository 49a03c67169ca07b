package uk.co.sysatro.picjoker.decorate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;

/**
 * The sub-galleries of one gallery, as GalleryPanelAdapter lists the galleries of a group. Items
 * are tagged with their position.
 */
public class SubGalleryPanelAdapter extends BaseAdapter {

    private GalleryConfig galleryConfig;
    private Context context;
    private AResourceProvider resourceProvider;
    private LayoutInflater inflater;
    private int itemWidth;
    private int selectedPosition = 0;
    private View selectedView;
    private Typeface robotoTypeface;
    private boolean isWifiErrorMessageShowed = false;

    public SubGalleryPanelAdapter(GalleryConfig galleryConfig, Context context) {
        this.galleryConfig = galleryConfig;
        this.context = context;
        resourceProvider = new AResourceProvider(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        robotoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto-Regular.ttf");
    }

    @Override
    public int getCount() {
        return galleryConfig.getSubGalleries().size();
    }

    private String getName(int i) {
        return galleryConfig.getSubGalleries().get(i).getName();
    }

    /**
     * Null while the sub-gallery's config is not on the device.
     */
    @Override
    public Object getItem(int i) {
        return resourceProvider.getGallery(getName(i), galleryConfig);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View resultView = convertView;
        if (convertView == null) {
            resultView = inflater.inflate(R.layout.sub_gallery_panel_item, parent, false);
            resultView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectView(view);
                }
            });
            itemWidth = resultView.getLayoutParams().width;
        }
        if (resultView.getTag() == null || !resultView.getTag().equals(position)) {
            resultView.setTag(position);
            final View itemView = resultView;
            GalleryConfig subGallery = (GalleryConfig) getItem(position);
            initView(resultView, subGallery, position);
            if (subGallery == null) {
                resourceProvider.loadResourceAsync(AResourceProvider.getGalleryConfigPath(getName(position)), galleryConfig, new ResourceLoadCallback() {
                    @Override
                    public void handle(int result, String resourcePath) {
                        if (result == 1) {
                            GalleryConfig subGallery = (GalleryConfig) getItem(position);
                            if (subGallery != null) {
                                initView(itemView, subGallery, position);
                            }
                        } else if (!isWifiErrorMessageShowed) {
                            Toast.makeText(context, R.string.connection_problem, Toast.LENGTH_SHORT).show();
                            isWifiErrorMessageShowed = true;
                        }
                    }
                }, -position);
            }

            if (selectedPosition == position) {
                selectView(resultView);
            } else {
                resultView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
        }
        return resultView;
    }

    private void initView(View view, GalleryConfig subGallery, int position) {
        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setTypeface(robotoTypeface);
        if (subGallery == null) {
            icon.setImageResource(android.R.color.transparent);
            name.setText("");
            return;
        }
        name.setText(subGallery.getDisplayName());
        InputStream iconIs = resourceProvider.getResourceAsStream(subGallery.getIcon(), subGallery);
        if (iconIs != null) {
            BitmapWorkerTask.loadImage(icon, iconIs, resourceProvider.getResourcePath(subGallery.getIcon(), subGallery), true, 1000000, Bitmap.Config.ARGB_8888);
        } else {
            resourceProvider.loadResourceAsync(subGallery.getIcon(), subGallery, new ResourceLoadCallback() {
                @Override
                public void handle(int result, String resourcePath) {
                    if (result == 1) {
                        BitmapWorkerTask.loadImage(icon, resourcePath, true, 1000000, Bitmap.Config.ARGB_8888);
                    }
                }
            }, -position);
        }
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void selectView(View view) {
        if (selectedView != null) {
            selectedView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
        selectedView = view;
        view.setBackgroundColor(context.getResources().getColor(R.color.menu_item_selected));
        selectedPosition = (Integer) view.getTag();
    }
}
