/*
 * Drives the app under Robolectric from launch to the crop group's source screen and checks how
 * each photo source hands its picture on. openCrop walks the splash, groups and source screens in
 * order, optionally passing a previous result through SplashActivity.startGroupsActivity first.
 * The gallery, camera and previous-result tests each end by reading the intent that starts the
 * next screen, checking its source name extra and the size of the file at SOURCE_PATH.
 * answerPicker records the loading overlay's visibility at each loading broadcast, and the last
 * test pins how PhotoSource.calculateInSampleSize rounds.
 */
package uk.co.sysatro.picjoker.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.decorate.CropActivity;
import uk.co.sysatro.picjoker.splash.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class SourceTest {

	/** From the launcher to the crop group's source screen; a previous result comes as the result screen's continue sends it. */
	private static SourceActivity openCrop(String previousResult) {
		Activity splash = AppDriver.launch();
		// The splash screen must finish before the groups screen is the next activity to take.
		AppDriver.idleUntil(splash::isFinishing, 60000);
		Activity groups = AppDriver.next();
		if (previousResult != null) {
			SplashActivity.startGroupsActivity(groups, previousResult);
			groups = AppDriver.next();
		}
		GridView grid = groups.findViewById(R.id.groups_grid);
		// The grid's item at position 3 is clicked through its child view, with 3 also passed as
		// the item id.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		return (SourceActivity) AppDriver.next();
	}

	private static int[] size(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so outWidth and outHeight are filled in without allocating
		// a bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return new int[] {options.outWidth, options.outHeight};
	}

	@Test
	public void galleryPickStartsTheWorkflowWithACompressedCopy() throws Exception {
		SourceActivity source = openCrop(null);
		Intent next = AppDriver.galleryPick(source, AppDriver.writePhoto(3000, 2000, Color.BLUE));
		assertEquals(CropActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("gallery", next.getStringExtra(PhotoSource.SOURCE_NAME));
		int width = size(next.getStringExtra(SourceActivity.SOURCE_PATH))[0];
		// A 3000x2000 photo must come out no wider than 1200, so the copy has to be scaled down
		// rather than passed through.
		assertTrue(width > 0 && width <= 1200);
	}

	@Test
	public void galleryPickTurnsAPhotoByItsExifTag() throws Exception {
		File photo = AppDriver.writePhoto(400, 300, Color.RED);
		ExifInterface exif = new ExifInterface(photo.getPath());
		// EXIF orientation 8 asks for a quarter turn, so the 400x300 photo must arrive 300 wide.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
		exif.saveAttributes();
		Intent next = AppDriver.galleryPick(openCrop(null), photo);
		assertEquals(300, size(next.getStringExtra(SourceActivity.SOURCE_PATH))[0]);
	}

	@Test
	public void galleryPickKeepsTheSizeOfAnUntaggedPhoto() throws Exception {
		Intent next = AppDriver.galleryPick(openCrop(null), AppDriver.writePhoto(800, 1000, Color.BLUE));
		// With no orientation tag and both sides under the limit, an 800x1000 photo keeps both its
		// sides.
		assertArrayEquals(new int[] {800, 1000}, size(next.getStringExtra(SourceActivity.SOURCE_PATH)));
	}

	@Test
	public void galleryPickWithoutAFilePathCopiesThePhotosContent() throws Exception {
		// With null as galleryPick's extra argument, the pick must still start CropActivity with
		// the full 800x1000 picture.
		Intent next = AppDriver.galleryPick(openCrop(null), AppDriver.writePhoto(800, 1000, Color.BLUE), null);
		assertEquals(CropActivity.class.getName(), next.getComponent().getClassName());
		assertArrayEquals(new int[] {800, 1000}, size(next.getStringExtra(SourceActivity.SOURCE_PATH)));
	}

	@Test
	public void cameraWritesItsPhotoToThePublicPicturesFolder() {
		SourceActivity source = openCrop(null);
		source.findViewById(R.id.camera_button).performClick();
		AppDriver.nextIntent();
		Intent camera = shadowOf(source).getNextStartedActivityForResult().intent;
		File named = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The named file sits one folder below the public Pictures directory, hence the two
		// getParentFile calls.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), named.getParentFile().getParentFile());
	}

	@Test
	public void aPhotoFromAStreamIsDecodedWhole() throws Exception {
		try (FileInputStream in = new FileInputStream(AppDriver.writePhoto(300, 200, Color.GREEN))) {
			Bitmap bitmap = CameraSource.loadBitmap(in, AppDriver.app());
			assertEquals(300, bitmap.getWidth());
			assertEquals(200, bitmap.getHeight());
		}
	}

	@Test
	public void cameraPhotoArrivesUpright() throws Exception {
		SourceActivity source = openCrop(null);
		source.findViewById(R.id.camera_button).performClick();
		AppDriver.nextIntent();
		Intent camera = shadowOf(source).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera app writes its photo to the file it was given, tagged as turned a quarter
		File named = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The photo is moved onto the file that the camera intent named, which is where the screen
		// looks for it.
		AppDriver.writePhoto(400, 300, Color.GREEN).renameTo(named);
		ExifInterface exif = new ExifInterface(named.getPath());
		// Orientation 6 is a quarter turn clockwise, so the 400x300 photo must arrive 300 wide and
		// 400 high.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		// The result carries no data intent, so the screen has to find the photo through the file
		// it named itself.
		shadowOf(source).receiveResult(camera, Activity.RESULT_OK, null);
		// The next screen starts asynchronously, so the test waits until an activity start is
		// queued before taking it.
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 60000);
		Intent next = AppDriver.nextIntent();
		assertEquals("camera", next.getStringExtra(PhotoSource.SOURCE_NAME));
		int[] size = size(next.getStringExtra(SourceActivity.SOURCE_PATH));
		assertEquals(300, size[0]);
		assertEquals(400, size[1]);
	}

	@Test
	public void previousResultShowsAndIsReused() throws Exception {
		File result = AppDriver.writePhoto(600, 400, Color.YELLOW);
		SourceActivity source = openCrop(result.getPath());
		ImageView thumbnail = source.findViewById(R.id.previous_generated);
		assertEquals(View.VISIBLE, source.findViewById(R.id.previous_generated_border).getVisibility());
		AppDriver.idleUntil(() -> thumbnail.getDrawable() != null, 30000);
		thumbnail.performClick();
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 60000);
		Intent next = AppDriver.nextIntent();
		assertEquals("previous gen", next.getStringExtra(PhotoSource.SOURCE_NAME));
		// The reused 600x400 result is under the 1200 limit, so its width stays 600.
		assertEquals(600, size(next.getStringExtra(SourceActivity.SOURCE_PATH))[0]);
	}

	/** Answers the gallery's picker and records the loading overlay's visibility at each loading broadcast. */
	private static List<Integer> answerPicker(SourceActivity source, int resultCode, Intent data) {
		List<Integer> shown = new ArrayList<>();
		// Both the start and the finish broadcasts are caught, so the list gets one entry for
		// each.
		IntentFilter filter = new IntentFilter(PhotoSource.ACTION_LOADING);
		filter.addAction(PhotoSource.FINISH_LOADING);
		LocalBroadcastManager.getInstance(source).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(source.findViewById(R.id.loading).getVisibility());
			}
		}, filter);
		source.findViewById(R.id.folder_button).performClick();
		AppDriver.nextIntent();
		shadowOf(source).receiveResult(shadowOf(source).getNextStartedActivityForResult().intent, resultCode, data);
		// Two entries mean the finish broadcast has arrived as well as the start.
		AppDriver.idleUntil(() -> shown.size() == 2, 30000);
		return shown;
	}

	@Test
	public void cancelledPickStartsNothingAndHidesTheLoading() {
		SourceActivity source = openCrop(null);
		// The overlay is visible at the start broadcast and gone at the finish, even for a
		// cancelled pick.
		assertEquals(List.of(View.VISIBLE, View.GONE), answerPicker(source, Activity.RESULT_CANCELED, null));
		assertNull(AppDriver.nextIntent());
	}

	@Test
	public void aPickThatCannotBeReadShowsTheErrorAndStartsNothing() {
		SourceActivity source = openCrop(null);
		// A URI whose content cannot be read, so loading the pick fails.
		Intent picked = new Intent().setData(Uri.parse("http://127.0.0.1:1/none.jpg"));
		assertEquals(List.of(View.VISIBLE, View.GONE), answerPicker(source, Activity.RESULT_OK, picked));
		// Gives queued work time to show the toast before it is read.
		AppDriver.idle(100);
		assertEquals(source.getString(R.string.get_source_error), ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.nextIntent());
	}

	@Test
	public void sampleSizeFollowsTheLongerSideRounded() {
		// The expected values follow the longer side divided by the target, rounded to the nearest
		// whole number: 3000/1200 = 2.5 gives 3, 1700/1200 ≈ 1.42 gives 1, and unknown bounds of
		// -1 give 1.
		assertEquals(1, PhotoSource.calculateInSampleSize(1200, 800, 1200, 1200));
		assertEquals(3, PhotoSource.calculateInSampleSize(3000, 2000, 1200, 1200));
		assertEquals(3, PhotoSource.calculateInSampleSize(2000, 3000, 1200, 1200));
		assertEquals(1, PhotoSource.calculateInSampleSize(1700, 1000, 1200, 1200));
		assertEquals(1, PhotoSource.calculateInSampleSize(-1, -1, 1200, 1200));
	}
}
