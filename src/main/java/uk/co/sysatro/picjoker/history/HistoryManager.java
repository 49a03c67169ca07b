/*
 * Keeps an insertion-ordered static set of live activities and, each time one is created, finishes
 * older ones so the back stack stays short. Activities join through onActivityCreate and leave
 * through onActivityDestroy. After each join, cleanHistory collects the activities that every
 * Condition picks and finishes them. Conditions only read the set; cleanHistory alone changes it.
 */
package uk.co.sysatro.picjoker.history;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import uk.co.sysatro.picjoker.group.NewGroupsActivity;
import uk.co.sysatro.picjoker.montage.gallery.GalleriesActivity;
import uk.co.sysatro.picjoker.montage.preview.PreviewActivity;
import uk.co.sysatro.picjoker.result.ResultActivity;

/**
 * Prevents building lots of activities on the top of other activities.
 * User needn't to trace whole history of application when typing 'back' button.
 * 
 * Registered activities can be closed when necessary.
 */
public class HistoryManager {

	/**
	 * LinkedHashSet is used to save order in which activities was put into it.
	 */
	private static LinkedHashSet<Activity> activities = new LinkedHashSet<Activity>();
	
	/**
	 * Adding first lets the conditions count the new activity itself.
	 */
	public static void onActivityCreate(Activity activity) {
		activities.add(activity);
		cleanHistory();
	}
	
	public static void onActivityDestroy(Activity activity) {
		activities.remove(activity);
	}

	private static void cleanHistory() {
		// Merging into one set finishes an activity picked by both conditions only once, and the
		// loop below removes from activities while walking this separate set.
		Set<Activity> toRemove = new LinkedHashSet<Activity>();
		for (Condition condition : getConditions()) {
			toRemove.addAll(condition.activitiesToFinish(activities));
		}
		for (Activity activity : toRemove) {
			activities.remove(activity);
			activity.finish();
		}
	}
	
	private static List<Condition> getConditions() {
		List<Condition> conditions = new ArrayList<HistoryManager.Condition>();
		conditions.add(new MainLoopCondition());
		conditions.add(new PreviewCondition());
		return conditions;
	}
	
	/**
	 * Looks only returns additional activities
	 */
	private static interface Condition {
		
		List<Activity> activitiesToFinish(Set<Activity> activities);
		
	}
	
	private static class MainLoopCondition implements Condition {

		/**
		 * Acts only with two or more ResultActivity instances. Walking from the oldest, it removes
		 * everything while more than two results remain, then everything but NewGroupsActivity up
		 * to the next result. Example [A, R1, X, R2, Y, R3] removes A, R1 and X; [A, N, R1, R2]
		 * removes only A.
		 */
		public List<Activity> activitiesToFinish(Set<Activity> activities) {
			List<Activity> toRemove = new ArrayList<Activity>(); 
			
			List<Activity> resultActivities = new ArrayList<Activity>();
			for (Activity activity : activities) {
				if (activity instanceof ResultActivity) {
					resultActivities.add(activity);
				}
			}
			if (resultActivities.size() > 1) {
				//if there are more than 2 result activities, leave only 2
				int resultActivityRemoved = 0;
				for (Activity activity : activities) {
					if (resultActivities.size() - resultActivityRemoved > 2) { 
						if (activity instanceof ResultActivity) {
							resultActivityRemoved++;
						}
						toRemove.add(activity);
					} else if (resultActivities.size() - resultActivityRemoved == 2) {
						if (activity instanceof ResultActivity) {
							break;
						}
						if (activity instanceof NewGroupsActivity) {
							continue;
						}
						toRemove.add(activity);
					} else {
						break;
					}
				}
			} 
			return toRemove;
		}
	
	}
	
	private static class PreviewCondition implements Condition {

		/**
		 * When a preview follows an earlier preview and at least two galleries have been seen, the
		 * earlier preview and the gallery before the newest one are finished. Example [G1, P1, G2,
		 * P2] removes P1 and G1, leaving G2 and P2.
		 */
		public List<Activity> activitiesToFinish(Set<Activity> activities) {
			List<Activity> toRemove = new ArrayList<Activity>();
			Activity prevGalleriesActivity = null;
			Activity curGalleriesActivity = null;
			Activity curPreviewActivity = null;
			for (Activity activity : activities) {
				if (activity instanceof GalleriesActivity) {
					prevGalleriesActivity = curGalleriesActivity;
					curGalleriesActivity = activity;
				} else if (activity instanceof PreviewActivity) {
					Activity prevPreviewActivity = curPreviewActivity;
					curPreviewActivity = activity;
					if (prevGalleriesActivity != null && prevPreviewActivity != null) {
						toRemove.add(prevPreviewActivity);
						toRemove.add(prevGalleriesActivity);
					}
				}
			}
			return toRemove;
		}
		
	}
	
}
