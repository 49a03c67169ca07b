package uk.co.sysatro.picjoker;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import server.ResourcesServer;

import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GroupConfig;

/**
 * The start command (see README): runs the app from its launcher as the device would, prints each
 * screen and what it shows, and writes a PNG of the last one under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The resources server stand-in serves a copy of the bundled resources; the files dir
		// app-config.xml (read again, as at start) points resources-url at it.
		Path from = Paths.get("src/main/assets/resources"), root = Paths.get("target/resources-server");
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path to = root.resolve("resources").resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) Files.createDirectories(to);
				else Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		String url = new ResourcesServer(root.toFile()).url();
		Path config = AppDriver.app().getFilesDir().toPath().resolve("resources/app-config.xml");
		Files.createDirectories(config.getParent());
		Files.writeString(config, Files.readString(from.resolve("app-config.xml")).replace("<application ", "<application resources-url=\"" + url + "\" resources-reserve-url=\"" + url + "\" "));
		new AResourceProvider(AppDriver.app()).getAppConfig();
		System.out.println("resources server: " + url + " serving " + root.toAbsolutePath());
		Activity splash = AppDriver.launch();
		System.out.println("screen: " + splash.getClass().getName());
		AppDriver.idleUntil(splash::isFinishing, 60000);
		Activity groups = AppDriver.next();
		System.out.println("screen: " + groups.getClass().getName());
		AdapterView<?> grid = groups.findViewById(R.id.groups_grid);
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			GroupConfig group = (GroupConfig) adapter.getItem(i);
			System.out.println("  group " + i + ": " + (group == null ? "(not loaded)" : group.getDisplayName() + " [" + group.getWorkflow() + "]"));
		}
		AppDriver.idle(1000);
		System.out.println("picture: " + AppDriver.snapshot(groups, new File("target/groups.png")).getAbsolutePath());
	}
}
