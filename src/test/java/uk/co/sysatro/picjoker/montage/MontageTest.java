/*
 * End-to-end Robolectric tests of the montage group. They walk from the launcher through its
 * galleries, an effect's preview, a picked photo and the crop screen to the result, and also check
 * the online transformation read from resource files. gallery, tap, pick and apply each advance
 * one screen and return the next activity or Intent, so they are chained in that order.
 * serveExtraGallery starts a resources server holding a gallery the device lacks and points the
 * app's config at it; the server field keeps it so stop can shut it down after each test. The
 * montage service and statistics endpoints come from TestPicJokerApplicationFree, which records
 * what each received.
 */
package uk.co.sysatro.picjoker.montage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import server.MontageService;
import server.ResourcesServer;
import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.decorate.CropActivity;
import uk.co.sysatro.picjoker.imageprocessing.Transformation;
import uk.co.sysatro.picjoker.imageprocessing.online.PicjokeTransformation;
import uk.co.sysatro.picjoker.montage.gallery.GalleriesActivity;
import uk.co.sysatro.picjoker.montage.preview.PreviewActivity;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.resources.GalleryConfig;
import uk.co.sysatro.picjoker.resources.GroupConfig;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.source.SourceActivity;
import uk.co.sysatro.picjoker.widget.BillingWidget;
import uk.co.sysatro.picjokerfree.TestPicJokerApplicationFree;

@RunWith(RobolectricTestRunner.class)
public class MontageTest {
	/**
	 * Relative path of the montage group's folder, used both under the app's files dir and under a
	 * server root.
	 */
	private static final String MONTAGE = "resources/groups/montage/";
	/**
	 * Set only by the tests that call serveExtraGallery; it stays null otherwise, hence the check
	 * in stop.
	 */
	private ResourcesServer server;

	@Before
	public void pointAtTheMontageService() throws Exception {
		TestPicJokerApplicationFree.writeTransformations(AppDriver.app());
	}

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	/** The page a FragmentPagerAdapter shows at position. */
	private static View page(FragmentActivity activity, int pager, int position) {
		// FragmentPagerAdapter tags each page "android:switcher:" plus the pager's view id and the
		// item position, so a page is found without the adapter. The result is null until the
		// pager has created that page, or once its view is gone.
		android.support.v4.app.Fragment page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + position);
		return page == null ? null : page.getView();
	}

	/** The picture an ImageView shows once its image is in, else null. */
	public static Bitmap shown(ImageView view) {
		Drawable image = view.getDrawable();
		// A missing drawable, or one that is not a BitmapDrawable, also yields null.
		Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
		return bitmap == null || bitmap.getWidth() == 32 ? null : bitmap; // 32 px: the loading image
	}

	/** From the launcher to the montage galleries, swiped to the gallery at position, once its effects' thumbs are in. */
	private static GridView gallery(int position) {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		// Position 0 of the groups grid is the montage group; tapping it opens the galleries
		// screen.
		GridView groups = AppDriver.next().findViewById(R.id.groups_grid);
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		GalleriesActivity galleries = (GalleriesActivity) AppDriver.next();
		((ViewPager) galleries.findViewById(R.id.gallery_pager)).setCurrentItem(position);
		// The wait ends once every laid-out cell of the page's grid shows a real image and the
		// grid lays out as many cells as its adapter holds. A grid whose adapter is empty passes
		// at once, since zero children equals a count of zero.
		AppDriver.idleUntil(() -> {
			View page = page(galleries, R.id.gallery_pager, position);
			GridView grid = page == null ? null : ((GridView) page.findViewById(R.id.effect_grid));
			for (int i = 0; grid != null && i < grid.getChildCount(); i++)
				if (shown(grid.getChildAt(i).findViewById(R.id.effect_image)) == null) return false;
			return grid != null && grid.getChildCount() == grid.getCount();
		}, 30000);
		// Looked up again, because the grid found inside the lambda is local to it.
		return page(galleries, R.id.gallery_pager, position).findViewById(R.id.effect_grid);
	}

	private static PreviewActivity tap(GridView grid, int effect) {
		// effect is both the child index and the click position, so it must be a cell the grid has
		// already laid out.
		grid.performItemClick(grid.getChildAt(effect), effect, effect);
		return (PreviewActivity) AppDriver.next();
	}

	/** Picks a 800x600 photo with the preview's gallery button and returns the crop screen it opens. */
	private static CropActivity pick(PreviewActivity preview) throws Exception {
		Activity crop = AppDriver.pickFromGallery(preview, AppDriver.writePhoto(800, 600, Color.BLUE));
		// Lets pending work on the crop screen run before the screen is handed to apply.
		AppDriver.idle(300);
		return (CropActivity) crop;
	}

	/** Taps Apply and returns the Intent of the result screen it opens. */
	private static Intent apply(CropActivity crop) {
		crop.findViewById(R.id.button_apply).performClick();
		// Apply does not start the result screen at once. The test idles until a start is queued;
		// peek leaves that Intent in place for nextIntent to take.
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 60000);
		Intent result = AppDriver.nextIntent();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		return result;
	}

	@Test
	public void montageSendsTheCroppedPhotoAndTheResultIsTheServicesAnswer() throws Exception {
		PreviewActivity preview = tap(gallery(1), 0);
		((ViewPager) preview.findViewById(R.id.effect_pager)).setCurrentItem(1);
		Intent result = apply(pick(preview));
		// The first request the montage service received after Apply.
		MontageService.Montage sent = TestPicJokerApplicationFree.montage.received().get(0);
		// museum: clip-art 105, 3:4
		assertEquals("105", sent.clipartId);
		Bitmap photo = BitmapFactory.decodeByteArray(sent.sources.get(0), 0, sent.sources.get(0).length);
		// The crop cut the 800x600 photo to 3:4, so the sent picture's width over height is 0.75
		// within 0.01, not 800/600.
		assertEquals(0.75, photo.getWidth() / (double) photo.getHeight(), 0.01);
		// The result screen's picture_processed file equals the bytes sent, because the montage
		// service in these tests answers with the picture it received (see
		// theTransformationIsReadFromTheEffectsOnlineFile).
		assertArrayEquals(sent.sources.get(0), Files.readAllBytes(new File(result.getStringExtra("picture_processed")).toPath()));
		ImageView shown = AppDriver.start(result).findViewById(R.id.result_image);
		AppDriver.idleUntil(() -> shown.getDrawable() != null, 30000);
		assertEquals(0.75, shown.getDrawable().getIntrinsicWidth() / (double) shown.getDrawable().getIntrinsicHeight(), 0.01);
		// The statistics report can arrive after the result shows, so the test waits for an
		// imageprocessing entry. Its clipartId is the effect's path, not the number 105.
		AppDriver.idleUntil(() -> !TestPicJokerApplicationFree.statistics.received("imageprocessing").isEmpty(), 30000);
		assertEquals("groups/montage/scenes/museum", TestPicJokerApplicationFree.statistics.received("imageprocessing").get(0).get("clipartId"));
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static void png(File file, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Starts a resources server holding a gallery "extra" (effect "star", clip-art 7) that the montage group, as an update left it, names first. */
	public static ResourcesServer serveExtraGallery() throws Exception {
		// A new folder for each call, named by nanoTime, so servers from different tests share no
		// files.
		File root = new File("target/montage-server-" + System.nanoTime());
		ResourcesServer server = new ResourcesServer(root);
		// Points statistics, resources and reserve resources at the test servers. The app config
		// written here is then copied into the server root, so the server holds the same config
		// the device has.
		TestPicJokerApplicationFree.writeAppConfig(AppDriver.app(), "statistics-url", TestPicJokerApplicationFree.statistics.url(), "resources-url", server.url(), "resources-reserve-url", server.url());
		File files = AppDriver.app().getFilesDir();
		write(new File(root, "resources/app-config.xml"), new String(Files.readAllBytes(new File(files, "resources/app-config.xml").toPath()), "UTF-8"));
		new AResourceProvider(AppDriver.app()).getAppConfig();
		// Rewrites the device's montage group config so extra comes before frames. The device has
		// no extra folder, so the gallery, its icon, the star effect and its transformation exist
		// only under the server root.
		write(new File(files, MONTAGE + "group-config.xml"), "<group-config display-name=\"Montage\" workflow=\"montage\" icon=\"icon.png\" example=\"example.png\" example-press=\"example_press.png\" version=\"1\" upper-level-version=\"1\"><gallery version=\"1\">extra</gallery><gallery version=\"1\">frames</gallery></group-config>");
		write(new File(root, MONTAGE + "extra/gallery-config.xml"), "<gallery-config display-name=\"Extra\" icon=\"icon.png\" version=\"1\" upper-level-version=\"1\"><effect>star</effect></gallery-config>");
		png(new File(root, MONTAGE + "extra/icon.png"), Color.RED);
		write(new File(root, MONTAGE + "extra/star/effect-config.xml"), "<effect-config display-name=\"Star\" thumb=\"thumb.png\" preview=\"preview.png\" online-transformation=\"t.xml\" width=\"1\" height=\"1\" version=\"1\" upper-level-version=\"1\"/>");
		png(new File(root, MONTAGE + "extra/star/thumb.png"), Color.GREEN);
		png(new File(root, MONTAGE + "extra/star/preview.png"), Color.MAGENTA);
		// Clip-art 7 and this service-url send star's montage to the recording montage service.
		write(new File(root, MONTAGE + "extra/star/t.xml"), "<picjoke-transformation clipart-id=\"7\" picture-count=\"1\" service-url=\"" + TestPicJokerApplicationFree.montage.url() + "\"/>");
		return server;
	}

	/** Waits until the preview screen shows the magenta preview of "star". */
	private static void previewShown(PreviewActivity preview) {
		AppDriver.idleUntil(() -> {
			View page = page(preview, R.id.effect_pager, 0);
			Bitmap image = page == null ? null : shown(page.findViewById(R.id.effect_preview_image));
			// Pixel (1,1) tells star's magenta preview apart from the loading image or any other
			// preview.
			return image != null && image.getPixel(1, 1) == Color.MAGENTA;
		}, 30000);
	}

	@Test
	public void aGalleryOnlyTheServerHoldsIsDownloadedAndShown() throws Exception {
		server = serveExtraGallery();
		GridView grid = gallery(0);
		// Green is star's thumb, so this cell shows the effect downloaded from the server.
		assertEquals(Color.GREEN, shown(grid.getChildAt(0).findViewById(R.id.effect_image)).getPixel(1, 1));
		PreviewActivity preview = tap(grid, 0);
		previewShown(preview);
		apply(pick(preview));
		// 7 comes from star's t.xml on the server, so the transformation was downloaded too.
		assertEquals("7", TestPicJokerApplicationFree.montage.received().get(0).clipartId);
	}

	/** From the launcher to the montage galleries screen. */
	private static GalleriesActivity galleries() {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		GridView groups = AppDriver.next().findViewById(R.id.groups_grid);
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		return (GalleriesActivity) AppDriver.next();
	}

	@Test
	public void aGalleryWithNoEffectsShowsAnEmptyGrid() throws Exception {
		write(new File(AppDriver.app().getFilesDir(), MONTAGE + "frames/gallery-config.xml"), "<gallery-config display-name=\"Frames\" icon=\"icon.png\" version=\"1\" upper-level-version=\"1\"></gallery-config>");
		GalleriesActivity galleries = galleries();
		// The loading widget being hidden marks that the page has finished reading its gallery. A
		// count taken before that could be zero for another reason.
		AppDriver.idleUntil(() -> page(galleries, R.id.gallery_pager, 0) != null && !page(galleries, R.id.gallery_pager, 0).findViewById(R.id.loading_widget).isShown(), 30000);
		assertEquals(0, ((GridView) page(galleries, R.id.gallery_pager, 0).findViewById(R.id.effect_grid)).getCount());
	}

	@Test
	public void theGalleriesCanBeLeftWhileAGalleryIsFetched() throws Exception {
		server = serveExtraGallery();
		GalleriesActivity galleries = galleries();
		// Steps in small slices only until page 0 exists, so the screen is torn down as soon as
		// the page is created, not after its gallery is in.
		while (page(galleries, R.id.gallery_pager, 0) == null) {
			AppDriver.idle(16);
		}
		// Passes as long as tearing the screen down while the fetch is under way throws nothing.
		AppDriver.controller(galleries).pause().stop().destroy();
	}

	@Test
	public void aPreviewOfAnEffectNotYetDownloadedFetchesAndShowsIt() throws Exception {
		server = serveExtraGallery();
		AResourceProvider provider = new AResourceProvider(AppDriver.app());
		GroupConfig montage = provider.getGroup("montage", provider.getGroupList());
		// Only extra's gallery config is loaded here; star's effect files stay on the server until
		// the preview needs them.
		provider.loadResource(AResourceProvider.getGalleryConfigPath("extra"), montage);
		Intent open = new Intent(AppDriver.app(), PreviewActivity.class).putExtra(PreviewActivity.GALLERY_CONFIG, provider.getGallery("extra", montage));
		previewShown((PreviewActivity) AppDriver.start(open.putExtra(PreviewActivity.EFFECT_NAME, "star")));
	}

	@Test
	public void aLockedEffectOpensTheUnlocksInsteadOfGoingOn() throws Exception {
		GridView grid = gallery(1);
		// In gallery 1, cell 2 is locked and cell 1 is not; the effect_locked view marks which.
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.effect_locked).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.effect_locked).getVisibility());
		PreviewActivity preview = tap(grid, 2);
		BillingWidget billing = preview.findViewById(R.id.billing_widget);
		// Lets the preview pager create its pages before the locked page's picture is clicked.
		AppDriver.idle(300);
		((View) page(preview, R.id.effect_pager, 2).findViewById(R.id.effect_preview_image).getParent()).performClick();
		assertTrue(billing.isVisible());
		billing.hide();
		preview.findViewById(R.id.folder_button).performClick();
		// For a locked effect the folder button also shows the billing widget, and no screen is
		// started.
		assertTrue(billing.isVisible());
		assertNull(AppDriver.nextIntent());
	}

	@Test
	public void aPickThroughTheSourceScreenLeavesThePreviewTakingTouches() throws Exception {
		GridView grid = gallery(0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Built by hand from the Intent the tap queued, so the test holds the controller and can
		// pause, stop and restart the preview.
		ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, AppDriver.nextIntent()).setup();
		AppDriver.idle(300);
		View picture = (View) page(preview.get(), R.id.effect_pager, 0).findViewById(R.id.effect_preview_image).getParent();
		picture.performClick();
		// the source screen covers the preview while the photo is picked, then the user comes back
		preview.pause().stop();
		// The source screen opened by the picture's click picks the photo while the preview is
		// stopped.
		AppDriver.galleryPick(AppDriver.next(), AppDriver.writePhoto(800, 600, Color.BLUE));
		preview.restart().resume();
		assertEquals(View.GONE, preview.get().findViewById(R.id.loading).getVisibility());
		// A real touch down and up, 10 px inside the picture and dispatched through the window,
		// checks that touches still reach the picture. performClick would call its listener
		// directly and skip any view laid over it.
		int[] at = new int[2];
		picture.getLocationInWindow(at);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			preview.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 10, at[1] + 10, 0));
		AppDriver.idle(100);
		// The touch opened the source screen again.
		assertEquals(SourceActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
	}

	@Test
	public void withTheServiceDownApplyShowsTheConnectionToastAndNoResult() throws Exception {
		// The photo is picked and cropped while the montage service runs; the service is stopped
		// just before Apply.
		CropActivity crop = pick(tap(gallery(0), 0));
		TestPicJokerApplicationFree.montage.stop();
		crop.findViewById(R.id.button_apply).performClick();
		AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, 30000);
		assertEquals(crop.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
		assertNull(AppDriver.nextIntent());
	}

	@Test
	public void theTransformationIsReadFromTheEffectsOnlineFile() throws Exception {
		AResourceProvider provider = new AResourceProvider(AppDriver.app());
		GalleryConfig scenes = provider.getGallery("scenes", provider.getGroup("montage", provider.getGroupList()));
		Transformation museum = provider.getTransformation(provider.getEffect("museum", scenes));
		assertEquals(Integer.valueOf(105), ((PicjokeTransformation) museum).getClipartId());
		// its service-url (the run's copy names the stand-in) is where apply sends the picture
		File photo = AppDriver.writePhoto(30, 40, Color.RED), dst = new File(AppDriver.app().getCacheDir(), "montage.jpg");
		// apply posts the single picture to the effect's service-url and writes the answer to dst.
		// The bytes match the photo, so the service returned what it was sent.
		assertTrue(museum.apply(Collections.singletonList(photo.getPath()), dst.getPath(), provider));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(dst.toPath()));
		// an empty offline name counts as none; a file without clipart-id leaves it null
		File files = AppDriver.app().getFilesDir();
		// odd exists only on the device, under scenes, and is read after both of its files are
		// written.
		write(new File(files, MONTAGE + "scenes/odd/effect-config.xml"), "<effect-config offline-transformation=\"\" online-transformation=\"t.xml\" width=\"1\" height=\"1\"/>");
		write(new File(files, MONTAGE + "scenes/odd/t.xml"), "<picjoke-transformation picture-count=\"1\" service-url=\"http://montage.example/service\"/>");
		assertNull(((PicjokeTransformation) provider.getTransformation(provider.getEffect("odd", scenes))).getClipartId());
	}

	@Test
	public void aRefusalOfTheServiceFailsApplyAndLeavesTheResultAlone() {
		AResourceProvider provider = new AResourceProvider(AppDriver.app());
		Transformation museum = provider.getTransformation(provider.getEffect("museum", provider.getGallery("scenes", provider.getGroup("montage", provider.getGroupList()))));
		File dst = new File(AppDriver.app().getCacheDir(), "montage.jpg");
		// no picture: the service answers 400
		assertFalse(museum.apply(Collections.<String>emptyList(), dst.getPath(), provider));
		assertFalse(dst.exists());
	}
}
