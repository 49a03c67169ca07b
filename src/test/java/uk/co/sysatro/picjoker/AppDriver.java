package uk.co.sysatro.picjoker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part under Robolectric: starts the activities the app asks for from their
 * recorded Intents, runs the main looper and waits for the app's background work.
 */
public final class AppDriver {

	/** The activities started and not yet destroyed. */
	private static final List<ActivityController<?>> running = new ArrayList<>();

	private AppDriver() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's MAIN/LAUNCHER activity. */
	public static Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
		return start(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
	}

	/** Creates, starts and resumes the activity an Intent names, as the system would. */
	public static Activity start(Intent intent) {
		// Frames follow the looper's clock, as a display's would: endless animations then stop with it.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			running.removeIf(running -> running.get().getApplication() != app()); // an earlier test's
			running.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The controller of a running activity, to take it through its lifecycle as the system would. */
	public static ActivityController<?> controller(Activity activity) {
		for (ActivityController<?> controller : running) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new AssertionError("not running: " + activity);
	}

	/** The Intent the app started last, or null. */
	public static Intent nextIntent() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Starts the activity the app asked for last; fails when it asked for none. */
	public static Activity next() {
		Intent intent = nextIntent();
		if (intent == null) {
			throw new AssertionError("no activity was started");
		}
		return start(intent);
	}

	/** Runs the main looper (clock included) in small steps until the condition holds. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			idle(50);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Runs the main looper for the given time, one display frame (16 ms) at a time, so animations play on. */
	public static void idle(long millis) {
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
			// The system destroys a finished activity.
			running.removeIf(controller -> controller.get().isFinishing() && controller.pause().stop().destroy() != null);
		}
	}

	/** Draws an activity's window into a PNG file. */
	public static File snapshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Writes a w x h JPEG of one colour into the app's cache dir, as a photo on the device. */
	public static File writePhoto(int w, int h, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(app().getCacheDir(), "photo-" + w + "x" + h + "-" + Integer.toHexString(color) + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Taps SourceActivity's folder button, picks the photo in the device's picker and returns the Intent the app starts with it. */
	public static Intent galleryPick(Activity sourceScreen, File photo) {
		return galleryPick(sourceScreen, photo, photo.getPath());
	}

	/** As galleryPick, with the media store naming path as the photo's file: null when it names none. */
	public static Intent galleryPick(Activity sourceScreen, File photo, String path) {
		MediaStoreStandIn mediaStore = new MediaStoreStandIn(photo, path);
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		info.exported = true;
		mediaStore.attachInfo(app(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
		sourceScreen.findViewById(R.id.folder_button).performClick();
		nextIntent(); // the picker, recorded as started too
		Intent picker = shadowOf(sourceScreen).getNextStartedActivityForResult().intent;
		shadowOf(sourceScreen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
		idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 60000);
		return nextIntent();
	}

	/** Picks the photo from the gallery on SourceActivity and starts the workflow screen it opens. */
	public static Activity pickFromGallery(Activity sourceScreen, File photo) {
		return start(galleryPick(sourceScreen, photo));
	}

	/** The device's media store, as far as a picker's answer needs it: every Uri is the one photo. */
	private static final class MediaStoreStandIn extends ContentProvider {
		private final File photo;
		private final String path;

		MediaStoreStandIn(File photo, String path) {
			this.photo = photo;
			this.path = path;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME});
			cursor.addRow(new Object[] {path, photo.getName()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
