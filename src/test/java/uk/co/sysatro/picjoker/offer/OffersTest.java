package uk.co.sysatro.picjoker.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.billing.ProVersion;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
	private static final String WALL = "facebook user wall";

	@Test
	public void rateUsPostsOlderThanTheIntervalDropOut() throws Exception {
		RateUs rateUs = new RateUs(300, 2, AppDriver.app());
		rateUs.onPost(WALL);
		Thread.sleep(400);
		rateUs.onPost(WALL);
		assertFalse(rateUs.checkCondition());
		rateUs.onPost(WALL);
		assertTrue(rateUs.checkCondition());
	}

	@Test
	public void anImageProcessedTwiceWithoutAPostResetsTheRateUsCount() {
		RateUs once = new RateUs(60000, 2, AppDriver.app());
		once.onPost(WALL);
		once.onImageProcessed();
		once.onPost(WALL);
		assertTrue(once.checkCondition());
		RateUs twice = new RateUs(60000, 2, AppDriver.app());
		twice.onPost(WALL);
		twice.onImageProcessed();
		twice.onImageProcessed();
		twice.onPost(WALL);
		assertFalse(twice.checkCondition());
	}

	@Test
	public void thePostsOfferCountsFacebookPostsWithinItsTimeOnly() throws Exception {
		int credits = ProVersion.getInstance().getCredits();
		FacebookPosts offer = new FacebookPosts(2, 300, AppDriver.app());
		offer.start();
		offer.onPost("memory");
		offer.onPost(WALL);
		assertEquals(1, offer.postsLeft());
		Thread.sleep(400);
		assertFalse(offer.isActive());
		assertTrue(AppDriver.app().getSharedPreferences(SpecialOffers.OFFERS, Context.MODE_PRIVATE).getBoolean(FacebookPosts.OFFER_UPGRADE_FOR_POSTS, false));
		assertEquals(credits, ProVersion.getInstance().getCredits());
	}
}
