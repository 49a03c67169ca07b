/*
 * Starts the app the way a device would, but under Robolectric. With no start.activity property,
 * it logs the served resources and the montage service, writes the transformations and launches
 * the splash screen. It then waits up to a minute for the splash to finish and starts the screen
 * that the splash asked for. Finally it lists every group in the grid, lets the screen play for a
 * second and saves a snapshot. With the property set, startAt opens only that activity.
 */
package uk.co.sysatro.picjoker;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Adapter;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjokerfree.TestPicJokerApplicationFree;

/**
 * The start command (see README): runs the app from its launcher as the device would, prints each
 * screen and what it shows, and writes a PNG of the last one under target/.
 * -Dstart.activity=CLASS starts that activity by its Intent instead (e.g. uk.co.sysatro.picjoker.ui.MainActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		String aim = System.getProperty("start.activity");
		// The rest of the run is skipped, so no transformations are written and the splash screen
		// is not started.
		if (aim != null) {
			startAt(aim);
			return;
		}
		System.out.println("resources server: " + TestPicJokerApplicationFree.resources.url() + " serving src/main/assets");
		TestPicJokerApplicationFree.writeTransformations(AppDriver.app());
		System.out.println("montage service: " + TestPicJokerApplicationFree.montage.url());
		Activity splash = AppDriver.launch();
		System.out.println("screen: " + splash.getClass().getName());
		AppDriver.idleUntil(splash::isFinishing, 60000);
		// Starts the Intent the splash screen recorded, as the system would after the splash
		// finished.
		Activity groups = AppDriver.next();
		System.out.println("screen: " + groups.getClass().getName());
		AdapterView<?> grid = groups.findViewById(R.id.groups_grid);
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			GroupConfig group = (GroupConfig) adapter.getItem(i);
			// An item that has not loaded yet is printed as "(not loaded)" instead of failing the
			// run.
			System.out.println("  group " + i + ": " + (group == null ? "(not loaded)" : group.getDisplayName() + " [" + group.getWorkflow() + "]"));
		}
		// One second of frames lets animations and loads progress before the picture is taken.
		AppDriver.idle(1000);
		System.out.println("picture: " + AppDriver.snapshot(groups, new File("target/groups.png")).getAbsolutePath());
		System.out.println("statistics collector got: " + TestPicJokerApplicationFree.statistics.received(null));
	}

	private static void startAt(String name) throws Exception {
		// Screens that write to the card, such as MainActivity with its test pictures, need
		// storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The activity is named only by its class and started directly, so no launcher or splash
		// screen runs first.
		Activity screen = AppDriver.start(new Intent().setClassName(AppDriver.app(), name));
		System.out.println("screen: " + screen.getClass().getName());
		AppDriver.idle(1000);
		System.out.println("picture: " + AppDriver.snapshot(screen, new File("target/start.png")).getAbsolutePath());
	}
}
