package uk.co.sysatro.picjokerfree;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.provider.Settings;
import android.support.v4.util.LruCache;

import com.facebook.Session;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycleApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.nio.file.Files;

import server.FacebookGraph;
import server.MontageService;
import server.ResourcesServer;
import server.StatisticsCollector;
import uk.co.sysatro.picjoker.resources.AResourceProvider;

/**
 * Robolectric runs this class (Test + the manifest's application name) as the app of every test and
 * of the start command. Before the app's own onCreate it starts the stand-in servers and writes the
 * files dir's resources/app-config.xml that points the app at them, as a device holding that file.
 * The Graph stand-in is one for the whole run (FacebookAdapter reads its address once, from the
 * system property facebook.graph.url); each start gives it a new empty folder.
 */
public class TestPicJokerApplicationFree extends PicJokerApplicationFree implements TestLifecycleApplication {
	public static StatisticsCollector statistics;
	public static FacebookGraph facebook;
	public static ResourcesServer resources;
	public static MontageService montage;

	@Override
	public void onCreate() {
		// A device has an id; Robolectric's Settings start without one.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5d1e2a7c90f3b468");
		try {
			// A new process: the resource provider's caches start empty (the JVM keeps statics between tests).
			((LruCache<?, ?>) field(AResourceProvider.class, "resourceCache").get(null)).evictAll();
			((Map<?, ?>) field(AResourceProvider.class, "loadingNow").get(null)).clear();
			statistics = new StatisticsCollector();
			// The resources server holds the bundled resources, so the update at start finds them current.
			resources = new ResourcesServer(new File("src/main/assets"));
			writeAppConfig(this, "statistics-url", statistics.url(), "resources-url", resources.url(), "resources-reserve-url", resources.url());
			montage = new MontageService();
			if (facebook == null) {
				facebook = new FacebookGraph(null);
				System.setProperty("facebook.graph.url", facebook.url());
			}
			facebook.folder = RuntimeEnvironment.getTempDirectory().create("facebook-graph").toFile();
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// a new process has no open Facebook session
		Session.setActiveSession(null);
		super.onCreate();
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Writes the bundled app-config.xml into the files dir with the given attributes (name, value, ...) added. */
	public static void writeAppConfig(Context context, String... attributes) throws IOException {
		String added = "";
		for (int i = 0; i < attributes.length; i += 2)
			added += attributes[i] + "=\"" + attributes[i + 1] + "\" ";
		try (InputStream in = context.getAssets().open("resources/app-config.xml")) {
			File file = new File(context.getFilesDir(), "resources/app-config.xml");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new String(in.readAllBytes(), UTF_8).replace("<application ", "<application " + added).getBytes(UTF_8));
		}
	}

	/** Points the montage effects at the montage stand-in: files-dir copies of their transformation files naming it. */
	public static void writeTransformations(Context context) throws IOException {
		writeTransformations(context, "resources/groups/montage", montage.url());
	}

	private static void writeTransformations(Context context, String dir, String url) throws IOException {
		for (String name : context.getAssets().list(dir)) {
			String path = dir + "/" + name;
			if (name.endsWith("transformation.xml"))
				try (InputStream in = context.getAssets().open(path)) {
					File file = new File(context.getFilesDir(), path);
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), new String(in.readAllBytes(), UTF_8).replaceAll("service-url=\"[^\"]*\"", "service-url=\"" + url + "\"").getBytes(UTF_8));
				}
			else if (!name.contains("."))
				writeTransformations(context, path, url);
		}
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		statistics.stop();
		resources.stop();
		montage.stop();
	}
}
