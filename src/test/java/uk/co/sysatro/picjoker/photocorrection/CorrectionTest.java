/*
 * Robolectric tests drive the correction screen as a user would. Each test writes a two-colour
 * JPEG into the cache dir and opens the screen, either from the groups grid through a gallery pick
 * or straight by Intent. It then taps settings, moves their seek bars and clicks Apply until the
 * next started Intent is the result screen. The helpers build on each other: open goes through
 * settled, apply polls AppDriver.nextIntent, and filter reaches the live ColorFilterManager
 * through the fragment tagged "correction_fragment". The assertions read the saved file's size and
 * pixels, the filter's values after OK or Cancel, and the slider panel's visibility and listener
 * calls.
 */
package uk.co.sysatro.picjoker.photocorrection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.decorate.SliderPanel;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.ui.effects.action.ColorFilterManager;
import uk.co.sysatro.picjoker.ui.fragments.PhotoCorrection;

@RunWith(RobolectricTestRunner.class)
public class CorrectionTest {

	/**
	 * Index 0 holds a filler so that BARS[n] lines up with setting numbers 1 to 5 as passed to
	 * switchTo: contrast, brightness, hue, opacity, saturation.
	 */
	static final int[] BARS = {0, R.id.contrast_seek_bar, R.id.brightness_seek_bar, R.id.hue_seek_bar, R.id.opacity_seek_bar, R.id.saturation_seek_bar};

	/** A 400x300 JPEG: left half (100,150,200), right half grey 60. */
	static File photo() throws Exception {
		// drawColor fills the whole bitmap first, then the rectangle from x 200 to 400 overwrites
		// the right half. Quality 100 keeps JPEG drift within the ±4 per channel that
		// assertChannels allows.
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.rgb(100, 150, 200));
		Paint p = new Paint();
		p.setColor(Color.rgb(60, 60, 60));
		c.drawRect(200, 0, 400, 300, p);
		// The name is fixed, so each call overwrites the same cache file.
		File photo = new File(AppDriver.app().getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return photo;
	}

	static CorrectionActivity settled(Activity a) {
		// A fixed 1000 ms of idle time lets the screen finish loading before it is used. The cast
		// throws if the activity given is not a CorrectionActivity.
		AppDriver.idle(1000);
		return (CorrectionActivity) a;
	}

	static CorrectionActivity open(File photo) {
		return settled(AppDriver.start(new Intent(AppDriver.app(), CorrectionActivity.class).putExtra("source_path", photo.getPath())));
	}

	/** Taps a setting and moves its bar as the user would. */
	static SeekBar slide(Activity a, int button, int bar, int value) {
		// The setting's button is clicked first, and the 800 ms idle lets its bar appear before
		// findViewById looks it up.
		a.findViewById(button).performClick();
		AppDriver.idle(800);
		SeekBar seekBar = a.findViewById(bar);
		// A negative value only opens the bar, so callers can read the progress it reopened at.
		if (value >= 0) {
			seekBar.setProgress(value);
		}
		return seekBar;
	}

	static Intent apply(Activity a) {
		a.findViewById(R.id.button_apply).performClick();
		Intent[] started = new Intent[1];
		// Polls for up to 30 s and keeps the Intent that ended the wait in the one-element array,
		// since a lambda cannot assign a local. The assertion then requires that Intent to target
		// ResultActivity.
		AppDriver.idleUntil(() -> (started[0] = AppDriver.nextIntent()) != null, 30000);
		assertEquals(ResultActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	static ColorFilterManager filter(CorrectionActivity a) {
		PhotoCorrection f = (PhotoCorrection) a.getSupportFragmentManager().findFragmentByTag("correction_fragment");
		// Returns the manager for the fragment's current wrapper index, which holds the values the
		// open screen is showing.
		return f.getColorFilterManager(f.getWrapperIndex());
	}

	static void assertChannels(int expected, int actual) {
		// Shifts 0, 8 and 16 pick blue, green and red in turn; alpha is never compared.
		for (int shift = 0; shift <= 16; shift += 8) {
			assertEquals(expected >> shift & 255, actual >> shift & 255, 4);
		}
	}

	@Test
	public void correctAPhotoFromTheGroupsScreen() throws Exception {
		File photo = photo();
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		GridView grid = AppDriver.next().findViewById(R.id.groups_grid);
		// The third cell leads, after the gallery pick, to the correction screen that settled
		// casts to.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		CorrectionActivity a = settled(AppDriver.pickFromGallery(AppDriver.next(), photo));

		// Brightness 150 and contrast 70 are kept with OK, while hue 120 is cancelled, so only the
		// first two reach the saved file.
		slide(a, R.id.brightness_button, R.id.brightness_seek_bar, 150);
		AppDriver.snapshot(a, new File("target/correction.png"));
		a.findViewById(R.id.button_ok).performClick();
		slide(a, R.id.contrast_button, R.id.contrast_seek_bar, 70);
		a.findViewById(R.id.button_ok).performClick();
		slide(a, R.id.hue_button, R.id.hue_seek_bar, 120);
		a.findViewById(R.id.button_cancel).performClick();

		File result = new File(apply(a).getStringExtra("picture_processed"));
		// A changed photo is written as a new "result_" file in the app's files dir, not over the
		// source.
		assertEquals(AppDriver.app().getFilesDir(), result.getParentFile());
		assertTrue(result.getName().startsWith("result_"));
		Bitmap out = BitmapFactory.decodeFile(result.getPath());
		assertEquals(400, out.getWidth());
		assertEquals(300, out.getHeight());
		// contrast 0.7, brightness +63.75 on every channel alike; the cancelled hue adds no tint
		assertChannels(Color.rgb(134, 169, 204), out.getPixel(100, 150));
		assertChannels(Color.rgb(106, 106, 106), out.getPixel(300, 150));
	}

	@Test
	public void applyWithNoChangePassesTheSourceOn() throws Exception {
		File photo = photo();
		// With no setting moved, the result screen receives the source path itself.
		assertEquals(photo.getPath(), apply(open(photo)).getStringExtra("picture_processed"));
	}

	@Test
	public void switchToShowsOneBarAndTheSettersStaySilent() {
		// The panel is built on the application context, with no activity around it.
		SliderPanel panel = new SliderPanel(AppDriver.app());
		List<Integer> heard = new ArrayList<>();
		panel.setOnProgressChangeListener(heard::add);
		// For each setting 1 to 5, switchTo must make its own bar the only visible one of the
		// five.
		for (int setting = 1; setting <= 5; setting++) {
			panel.switchTo(setting);
			assertEquals(setting, panel.getCurSetting());
			for (int bar = 1; bar <= 5; bar++) {
				assertEquals(bar == setting, panel.findViewById(BARS[bar]).getVisibility() == View.VISIBLE);
			}
		}
		// Setters move the bars without reaching the listener, so heard stays empty after all
		// five.
		panel.setContrast(30);
		panel.setBrightness(170);
		panel.setHue(240);
		panel.setOpacity(40);
		panel.setSaturation(80);
		assertEquals(170, ((SeekBar) panel.findViewById(R.id.brightness_seek_bar)).getProgress());
		assertEquals(80, panel.getSaturation());
		assertTrue(heard.isEmpty());
		((SeekBar) panel.findViewById(R.id.hue_seek_bar)).setProgress(90);
		assertEquals(List.of(90), heard);
	}

	@Test
	public void cancelRevertsOnlyTheOpenSettingAndBarsReopenAtTheKeptValues() throws Exception {
		// Brightness 150 and hue 120 are kept; contrast is left open at 70.
		CorrectionActivity a = open(photo());
		slide(a, R.id.brightness_button, R.id.brightness_seek_bar, 150);
		a.findViewById(R.id.button_ok).performClick();
		slide(a, R.id.hue_button, R.id.hue_seek_bar, 120);
		a.findViewById(R.id.button_ok).performClick();
		slide(a, R.id.contrast_button, R.id.contrast_seek_bar, 70);
		// While its bar is open, bar 70 is already applied live as contrast -30.
		assertEquals(-30, filter(a).getContrast(), 0);
		// Cancel restores only contrast to 0. Brightness stays at 50 from bar 150, and the panel
		// hides.
		a.findViewById(R.id.button_cancel).performClick();
		assertEquals(0, filter(a).getContrast(), 0);
		assertEquals(50, filter(a).getBrightness(), 0);
		assertEquals(View.GONE, a.findViewById(R.id.slider_panel).getVisibility());

		// The -1 value reopens each bar without moving it, and each shows the value last kept.
		assertEquals(150, slide(a, R.id.brightness_button, R.id.brightness_seek_bar, -1).getProgress());
		assertEquals(120, slide(a, R.id.hue_button, R.id.hue_seek_bar, -1).getProgress());
		// neutral saturation (factor 1) sits mid-bar
		assertEquals(50, slide(a, R.id.saturation_button, R.id.saturation_seek_bar, -1).getProgress());
		assertEquals(View.VISIBLE, a.findViewById(R.id.slider_panel).getVisibility());
	}
}
