/*
 * Robolectric tests that drive the app from the launcher to the groups grid and check what tapping
 * a group cell starts. startToGroups waits for the splash screen to finish and treats the next
 * activity as the groups screen; tap clicks a grid cell by its position. The third test writes a
 * two-group list to the app's files before startToGroups, so the app reads that list when it
 * starts.
 */
package uk.co.sysatro.picjoker.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.decorate.CropActivity;
import uk.co.sysatro.picjoker.montage.gallery.GalleriesActivity;
import uk.co.sysatro.picjoker.source.SourceActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Throws ClassCastException if the activity after the splash is not NewGroupsActivity.
	 */
	static NewGroupsActivity startToGroups() {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		return (NewGroupsActivity) AppDriver.next();
	}

	static void tap(NewGroupsActivity groups, int position) {
		GridView grid = groups.findViewById(R.id.groups_grid);
		// The position is also passed as the click's id. getChildAt only finds cells the grid has
		// already laid out, so position must be a visible cell.
		grid.performItemClick(grid.getChildAt(position), position, position);
	}

	@Test
	public void startShowsOneCellPerGroup() {
		NewGroupsActivity groups = startToGroups();
		GridView grid = groups.findViewById(R.id.groups_grid);
		assertEquals(5, grid.getAdapter().getCount());
	}

	@Test
	public void tappingAGroupStartsItsWorkflow() {
		NewGroupsActivity groups = startToGroups();
		tap(groups, 0);
		assertEquals(GalleriesActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
		tap(groups, 3);
		Intent source = AppDriver.nextIntent();
		assertEquals(SourceActivity.class.getName(), source.getComponent().getClassName());
		// Group 3 goes through the source screen, which carries the next screen's Intent as a
		// parcelable extra named next_activity_intent.
		Intent next = source.getParcelableExtra("next_activity_intent");
		assertEquals(CropActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aGroupWithoutConfigShowsTheConnectionToast() throws Exception {
		// The list is written before the app starts. Position 1 is the group named absent, which
		// has no group config.
		File list = new File(AppDriver.app().getFilesDir(), "resources/groups/group-list.xml");
		list.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(list)) {
			out.write("<group-list version=\"1\" upper-level-version=\"1\"><group version=\"1\">crop</group><group version=\"1\">absent</group></group-list>");
		}
		NewGroupsActivity groups = startToGroups();
		tap(groups, 1);
		// The failing tap starts no activity and shows only the connection_problem toast.
		assertTrue(AppDriver.nextIntent() == null);
		assertEquals(groups.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
	}
}
