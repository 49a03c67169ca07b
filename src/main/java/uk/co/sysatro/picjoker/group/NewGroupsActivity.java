/*
 * Start screen listing the groups in a grid, where picking one opens the screen for that group's
 * workflow. onCreate takes the group list from the resource provider and loads group-list.xml
 * synchronously if the provider has none; on failure it shows an error and closes after a delay. A
 * tap goes through GroupAdapter.getItem and onGroupSelected to startActivityForGroup, which is
 * public and static and takes the calling activity as an argument. Lifecycle callbacks report to
 * HistoryManager and EasyTracker.
 */
package uk.co.sysatro.picjoker.group;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import uk.co.sysatro.picjoker.PicJokerApplication;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.decorate.CropActivity;
import uk.co.sysatro.picjoker.decorate.DecorateActivity;
import uk.co.sysatro.picjoker.history.HistoryManager;
import uk.co.sysatro.picjoker.montage.gallery.GalleriesActivity;
import uk.co.sysatro.picjoker.photocorrection.CorrectionActivity;
import uk.co.sysatro.picjoker.photocorrection.FiltersActivity;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.resources.GroupList;
import uk.co.sysatro.picjoker.source.SourceActivity;
import uk.co.sysatro.picjoker.widget.DialogWidget;

public class NewGroupsActivity extends FragmentActivity {
	
	/**
	 * Extra key under which the chosen GroupConfig goes into the intent for the workflow's next
	 * activity.
	 */
	public static final String GROUP_CONFIG = "group_config";
	
	private AResourceProvider	resourceProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceProvider = new AResourceProvider(getApplicationContext());
		
		GroupList groupList = resourceProvider.getGroupList();
		if (groupList == null) {
			// A false return means group-list.xml couldn't be loaded, so the screen shows the
			// error and closes instead of building the grid.
			if (!resourceProvider.loadResource("group-list.xml", new GroupList())) { 
				
				//close activity on error
				AsyncTask<Void, Void, Void>	asyncTask = new AsyncTask<Void, Void, Void>() { 
					@Override
					protected void onPreExecute() {
						Toast.makeText(NewGroupsActivity.this, R.string.load_resources_error, Toast.LENGTH_LONG).show();
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						// Waits 3 seconds off the main thread so the long toast is seen before
						// onPostExecute finishes the activity; an interrupt just ends the wait
						// early.
						try { Thread.sleep(3000); } catch (InterruptedException E) { };
						return null;
					}
					
					@Override
					protected void onPostExecute(Void v) {
						finish();
					}
				};
				
				AsyncUtil.startAsyncTask(asyncTask, new Void[0]);
				
				// Returns before init, so no content view is set on this failed start.
				return;
			}
			
			groupList = resourceProvider.getGroupList();
		}
		
		if (groupList != null) {
			init(groupList);
		}	
		// Runs only on a fresh start, not when the activity is recreated from saved state.
		if (savedInstanceState == null) {
			HistoryManager.onActivityCreate(this);
		}
		PicJokerApplication.logHeap();
	}
	
	private void init(GroupList groupList) {
		setContentView(R.layout.groups);
		
		GridView	groupsGrid = (GridView) findViewById(R.id.groups_grid);
		
		GroupAdapter	groupAdapter = new GroupAdapter(groupList, getApplicationContext());
		
		groupsGrid.setAdapter(groupAdapter);
		
		groupsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// May be null if the group's config isn't loaded yet; onGroupSelected handles that
				// case.
				final GroupConfig groupConfig = (GroupConfig) groupAdapter.getItem(position);

				onGroupSelected(groupConfig);
				
			}
		});
		
	}
	
	/**
	 * Copies the picture_processed extra from the launching intent (null if absent) into a new
	 * bundle so the next screen receives it.
	 */
	protected void onGroupSelected(GroupConfig groupConfig) {
		if(groupConfig != null) {
			final String pictureProcessed = getIntent().getStringExtra("picture_processed");
			final Bundle bundle = new Bundle();
			bundle.putString("picture_processed", pictureProcessed);
			startActivityForGroup(groupConfig, bundle, this);
		} else {
			Toast.makeText(NewGroupsActivity.this, R.string.connection_problem, Toast.LENGTH_LONG).show();
		}
	}
	
	private static void startGalleriesActivity(final GroupConfig groupConfig, Activity activity, Bundle extra) {
		Intent galleriesActivity = new Intent(activity,	GalleriesActivity.class);
		galleriesActivity.putExtra("group", groupConfig);

		if (extra != null) {
			galleriesActivity.putExtras(extra);
		}
		activity.startActivity(galleriesActivity);	
	}
	public static void startSourceActivity(Activity activity, Bundle extra) {
		Intent intent = new Intent(activity, SourceActivity.class);

		if (extra != null) {
			intent.putExtras(extra);
		}

		activity.startActivity(intent);
	}
	/**
	 * The workflow name must exactly match a GroupConfig.Workflow constant; any other name makes
	 * valueOf throw IllegalArgumentException, which is only logged, so nothing starts. montage
	 * opens GalleriesActivity directly. decorate, correction, crop and filters each build an
	 * intent for their own screen that carries the config, store it in extraData as
	 * next_activity_intent and open SourceActivity first. Those four branches call putParcelable
	 * on extraData, so it must be non-null there.
	 */
	public static void startActivityForGroup(GroupConfig groupConfig, Bundle extraData, Activity activity) {
		try {
			switch (GroupConfig.Workflow.valueOf(groupConfig.getWorkflow())) {
				case montage:
					startGalleriesActivity(groupConfig, activity, extraData);
					break;
				case decorate:
	
					final Intent intentDecorate = new Intent(activity, DecorateActivity.class);
					intentDecorate.putExtra(GROUP_CONFIG, groupConfig);
					
					extraData.putParcelable("next_activity_intent", intentDecorate);
	
					startSourceActivity(activity, extraData);
					break;
				case correction:
					final Intent intentParameters = new Intent(activity, CorrectionActivity.class);
					intentParameters.putExtra(GROUP_CONFIG, groupConfig);
					extraData.putParcelable("next_activity_intent", intentParameters);
	
					startSourceActivity(activity, extraData);
	
					break;
				case crop:
					final Intent intentCrop = new Intent(activity, CropActivity.class);
					intentCrop.putExtra(GROUP_CONFIG, groupConfig);
					extraData.putParcelable("next_activity_intent", intentCrop);
	
					startSourceActivity(activity, extraData);
	
					break;
				case filters:
					final Intent intentFilters = new Intent(activity, FiltersActivity.class);
					intentFilters.putExtra(GROUP_CONFIG, groupConfig);
					extraData.putParcelable("next_activity_intent", intentFilters);
					startSourceActivity(activity, extraData);
					break;
				// Reached only by a Workflow constant with no case above; it starts nothing.
				default:
					break;
			}
		} catch (IllegalArgumentException e) {
			Log.e(NewGroupsActivity.class.getName(), "Unknown workflow");
		}
	}

	/**
	 * The menu key opens the cache settings (the layout's cache_widget).
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && findViewById(R.id.cache_widget) != null) {
			((DialogWidget) findViewById(R.id.cache_widget)).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics activity session, which onStop ends.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, including ones after a recreation where onCreate skipped
		// HistoryManager.onActivityCreate.
		HistoryManager.onActivityDestroy(this);
	}
    
}
