/*
 * Robolectric tests of a montage gallery page, GalleryFragment, and of its EffectAdapter when the
 * gallery's files are held only by the server from MontageTest.serveExtraGallery. Each test hosts
 * the page or adapter in a bare FragmentActivity, waits on the grid or its image views, and stops
 * the server at the end. The tests read the fragment's gridView field directly.
 */
package uk.co.sysatro.picjoker.montage.gallery;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import server.ResourcesServer;
import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.montage.MontageTest;
import uk.co.sysatro.picjoker.resources.AResourceProvider;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {

	@Test
	public void aGalleryNotYetDownloadedIsFetchedThenItsGridBuilt() throws Exception {
		// on the galleries screen the strip above fetches the gallery first; here the page does
		ResourcesServer server = MontageTest.serveExtraGallery();
		AResourceProvider provider = new AResourceProvider(AppDriver.app());
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The page gets only the group and the gallery name. extra's config is still only on the
		// server, so the page must fetch it before it can build its grid.
		GalleryFragment page = GalleryFragment.newInstance(provider.getGroup("montage", provider.getGroupList()), "extra", null);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		// gridView stays null until the page's view is built. The wait ends when the single star
		// cell shows a loaded image.
		AppDriver.idleUntil(() -> page.gridView != null && page.gridView.getChildCount() == 1 && MontageTest.shown((ImageView) page.gridView.getChildAt(0).findViewById(R.id.effect_image)) != null, 30000);
		// Green is star's thumb, so the cell shows the fetched effect.
		assertEquals(Color.GREEN, MontageTest.shown((ImageView) page.gridView.getChildAt(0).findViewById(R.id.effect_image)).getPixel(1, 1));
		server.stop();
	}

	/** A grid may measure a row with one view and lay it out with another: both show the effect fetched for it. */
	@Test
	public void twoViewsOfARowBothShowTheEffectOnceFetched() throws Exception {
		ResourcesServer server = MontageTest.serveExtraGallery();
		// extra's config is written to the device so getGallery finds the gallery, while star's
		// own files stay only on the server.
		File gallery = new File(AppDriver.app().getFilesDir(), "resources/groups/montage/extra/gallery-config.xml");
		gallery.getParentFile().mkdirs();
		Files.write(gallery.toPath(), "<gallery-config display-name=\"Extra\" icon=\"icon.png\" version=\"1\" upper-level-version=\"1\"><effect>star</effect></gallery-config>".getBytes("UTF-8"));
		AResourceProvider provider = new AResourceProvider(AppDriver.app());
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		GridView grid = new GridView(host);
		host.setContentView(grid);
		EffectAdapter adapter = new EffectAdapter(provider.getGallery("extra", provider.getGroup("montage", provider.getGroupList())), host, ProVersion.getInstance());
		// Two getView calls for row 0 with no convertView give two separate views, as a grid does
		// when it measures with one view and lays out with another.
		ImageView measured = adapter.getView(0, null, grid).findViewById(R.id.effect_image);
		ImageView laidOut = adapter.getView(0, null, grid).findViewById(R.id.effect_image);
		// The wait ends only when both views show a loaded image, so a fetch that fills just one
		// of them times out.
		AppDriver.idleUntil(() -> MontageTest.shown(measured) != null && MontageTest.shown(laidOut) != null, 30000);
		assertEquals(Color.GREEN, MontageTest.shown(laidOut).getPixel(1, 1));
		server.stop();
	}

	@Test
	public void aPageWhoseViewThePagerDropsWhileItLoadsIsBuiltWhenShownAgain() throws Exception {
		ResourcesServer server = MontageTest.serveExtraGallery();
		AResourceProvider provider = new AResourceProvider(AppDriver.app());
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		GalleryFragment page = GalleryFragment.newInstance(provider.getGroup("montage", provider.getGroupList()), "extra", null);
		FragmentManager fragments = host.getSupportFragmentManager();
		// as a pager does with a page it leaves and comes back to: detached, then attached again
		fragments.beginTransaction().add(android.R.id.content, page).commit();
		fragments.executePendingTransactions();
		// Detaching destroys the page's view while its gallery may still be loading; attaching
		// builds a new view, which must still get its grid.
		fragments.beginTransaction().detach(page).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(page).commit();
		fragments.executePendingTransactions();
		// gridView is read without a null check, so the view made on attach must have set it.
		AppDriver.idleUntil(() -> page.gridView.getChildCount() == 1, 30000);
		server.stop();
	}
}
