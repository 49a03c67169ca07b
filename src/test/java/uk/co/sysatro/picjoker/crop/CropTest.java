package uk.co.sysatro.picjoker.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.IntBinaryOperator;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.decorate.CropActivity;
import uk.co.sysatro.picjoker.resources.EffectConfig;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

	/** The photo's 100 px blocks: red green blue over yellow cyan magenta. */
	private static final int[] BLOCKS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
	/** Colour at (x, y) of the 300x200 photo, and of the photo turned right (200x300). */
	private static final IntBinaryOperator PHOTO = (x, y) -> BLOCKS[y / 100 * 3 + x / 100];
	private static final IntBinaryOperator TURNED = (x, y) -> PHOTO.applyAsInt(y, 199 - x);

	private static File photo() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		for (int i = 0; i < 6; i++) {
			paint.setColor(BLOCKS[i]);
			new Canvas(bitmap).drawRect(i % 3 * 100, i / 3 * 100, i % 3 * 100 + 100, i / 3 * 100 + 100, paint);
		}
		File file = new File(AppDriver.app().getCacheDir(), "blocks.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/** From the launcher through the crop group and the gallery pick to the crop screen. */
	private static CropActivity fromGroups() throws Exception {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		GridView grid = AppDriver.next().findViewById(R.id.groups_grid);
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		return settled(AppDriver.pickFromGallery(AppDriver.next(), photo()));
	}

	/** The crop screen as a workflow opens it; the montage step hands it the chosen effect. */
	private static CropActivity open(EffectConfig effect) throws Exception {
		Intent intent = new Intent(AppDriver.app(), CropActivity.class).putExtra("source_path", photo().getPath());
		return settled(AppDriver.start(effect == null ? intent : intent.putExtra(CropActivity.EFFECT_CONFIG, effect)));
	}

	/** An effect of the given width:height whose transformation is nowhere to be had. */
	private static EffectConfig effect(int width, int height) {
		Parcel parcel = Parcel.obtain();
		for (int i = 0; i < 6; i++) {
			parcel.writeString(i == 0 ? "effect" : null);
		}
		parcel.writeInt(width);
		parcel.writeInt(height);
		parcel.writeParcelable(null, 0);
		parcel.setDataPosition(0);
		return EffectConfig.CREATOR.createFromParcel(parcel);
	}

	private static CropActivity settled(Activity crop) {
		AppDriver.idle(300);
		return (CropActivity) crop;
	}

	private static LayersContainer container(Activity crop) {
		return crop.findViewById(R.id.cropContainer);
	}

	/** The crop box on the screen. */
	private static RectF box(Activity crop) {
		return new RectF(container(crop).getLayers().get(0).getDrawer().getRect());
	}

	/** The picture on the screen. */
	private static RectF image(Activity crop) {
		return new RectF(container(crop).getWrapper().getDrawer().getRect());
	}

	/** One finger from (x0, y0) to (x1, y1) on the crop container, in five moves. */
	private static void drag(Activity crop, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		container(crop).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			container(crop).dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		container(crop).dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
		AppDriver.idle(50);
	}

	/** Taps Apply and returns the picture ResultActivity is started with. */
	private static Bitmap apply(Activity crop) {
		crop.findViewById(R.id.button_apply).performClick();
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 30000);
		Intent result = AppDriver.nextIntent();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		return BitmapFactory.decodeFile(result.getStringExtra("picture_processed"));
	}

	/** The result is the box's region of the picture: its size, and its pixels away from the block edges. */
	private static void assertRegion(Bitmap result, RectF box, RectF image, int pictureWidth, IntBinaryOperator picture) {
		float scale = image.width() / pictureWidth;
		int left = Math.round((box.left - image.left) / scale), top = Math.round((box.top - image.top) / scale);
		assertEquals(box.width() / scale, result.getWidth(), 1.5);
		assertEquals(box.height() / scale, result.getHeight(), 1.5);
		for (int y = 0; y < result.getHeight(); y += 5) {
			for (int x = 0; x < result.getWidth(); x += 5) {
				if ((left + x + 4) % 100 > 8 && (top + y + 4) % 100 > 8) {
					int want = picture.applyAsInt(left + x, top + y), got = result.getPixel(x, y);
					assertTrue("pixel " + x + "," + y, Math.abs(Color.red(want) - Color.red(got)) + Math.abs(Color.green(want) - Color.green(got))
							+ Math.abs(Color.blue(want) - Color.blue(got)) < 90);
				}
			}
		}
	}

	@Test
	public void cropMovesAndResizesTheBoxThenApplyGivesItsRegion() throws Exception {
		CropActivity crop = fromGroups();
		RectF start = box(crop);
		// the bottom-right handle 40 px in, then the box by its middle 50 px left and 30 down
		drag(crop, start.right, start.bottom, start.right - 40, start.bottom - 40);
		drag(crop, start.centerX() - 20, start.centerY() - 20, start.centerX() - 70, start.centerY() + 10);
		RectF box = box(crop);
		assertEquals(start.width() - 40, box.width(), 0.5);
		assertEquals(start.left - 50, box.left, 0.5);
		assertEquals(start.top + 30, box.top, 0.5);
		assertRegion(apply(crop), box, image(crop), 300, PHOTO);
	}

	@Test
	public void rotateRightThenApplyGivesARegionOfTheTurnedPhoto() throws Exception {
		CropActivity crop = fromGroups();
		crop.findViewById(R.id.rotate_right_button).performClick();
		AppDriver.idle(100);
		RectF image = image(crop);
		assertEquals(200f / 300, image.width() / image.height(), 0.01);
		assertRegion(apply(crop), box(crop), image, 200, TURNED);
	}

	@Test
	public void theBoxStaysInsideThePhotoAndKeepsItsMinimumSize() throws Exception {
		CropActivity crop = open(null);
		RectF box = box(crop);
		drag(crop, box.centerX(), box.centerY(), box.centerX() - 400, box.centerY() - 400);
		box = box(crop);
		RectF image = image(crop);
		assertEquals(image.left, box.left, 1);
		assertEquals(image.top, box.top, 1);
		drag(crop, box.right, box.bottom, box.right + 400, box.bottom + 400);
		box = box(crop);
		assertEquals(image.right, box.right, 0.01);
		assertEquals(image.bottom, box.bottom, 0.01);
		drag(crop, box.right, box.bottom, box.left, box.top);
		// the least size is six handle sizes: (15 + 5) * 6 px with the 30 px crop_mark
		assertEquals(120, box(crop).width(), 0.01);
		assertEquals(120, box(crop).height(), 0.01);
	}

	@Test
	public void applyEndingWhileTheScreenIsAwayStillOpensTheResult() throws Exception {
		CropActivity crop = fromGroups();
		ActivityController<?> screen = AppDriver.controller(crop);
		crop.findViewById(R.id.button_apply).performClick();
		// the user leaves at once and comes back after the work is done
		screen.pause().stop();
		for (long t = 0; t < 10000 && shadowOf(AppDriver.app()).peekNextStartedActivity() == null; t += 60) {
			AppDriver.idle(50);
			Thread.sleep(10);
		}
		screen.restart().resume();
		Intent result = AppDriver.nextIntent();
		assertEquals(ResultActivity.class.getName(), result == null ? null : result.getComponent().getClassName());
		assertEquals(View.GONE, crop.findViewById(R.id.loading).getVisibility());
	}

	private static float ratio(RectF box) {
		return box.width() / box.height();
	}

	@Test
	public void anEffectsAspectIsKeptWhenACornerIsDragged() throws Exception {
		// an effect without width:height gets a 2:3 box
		assertEquals(2f / 3, ratio(box(open(effect(0, 0)))), 0.01);
		CropActivity crop = open(effect(3, 4));
		RectF box = box(crop);
		assertEquals(0.75, ratio(box), 0.01);
		drag(crop, box.right, box.bottom, box.right - 40, box.bottom - 40);
		RectF smaller = box(crop);
		assertTrue(smaller.width() < box.width() - 20);
		assertEquals(0.75, ratio(smaller), 0.01);
		assertEquals(box.left, smaller.left, 0.5);
		assertEquals(box.top, smaller.top, 0.5);
		drag(crop, smaller.right, smaller.bottom, smaller.right + 300, smaller.bottom + 300);
		box = box(crop);
		RectF image = image(crop);
		assertEquals(0.75, ratio(box), 0.01);
		assertEquals(image.height(), box.height(), 1);
		assertTrue(box.top > image.top - 1 && box.bottom < image.bottom + 1);
		// the effect can't be loaded: Apply shows the connection toast and opens no result
		crop.findViewById(R.id.button_apply).performClick();
		AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, 30000);
		assertEquals(crop.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.nextIntent());
	}
}
