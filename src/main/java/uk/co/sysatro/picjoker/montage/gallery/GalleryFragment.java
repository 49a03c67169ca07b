/*
 * One gallery page: a grid of effects, where tapping an effect opens PreviewActivity with the
 * gallery config, the effect name and the previous picture. onCreate takes the GalleryConfig from
 * saved state or loads it on a worker thread, starting a download when it is not stored locally.
 * onCreateView either builds the grid at once, when the config is already present, or installs
 * onGalleryLoadFinish so that the end of the load builds it. The instance is retained across
 * configuration changes. The activity sets an active flag, which is passed on to the
 * EffectAdapter.
 */
package uk.co.sysatro.picjoker.montage.gallery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.montage.preview.PreviewActivity;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.ResourceLoadCallback;
import uk.co.sysatro.picjoker.widget.BillingWidget;
import uk.co.sysatro.picjoker.widget.LoadingWidget;

public class GalleryFragment extends Fragment {
    public static final String SELECTED_GALLERY = "selected_gallery";
    public static final String GALLERY_CONFIG = "gallery_config";
    public static final String GROUP_CONFIG = "group_config";

    /**
     * Set on the worker thread in doInBackground and on the main thread elsewhere.
     */
    private GalleryConfig galleryConfig;
    public GridView gridView;
    private EffectAdapter adapter;

    /**
     * Holds every load task this fragment starts, so onDestroy can cancel them.
     */
    private List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
    private OnGalleryLoadFinish onGalleryLoadFinish;
    private String previousGenerated;
    private ProVersion proVersion;
    private BillingWidget billingWidget;
    private boolean active;
    private LoadingWidget loadingWidget;

    private interface OnGalleryLoadFinish {
        void onGalleryLoaded();
    }

    /**
     * The arguments Bundle is kept by the FragmentManager, so a recreated fragment can still read
     * these keys in onCreate.
     */
    static GalleryFragment newInstance(GroupConfig groupConfig, String selectedGallery, String previousGenerated) {
        GalleryFragment fragment = new GalleryFragment();

        Bundle args = new Bundle();
        args.putParcelable(GROUP_CONFIG, groupConfig);
        args.putString(SELECTED_GALLERY, selectedGallery);
        args.putString("picture_processed", previousGenerated);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PicJokerApplication.logHeap();
        // Keeps the fragment, its config and its pending tasks across activity recreation, so this
        // onCreate runs once per instance.
        setRetainInstance(true);

        proVersion = ProVersion.getInstance();

        // A saved config skips loading entirely; otherwise the gallery name and group come from
        // the arguments.
        if (savedInstanceState != null && savedInstanceState.getParcelable(GALLERY_CONFIG) != null) {
            galleryConfig = savedInstanceState.getParcelable(GALLERY_CONFIG);
        } else if (getArguments() != null) {

            final String galleryName = getArguments().getString(SELECTED_GALLERY);
            previousGenerated = getArguments().getString("picture_processed");
            final GroupConfig groupConfig = getArguments().getParcelable(GROUP_CONFIG);
            final AResourceProvider resourceProvider = new AResourceProvider(getActivity().getApplicationContext());

            AsyncTask<Void, Void, GalleryConfig> task = new AsyncTask<Void, Void, GalleryConfig>() {
                @Override
                protected GalleryConfig doInBackground(Void... voids) {
                    // Returns null when the gallery is not yet available locally; the branch in
                    // onPostExecute handles that case.
                    galleryConfig = resourceProvider.getGallery(galleryName, groupConfig);
                    return galleryConfig;
                }

                @Override
                protected void onPostExecute(GalleryConfig o) {
                    super.onPostExecute(o);

                    // Gallery is not available locally yet, so load it first
                    if (o == null) {
                        // The second task goes into the same list, so onDestroy cancels it too.
                        asyncTasks.add(resourceProvider.loadResourceAsync(AResourceProvider.getGalleryConfigPath(galleryName), groupConfig, new ResourceLoadCallback() {
                            @Override
                            public void handle(int state, String targetFileName) {
                                // The gallery is read again after the download only if a view is
                                // already waiting with a callback.
                                if (state == ResourceLoadCallback.STATUS_OK && onGalleryLoadFinish != null) {
                                    galleryConfig = resourceProvider.getGallery(galleryName, groupConfig);
                                    onGalleryLoadFinish.onGalleryLoaded();
                                }
                            }
                        }));
                    }
                    // When the config was already local, a waiting view builds its grid now. A
                    // view created later finds galleryConfig set and builds the grid itself in
                    // onCreateView.
                    if (o != null && onGalleryLoadFinish != null) {
                        onGalleryLoadFinish.onGalleryLoaded();
                    }
                }
            };

            asyncTasks.add(task);
            AsyncUtil.startAsyncTask(task, new Void[0]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.gc();
        View view = inflater.inflate(R.layout.gallery, container, false);
        gridView = (GridView) view.findViewById(R.id.effect_grid);

        loadingWidget = (LoadingWidget) view.findViewById(R.id.loading_widget);
        // The loading indicator stays up until init builds the grid.
        loadingWidget.show();

        // Settles which side arrived first: if the config is already here, the grid is built now;
        // otherwise the load's completion will call init.
        if (galleryConfig != null && gridView.getAdapter() == null) {
            init();
        } else {
            onGalleryLoadFinish = new OnGalleryLoadFinish() {
                @Override
                public void onGalleryLoaded() {
                    init();
                }
            };
        }

        return view;
    }

    public void setBillingWidget(BillingWidget billingWidget) {
        this.billingWidget = billingWidget;
    }

    private void init() {
        // gridView is null only before the first onCreateView.
        if (gridView != null) {
            adapter = new EffectAdapter(galleryConfig, getActivity(), proVersion);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    EffectConfig config = (EffectConfig) adapter.getItem(i);
                    // Null items are ignored, so tapping them starts nothing.
                    if (config != null) {
                        startPreviewActivity(galleryConfig, config.getName());
                    }
                }
            });

            loadingWidget.hide();
        }
    }

    private void showBuyWidget(EffectConfig config) {
        billingWidget.setPurchase(config.getPurchase());
        billingWidget.setCurGallery(galleryConfig);
        billingWidget.show();
    }

    private void startPreviewActivity(GalleryConfig galleryConfig, String selectedEffect) {
        Intent intent = new Intent(getActivity(), PreviewActivity.class);
        intent.putExtra("gallery_config", galleryConfig);
        intent.putExtra("effect_name", selectedEffect);

        // Passes on the value GalleriesActivity received under the same key.
        intent.putExtra("picture_processed", previousGenerated);

        startActivity(intent);
    }

    public void setPreviousGenerated(String previousGenerated) {
        this.previousGenerated = previousGenerated;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is disposed with its view; the next onCreateView finds galleryConfig set and
        // init makes a new one.
        if (adapter != null) {
            adapter.dispose();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The retained instance loads its config once (onCreate), so the load runs on while the
        // pager drops and remakes the view. cancel(false) lets a running doInBackground finish. A
        // cancelled task gets onCancelled instead of onPostExecute, so no late grid build happens.
        // A fetch that joined one already running has no task of its own (null).
        for (AsyncTask task : asyncTasks) {
            if (task != null) {
                task.cancel(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState == null) {
            outState = new Bundle();
        }

        // Saving the config lets onCreate skip the load when the fragment is recreated.
        outState.putParcelable(GALLERY_CONFIG, galleryConfig);
    }

    /**
     * Called after a purchase so grid items redraw under the new permissions.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        // The flag is stored and, if an adapter exists, passed to it at once.
        this.active = active;
        updatePriority();
    }

    private void updatePriority() {
        if (adapter != null) {
            adapter.updatePriority(active);
        }
    }
}
