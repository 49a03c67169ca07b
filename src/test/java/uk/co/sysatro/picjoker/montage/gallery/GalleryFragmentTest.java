package uk.co.sysatro.picjoker.montage.gallery;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ResourcesServer;
import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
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
		GalleryFragment page = GalleryFragment.newInstance(provider.getGroup("montage", provider.getGroupList()), "extra", null);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		AppDriver.idleUntil(() -> page.gridView != null && page.gridView.getChildCount() == 1 && MontageTest.shown((ImageView) page.gridView.getChildAt(0).findViewById(R.id.effect_image)) != null, 30000);
		assertEquals(Color.GREEN, MontageTest.shown((ImageView) page.gridView.getChildAt(0).findViewById(R.id.effect_image)).getPixel(1, 1));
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
		fragments.beginTransaction().detach(page).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(page).commit();
		fragments.executePendingTransactions();
		AppDriver.idleUntil(() -> page.gridView.getChildCount() == 1, 30000);
		server.stop();
	}
}
