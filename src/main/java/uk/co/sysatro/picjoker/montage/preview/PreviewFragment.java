/*
 * Shows the preview image of one effect, picked by a gallery config and an effect name passed as
 * arguments, and on tap either asks the host activity to offer a purchase or starts picking a
 * source picture for cropping. onCreate resolves the effect config and, if it is absent, loads it
 * in the background and re-runs init once it arrives. onStart runs init when the config is known,
 * and init decodes the image through BitmapWorkerTask. The background tasks are collected in
 * asyncTasks and cancelled in onDestroyView, while onStop and onDestroyView recycle the displayed
 * bitmap.
 */
package uk.co.sysatro.picjoker.montage.preview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.decorate.CropActivity;
import uk.co.sysatro.picjoker.group.NewGroupsActivity;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;
import uk.co.sysatro.picjoker.widget.BillingWidget;

public class PreviewFragment extends Fragment {
    private static final String GALLERY_CONFIG= "gallery_config";
    private static final String EFFECT_NAME= "effect_name";
    private GalleryConfig galleryConfig;
    private EffectConfig effectConfig;
    private View rootView;
    private AResourceProvider resourceProvider;
    private BillingWidget billingWidget;
    private ImageView imageView;
    /**
     * Holds every task started by init and by the load callbacks so that onDestroyView can cancel
     * them all.
     */
    private List<AsyncTask> asyncTasks = new ArrayList<>();

    /**
     * Stores the config and name in the fragment arguments, which the framework keeps when it
     * re-creates the fragment; onCreate reads them back.
     */
    static PreviewFragment newInstance(GalleryConfig galleryConfig, String effectName){
        PreviewFragment f = new PreviewFragment();

        Bundle args = new Bundle();
        args.putParcelable(GALLERY_CONFIG, galleryConfig);
        args.putString(EFFECT_NAME, effectName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PicJokerApplication.logHeap();

        galleryConfig = getArguments().getParcelable(GALLERY_CONFIG);
        final String name = getArguments().getString(EFFECT_NAME);
        resourceProvider = new AResourceProvider(getActivity());
        effectConfig = resourceProvider.getEffect(name, galleryConfig);
        // A null config is treated as not loaded yet: an async load is started and its callback
        // asks getEffect again.
        if (effectConfig == null){
            resourceProvider.loadResourceAsync(AResourceProvider.getEffectConfigPath(name), galleryConfig, new ResourceLoadCallback() {
                @Override
                public void handle(int status, String path) {
                    // The status is not checked here, so after a failed load effectConfig may
                    // still be null and init then shows the loading drawable.
                    effectConfig = resourceProvider.getEffect(name, galleryConfig);
                    // rootView is null until onCreateView runs; if the load finishes before that,
                    // onStart calls init instead because effectConfig is then set.
                    if (rootView != null){
                        init(rootView);
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.gc();
        rootView = inflater.inflate(R.layout.effect_preview, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (AsyncTask task : asyncTasks) {
            // cancel(false) does not interrupt a task that is running, but AsyncTask then skips
            // onPostExecute, so a cancelled load does not touch the view.
            task.cancel(false);
        }
        if (imageView != null) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                // The view drops the bitmap before it is recycled, so the view never draws a
                // recycled bitmap; the cast assumes the drawable is a BitmapDrawable.
                imageView.setImageDrawable(null);
                drawable.getBitmap().recycle();
            }
        }
    }

    /**
     * Wires the tap handling and chooses the image: a preview that is already available is decoded
     * at once; otherwise the thumbnail, or the loading drawable, is shown while the preview is
     * fetched and then swapped in. It is called from onStart, from the config-load callback and
     * from refresh.
     */
    private void init(View rootView){
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // effectConfig is read at tap time, so the check sees a config that arrived after
                // init ran; the effect is locked when it has a non-empty purchase id that
                // ProVersion does not grant.
                if (effectConfig.getPurchase() != null && effectConfig.getPurchase().length() > 0 && !ProVersion.getInstance().hasPermission(effectConfig.getPurchase())){
                    showBuyWidget(effectConfig);
                }else {
                    startSourceActivity();
                }
            }
        });
        ImageView imageView = (ImageView) rootView.findViewById(R.id.effect_preview_image);

        // Kept in a field so that dispose, onDestroyView and the preview callback always reach the
        // view from the latest init.
        this.imageView = imageView;

        if (effectConfig == null){
            // With no config yet, only the bundled loading drawable can be shown.
            asyncTasks.add(BitmapWorkerTask.loadImage(imageView, R.drawable.loading, false, 1000000, Bitmap.Config.ARGB_8888));
        } else {
            ImageView locked = (ImageView) rootView.findViewById(R.id.effect_locked);
            if (effectConfig.getPurchase() != null && effectConfig.getPurchase().length() > 0 && !ProVersion.getInstance().hasPermission(effectConfig.getPurchase())){
                locked.setVisibility(View.VISIBLE);
            }else {
                locked.setVisibility(View.GONE);
            }
            // A non-null stream means the full preview can be decoded now without fetching.
            InputStream stream = resourceProvider.getResourceAsStream(effectConfig.getPreview(), effectConfig);

            if (stream == null){
                // Show the thumbnail (or a loading image) while the full preview is fetched
                stream = resourceProvider.getResourceAsStream(effectConfig.getThumb(), effectConfig);
                if (stream != null){
                    asyncTasks.add(BitmapWorkerTask.loadImage(imageView, stream, resourceProvider.getResourcePath(effectConfig.getThumb(), effectConfig), false, 10000, Bitmap.Config.RGB_565));
                }else {
                    asyncTasks.add(BitmapWorkerTask.loadImage(imageView, R.drawable.loading, false, 1000000, Bitmap.Config.ARGB_8888));
                }

                // The fetch may return no task, which is checked below; on success the callback
                // decodes the preview over the thumbnail.
                AsyncTask asyncTask = resourceProvider.loadResourceAsync(effectConfig.getPreview(), effectConfig, new ResourceLoadCallback() {
                    @Override
                    public void handle(int status, String path) {
                        if (status == ResourceLoadCallback.STATUS_OK){
                            InputStream inputStream = resourceProvider.getResourceAsStream(effectConfig.getPreview(), effectConfig);
                            // This uses the field and not the local variable, so the decode
                            // targets the view from the most recent init; any status other than
                            // STATUS_OK leaves the thumbnail or loading image in place.
                            asyncTasks.add(BitmapWorkerTask.loadImage(PreviewFragment.this.imageView, inputStream, resourceProvider.getResourcePath(effectConfig.getPreview(), effectConfig), false, 1, Bitmap.Config.RGB_565));
                        }
                    }
                });
                if (asyncTask != null) {
                    asyncTasks.add(asyncTask);
                }
            } else {
                asyncTasks.add(BitmapWorkerTask.loadImage(imageView, stream, resourceProvider.getResourcePath(effectConfig.getPreview(), effectConfig), false, 10000, Bitmap.Config.RGB_565));
            }
        }
    }

    /**
     * Releases the bitmap while the fragment is stopped; the next onStart runs init and decodes
     * the image again.
     */
    private void dispose(){
        if (imageView != null) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                imageView.setImageDrawable(null);
                bitmap.recycle();
            }
        }
    }

    /**
     * Re-runs init on the current view, so it must only be called while the fragment has a view,
     * because getView() is null otherwise.
     */
    public void refresh(){
        init(getView());
    }

    /**
     * Builds a CropActivity intent with the effect config and the "picture_processed" extra taken
     * from the host's intent, and does not launch it directly:
     * NewGroupsActivity.startSourceActivity receives it as "next_activity_intent".
     */
    private void startSourceActivity(){
        Bundle extras= new Bundle();
        String pictureProcessed = getActivity().getIntent().getStringExtra("picture_processed");
        Intent cropActivityIntent = new Intent(getActivity().getApplicationContext(), CropActivity.class);
        cropActivityIntent.putExtra("effect_config", effectConfig);
        cropActivityIntent.putExtra("picture_processed", pictureProcessed);
        extras.putParcelable("next_activity_intent", cropActivityIntent);
        NewGroupsActivity.startSourceActivity(getActivity(), extras);
    }

    private void showBuyWidget(EffectConfig effectConfig) {
        // The host activity must be a PreviewActivity, or this cast throws.
        PreviewActivity previewActivity = (PreviewActivity)getActivity();
        previewActivity.showBuyWidget(effectConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the config is still null, init is left to the load callback registered in
        // onCreate.
        if (effectConfig != null) {
            init(rootView);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dispose();
    }
}
