/*
 * Hosts the Facebook, camera and gallery source fragments. It shows a loading widget while a
 * source works and passes the resulting path on to the activity carried in the
 * NEXT_ACTIVITY_INTENT extra. PhotoSource's ACTION_LOADING broadcast shows the widget. Its
 * FINISH_LOADING broadcast goes to onLoadingEnd, then onReceiveImage, then startNextActivity. The
 * ACTION_LOADING receiver is registered from create to destroy. FINISH_LOADING is heard only
 * between onStart and onStop. The loading flag is saved across re-creation and applied again in
 * onStart. An optional earlier result can be shown as a thumbnail; tapping it compresses that
 * image and passes it on as if a source had delivered it.
 */
package uk.co.sysatro.picjoker.source;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import uk.co.sysatro.picjoker.ButtonFragment;
import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.concurrent.bitmapwork.BitmapWorkerTask;
import uk.co.sysatro.picjoker.history.HistoryManager;
import uk.co.sysatro.picjoker.widget.LoadingWidget;

public class SourceActivity extends FragmentActivity implements SourceListener {
	
	private LoadingWidget loadingWidget;
	private boolean loading = false;
	private boolean started = false;
	
	public static final String NEXT_ACTIVITY_INTENT = "next_activity_intent";	
	public static final String SOURCE_PATH = "source_path";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.source_layout);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Fragments are added by tag only, with no container view, since each one works through an
		// existing button given by its id.
		for (ButtonFragment fragment : getButtonFragments()) {
			ft.add(fragment, fragment.getFragmentTag());
		}
		ft.commit();
		loadingWidget = (LoadingWidget)findViewById(R.id.loading);
		//restore variables
		if (savedInstanceState != null) {
			// Only the flag is restored here. onStart shows or hides the widget to match it.
			loading = savedInstanceState.getBoolean("loading");
		}
		
		// The path of an earlier result. Without it the thumbnail stays hidden.
		final String prevGen = getIntent().getStringExtra("picture_processed");
		if (prevGen != null) {
			final ImageView prevGenView = (ImageView)findViewById(R.id.previous_generated);
			BitmapWorkerTask.loadImage(prevGenView, prevGen, false, 300, 1000000, Bitmap.Config.RGB_565);
			prevGenView.setVisibility(View.VISIBLE);
			findViewById(R.id.previous_generated_border).setVisibility(View.VISIBLE);
			prevGenView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AsyncTask<Void, Void, Void> onClickProcess = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... arg0) {
							// The listener here always returns false, so the compression always
							// runs. It runs on a worker thread because it decodes and writes a
							// file.
							if (!onPreClickListener.onPreClick()) {
								String scaledDown = PhotoSource.compressImage(prevGen, getApplicationContext());
								// Called on the worker thread, with "previous gen" as the source
								// name.
								onReceiveImage(scaledDown, "previous gen");
							}
							return null;
						}
					};
					AsyncUtil.startAsyncTask(onClickProcess, new Void[0]);
				}
			});
		}
		if (savedInstanceState == null) {
			// History is recorded only on first creation, not when the activity is re-created.
			HistoryManager.onActivityCreate(this);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(onLoadingStart, new IntentFilter(PhotoSource.ACTION_LOADING));
		PicJokerApplication.logHeap();
	}
	
	protected List<ButtonFragment> getButtonFragments() {
		List<ButtonFragment> all = new ArrayList<ButtonFragment>();		
		PhotoSource fBooSrc = FacebookSource.newInstance(R.id.facebook_button);
		fBooSrc.setOnPreClickListener(onPreClickListener);
		all.add(fBooSrc);
		PhotoSource cameraSrc = CameraSource.newInstance(R.id.camera_button);
		cameraSrc.setOnPreClickListener(onPreClickListener);
		all.add(cameraSrc);		
		PhotoSource gallerySrc = GallerySource.newInstance(R.id.folder_button);
		gallerySrc.setOnPreClickListener(onPreClickListener);
		all.add(gallerySrc);
		return all;
	}
		
	/**
	 * Returning false lets clicks go ahead, as the check in the thumbnail handler shows.
	 */
	private ButtonFragment.OnPreClickListener onPreClickListener = new ButtonFragment.OnPreClickListener() {
		@Override
		public boolean onPreClick() {
			return false;
		}
	};
	
	@Override
	public void onReceiveImage(String path, String sourceName) {
		//start next activity if processed
		if (path != null) {
			// The launching intent must carry NEXT_ACTIVITY_INTENT. If it is missing,
			// startNextActivity fails on a null intent.
			Intent next = getIntent().getParcelableExtra(NEXT_ACTIVITY_INTENT);
			startNextActivity(next, path, sourceName);
			return;
		}
	}

	/**
	 * Starts next activity with pre-generated intent
	 */	
	private void startNextActivity(Intent next, String path, String sourceName) {
		// Sets this app's class loader so parcelable extras defined here can be read back from the
		// intent.
		next.setExtrasClassLoader(SourceActivity.class.getClassLoader());
		next.putExtra(SOURCE_PATH, path);
		next.putExtra(PhotoSource.SOURCE_NAME, sourceName);
		SourceActivity.this.startActivity(next);
	}	
	
	private void switchToLoading() {
		loadingWidget.show();
		loading = true;
	}
	
	private void switchToNormal() {
		loadingWidget.hide();
		loading = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the widget if a load was still running when the activity ends.
		if (loading) {
			switchToNormal();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onLoadingStart);
		HistoryManager.onActivityDestroy(this);
	}
	
	private BroadcastReceiver onLoadingStart = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switchToLoading();
		}
	};
	
	private BroadcastReceiver onLoadingEnd = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String imagePath = intent.getStringExtra(PhotoSource.SOURCE_IMAGE_PATH);
			String sourceName = intent.getStringExtra(PhotoSource.SOURCE_NAME);
			// On success the flag is cleared but the widget stays visible until the next activity
			// starts. onStop hides it later.
			loading = false;
			if (imagePath != null) {
				//process the new image
				onReceiveImage(imagePath, sourceName);
			} else {
				// A finish without a path means the load failed or returned nothing, so the normal
				// view comes back.
				switchToNormal();
			}
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState == null) {
			outState = new Bundle();
		}
		outState.putBoolean("loading", loading);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		started = true;
		super.onStart();	
		// Paired with unregistering in onStop, so finish broadcasts sent while the activity is
		// stopped are not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(onLoadingEnd, new IntentFilter(PhotoSource.FINISH_LOADING));
		EasyTracker.getInstance().activityStart(this);
		// Brings the widget in line with a flag restored from saved state.
		if (loading) {
			switchToLoading();
		} else {
			switchToNormal();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onLoadingEnd);
		EasyTracker.getInstance().activityStop(this);
		started = false;
		// switchToNormal also clears the loading flag.
		switchToNormal();
	}	
	
}
