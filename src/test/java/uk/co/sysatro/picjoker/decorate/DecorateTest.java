package uk.co.sysatro.picjoker.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.ArrayList;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.imageprocessing.ALayer;
import uk.co.sysatro.picjoker.imageprocessing.LayerDrawer;
import uk.co.sysatro.picjoker.imageprocessing.OfflineTransformation;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.ui.effects.action.ColorFilterManager;
import uk.co.sysatro.picjoker.ui.fragments.Decorate;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;
import uk.co.sysatro.picjoker.widget.BillingWidget;

@RunWith(RobolectricTestRunner.class)
public class DecorateTest {

	private static final int PHOTO = Color.rgb(40, 90, 160);

	@Before
	public void card() {
		// The drawing engine copies bitmaps through a file on the card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** From the launcher through the decorate group and a gallery pick to the decorate screen. */
	private static DecorateActivity fromGroups() throws Exception {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		GridView grid = AppDriver.next().findViewById(R.id.groups_grid);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Activity decorate = AppDriver.pickFromGallery(AppDriver.next(), AppDriver.writePhoto(400, 300, PHOTO));
		AppDriver.idle(1000);
		return (DecorateActivity) decorate;
	}

	/** The decorate screen as the source screen opens it, with one tall hat placed in the middle. */
	private static LayersContainer withAHat() throws Exception {
		AResourceProvider resources = new AResourceProvider(AppDriver.app());
		Activity decorate = AppDriver.start(new Intent(AppDriver.app(), DecorateActivity.class)
				.putExtra("group_config", resources.getGroup("decorate", resources.getGroupList()))
				.putExtra("source_path", AppDriver.writePhoto(400, 300, PHOTO).getPath()));
		AppDriver.idle(1000);
		tap(((GridView) decorate.findViewById(R.id.effect_grid)).getChildAt(0));
		return decorate.findViewById(R.id.container);
	}

	/** A finger on the window at (x, y) of the view. */
	private static void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
		AppDriver.idle(16);
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(view, MotionEvent.ACTION_UP, x1, y1);
		AppDriver.idle(300);
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		AppDriver.idle(800);
	}

	private static void tap(View view) {
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** The item at position of a galleries strip. */
	private static View item(Activity activity, int strip, int position) {
		ViewGroup list = activity.findViewById(strip).findViewById(R.id.action_bar);
		return ((ViewGroup) list.getChildAt(0)).getChildAt(position);
	}

	private static RectF rect(LayersContainer container, int layer) {
		return new RectF(container.getLayerByIndex(layer).getDrawer().getRect());
	}

	private static float angle(LayersContainer container, int layer) {
		return container.getLayerByIndex(layer).getDrawer().getAngle();
	}

	/** The Intent of the result screen if the app starts it within the time, else null. */
	private static Intent result(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 60) {
			for (Intent next; (next = AppDriver.nextIntent()) != null; ) {
				if (ResultActivity.class.getName().equals(next.getComponent().getClassName())) {
					return next;
				}
			}
			AppDriver.idle(50);
			Thread.sleep(10);
		}
		return null;
	}

	/** The colour of the result picture at the photo point under (x, y) of the screen. */
	private static int at(Bitmap picture, LayersContainer container, float x, float y) {
		RectF photo = container.getWrapper().getDrawer().getRect();
		float scale = picture.getWidth() / photo.width();
		return picture.getPixel((int) ((x - photo.left) * scale), (int) ((y - photo.top) * scale));
	}

	private static void assertColor(int expected, int actual) {
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 8 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
	}

	@Test
	public void decoratingAPhoto() throws Exception {
		DecorateActivity decorate = fromGroups();
		tap(item(decorate, R.id.galleries_panel_container, 1));
		tap(item(decorate, R.id.sub_galleries_panel_container, 1));
		GridView objects = decorate.findViewById(R.id.effect_grid);
		tap(objects.getChildAt(0));
		// Placing folds the objects panel down: pulled up again by its button.
		drag(decorate.findViewById(R.id.drag_button), 30, 10, 30, -200);
		tap(objects.getChildAt(1));
		LayersContainer container = decorate.findViewById(R.id.container);
		RectF white = rect(container, 1), black = rect(container, 2);
		assertEquals(white, black);
		drag(container, black.centerX(), black.centerY(), 250, 100);
		black = rect(container, 2);
		assertEquals(250, black.centerX(), 0.01);
		// The handle off the top-right corner, dragged to 1.5 times its distance from the centre, 30 degrees round.
		float hx = black.right + 6 - 250, hy = black.top - 6 - 100, c = (float) Math.cos(Math.PI / 6), s = (float) Math.sin(Math.PI / 6);
		drag(container, 250 + hx, 100 + hy, 250 + 1.5f * (hx * c + hy * s), 100 + 1.5f * (hy * c - hx * s));
		assertEquals(black.width() * 1.5f, rect(container, 2).width(), 0.5);
		assertEquals(-30, angle(container, 2), 0.5);
		tap(decorate.findViewById(R.id.flip_button));
		tap(decorate.findViewById(R.id.flip_horizontal));
		tap(decorate.findViewById(R.id.opacity_button));
		SeekBar opacity = decorate.findViewById(R.id.opacity_seek_bar);
		tap(opacity);
		tap(decorate.findViewById(R.id.button_ok));
		tap(decorate.findViewById(R.id.opacity_button));
		assertEquals(50, opacity.getProgress());
		tap(decorate.findViewById(R.id.button_ok));
		// The white one chosen, the screen drawn with its remove mark at the top-left corner, and the mark tapped.
		tap(container, white.centerX(), white.centerY());
		decorate.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		tap(container, white.left - 10, white.top - 10);
		assertNull(container.getLayerByIndex(1));
		tap(decorate.findViewById(R.id.button_apply));
		Bitmap picture = BitmapFactory.decodeFile(result(60000).getStringExtra("picture_processed"));
		assertEquals(400, picture.getWidth());
		assertEquals(300, picture.getHeight());
		// The black dot (10, 10, 10) half over the photo where it was put; the photo where the white one was.
		assertColor(Color.rgb(25, 50, 85), at(picture, container, 250, 100));
		assertColor(PHOTO, at(picture, container, white.centerX(), white.centerY()));
	}

	@Test
	public void applyEndingWhileTheScreenIsAwayStillOpensTheResult() throws Exception {
		DecorateActivity decorate = fromGroups();
		tap(((GridView) decorate.findViewById(R.id.effect_grid)).getChildAt(0));
		ActivityController<?> screen = AppDriver.controller(decorate);
		decorate.findViewById(R.id.button_apply).performClick();
		// the user leaves at once and comes back after the work is done
		screen.pause().stop();
		Intent result = result(10000);
		screen.restart().resume();
		assertNotNull(result);
		assertEquals(View.GONE, decorate.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void aLockedObjectIsRenderedForAnUnlock() throws Exception {
		DecorateActivity decorate = fromGroups();
		// The third tall hat needs the purchase gold_hat: placing it offers it, Apply asks for all that are placed.
		tap(((GridView) decorate.findViewById(R.id.effect_grid)).getChildAt(2));
		BillingWidget billing = decorate.findViewById(R.id.billing_widget);
		assertTrue(billing.isVisible());
		tap(decorate.findViewById(R.id.cancel));
		tap(decorate.findViewById(R.id.button_apply));
		assertTrue(billing.isVisible() && billing.isMulti());
		assertEquals(Arrays.asList("gold_hat"), new ArrayList<>(billing.getPurchases()));
		tap(decorate.findViewById(R.id.use_unlock));
		assertEquals(decorate.getString(R.string.no_enough_credits), ShadowToast.getTextOfLatestToast());
		assertNull(result(2000));
		ProVersion.getInstance().addCredits(1);
		tap(decorate.findViewById(R.id.use_unlock));
		Bitmap picture = BitmapFactory.decodeFile(result(60000).getStringExtra("picture_processed"));
		assertEquals(0, ProVersion.getInstance().getCredits());
		assertTrue(ProVersion.getInstance().hasPermission("gold_hat"));
		assertFalse(billing.isVisible());
		assertColor(Color.rgb(40, 40, 230), at(picture, decorate.findViewById(R.id.container), 160, 180));
	}

	@Test
	public void aLockedObjectRemovedByItsMarkIsNotAskedForAtApply() throws Exception {
		DecorateActivity decorate = fromGroups();
		GridView objects = decorate.findViewById(R.id.effect_grid);
		tap(objects.getChildAt(0));
		drag(decorate.findViewById(R.id.drag_button), 30, 10, 30, -200);
		tap(objects.getChildAt(2));
		tap(decorate.findViewById(R.id.cancel));
		// The locked one, placed last over the free one, removed by its mark: the free one stays.
		LayersContainer container = decorate.findViewById(R.id.container);
		RectF locked = rect(container, 2);
		decorate.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		tap(container, locked.left - 10, locked.top - 10);
		assertNull(container.getLayerByIndex(2));
		tap(decorate.findViewById(R.id.button_apply));
		assertNotNull(result(60000));
		assertFalse(((BillingWidget) decorate.findViewById(R.id.billing_widget)).isVisible());
	}

	@Test
	public void theHandleTurnsAndScalesAnObjectAboutItsCentreWithinItsLimits() throws Exception {
		LayersContainer container = withAHat();
		RectF hat = rect(container, 1);
		float cx = hat.centerX(), cy = hat.centerY(), hx = hat.right + 6 - cx, hy = hat.top - 6 - cy;
		// The handle off the top-right corner taken a quarter round the centre: turned, not scaled.
		drag(container, cx + hx, cy + hy, cx - hy, cy + hx);
		assertEquals(90, angle(container, 1), 0.5);
		assertEquals(hat, rect(container, 1));
		// From the turned corner nearly into the centre: no less than a quarter of the size.
		drag(container, cx - hy, cy + hx, cx - hy / 50, cy + hx / 50);
		RectF small = rect(container, 1);
		assertEquals(hat.width() / 4, small.width(), 0.5);
		// From its corner forty times as far out: no more than four times the size, about the same centre.
		hx = small.right + 6 - cx;
		hy = small.top - 6 - cy;
		drag(container, cx - hy, cy + hx, cx - 40 * hy, cy + 40 * hx);
		RectF big = rect(container, 1);
		assertEquals(4 * hat.width(), big.width(), 0.5);
		assertEquals(cx, big.centerX(), 0.5);
		assertEquals(cy, big.centerY(), 0.5);
	}

	@Test
	public void cancelOnTheSaturationSliderUndoesItsColour() throws Exception {
		LayersContainer container = withAHat();
		DecorateActivity decorate = (DecorateActivity) container.getContext();
		// the screen hides the saturation button; its click is the screen's own way in
		decorate.findViewById(R.id.saturation_button).performClick();
		AppDriver.idle(300);
		((SeekBar) decorate.findViewById(R.id.saturation_seek_bar)).setProgress(80);
		ColorFilterManager filter = ((Decorate) decorate.getSupportFragmentManager().findFragmentByTag(DecorateActivity.DECORATE_FRAGMENT)).getColorFilterOfLayer(1);
		assertEquals(204, filter.getR(), 1);
		tap(decorate.findViewById(R.id.button_cancel));
		assertEquals(0, filter.getR(), 0);
		assertEquals(0, filter.getG(), 0);
		assertEquals(0, filter.getB(), 0);
	}

	@Test
	public void aLayerDrawerMadeFromAPathOrAParcelDrawsItsPicture() throws Exception {
		LayerDrawer drawer = new LayerDrawer(AppDriver.writePhoto(40, 30, PHOTO).getPath());
		Parcel parcel = Parcel.obtain();
		drawer.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		for (LayerDrawer each : new LayerDrawer[] {drawer, new LayerDrawer(parcel)}) {
			Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			each.draw(new Canvas(picture), new RectF(0, 0, 40, 30), 0);
			assertColor(PHOTO, picture.getPixel(20, 15));
		}
	}

	@Test
	public void aLayerWithoutABackgroundLeavesThePhotoAsItIs() throws Exception {
		ALayer photo = new ALayer(), empty = new ALayer();
		photo.setBackground(AppDriver.writePhoto(40, 30, PHOTO).getPath());
		photo.setLayers(Arrays.asList(empty));
		OfflineTransformation transformation = new OfflineTransformation();
		transformation.setLayer(photo);
		File result = new File(AppDriver.app().getCacheDir(), "layers.jpg");
		assertTrue(transformation.apply(new ArrayList<String>(), result.getPath(), new AResourceProvider(AppDriver.app())));
		assertColor(PHOTO, BitmapFactory.decodeFile(result.getPath()).getPixel(20, 15));
	}

	@Test
	public void anObjectDraggedOffTheScreenKeepsAnEdgeOnIt() throws Exception {
		LayersContainer container = withAHat();
		RectF hat = rect(container, 1);
		drag(container, hat.centerX(), hat.centerY(), -2000, -2000);
		assertEquals(15, rect(container, 1).right, 0.5);
		assertEquals(15, rect(container, 1).bottom, 0.5);
		drag(container, 10, 10, 2000, 2000);
		assertEquals(container.getWidth() - 15, rect(container, 1).left, 0.5);
		assertEquals(container.getHeight() - 15, rect(container, 1).top, 0.5);
	}
}
