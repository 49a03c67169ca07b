/*
 * Shows a processed picture and lets the user save or share it, continue to group selection, or
 * open another editing workflow on it. onCreate reads the picture path from the intent, wires up
 * the SavePanel and GroupPanel, and registers an offer receiver. Picking a group compresses the
 * picture on a background task behind a loading overlay, then starts the editor. Offer broadcasts
 * record which dialog widget to show, and that choice is re-applied in onStart and kept in the
 * saved state. The picture bitmap is loaded in onStart and recycled in onStop.
 */
package uk.co.sysatro.picjoker.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.Advert;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.history.HistoryManager;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.source.PhotoSource;
import uk.co.sysatro.picjoker.splash.SplashActivity;
import uk.co.sysatro.picjoker.widget.DialogWidget;
import uk.co.sysatro.picjoker.widget.LoadingWidget;
import uk.co.sysatro.picjoker.widget.RateUsWidget;

public class ResultActivity extends FragmentActivity {

	/**
	 * Intent extra key for the processed picture path. It is read here and also passed on when a
	 * montage editor starts.
	 */
	public static final String PICTURE_PROCESSED = "picture_processed";
	
	public static final String ACTION_IMAGE_PROCESSED = "image_processed";

    public static final String SHOW_WIDGET = "show_widget";

    public static final String WIDGET_ID = "widget_id";
	
	private AResourceProvider resources = new AResourceProvider(this);

	private String resultPicturePath;
	
	private GroupPanel groupPanel;

	private Advert advert;
	
	private ImageView imageView;

    private boolean showWidget;

    private int widgetId;

	private BroadcastReceiver offerBroadcastReceiver;
	
	private BroadcastReceiver hideResultWidgetReceiver = new HideResultWidgetReceiver();

	private LoadingWidget loadingWidget;
	
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.result_layout);

		resultPicturePath = getIntent().getStringExtra(PICTURE_PROCESSED);
		// Nothing to show: the activity ends before any view is wired or any receiver is
		// registered.
		if (resultPicturePath == null) {
			Toast.makeText(getApplicationContext(), R.string.image_process_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
		}
		loadingWidget = (LoadingWidget) findViewById(R.id.loading);
		loadingWidget.setText(LoadingWidget.TEXT_PROCESSING);

		if(savedInstanceState != null) {
			loading = savedInstanceState.getBoolean("loading");
		}

		if(loading) {
			switchToLoading();
		}
		
		final SavePanel savePanel = (SavePanel) findViewById(R.id.save_panel_container);
		savePanel.init(getSupportFragmentManager(), resultPicturePath);
		savePanel.setOnContinueListener(new SavePanel.OnContinueListener() {
			@Override
			public void onContinue() {
				SplashActivity.startGroupsActivity(ResultActivity.this, resultPicturePath);
			}
		});

		groupPanel = (GroupPanel) findViewById(R.id.group_panel_container);
		groupPanel.setGroupList(resources.getGroupList());
		groupPanel.setOnGroupSelected(new OnGroupSelectedListener() {
			@Override
			public void onGroupSelected(GroupConfig groupConfig, int position) {
				ResultActivity.this.onGroupSelected(groupConfig);
			}
		});

		// Adverts appear only for version 1 when the remove_advert permission is absent.
		if (ProVersion.getInstance().getVersion() == 1 &&
				!ProVersion.getInstance().hasPermission("remove_advert")) {
			advert = new Advert(this);
			advert.show();
		}

		RateUsWidget dialogWidget = (RateUsWidget) findViewById(R.id.rate_us_widget);
		dialogWidget.setActivity(this);

        // History is told only about a fresh creation. After recreation, the pending offer widget
        // is restored instead.
        if(savedInstanceState == null) {
		    HistoryManager.onActivityCreate(this);
        } else {
            widgetId = savedInstanceState.getInt(WIDGET_ID);
            showWidget = savedInstanceState.getBoolean(SHOW_WIDGET);
        }

        offerBroadcastReceiver = new OfferBroadcastReceiver();
        // Registered for the activity's whole life and unregistered in onDestroy, so offers that
        // arrive while the activity is stopped still get recorded.
        registerReceiver(offerBroadcastReceiver, new IntentFilter("show_offer"));

		PicJokerApplication.logHeap();
	}
	
	private void switchToLoading() {
		loading = true;
		loadingWidget.show();
	}

	private void switchToNormal() {
		loading = false;
		loadingWidget.hide();
	}

	private void onGroupSelected(final GroupConfig groupConfig) {
		// The overlay takes every touch until the editor is started.
		switchToLoading();
		final AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
                // Runs off the main thread. The returned path of the compressed copy is what the
                // editor receives.
                return PhotoSource.compressImage(resultPicturePath, ResultActivity.this.getApplicationContext());
			}

			@Override
			protected void onPostExecute(String pictureProcessed) {
				// onPostExecute runs on the main thread, so the editor starts and the overlay
				// hides only after compression has finished.
				GroupPanel.startGroupActivity(groupConfig, ResultActivity.this, pictureProcessed);
                switchToNormal();
			}
		};
		AsyncUtil.startAsyncTask(asyncTask, new String[]{resultPicturePath});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		HistoryManager.onActivityDestroy(this);
		// Finished in onCreate for want of a picture: nothing was registered or shown.
		if (resultPicturePath == null) {
			return;
		}
		unregisterReceiver(offerBroadcastReceiver);
		loadingWidget.hide();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		imageView = (ImageView) findViewById(R.id.result_image);

		// Loaded at the screen height in pixels as RGB_565. It is reloaded on every start because
		// onStop recycles it.
		BitmapWorkerTask.loadImage(imageView, resultPicturePath, false, metrics.heightPixels,
				1000000, Bitmap.Config.RGB_565);
        // Shows again, by view id, an offer dialog recorded earlier, until a hide broadcast clears
        // the flag.
        if(showWidget) {
            DialogWidget dialogWidget = (DialogWidget)findViewById(widgetId);
            dialogWidget.show();
        }
		// Paired with the unregister call in onStop.
		registerReceiver(hideResultWidgetReceiver, new IntentFilter("hide_result_widget"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		if (imageView != null) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
			if (bitmapDrawable != null) {
				Bitmap bitmap = bitmapDrawable.getBitmap();
				// The drawable is detached before recycling, so the view never draws a recycled
				// bitmap.
				imageView.setImageDrawable(null);
				bitmap.recycle();
			}
		}

		unregisterReceiver(hideResultWidgetReceiver);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
		if(outState == null) {
			outState = new Bundle();
		}
        // Stored before super so that they come back in onCreate's savedInstanceState.
        outState.putBoolean(SHOW_WIDGET, showWidget);
        outState.putInt(WIDGET_ID, widgetId);
        super.onSaveInstanceState(outState);
    }

	private class HideResultWidgetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps onStart from showing the offer dialog again.
			showWidget = false;
		}
	}

    private class OfferBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 is the default when no id is sent and means no dialog. A nonzero id is looked up
            // as a view in this layout.
            int dialogId = intent.getIntExtra("offer_dialog_id", 0);
            if(dialogId != 0) {
                widgetId = dialogId;
                showWidget = true;
                // Without this extra the dialog shows at once. A value of false only records the
                // dialog for the next onStart.
                if(intent.getBooleanExtra("show_immediately", true)) {
                    DialogWidget dialogWidget = (DialogWidget)findViewById(dialogId);
                    dialogWidget.show();
                }
            }
        }
    }
}
