package uk.co.sysatro.picjoker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.ui.activitiestest.ActionActivity;
import uk.co.sysatro.picjoker.ui.activitiestest.CropActivity;
import uk.co.sysatro.picjoker.ui.activitiestest.EditEffectActivity;
import uk.co.sysatro.picjoker.ui.fragments.Decorate;
import uk.co.sysatro.picjoker.ui.fragments.PhotoCorrection;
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

	@Test
	public void cropShowsItsPictureAndRotateTurnsIt() throws Exception {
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
	}

	@Test
	public void editShowsItsPictureAndRemoveTakesOffTheFocusedLayer() throws Exception {
		FragmentActivity edit = open(R.id.decorate, EditEffectActivity.class);
		assertEquals(Color.YELLOW, centre(edit, "edit"));
		Decorate decorate = (Decorate) edit.getSupportFragmentManager().findFragmentByTag("Decorate");
		decorate.addLayerInScreenRect(MainActivity.RED_CHICK, new RectF(110, 180, 210, 255), false);
		AppDriver.idle(100);
		assertEquals(Color.RED, centre(edit, "edit-layer"));
		edit.findViewById(R.id.toolbar_button).performClick();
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
}
