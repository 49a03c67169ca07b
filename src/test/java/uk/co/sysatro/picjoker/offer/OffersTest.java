/*
 * Tests of the special offers on the result screen and of the RateUs and FacebookPosts counters
 * behind them. The screen tests post pictures through FacebookTest helpers, wait for an offer
 * widget to become visible, and compare ProVersion credits before and after. Offer state is kept
 * in the SpecialOffers.OFFERS shared preferences. Two tests mark the posts offer as used there
 * first, so rate-us is the offer they see. The last three tests drive RateUs and FacebookPosts
 * directly, with short intervals and Thread.sleep.
 */
package uk.co.sysatro.picjoker.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.facebook.FacebookTest;
import uk.co.sysatro.picjoker.result.ResultActivity;
import uk.co.sysatro.picjoker.billing.ProVersion;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {
	/**
	 * A post target both counters count. "memory" in the last test is a target FacebookPosts does
	 * not count.
	 */
	private static final String WALL = "facebook user wall";

	/** The result screen's offer widget with id, once it shows. */
	private static View shown(Activity result, int id) {
		View widget = result.findViewById(id);
		// Waits for visibility, not mere presence, because offers appear only after a post.
		AppDriver.idleUntil(() -> widget.getVisibility() == View.VISIBLE, 30000);
		return widget;
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void threePostsWithinHalfAnHourGiveACreditThroughThePostsOffer() throws Exception {
		FacebookTest.album(FacebookTest.ME, "Me", "holidays", Color.RED);
		Activity result = AppDriver.start(FacebookTest.result());
		int credits = ProVersion.getInstance().getCredits();
		FacebookTest.post(result, 0);
		View offer = shown(result, R.id.facebook_posts_offer_widget);
		// After the first of three posts the widget shows 2 left in text2 and 29 in text9.
		assertEquals("2", text(offer, R.id.text2));
		assertEquals("29", text(offer, R.id.text9));
		// Saves a screenshot of the layout; nothing asserts on it.
		AppDriver.snapshot(result, new File("target/posts-offer.png"));
		// the offer's Post button posts as the Facebook button does
		offer.findViewById(R.id.post).performClick();
		Activity picker = FacebookTest.open();
		FacebookTest.tap(picker, R.id.picker_fragment, 0);
		FacebookTest.back(result, picker);
		assertEquals("1", text(shown(result, R.id.facebook_posts_offer_widget), R.id.text2));
		FacebookTest.post(result, 0);
		shown(result, R.id.offer_congratulation);
		// The third post within the offer's time shows the congratulation and adds exactly one
		// credit.
		assertEquals(credits + 1, ProVersion.getInstance().getCredits());
	}

	@Test
	public void twoPostsShowRateUsAndRatingGivesOneCreditOnce() throws Exception {
		FacebookTest.album(FacebookTest.ME, "Me", "holidays", Color.RED);
		Intent intent = FacebookTest.result();
		// the posts offer ran out on an earlier day
		AppDriver.app().getSharedPreferences(SpecialOffers.OFFERS, Context.MODE_PRIVATE).edit().putBoolean(FacebookPosts.OFFER_UPGRADE_FOR_POSTS, true).commit();
		ActivityController<ResultActivity> controller = Robolectric.buildActivity(ResultActivity.class, intent).setup();
		ResultActivity result = controller.get();
		View rateUs = result.findViewById(R.id.rate_us_widget);
		FacebookTest.post(result, 0);
		AppDriver.idle(100);
		// One post is not enough for rate-us.
		assertEquals(View.GONE, rateUs.getVisibility());
		FacebookTest.post(result, 0);
		shown(result, R.id.rate_us_widget);
		AppDriver.snapshot(result, new File("target/rate-us-offer.png"));
		int credits = ProVersion.getInstance().getCredits();
		rateUs.findViewById(R.id.rate_us).performClick();
		// Rate opens this package's store page through the market scheme and gives the credit at
		// once, before the user comes back.
		assertEquals(Uri.parse("market://details?id=" + result.getPackageName()), AppDriver.nextIntent().getData());
		assertEquals(credits + 1, ProVersion.getInstance().getCredits());
		// the store's page covers the result screen; then the user comes back
		AppDriver.idle(100);
		// After the lifecycle comes back, rate_us_congratulation shows, and a later post no longer
		// brings rate-us back, so the credit is given only once.
		controller.pause().stop().restart().start().resume();
		assertEquals(View.VISIBLE, result.findViewById(R.id.rate_us_congratulation).getVisibility());
		FacebookTest.post(result, 0);
		AppDriver.idle(100);
		assertEquals(View.GONE, rateUs.getVisibility());
	}

	@Test
	public void ratingOnADeviceWithoutAStoreStillEndsTheOfferAsRated() throws Exception {
		FacebookTest.album(FacebookTest.ME, "Me", "holidays", Color.RED);
		Intent intent = FacebookTest.result();
		AppDriver.app().getSharedPreferences(SpecialOffers.OFFERS, Context.MODE_PRIVATE).edit().putBoolean(FacebookPosts.OFFER_UPGRADE_FOR_POSTS, true).commit();
		Activity result = AppDriver.start(intent);
		FacebookTest.post(result, 0);
		FacebookTest.post(result, 0);
		View rateUs = shown(result, R.id.rate_us_widget);
		// no app answers the store's link
		shadowOf(AppDriver.app()).checkActivities(true);
		rateUs.findViewById(R.id.rate_us).performClick();
		// The rate_us flag is stored even though the link could not open.
		assertTrue(AppDriver.app().getSharedPreferences(SpecialOffers.OFFERS, Context.MODE_PRIVATE).getBoolean("rate_us", false));
	}

	@Test
	public void rateUsPostsOlderThanTheIntervalDropOut() throws Exception {
		RateUs rateUs = new RateUs(300, 2, AppDriver.app());
		rateUs.onPost(WALL);
		// The 400 ms sleep outlasts the 300 interval, so the first post drops out: after the next
		// post one counts (false), after the third two count (true).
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
		// One processed image between posts keeps the count; two in a row reset it, so the later
		// post counts as the first again.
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
		// start opens the 300 window. Of the two posts only WALL counts, and after 400 ms the
		// offer is inactive and marked used, with no credit given.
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
