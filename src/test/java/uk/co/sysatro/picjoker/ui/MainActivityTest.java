package uk.co.sysatro.picjoker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.ui.activitiestest.ActionActivity;
import uk.co.sysatro.picjoker.ui.activitiestest.CropActivity;
import uk.co.sysatro.picjoker.ui.activitiestest.EditEffectActivity;
import uk.co.sysatro.picjoker.ui.fragments.Crop;
import uk.co.sysatro.picjoker.ui.fragments.PhotoCorrection;
import uk.co.sysatro.picjoker.ui.math.RegionResult;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

/** The ui library's test screens, opened from ui.MainActivity as the start command opens them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static FragmentActivity open(int button, Class<?> screen) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = AppDriver.start(new Intent(AppDriver.app(), MainActivity.class));
		main.findViewById(button).performClick();
		FragmentActivity next = (FragmentActivity) AppDriver.next();
		AppDriver.idle(100);
		assertEquals(screen, next.getClass());
		return next;
	}

	/** Draws the screen to target/ui-NAME.png and reads back the colour at its centre. */
	private static int centre(Activity screen, String name) throws Exception {
		Bitmap shot = BitmapFactory.decodeFile(AppDriver.snapshot(screen, new File("target/ui-" + name + ".png")).getPath());
		return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
	}

	/** MainActivity writes its pictures only when missing: one a test wrote goes, so the next test gets MainActivity's. */
	@After
	public void dropPicture() {
		new File(MainActivity.RED_CHICK).delete();
	}

	@Test
	public void cropShowsItsPictureRotateTurnsItAndCropHandsBackTheBox() throws Exception {
		FragmentActivity crop = open(R.id.crop, CropActivity.class);
		assertEquals(Color.WHITE, centre(crop, "crop"));
		RectF picture = ((LayersContainer) crop.findViewById(R.id.cropContainer)).getWrapper().getDrawer().getRect();
		assertTrue(picture.height() > picture.width());
		crop.findViewById(R.id.rotateP).performClick();
		AppDriver.idle(100);
		picture = ((LayersContainer) crop.findViewById(R.id.cropContainer)).getWrapper().getDrawer().getRect();
		assertTrue(picture.width() > picture.height());
		assertEquals(Color.WHITE, centre(crop, "crop-rotated"));
		crop.findViewById(R.id.rotateS).performClick();
		AppDriver.idle(100);
		picture = ((LayersContainer) crop.findViewById(R.id.cropContainer)).getWrapper().getDrawer().getRect();
		assertTrue(picture.height() > picture.width());
		crop.findViewById(R.id.crop).performClick();
		AppDriver.idleUntil(crop::isFinishing, 20000);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// The 2:3 box the screen shows, at the top of the 300x450 picture and across its middle, in its pixels.
		assertEquals(new Rect(49, 0, 249, 299), shadowOf(crop).getResultIntent().getParcelableExtra("crop"));
	}

	/** Draws the screen to target/ui-NAME.png and reads back the colour at the centre of the added layer's top-left quarter. */
	private static int layerTopLeft(Activity screen, String name) throws Exception {
		Bitmap shot = BitmapFactory.decodeFile(AppDriver.snapshot(screen, new File("target/ui-" + name + ".png")).getPath());
		LayersContainer container = (LayersContainer) screen.findViewById(R.id.container);
		RectF layer = container.getLayers().get(0).getDrawer().getRect();
		int[] at = new int[2];
		container.getLocationInWindow(at);
		return shot.getPixel(at[0] + (int) (layer.left + layer.width() / 4), at[1] + (int) (layer.top + layer.height() / 4));
	}

	@Test
	public void editAddsFlipsAndColoursALayerAndRemoveTakesItOff() throws Exception {
		// Add places MainActivity's red picture, which it writes only when missing: here in four
		// quarters, red and blue over green and white, so that a flip shows in the top-left one.
		int[] quarters = new int[400 * 300];
		for (int i = 0; i < quarters.length; i++) {
			quarters[i] = i / 400 < 150 ? (i % 400 < 200 ? Color.RED : Color.BLUE) : (i % 400 < 200 ? Color.GREEN : Color.WHITE);
		}
		new File(MainActivity.RED_CHICK).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(MainActivity.RED_CHICK)) {
			Bitmap.createBitmap(quarters, 400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		FragmentActivity edit = open(R.id.decorate, EditEffectActivity.class);
		assertEquals(Color.YELLOW, centre(edit, "edit"));
		edit.findViewById(R.id.fliph).performClick(); // no layer has the focus: nothing happens
		edit.findViewById(R.id.add).performClick();
		AppDriver.idle(100);
		assertEquals(1, ((LayersContainer) edit.findViewById(R.id.container)).getLayers().size());
		assertEquals(Color.RED, layerTopLeft(edit, "edit-add"));
		edit.findViewById(R.id.fliph).performClick();
		AppDriver.idle(100);
		assertEquals(Color.BLUE, layerTopLeft(edit, "edit-flip-h"));
		edit.findViewById(R.id.flipv).performClick();
		AppDriver.idle(100);
		assertEquals(Color.WHITE, layerTopLeft(edit, "edit-flip-v"));
		edit.findViewById(R.id.toolbar_button).performClick();
		// The brightness bar rests at 100, no change; at 0 it is -100 on the layer's filter and white halves to grey.
		((SeekBar) edit.findViewById(R.id.brightness)).setProgress(0);
		AppDriver.idle(100);
		assertEquals(128, Color.red(layerTopLeft(edit, "edit-brightness")), 1);
		edit.findViewById(R.id.remove).performClick();
		AppDriver.idle(100);
		assertEquals(0, ((LayersContainer) edit.findViewById(R.id.container)).getLayers().size());
		assertEquals(Color.YELLOW, centre(edit, "edit-removed"));
	}

	@Test
	public void actionShowsItsPictureAndGetResultWritesIt() throws Exception {
		FragmentActivity action = open(R.id.correction, ActionActivity.class);
		assertEquals(Color.RED, centre(action, "action"));
		PhotoCorrection correction = (PhotoCorrection) action.getSupportFragmentManager().findFragmentByTag("Decorate");
		correction.setFilterAction(correction.getWrapperIndex(), "sepia", "main");
		AtomicBoolean saved = new AtomicBoolean();
		correction.setOnSavedCallBack(results -> saved.set(true));
		action.findViewById(R.id.get_result).performClick();
		AppDriver.idleUntil(saved::get, 20000);
		Bitmap result = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/test/result.png");
		assertEquals(400, result.getWidth());
		assertNotEquals(Color.RED, result.getPixel(200, 150));
		assertNotEquals(Color.RED, centre(action, "action-result"));
	}

	/**
	 * Saves the screen's state through a Parcel, as the system does before it ends the app's process
	 * in the background, and starts the screen again from it.
	 */
	private static FragmentActivity restartFromParcel(FragmentActivity screen) {
		Bundle state = new Bundle();
		ReflectionHelpers.callInstanceMethod(screen, "performSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(screen.getClassLoader());
		parcel.recycle();
		FragmentActivity again = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(restored).get();
		AppDriver.idle(100);
		return again;
	}

	@Test
	public void editRestartedFromItsSavedStateKeepsTheLayerAndItsColoursAndLocksIt() throws Exception {
		FragmentActivity edit = open(R.id.decorate, EditEffectActivity.class);
		edit.findViewById(R.id.add).performClick();
		AppDriver.idle(100);
		edit.findViewById(R.id.toolbar_button).performClick();
		((SeekBar) edit.findViewById(R.id.brightness)).setProgress(0); // red halves
		AppDriver.idle(100);
		assertEquals(128, Color.red(layerTopLeft(edit, "edit-saved")), 1);
		FragmentActivity again = restartFromParcel(edit);
		assertEquals(1, ((LayersContainer) again.findViewById(R.id.container)).getLayers().size());
		assertEquals(128, Color.red(layerTopLeft(again, "edit-restored")), 1);
		again.findViewById(R.id.get).performClick(); // locks the focused layer: a lock in its top-right corner
		AppDriver.idle(100);
		Bitmap shot = BitmapFactory.decodeFile(AppDriver.snapshot(again, new File("target/ui-edit-restored-lock.png")).getPath());
		LayersContainer container = (LayersContainer) again.findViewById(R.id.container);
		RectF layer = container.getLayers().get(0).getDrawer().getRect();
		int[] at = new int[2];
		container.getLocationInWindow(at);
		// Inside the lock, clear of the foreground's scale handle over the layer's top-right corner.
		int lock = BitmapFactory.decodeResource(again.getResources(), R.drawable.lock).getWidth() - 3;
		assertNotEquals(Color.red(layerTopLeft(again, "edit-restored")), Color.red(shot.getPixel(at[0] + (int) layer.right - lock, at[1] + (int) layer.top + lock)));
	}

	@Test
	public void cropResultSaysItsPngPictureHasAlpha() throws Exception {
		FragmentActivity crop = open(R.id.crop, CropActivity.class);
		Crop fragment = (Crop) crop.getSupportFragmentManager().findFragmentByTag("Crop");
		AtomicReference<ArrayList<RegionResult>> regions = new AtomicReference<>();
		fragment.setOnSavedCallBack(regions::set);
		fragment.getResult();
		AppDriver.idleUntil(() -> regions.get() != null, 20000);
		assertTrue(regions.get().get(0).hasAlpha);
	}
}
