/*
 * Robolectric tests of the filters screen, reached from the groups grid's fifth cell through the
 * source screen's gallery pick, on a 160x120 JPEG whose left half is (200,60,40) and right half is
 * (60,120,180). start fills the two fields that every other helper relies on. previews waits until
 * the strip is filled. tapFilter touches a preview by tag and waits for the shown image to change
 * and the loading overlay to go. apply clicks Apply and reads the processed path from the
 * ResultActivity Intent. The tests cover switching galleries, locked filters with credits and the
 * all-galleries purchase, the overlay across pause and resume, restoring saved strip state,
 * fetching an effect config, and the curves filter on its own.
 */
package uk.co.sysatro.picjoker.photocorrection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jabistudio.androidjhlabs.filter.Curve;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.ui.effects.action.Actions;
import uk.co.sysatro.picjoker.ui.effects.filters.CurvesFilter;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	/**
	 * Set by start(), so every test that uses the helpers calls start() first;
	 * curvesMapEachChannel uses neither.
	 */
	private FiltersActivity filters;
	/**
	 * The source path the filters screen was started with, later compared against what Apply
	 * passes on.
	 */
	private String photo;

	/** From the groups screen through the source screen's gallery pick to the filters screen, on a photo of two flat colours. */
	private void start() throws Exception {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		Activity groups = AppDriver.next();
		GridView grid = groups.findViewById(R.id.groups_grid);
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		// The whole bitmap takes the right-half colour first; the clip to x 0–80 then limits
		// drawColor to the left half.
		bitmap.eraseColor(Color.rgb(60, 120, 180));
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, 80, 120);
		canvas.drawColor(Color.rgb(200, 60, 40));
		File file = new File(groups.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 95 leaves some JPEG drift, which the ±12 per channel in assertNear absorbs.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// galleryPick hands back the Intent the source screen produced, and its "source_path"
		// extra is kept as the photo the filter results are checked against.
		Intent next = AppDriver.galleryPick(AppDriver.next(), file);
		photo = next.getStringExtra("source_path");
		filters = (FiltersActivity) AppDriver.start(next);
		// Tests start only once every preview is made, so counts and tags are stable.
		previews();
	}

	/** Touches the screen at the middle of a view, as a finger would. */
	private void touch(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Coordinates are window-relative, from getLocationInWindow plus half the view's size.
			// The events go to the decor view, so normal dispatch, including any parent that
			// intercepts, decides which view gets the tap.
			MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
			filters.getWindow().getDecorView().dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Taps a filter's preview and waits until the shown photo changes and the loading overlay goes. */
	private void tapFilter(String key) {
		// The before snapshot is compared with sameAs against fresh renders of
		// correction_fragment. The wait therefore ends only once the drawn pixels differ, and only
		// then are the extra idle and the overlay check done.
		Bitmap before = shown();
		touch(filters.findViewById(R.id.preview_panel).findViewWithTag(key));
		View loading = filters.findViewById(R.id.loading);
		AppDriver.idleUntil(() -> !before.sameAs(shown()), 30000);
		AppDriver.idle(500);
		AppDriver.idleUntil(() -> !loading.isShown(), 30000);
	}

	private View lock(String key) {
		// The lock badge inside the preview item tagged key.
		return filters.findViewById(R.id.preview_panel).findViewWithTag(key).findViewById(R.id.effect_locked);
	}

	/** Waits until every preview of the strip is made and named; returns the strip. */
	private ViewGroup previews() {
		// The preview panel's action_bar holds one child, and that child's children are the
		// preview items.
		ViewGroup strip = (ViewGroup) ((ViewGroup) filters.findViewById(R.id.preview_panel).findViewById(R.id.action_bar)).getChildAt(0);
		// Placeholders are told apart from made previews by comparing drawable ConstantState
		// identity with the loading drawable's.
		Object loading = filters.getDrawable(R.drawable.loading).getConstantState();
		AppDriver.idleUntil(() -> {
			for (int i = 0; i < strip.getChildCount(); i++) {
				View item = strip.getChildAt(i);
				if (((ImageView) item.findViewById(R.id.preview_image)).getDrawable().getConstantState() == loading
						|| ((TextView) item.findViewById(R.id.preview_name)).getText().length() == 0)
					return false;
			}
			// An empty strip does not count as ready, so the wait cannot pass before the items
			// exist.
			return strip.getChildCount() > 0;
		}, 60000);
		return strip;
	}

	private Bitmap shown() {
		View view = filters.findViewById(R.id.correction_fragment);
		// The bitmap is sized from the view's current layout; a view of width or height 0 would
		// make createBitmap throw.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	/** The ResultActivity Intent the app starts within the time, or null (the finished splash may start others). */
	private static Intent resultStarted(long millis) {
		Intent[] started = new Intent[1];
		long end = System.currentTimeMillis() + millis;
		AppDriver.idleUntil(() -> {
			// Each pass drains the queued Intents and drops any that are not for ResultActivity
			// until one is found.
			for (Intent i = AppDriver.nextIntent(); i != null && started[0] == null; i = AppDriver.nextIntent())
				if (i.getComponent().getClassName().equals(ResultActivity.class.getName()))
					started[0] = i;
			// The loop ends on a match or once its own deadline passes; the outer limit of millis
			// + 5000 only backs that up.
			return started[0] != null || System.currentTimeMillis() > end;
		}, millis + 5000);
		return started[0];
	}

	private String apply() {
		filters.findViewById(R.id.button_apply).performClick();
		// If no ResultActivity Intent came within 30 s this throws a NullPointerException, failing
		// the test.
		return resultStarted(30000).getStringExtra(ResultActivity.PICTURE_PROCESSED);
	}

	private static void assertNear(int expected, int actual) {
		// Shifts 0, 8 and 16 compare blue, green and red; alpha is not checked.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 12);
	}

	@Test
	public void applyAFilter() throws Exception {
		start();
		// The first gallery shows 22 previews, among them one tagged "main.vintage".
		assertEquals(22, previews().getChildCount());
		TextView name = filters.findViewById(R.id.preview_panel).findViewWithTag("main.vintage").findViewById(R.id.preview_name);
		assertEquals("Vintage", name.getText().toString());
		tapFilter("main.vintage");

		ViewGroup galleries = filters.findViewById(R.id.galleries_panel_container).findViewById(R.id.action_bar);
		// The second item of the galleries strip switches to another gallery of 22 that has no
		// vintage preview.
		touch(((ViewGroup) galleries.getChildAt(0)).getChildAt(1));
		assertEquals(22, previews().getChildCount());
		assertNull(filters.findViewById(R.id.preview_panel).findViewWithTag("main.vintage"));
		tapFilter("boke.beguin");
		AppDriver.snapshot(filters, new File("target/filters.png"));

		Bitmap result = BitmapFactory.decodeFile(apply());
		Bitmap source = BitmapFactory.decodeFile(photo);
		// The expected image comes from running the same "beguin" action of "boke" on the decoded
		// source. Pixels at x 40 (left half) and x 120 (right half), row 60, must match it. Red
		// must also move by more than 30 from the source, showing the filter changed the photo.
		Bitmap expected = new Actions(filters).getAction("beguin", "boke").applyAction(source);
		for (int x : new int[] {40, 120}) {
			assertNear(expected.getPixel(x, 60), result.getPixel(x, 60));
			assertTrue(Math.abs(Color.red(source.getPixel(x, 60)) - Color.red(result.getPixel(x, 60))) > 30);
		}
	}

	@Test
	public void aGrungeFilterLetsThePhotoThrough() throws Exception {
		start();
		ViewGroup galleries = filters.findViewById(R.id.galleries_panel_container).findViewById(R.id.action_bar);
		// The third gallery item holds the grunge filters.
		touch(((ViewGroup) galleries.getChildAt(0)).getChildAt(2));
		previews();
		tapFilter("grunge.blots");
		Bitmap result = BitmapFactory.decodeFile(apply());
		// The photo's halves (red 200 and 60) stay told apart under the blot.
		assertTrue(Math.abs(Color.red(result.getPixel(40, 60)) - Color.red(result.getPixel(120, 60))) > 30);
	}

	@Test
	public void aFilterMadeWhileTheScreenIsAwayLeavesNoOverlayOnReturn() throws Exception {
		start();
		ActivityController<?> screen = AppDriver.controller(filters);
		View loading = filters.findViewById(R.id.loading);
		// The tap is dispatched without waiting, so the filter is still being made.
		touch(filters.findViewById(R.id.preview_panel).findViewWithTag("main.vintage"));
		// Runs main-looper tasks one at a time, at most 100, until the overlay shows.
		for (int i = 0; i < 100 && !loading.isShown(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(loading.isShown());
		// the user leaves while the filter is made and comes back after
		screen.pause().stop();
		AppDriver.idle(3000);
		screen.restart().resume();
		assertFalse(loading.isShown());
	}

	@Test
	public void aStripStateSavedBeforeAnyAdapterLeavesTheScreensStripAsItIs() throws Exception {
		start();
		// A fresh panel with no adapter is given the same id, so its saved state is keyed where
		// the screen's panel will look for it.
		NewFilterPreviewPanel bare = new NewFilterPreviewPanel(filters);
		bare.setId(R.id.preview_panel);
		SparseArray<Parcelable> state = new SparseArray<>();
		bare.saveHierarchyState(state);
		filters.findViewById(R.id.preview_panel).restoreHierarchyState(state);
		// Restoring that empty state must leave the screen's 22 previews in place.
		assertEquals(22, previews().getChildCount());
	}

	@Test
	public void lockedFilterNeedsAnUnlock() throws Exception {
		start();
		// "main.lomo" starts locked, but tapping it still previews it.
		assertEquals(View.VISIBLE, lock("main.lomo").getVisibility());
		tapFilter("main.lomo");
		filters.findViewById(R.id.button_apply).performClick();
		View billing = filters.findViewById(R.id.billing_widget);
		assertEquals(View.VISIBLE, billing.getVisibility());
		// Apply on a locked filter shows the billing widget, which reports "no" credits at first.
		assertEquals("no", ((TextView) billing.findViewById(R.id.text2)).getText().toString());
		billing.findViewById(R.id.use_unlock).performClick();
		// Unlocking with no credits only shows the toast, and no result screen starts within 1 s.
		assertEquals(filters.getString(R.string.no_enough_credits), ShadowToast.getTextOfLatestToast());
		assertNull(resultStarted(1000));

		billing.findViewById(R.id.cancel).performClick();
		// After a cancel and one added credit, the widget shows "1". Unlocking then spends it,
		// starts the result screen and hides the widget, and the lock badge goes soon after.
		ProVersion.getInstance().addCredits(1);
		filters.findViewById(R.id.button_apply).performClick();
		assertEquals("1", ((TextView) billing.findViewById(R.id.text2)).getText().toString());
		billing.findViewById(R.id.use_unlock).performClick();
		assertTrue(resultStarted(30000) != null);
		assertEquals(0, ProVersion.getInstance().getCredits());
		assertFalse(billing.isShown());
		AppDriver.idleUntil(() -> lock("main.lomo").getVisibility() == View.GONE, 30000);
	}

	@Test
	public void allGalleriesPermissionUnlocksEveryFilter() throws Exception {
		// The purchase is simulated before start, so the previews are built already unlocked.
		ProVersion.getInstance().simulateBuying(ProVersion.OPEN_ALL_GALLERY, "");
		start();
		assertEquals(View.GONE, lock("main.lomo").getVisibility());
		tapFilter("main.lomo");
		// Applying lomo must produce a path different from the source, meaning a new file was
		// made.
		assertFalse(photo.equals(apply()));
	}

	@Test
	public void anEffectConfigNotOnTheDeviceIsFetchedFromTheResourcesServer() throws Exception {
		String config = "resources/groups/filters/main/vintage/effect-config.xml";
		// Marks the vintage effect config as deleted in the "deleted_assets_files" preferences
		// before the screen starts.
		AppDriver.app().getSharedPreferences("deleted_assets_files", 0).edit().putBoolean(config, true).commit();
		start();
		TextView name = filters.findViewById(R.id.preview_panel).findViewWithTag("main.vintage").findViewById(R.id.preview_name);
		assertEquals("Vintage", name.getText().toString());
		// The preview is still named "Vintage", and the config now exists under the cache dir at
		// the same relative path.
		assertTrue(new File(filters.getCacheDir(), config).exists());
	}

	@Test
	public void applyWithoutAFilterGivesTheSourceItself() throws Exception {
		start();
		// With no filter tapped, Apply passes the source path itself on.
		assertEquals(photo, apply());
	}

	@Test
	public void curvesMapEachChannel() {
		Bitmap grey = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
		grey.setPixels(new int[] {Color.rgb(0, 0, 0), Color.rgb(128, 128, 128), Color.rgb(255, 255, 255)}, 0, 3, 0, 0, 3, 1);
		// Three identity curves leave black, mid grey and white unchanged, so sameAs holds.
		Bitmap same = new CurvesFilter(new Curve(), new Curve(), new Curve()).applyFilter(grey.copy(Bitmap.Config.ARGB_8888, true));
		assertTrue(grey.sameAs(same));
		Curve up = new Curve();
		// A knot at (0.5, 0.75) on the red curve lifts 128 to about 0.75 × 255 ≈ 191, while 0 and
		// 255 stay fixed.
		up.addKnot(0.5f, 0.75f);
		Bitmap red = new CurvesFilter(up, new Curve(), new Curve()).applyFilter(grey.copy(Bitmap.Config.ARGB_8888, true));
		assertEquals(0, Color.red(red.getPixel(0, 0)), 2);
		assertEquals(191, Color.red(red.getPixel(1, 0)), 2);
		// Green and blue take identity curves, so they stay exactly 128.
		assertEquals(128, Color.green(red.getPixel(1, 0)));
		assertEquals(128, Color.blue(red.getPixel(1, 0)));
		assertEquals(Color.rgb(255, 255, 255), red.getPixel(2, 0));
	}
}
