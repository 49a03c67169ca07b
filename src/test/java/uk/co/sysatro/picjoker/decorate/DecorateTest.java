package uk.co.sysatro.picjoker.decorate;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.ui.widget.DrawImageLayerView;
import uk.co.sysatro.picjoker.ui.widget.LayersContainer;

@RunWith(RobolectricTestRunner.class)
public class DecorateTest {

	static DecorateActivity startDecorate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity splash = AppDriver.launch();
		long t0 = System.currentTimeMillis();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		System.out.println("TIME splash " + (System.currentTimeMillis() - t0));
		Activity groups = AppDriver.next();
		GridView grid = groups.findViewById(R.id.groups_grid);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent next = AppDriver.nextIntent().getParcelableExtra("next_activity_intent");
		File photo = new File(AppDriver.app().getFilesDir(), "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 90, 160));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		next.putExtra("source_path", photo.getPath()).putExtra("sourceName", "gallery");
		t0 = System.currentTimeMillis();
		DecorateActivity decorate = (DecorateActivity) AppDriver.start(next);
		System.out.println("TIME create " + (System.currentTimeMillis() - t0));
		frames(1000);
		System.out.println("TIME frames " + (System.currentTimeMillis() - t0));
		return decorate;
	}

	/** Runs the looper frame by frame, as a display would. */
	static void frames(long millis) {
		for (long t = 0; t < millis; t += 16) {
			AppDriver.idle(16);
		}
	}

	/** Touches the window at a point of view (in the view's own coordinates), as a finger would. */
	static void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
		AppDriver.idle(16);
	}

	static void drag(View view, float x0, float y0, float x1, float y1) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(view, MotionEvent.ACTION_UP, x1, y1);
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		frames(800);
	}

	static void tap(View view) {
		tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	static View item(Activity a, int list, int position) {
		return ((ViewGroup) ((ViewGroup) a.findViewById(list).findViewById(R.id.action_bar)).getChildAt(0)).getChildAt(position);
	}

	/** Draws the window, as the display does after each change. */
	static void draw(Activity a, String name) throws Exception {
		AppDriver.snapshot(a, new File("target/" + name + ".png"));
	}

	static void dump(LayersContainer c) {
		for (DrawImageLayerView l : c.getAllLayers()) System.out.println("layer " + l.getDrawer().getIndex() + " " + l.getDrawer().getRect() + " " + l.getDrawer().getAngle());
	}

	@Test
	public void explore() throws Exception {
		long t0 = System.currentTimeMillis();
		DecorateActivity d = startDecorate();
		System.out.println("TIME start " + (System.currentTimeMillis() - t0));
		View galleries = d.findViewById(R.id.galleries_panel_container);
		tap(item(d, R.id.galleries_panel_container, 1));
		tap(item(d, R.id.sub_galleries_panel_container, 1));
		draw(d, "decorate0");
		GridView grid = d.findViewById(R.id.effect_grid);
		tap(grid.getChildAt(0));
		draw(d, "decorate1");
		LayersContainer c = d.findViewById(R.id.container);
		dump(c);
		View button = d.findViewById(R.id.drag_button);
		drag(button, 30, 10, 30, -200);
		frames(800);
		draw(d, "decorate2");
		tap(grid.getChildAt(1));
		draw(d, "decorate3");
		dump(c);
		// move the top one (B)
		drag(c, 160, 180, 250, 100);
		frames(300);
		draw(d, "decorate4");
		dump(c);
		DrawImageLayerView b = c.getLayerByIndex(2);
		android.graphics.RectF r = b.getDrawer().getRect();
		System.out.println("focused " + c.getFocusedIndex());
		// handle: just outside the top-right corner; drag it around the centre
		float hx = r.right + 6, hy = r.top - 6, cx = r.centerX(), cy = r.centerY();
		double ang = Math.toRadians(-30);
		float vx = (hx - cx) * 1.5f, vy = (hy - cy) * 1.5f;
		float nx = cx + (float) (vx * Math.cos(ang) - vy * Math.sin(ang)), ny = cy + (float) (vx * Math.sin(ang) + vy * Math.cos(ang));
		drag(c, hx, hy, nx, ny);
		frames(300);
		draw(d, "decorate5");
		tap(d.findViewById(R.id.flip_button));
		tap(d.findViewById(R.id.flip_horizontal));
		draw(d, "decorate6");
		tap(d.findViewById(R.id.opacity_button));
		android.widget.SeekBar bar = d.findViewById(R.id.opacity_seek_bar);
		System.out.println("bar " + bar.getProgress() + " w " + bar.getWidth() + " pl " + bar.getPaddingLeft() + " pr " + bar.getPaddingRight());
		tap(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f, bar.getHeight() / 2f);
		System.out.println("bar " + bar.getProgress());
		draw(d, "decorate7");
		tap(d.findViewById(R.id.button_ok));
		tap(d.findViewById(R.id.opacity_button));
		System.out.println("bar again " + bar.getProgress());
		tap(d.findViewById(R.id.button_ok));
		tap(c, 170, 190);
		draw(d, "decorate8");
		System.out.println("focused " + c.getFocusedIndex());
		tap(c, 110, 140);
		draw(d, "decorate9");
		dump(c);
		tap(d.findViewById(R.id.button_apply));
		AppDriver.idleUntil(() -> { Intent i = AppDriver.nextIntent(); if (i != null) { System.out.println("next " + i + " " + i.getExtras()); return i.getComponent().getClassName().endsWith("ResultActivity"); } return false; }, 30000);
		String out = AppDriver.nextIntent() == null ? null : null;
		java.nio.file.Files.copy(new File(AppDriver.app().getFilesDir(), new File(AppDriver.app().getFilesDir().list((dir, n) -> n.startsWith("result"))[0]).getName()).toPath(), new File("target/decorate-result.jpg").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Bitmap res = android.graphics.BitmapFactory.decodeFile("target/decorate-result.jpg");
		try (FileOutputStream o = new FileOutputStream("target/decorate-result.png")) { res.compress(Bitmap.CompressFormat.PNG, 100, o); }
		System.out.println("result " + res.getWidth() + "x" + res.getHeight() + " B " + Integer.toHexString(res.getPixel(312, 50)) + " A " + Integer.toHexString(res.getPixel(200, 150)));
		System.out.println("TIME end " + (System.currentTimeMillis() - t0));
	}
}
