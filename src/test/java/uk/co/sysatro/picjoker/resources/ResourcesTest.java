/*
 * Robolectric tests of the resource layer against a local ResourcesServer that serves a fresh
 * directory under target. The tests write app-config, group-list and per-group XML into the app's
 * files dir (the device copy) and into the server root. They then run a start,
 * VersionController.update, CacheManager or the groups screen and check the files or the group
 * names shown. serve starts the server, writes an app-config naming it as main and reserve, and
 * makes the provider read that config, so tests call it before anything that needs a server. stop
 * in @After stops whatever server is left. xml builds config files, and local and remote map a
 * path under resources/groups to the device copy or the server root.
 */
package uk.co.sysatro.picjoker.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.ResourcesServer;
import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.resources.cache.CacheManager;
import uk.co.sysatro.picjoker.resources.update.VersionController;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/**
	 * The nanoTime suffix gives each test instance its own server root.
	 */
	private final File root = new File("target/server-" + System.nanoTime());
	private ResourcesServer server;

	@After
	public void stop() {
		// Skipped when a test has already stopped the server and cleared the field.
		if (server != null) server.stop();
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	String appConfig(String main, int upper) {
		// Cache size and version are fixed. Tests that expect copying raise upper-level-version to
		// 2 on the server's copy, while the device copy keeps 1.
		return "<application resources-url=\"" + main + "\" resources-reserve-url=\"" + server.url() + "\" cache-size=\"51200\" version=\"1\" upper-level-version=\"" + upper + "\"/>";
	}

	/**
	 * Starts the server on root and points the app at it (as main URL unless mainDown, and as reserve)
	 * with a files dir app-config.xml, read as the app reads it at start; the server holds the same.
	 */
	String serve(boolean mainDown) throws Exception {
		server = new ResourcesServer(root);
		String main = server.url();
		if (mainDown) {
			// A second server is started only to take a URL and stopped at once, so the main URL
			// points at a server that no longer answers.
			ResourcesServer down = new ResourcesServer(root);
			main = down.url();
			down.stop();
		}
		write(new File(AppDriver.app().getFilesDir(), "resources/app-config.xml"), appConfig(main, 1));
		write(new File(root, "resources/app-config.xml"), appConfig(main, 1));
		// Reads the config now, so the app uses these URLs from here on.
		new AResourceProvider(AppDriver.app()).getAppConfig();
		return main;
	}

	static Activity startToGroups() {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		return AppDriver.next();
	}

	static List<String> groupsShown() {
		Adapter adapter = ((GridView) startToGroups().findViewById(R.id.groups_grid)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			GroupConfig group = (GroupConfig) adapter.getItem(i);
			// A null item is recorded as null, so a missing group shows up in the list.
			names.add(group == null ? null : group.getDisplayName());
		}
		return names;
	}

	@Test
	public void updateAtStartAddsAndDropsGroupsAndKeepsThem() throws Exception {
		// The server's app-config is rewritten with upper level 2 after serve wrote 1. Its group
		// list adds "extra" and leaves "filters" out, and the expected names show the update
		// applied at start.
		write(new File(root, "resources/app-config.xml"), appConfig(serve(false), 2));
		write(new File(root, "resources/groups/group-list.xml"), "<group-list version=\"1\" upper-level-version=\"2\"><group version=\"1\">montage</group><group version=\"1\">decorate</group><group version=\"1\">correction</group><group version=\"1\">crop</group><group version=\"1\">extra</group></group-list>");
		write(new File(root, "resources/groups/extra/group-config.xml"), "<group-config display-name=\"Extra\" workflow=\"crop\" example=\"example.png\" version=\"1\" upper-level-version=\"1\"/>");
		assertEquals("[Montage, Decorate, Correction, Crop, Extra]", groupsShown().toString());
		// The "filters" group's config is no longer found, since the updated list dropped that
		// group.
		assertNull(new AResourceProvider(AppDriver.app()).getResourceAsStream("filters/group-config.xml", new GroupList()));
		server.stop();
		server = null;
		// With the server stopped, a second start shows the same five groups from the kept device
		// copy.
		assertEquals("[Montage, Decorate, Correction, Crop, Extra]", groupsShown().toString());
	}

	static void png(File file, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The colour the first cell of the groups screen shows once its example image is in, or 0. */
	static int firstCellColor(Activity groups) {
		View cell = ((GridView) groups.findViewById(R.id.groups_grid)).getChildAt(0);
		// getCurrent resolves a drawable that wraps others to the one being drawn. Until that is a
		// bitmap, the method returns 0.
		Drawable image = cell == null ? null : ((ImageView) cell.findViewById(R.id.image)).getDrawable().getCurrent();
		return image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap().getPixel(1, 1) : 0;
	}

	@Test
	public void aCellNotBundledIsDownloadedWhenDrawn() throws Exception {
		serve(false);
		downloadsExtra();
	}

	@Test
	public void whenTheMainServerFailsTheReserveIsUsed() throws Exception {
		serve(true);
		downloadsExtra();
	}

	/** A group listed but not bundled: its config and example image come from the server when its cell is drawn. */
	void downloadsExtra() throws Exception {
		// The device list names "extra" first, so it lands in cell 0. Only the server has its
		// config and red example, so the wait passes only after both are downloaded and drawn.
		write(new File(AppDriver.app().getFilesDir(), "resources/groups/group-list.xml"), "<group-list version=\"1\" upper-level-version=\"1\"><group version=\"1\">extra</group><group version=\"1\">crop</group></group-list>");
		write(new File(root, "resources/groups/extra/group-config.xml"), "<group-config display-name=\"Extra\" workflow=\"crop\" example=\"example.png\" version=\"1\" upper-level-version=\"1\"/>");
		png(new File(root, "resources/groups/extra/example.png"), Color.RED);
		Activity groups = startToGroups();
		AppDriver.idleUntil(() -> firstCellColor(groups) == Color.RED, 20000);
	}

	/** A config file: tag with versions and children given as "tag name version" triples. */
	static String xml(String tag, int version, int upper, String... children) {
		// For example, xml("group-list", 1, 1, "group g 1") gives <group-list version="1"
		// upper-level-version="1"><group version="1">g</group></group-list>. Triples are split on
		// single spaces, so names cannot contain spaces.
		StringBuilder xml = new StringBuilder("<" + tag + " version=\"" + version + "\" upper-level-version=\"" + upper + "\">");
		for (String child : children) {
			String[] c = child.split(" ");
			xml.append("<" + c[0] + " version=\"" + c[2] + "\">" + c[1] + "</" + c[0] + ">");
		}
		return xml.append("</" + tag + ">").toString();
	}

	static File local(String path) {
		return new File(AppDriver.app().getFilesDir(), "resources/groups/" + path);
	}

	File remote(String path) {
		return new File(root, "resources/groups/" + path);
	}

	void assertCopied(String path) throws Exception {
		// The path is the failure message, naming which file differs.
		assertEquals(path, new String(Files.readAllBytes(remote(path).toPath())), new String(Files.readAllBytes(local(path).toPath())));
	}

	@Test
	public void newNewerAndDroppedChildrenAtEachLevel() throws Exception {
		write(new File(root, "resources/app-config.xml"), appConfig(serve(false), 2));
		write(local("group-list.xml"), xml("group-list", 1, 1, "group g 1", "group h 1"));
		write(local("g/group-config.xml"), xml("group-config", 1, 1, "gallery a 1", "gallery b 1"));
		write(local("g/icon.png"), "old");
		write(local("h/group-config.xml"), xml("group-config", 1, 1));
		write(local("g/a/gallery-config.xml"), xml("gallery-config", 1, 1, "effect x 1", "effect y 1", "sub-gallery s 1"));
		write(local("g/a/x/effect-config.xml"), xml("effect-config", 1, 1));
		write(local("g/a/y/effect-config.xml"), xml("effect-config", 1, 1));
		write(local("g/b/gallery-config.xml"), xml("gallery-config", 1, 1));
		write(local("g/a/s/gallery-config.xml"), xml("gallery-config", 1, 1));
		// The server list raises upper to 2, adds group n, bumps g to 2 and keeps h at 1.
		write(remote("group-list.xml"), xml("group-list", 1, 2, "group g 2", "group h 1", "group n 1"));
		write(remote("n/group-config.xml"), xml("group-config", 1, 1, "gallery m 1"));
		write(remote("n/m/gallery-config.xml"), xml("gallery-config", 1, 1, "effect e 1"));
		write(remote("n/m/e/effect-config.xml"), xml("effect-config", 1, 1));
		write(remote("h/group-config.xml"), xml("group-config", 2, 2));
		write(remote("g/group-config.xml"), xml("group-config", 2, 2, "gallery a 2", "gallery c 1"));
		write(remote("g/c/gallery-config.xml"), xml("gallery-config", 1, 1));
		write(remote("g/a/gallery-config.xml"), xml("gallery-config", 1, 2, "effect x 2", "effect z 1"));
		write(remote("g/a/x/effect-config.xml"), xml("effect-config", 2, 1));
		write(remote("g/a/z/effect-config.xml"), xml("effect-config", 1, 1));
		// Expected after update: n is copied at every level. g's config takes gallery c and drops
		// b. a's config takes x at 2 and the new z, and drops y and sub-gallery s.
		new VersionController(AppDriver.app()).update();
		for (String path : new String[] {"group-list.xml", "n/group-config.xml", "n/m/gallery-config.xml", "n/m/e/effect-config.xml",
				"g/group-config.xml", "g/c/gallery-config.xml", "g/a/gallery-config.xml", "g/a/x/effect-config.xml", "g/a/z/effect-config.xml"}) {
			assertCopied(path);
		}
		// h keeps its device config although the server's is version 2, since the list still gives
		// h version 1.
		assertEquals(xml("group-config", 1, 1), new String(Files.readAllBytes(local("h/group-config.xml").toPath())));
		// g's icon.png and the dropped galleries and effects are all removed from the device copy.
		for (String path : new String[] {"g/icon.png", "g/b", "g/a/y", "g/a/s"}) {
			assertFalse(path, local(path).exists());
		}
	}

	@Test
	public void equalVersionsCopyNothing() throws Exception {
		serve(false);
		// serve left both app-configs at upper level 1, so the update copies nothing and no device
		// list appears, even though the server has a list.
		write(remote("group-list.xml"), xml("group-list", 2, 2, "group n 1"));
		new VersionController(AppDriver.app()).update();
		assertFalse(local("group-list.xml").exists());
	}

	/** An origin list left empty (as an interrupted copy leaves it) takes the update's list. */
	@Test
	public void anEmptyOriginListTakesTheUpdatesOne() throws Exception {
		write(new File(root, "resources/app-config.xml"), appConfig(serve(false), 2));
		// An empty file stands where the device list would be.
		write(local("group-list.xml"), "");
		write(remote("group-list.xml"), xml("group-list", 1, 2, "group crop 1"));
		new VersionController(AppDriver.app()).update();
		assertCopied("group-list.xml");
	}

	@Test
	public void gcAtStartTrimsTheLowestPriorityOldestFilesFirst() throws Exception {
		serve(false);
		new CacheManager(AppDriver.app()).setCacheSize(4);
		File cache = new File(AppDriver.app().getCacheDir(), "resources/groups/o");
		// The four files total 6144 bytes. Only a/old.png (2048) goes, leaving 4096, even though
		// example.png and group-config.xml are older than it.
		String[] names = {"a/old.png", "a/new.png", "example.png", "group-config.xml"};
		int[] sizes = {2048, 1024, 2048, 1024};
		int[] ages = {2, 4, 1, 0};
		for (int i = 0; i < names.length; i++) {
			// Each char is NUL, which is one byte in UTF-8, so the file size equals sizes[i].
			write(new File(cache, names[i]), new String(new char[sizes[i]]));
			// setLastModified takes milliseconds, so a larger age value here means a newer file.
			new File(cache, names[i]).setLastModified(1000000L * ages[i]);
		}
		startToGroups();
		assertFalse(new File(cache, names[0]).exists());
		for (int i = 1; i < names.length; i++) {
			assertTrue(names[i], new File(cache, names[i]).exists());
		}
		// app-config.xml lives in the files dir, outside the cache, and survives the trim.
		assertTrue(new File(AppDriver.app().getFilesDir(), "resources/app-config.xml").exists());
	}

	@Test
	public void theMenuKeyOpensTheCacheWidget() throws Exception {
		serve(false);
		// 3 << 20 is 3,145,728 one-byte chars, a 3 MiB file that the widget reports as "3 Mb
		// used".
		write(new File(AppDriver.app().getCacheDir(), "resources/groups/o/big.png"), new String(new char[3 << 20]));
		Activity groups = startToGroups();
		groups.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		View widget = groups.findViewById(R.id.cache_widget);
		TextView used = widget.findViewById(R.id.memory_used);
		assertEquals(View.VISIBLE, widget.getVisibility());
		assertEquals("3 Mb used", used.getText().toString());
		((SeekBar) widget.findViewById(R.id.seek_bar)).setProgress(50);
		// Bar 50 sets the cache size to 25600, half the 51200 from app-config.
		assertEquals(25600, new CacheManager(AppDriver.app()).getCacheSize());
		widget.findViewById(R.id.clear).performClick();
		// Clear removes the whole cached groups tree, and the label drops to 0.
		assertFalse(new File(AppDriver.app().getCacheDir(), "resources/groups").exists());
		assertEquals("0 Mb used", used.getText().toString());
		widget.findViewById(R.id.exit).performClick();
		assertEquals(View.GONE, widget.getVisibility());
	}
}
