/*
 * Tests that drive the app's Facebook screens under Robolectric against photo folders written on
 * disk in TestPicJokerApplicationFree.facebook.folder. album() must fill that folder before a
 * screen loads, since the screens read people, albums and photos from it. A test then clicks a
 * button, uses open() to start the screen the app asked for, taps a row with tap(), and calls
 * back() to hand the finished screen's result to its caller, because nothing delivers results
 * between screens here. The tests also swap process-wide state, the default ProxySelector and the
 * facebook.graph.url property, and restore it in finally blocks.
 */
package uk.co.sysatro.picjoker.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.decorate.CropActivity;
import uk.co.sysatro.picjoker.result.save.FacebookSaver;
import uk.co.sysatro.picjoker.result.save.ResultSaver;
import uk.co.sysatro.picjoker.source.PhotoSource;
import uk.co.sysatro.picjoker.source.SourceActivity;
import uk.co.sysatro.picjokerfree.TestPicJokerApplicationFree;

/**
 * The helpers are public and static so they can be called from outside this class.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/** The signed-in user's id: the SDK stand-in's access token. */
	public static final String ME = "stand-in-user";

	/** Puts a person and one album of theirs with photos of the given colours into the Graph stand-in's folder. */
	public static void album(String person, String name, String album, int... colors) throws IOException {
		// The layout is person/album/i.jpg with the person's display name in person/name, so a
		// second call for the same person rewrites that name; an empty colours list leaves an
		// album folder with no photos.
		File folder = new File(TestPicJokerApplicationFree.facebook.folder, person + "/" + album);
		folder.mkdirs();
		Files.write(new File(folder.getParentFile(), "name").toPath(), name.getBytes());
		for (int i = 0; i < colors.length; i++) {
			// Photos are 2400 wide so that the 1200 width checked in assertPhoto shows the
			// workflow received a scaled-down copy.
			Bitmap bitmap = Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colors[i]);
			try (FileOutputStream out = new FileOutputStream(new File(folder, i + ".jpg"))) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
	}

	/** Starts the screen the app asks for next. */
	public static Activity open() {
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 30000);
		return AppDriver.next();
	}

	/** Hands the finished screen's result back to the caller that started it. */
	public static void back(Activity caller, Activity screen) {
		// Only a finished screen's result code and Intent are final, so handing them back earlier
		// would pass partial values.
		assertTrue(screen.isFinishing());
		// receiveResult matches the screen's own start Intent against the caller's
		// started-for-result records to find the request code, then runs the caller's
		// onActivityResult.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Taps row i of a list or grid once it shows. */
	public static void tap(Activity screen, int listId, int i) {
		AbsListView list = screen.findViewById(listId);
		// Waits until the adapter has at least i + 1 rows; the short idle afterwards lets the list
		// lay them out so getChildAt(i) returns a view.
		AppDriver.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > i, 30000);
		AppDriver.idle(100);
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/** From the groups screen to the crop group's source screen, its Facebook button (sign-in) and the picker: taps person. */
	private static SourceActivity pickPerson(int person) {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		AbsListView groups = AppDriver.next().findViewById(R.id.groups_grid);
		// Position 3 of the groups grid is the crop group.
		groups.performItemClick(groups.getChildAt(3), 3, 3);
		SourceActivity source = (SourceActivity) AppDriver.next();
		source.findViewById(R.id.facebook_button).performClick();
		Activity picker = open();
		tap(picker, R.id.picker_fragment, person);
		// With the person handed back, the source screen goes on to ask for the albums screen,
		// which the caller opens next.
		back(source, picker);
		return source;
	}

	/** Picks album on the albums screen, then photo in it; returns the Intent the source screen then starts. */
	private static Intent pickPhoto(SourceActivity source, Activity albums, int album, int photo) {
		tap(albums, R.id.albums_list, album);
		Activity photos = open();
		tap(photos, R.id.photos_grid, photo);
		// Order matters: the photos screen reports to the albums screen first, which then finishes
		// and reports to the source screen.
		back(albums, photos);
		back(source, albums);
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 60000);
		return AppDriver.nextIntent();
	}

	private static void assertPhoto(Intent next, int color, String sourceName) {
		assertEquals(CropActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(sourceName, next.getStringExtra(PhotoSource.SOURCE_NAME));
		Bitmap photo = BitmapFactory.decodeFile(next.getStringExtra(SourceActivity.SOURCE_PATH));
		// Half of the 2400 by 1600 album photo, so the picture is 1200 by 800.
		assertEquals(1200, photo.getWidth());
		// (600, 400) is the middle of the 1200 by 800 picture, well away from any JPEG edge blur.
		assertColor(color, photo.getPixel(600, 400));
	}

	static void assertColor(int expected, int pixel) {
		// Checks the blue, green and red bytes, each within 16 to allow for JPEG loss; the alpha
		// byte is not compared. For Color.RED, for example, the red byte at shift 16 must come out
		// between 239 and 255.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 255, pixel >> shift & 255, 16);
	}

	/** From the groups screen through the correction workflow, applied unchanged to a blue 600x400 photo: the result screen's Intent. */
	public static Intent result() throws IOException {
		// The apply step needs external storage to be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = AppDriver.writePhoto(600, 400, Color.BLUE);
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		AbsListView groups = AppDriver.next().findViewById(R.id.groups_grid);
		// Position 2 of the groups grid is the correction group.
		groups.performItemClick(groups.getChildAt(2), 2, 2);
		Activity correction = AppDriver.pickFromGallery(AppDriver.next(), photo);
		AppDriver.idle(1000);
		correction.findViewById(R.id.button_apply).performClick();
		AppDriver.idleUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 30000);
		return AppDriver.nextIntent();
	}

	/** Taps the result screen's Facebook button and picks person in the picker: the result goes to their wall. */
	public static void post(Activity result, int person) {
		result.findViewById(R.id.facebook_save_button).performClick();
		Activity picker = open();
		tap(picker, R.id.picker_fragment, person);
		// Handing the picked person back to the result screen starts the post to that person's
		// wall.
		back(result, picker);
	}

	@Test
	public void postsGoStampedToYourWallAndAFriends() throws Exception {
		album(ME, "Me", "holidays", Color.RED);
		album("1002", "Bob", "cats", Color.YELLOW);
		List<String> posts = new ArrayList<>();
		AppDriver.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// One entry per post broadcast, in the order they arrive.
				posts.add(intent.getStringExtra(ResultSaver.POST_TYPE));
			}
		}, new IntentFilter(ResultSaver.ACTION_POST));
		Activity result = AppDriver.start(result());
		post(result, 0);
		post(result, 1);
		AppDriver.idleUntil(() -> ShadowToast.shownToastCount() == 2, 30000);
		assertEquals(result.getString(R.string.send_ok), ShadowToast.getTextOfLatestToast());
		// Picker row 0 is the signed-in user and row 1 is the friend, so the posts come in that
		// order.
		assertEquals(List.of(FacebookSaver.USER_WALL, FacebookSaver.FRIEND_WALL), posts);
		// Each post lands as a file in the person's wall folder.
		for (String wall : new String[] {ME + "/wall", "1002/wall"}) {
			// the free build's white stamp over the blue result
			File[] photos = new File(TestPicJokerApplicationFree.facebook.folder, wall).listFiles();
			assertColor(Color.rgb(200, 200, 255), BitmapFactory.decodeFile(photos[0].getPath()).getPixel(90, 350));
		}
	}

	@Test
	public void yourAlbumsPhotoStartsTheWorkflowCompressed() throws Exception {
		album(ME, "Me", "holidays", Color.RED, Color.GREEN);
		album(ME, "Me", "profile", Color.BLUE);
		album("1002", "Bob", "cats", Color.YELLOW);
		SourceActivity source = pickPerson(0);
		Activity albums = open();
		AbsListView list = albums.findViewById(R.id.albums_list);
		AppDriver.idleUntil(() -> list.getAdapter() != null, 30000);
		AppDriver.idle(100);
		// Only the picked user's two albums are listed; the friend's album is not.
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is holidays with its two photos, which is also why photo 1 of album 0 is green.
		assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.album_size)).getText());
		// Writes a picture of the albums screen for viewing; nothing is asserted on it.
		AppDriver.snapshot(albums, new File("target/facebook-albums.png"));
		assertPhoto(pickPhoto(source, albums, 0, 1), Color.GREEN, "facebook user photo");
	}

	/** The albums screen shows a cover once it is in, fetched away from the main thread (a device refuses the network there). */
	@Test
	public void albumCoversArriveWithoutTheMainThreadFetching() throws Exception {
		album(ME, "Me", "holidays", Color.RED);
		pickPerson(0);
		List<String> fetchedOnMain = new ArrayList<>();
		// The saved selector is put back in finally so later tests connect normally.
		ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// The default selector is asked about each URL on the thread opening the
				// connection, so a picture request made from the main looper's thread is recorded
				// here.
				if (uri.getPath().endsWith("/picture") && Looper.getMainLooper().isCurrentThread())
					fetchedOnMain.add(uri.getPath());
				// No proxy, so the request still goes straight through and the cover can load.
				return List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			Activity albums = open();
			AbsListView list = albums.findViewById(R.id.albums_list);
			AppDriver.idleUntil(() -> {
				Drawable cover = list.getChildCount() == 0 ? null : ((ImageView) list.getChildAt(0).findViewById(R.id.album_image)).getDrawable();
				// A red top-left pixel shows the holidays photo arrived as the cover, not a
				// placeholder.
				return cover instanceof BitmapDrawable && Color.red(((BitmapDrawable) cover).getBitmap().getPixel(1, 1)) > 200;
			}, 30000);
		} finally {
			ProxySelector.setDefault(proxies);
		}
		assertEquals(List.of(), fetchedOnMain);
	}

	@Test
	public void aFriendsAlbumsAndPhotoArrive() throws Exception {
		album(ME, "Me", "holidays", Color.RED);
		album("1002", "Bob", "cats", Color.YELLOW, Color.BLUE);
		SourceActivity source = pickPerson(1);
		assertPhoto(pickPhoto(source, open(), 0, 0), Color.YELLOW, "facebook friend photo");
	}

	@Test
	public void anEmptyAlbumSaysSoAndTheAlbumsStay() throws Exception {
		// No colours, so the album has no photos.
		album(ME, "Me", "empty");
		pickPerson(0);
		Activity albums = open();
		tap(albums, R.id.albums_list, 0);
		Activity photos = open();
		// The photos screen finishes itself after showing the empty-album toast.
		AppDriver.idleUntil(photos::isFinishing, 30000);
		assertEquals(albums.getString(R.string.empty_album), ShadowToast.getTextOfLatestToast());
		back(albums, photos);
		// The albums screen stays open so another album can be chosen.
		assertFalse(albums.isFinishing());
	}

	@Test
	public void theGraphDownShowsTheConnectionDialog() throws Exception {
		album(ME, "Me", "holidays", Color.RED);
		pickPerson(0);
		String graph = System.getProperty("facebook.graph.url");
		// Points Graph requests at port 1 of the local host, so the albums screen's load fails to
		// connect.
		System.setProperty("facebook.graph.url", "http://127.0.0.1:1/");
		try {
			Activity albums = open();
			// Waits for the latest dialog to stop being the loading progress dialog.
			AppDriver.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(albums.getString(R.string.connection_problems), shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppDriver.idle(100);
			assertTrue(albums.isFinishing());
			// The positive button closes the albums screen with RESULT_CANCELED, so the caller
			// sees no album pick.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(albums).getResultCode());
		} finally {
			System.setProperty("facebook.graph.url", graph);
		}
	}
}
