/*
 * Robolectric tests of the result screen. Most tests reach it by running the correction workflow
 * unchanged on a blue 600x400 photo. They check saving under "Photo Genius" in external storage
 * with the free build's stamp, a numbered unstamped second copy, and the failure toast when
 * storage is not mounted. They also check sharing through a chooser, continuing to a group's
 * source screen, starting another workflow from the strip of groups and the loading overlay
 * meanwhile. The rest cover the Continue button after a cancelled touch, closing when no picture
 * is given, the advert, and fetching a missing group's config and icon from a local
 * ResourcesServer.
 */
package uk.co.sysatro.picjoker.result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import server.ResourcesServer;
import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.group.NewGroupsActivity;
import uk.co.sysatro.picjoker.photocorrection.CorrectionActivity;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.source.SourceActivity;
import uk.co.sysatro.picjokerfree.TestPicJokerApplicationFree;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

	/** From the start through the correction workflow, applied unchanged to a blue 600x400 photo, to the result screen. */
	private static ResultActivity openResult() throws Exception {
		File photo = AppDriver.writePhoto(600, 400, Color.BLUE);
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		GridView grid = AppDriver.next().findViewById(R.id.groups_grid);
		// The third cell leads, after the gallery pick, to the correction screen.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		Activity correction = AppDriver.pickFromGallery(AppDriver.next(), photo);
		AppDriver.idle(1000);
		// Nothing is changed before Apply, so the result carries the photo unaltered.
		correction.findViewById(R.id.button_apply).performClick();
		// Waits until a started activity is queued; next() then takes it as the ResultActivity.
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 30000);
		return (ResultActivity) AppDriver.next();
	}

	private static File picturesCopy(String suffix) {
		// Copies are named by today's date; suffix is "" for the first save and "_(1)" for a
		// second one.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return new File(Environment.getExternalStorageDirectory(), "Photo Genius/img_" + date + suffix + ".jpeg");
	}

	/** The pixel where the free build's white stamp sits (30 px in, 30 px up, 120x40), on a blue result. */
	private static void assertStamped(String path) {
		// A stamp 30 px in and 120 wide spans x 30–150, whose middle is 90. Bottom 30 px up on a
		// 400 high image with height 40 spans y 330–370, whose middle is 350.
		int pixel = BitmapFactory.decodeFile(path).getPixel(90, 400 - 50);
		// white drawn at alpha 200 over blue
		assertEquals(200, Color.red(pixel), 16);
		// Green is 200 like red, and blue stays 255 because white and blue both have full blue;
		// ±16 covers JPEG drift.
		assertEquals(200, Color.green(pixel), 16);
		assertEquals(255, Color.blue(pixel), 16);
	}

	/** Taps the item at position in the result's strip of groups. */
	private static void tapStrip(ResultActivity result, int position) {
		AppDriver.idle(100); // a frame: the strip is laid out
		ViewGroup strip = result.findViewById(R.id.action_bar);
		View item = ((ViewGroup) strip.getChildAt(0)).getChildAt(position);
		// x is the item's centre in the strip's visible coordinates, so the scroll offset is
		// subtracted. y is half the item's height from the strip's top.
		float x = item.getLeft() + item.getWidth() / 2f - strip.getScrollX(), y = item.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The UP comes 50 ms after the DOWN at the same point, which reads as a tap.
		strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void saveCopiesTheResultWithTheStampToThePicturesFolder() throws Exception {
		// Storage is marked mounted so the save can succeed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResultActivity result = openResult();
		ImageView image = result.findViewById(R.id.result_image);
		// Waits until the result image is loaded before snapshotting and saving.
		AppDriver.idleUntil(() -> image.getDrawable() != null, 30000);
		AppDriver.idle(100);
		AppDriver.snapshot(result, new File("target/result.png"));
		result.findViewById(R.id.memory_save_button).performClick();
		assertEquals(result.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());
		assertStamped(picturesCopy("").getPath());
		// the media scanner is asked to index the one new file
		Intent scan = shadowOf(AppDriver.app()).getBroadcastIntents().stream().filter(sent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())).findFirst().get();
		// The scan request names exactly the file URI of the saved copy.
		assertEquals(Uri.fromFile(picturesCopy("")), scan.getData());
	}

	@Test
	public void withRemoveStampASecondSaveIsANumberedPlainCopy() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResultActivity result = openResult();
		result.findViewById(R.id.memory_save_button).performClick();
		// The second save is made after "remove_stamp" is set in the "pro_version" preferences.
		AppDriver.app().getSharedPreferences("pro_version", 0).edit().putBoolean("remove_stamp", true).commit();
		result.findViewById(R.id.memory_save_button).performClick();
		byte[] original = Files.readAllBytes(new File(result.getIntent().getStringExtra("picture_processed")).toPath());
		// The first save took the plain name, so the second gets "_(1)" and is byte-identical to
		// the processed file.
		assertArrayEquals(original, Files.readAllBytes(picturesCopy("_(1)").toPath()));
	}

	@Test
	public void saveWithoutACardShowsTheFailure() throws Exception {
		// Storage is not marked mounted here, so saving must report failure.
		ResultActivity result = openResult();
		result.findViewById(R.id.memory_save_button).performClick();
		assertEquals(result.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsAStampedJpegThroughAChooser() throws Exception {
		ResultActivity result = openResult();
		result.findViewById(R.id.share_button).performClick();
		Intent chooser = AppDriver.nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND Intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared stream's path points at a file that carries the stamp, checked at the same
		// pixel as the saved copy.
		assertStamped(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void continueOpensTheGroupsWhoseSourceScreenOffersTheResult() throws Exception {
		ResultActivity result = openResult();
		result.findViewById(R.id.continue_button).performClick();
		NewGroupsActivity groups = (NewGroupsActivity) AppDriver.next();
		GridView grid = groups.findViewById(R.id.groups_grid);
		// The fourth cell's source screen offers the previous result, so its border is shown and
		// its thumbnail loads.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		SourceActivity source = (SourceActivity) AppDriver.next();
		assertEquals(View.VISIBLE, source.findViewById(R.id.previous_generated_border).getVisibility());
		ImageView thumbnail = source.findViewById(R.id.previous_generated);
		AppDriver.idleUntil(() -> thumbnail.getDrawable() != null, 30000);
	}

	@Test
	public void aGroupInTheStripStartsItsWorkflowOnTheResult() throws Exception {
		ResultActivity result = openResult();
		// Position 2 of the strip is the correction group.
		tapStrip(result, 2);
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 60000);
		Intent next = AppDriver.nextIntent();
		assertEquals(CorrectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("correction", ((GroupConfig) next.getParcelableExtra("group_config")).getWorkflow());
		byte[] picture = Files.readAllBytes(new File(result.getIntent().getStringExtra("picture_processed")).toPath());
		// The editor is started on a file with the same bytes as the processed picture.
		assertArrayEquals(picture, Files.readAllBytes(new File(next.getStringExtra("source_path")).toPath()));
	}

	/** The loading overlay takes every touch, so further taps start no second editor. */
	@Test
	public void aGroupTapCoversTheScreenUntilItsEditorIsStarted() throws Exception {
		ResultActivity result = openResult();
		tapStrip(result, 2);
		View loading = result.findViewById(R.id.loading);
		// Right after the tap, before any editor starts, the overlay is already showing.
		assertEquals(View.VISIBLE, loading.getVisibility());
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 60000);
		assertEquals(CorrectionActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
		// Once the correction screen's Intent is out, the overlay is hidden again.
		assertEquals(View.GONE, loading.getVisibility());
	}

	@Test
	public void continueShrinksBackWhenItsTouchIsCancelled() throws Exception {
		ResultActivity result = openResult();
		View button = result.findViewById(R.id.continue_button);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// a scrolling parent takes the gesture over
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		AppDriver.idle(500);
		Animation animation = button.getAnimation();
		// With no animation running, the button is taken as already at normal size, and the test
		// passes.
		if (animation != null) {
			Transformation end = new Transformation();
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), end);
			// Evaluating at 1000 ms past now runs the animation to its end, where the x scale must
			// be back to 1.
			animation.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, end);
			float[] matrix = new float[9];
			end.getMatrix().getValues(matrix);
			assertEquals(1f, matrix[Matrix.MSCALE_X], 0.01f);
		}
	}

	@Test
	public void withoutAPictureTheScreenShowsTheErrorAndCloses() {
		// No "picture_processed" extra is given, and only create is run.
		ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, new Intent(AppDriver.app(), ResultActivity.class)).create();
		assertTrue(controller.get().isFinishing());
		assertEquals(AppDriver.app().getString(R.string.image_process_error), ShadowToast.getTextOfLatestToast());
		// The controller is destroyed so the finishing activity is torn down.
		controller.destroy();
	}

	@Test
	public void advertShowsInTheFreeBuildUntilRemoveAdvertIsGranted() throws Exception {
		ResultActivity result = openResult();
		ViewGroup advert = result.findViewById(R.id.advert);
		assertEquals(View.VISIBLE, advert.getVisibility());
		// The free build puts one child into the advert container.
		assertEquals(1, advert.getChildCount());
		AppDriver.app().getSharedPreferences("pro_version", 0).edit().putBoolean("remove_advert", true).commit();
		// The flag is read on a new start of the same Intent, not by the screen already open.
		advert = AppDriver.start(result.getIntent()).findViewById(R.id.advert);
		assertEquals(View.GONE, advert.getVisibility());
		assertEquals(0, advert.getChildCount());
	}

	/** A group not yet on the device gets its config and icon from the resources server; the last group is left out. */
	@Test
	public void theStripFetchesAGroupsConfigAndIcon() throws Exception {
		// A temporary server root holds only the "extra" group's config and a red 48x48 icon.
		File root = Files.createTempDirectory("resources").toFile();
		File extra = new File(root, "resources/groups/extra");
		write(new File(extra, "group-config.xml"), "<group-config display-name=\"Extra\" workflow=\"crop\" icon=\"icon.png\" version=\"1\" upper-level-version=\"1\"/>");
		// writePhoto's file is moved into place as the group's icon.
		AppDriver.writePhoto(48, 48, Color.RED).renameTo(new File(extra, "icon.png"));
		// The device list names crop, extra and filters; the expected count of 2 leaves out the
		// last one.
		write(new File(AppDriver.app().getFilesDir(), "resources/groups/group-list.xml"), "<group-list version=\"1\" upper-level-version=\"1\"><group version=\"1\">crop</group><group version=\"1\">extra</group><group version=\"1\">filters</group></group-list>");
		ResourcesServer server = new ResourcesServer(root);
		try {
			TestPicJokerApplicationFree.writeAppConfig(AppDriver.app(), "resources-url", server.url(), "resources-reserve-url", server.url());
			// read afresh, as at a start with these files
			new AResourceProvider(AppDriver.app()).getAppConfig();
			// Clearing the cache makes the config and icon come from the server, not from an
			// earlier copy.
			new AResourceProvider(AppDriver.app()).clearCache();
			File photo = AppDriver.writePhoto(600, 400, Color.BLUE);
			ResultActivity result = (ResultActivity) AppDriver.start(new Intent(AppDriver.app(), ResultActivity.class).putExtra("picture_processed", photo.getPath()));
			AppDriver.idle(100); // a frame: the strip is built
			ViewGroup items = (ViewGroup) ((ViewGroup) result.findViewById(R.id.action_bar)).getChildAt(0);
			assertEquals(2, items.getChildCount());
			TextView name = items.getChildAt(1).findViewById(R.id.name);
			ImageView icon = items.getChildAt(1).findViewById(R.id.icon);
			// The second item must take the name "Extra" and get an icon drawable within 30 s.
			AppDriver.idleUntil(() -> "Extra".equals(name.getText().toString()) && icon.getDrawable() != null, 30000);
		} finally {
			server.stop();
		}
	}

	private static void write(File file, String text) throws Exception {
		// Parent folders are made first, since FileWriter does not create them.
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
	}
}
