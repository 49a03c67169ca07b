/*
 * Checks how BillingWidget spends unlock credits, takes store purchases and grants permissions
 * through the ProVersion singleton. Each test opens the widget on the groups screen reached from
 * the launcher and then reads the outcome from ProVersion, the widget's views and toasts,
 * broadcasts and the statistics collector. InAppBillingStore.paid is static, so it is reset after
 * each test.
 */
package uk.co.sysatro.picjoker.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.R;
import uk.co.sysatro.picjoker.widget.BillingWidget;
import uk.co.sysatro.picjokerfree.TestPicJokerApplicationFree;

/**
 * No screen that holds a BillingWidget has its layout yet, so the widget is opened on the groups
 * screen the app starts to, for a permission name, as the locked screens open it.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Collects each value the widget passes to its purchase callback, in call order.
	 */
	private final List<Integer> heard = new ArrayList<>();

	/**
	 * The widget is given its activity, item, callback and view parent before show, so it is fully
	 * set up when it displays.
	 */
	private BillingWidget openWidget(String purchase) {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		Activity groups = AppDriver.next();
		BillingWidget widget = new BillingWidget(groups);
		groups.addContentView(widget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		widget.setActivity(groups);
		widget.setPurchase(purchase);
		widget.setPurchaseCallback(heard::add);
		widget.show();
		return widget;
	}

	private static ProVersion pro() {
		return ProVersion.getInstance();
	}

	@After
	public void unpaid() {
		// Without this reset, a test that pays would leave later tests buying for free.
		InAppBillingStore.paid = false;
	}

	@Test
	public void spendingAnUnlockGrantsThePermissionForGood() throws Exception {
		// One credit for a single item is exactly enough, so the spend should leave zero.
		pro().addCredits(1);
		BillingWidget widget = openWidget("animals");
		AppDriver.idle(100);
		AppDriver.snapshot(widget.getActivity(), new File("target/billing.png"));
		widget.findViewById(R.id.use_unlock).performClick();
		AppDriver.idle(100);
		assertEquals(0, pro().getCredits());
		assertTrue(pro().hasPermission("animals"));
		assertFalse(widget.isVisible());
		List<Intent> sent = shadowOf(AppDriver.app()).getBroadcastIntents();
		// The grant is also announced by a broadcast that names the permission in
		// "new_permission".
		assertTrue(sent.stream().anyMatch(i -> ProVersion.ACTION_NEW_PERMISSION.equals(i.getAction()) && "animals".equals(i.getStringExtra("new_permission"))));
		// Statistics arrive in the background, so the looper is run for up to 10 s until a
		// "purchase" record appears.
		AppDriver.idleUntil(() -> !TestPicJokerApplicationFree.statistics.received("purchase").isEmpty(), 10000);
		Map<String, String> purchase = TestPicJokerApplicationFree.statistics.received("purchase").get(0);
		assertEquals("animals", purchase.get("name"));
		// a restart reads the preferences from their file again
		ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
		// With the cached preferences gone, init rebuilds ProVersion from the saved file, so the
		// checks that follow prove the permission and the zero credit count were stored.
		ProVersion.init(AppDriver.app());
		assertTrue(pro().hasPermission("animals"));
		assertEquals(0, pro().getCredits());
	}

	@Test
	public void withTooFewUnlocksNoneIsSpent() {
		BillingWidget widget = openWidget("animals");
		// With no credits, the widget's second line shows the no_unlocks text.
		assertEquals(widget.getContext().getString(R.string.no_unlocks), ((TextView) widget.findViewById(R.id.text2)).getText().toString());
		widget.findViewById(R.id.use_unlock).performClick();
		assertEquals(widget.getContext().getString(R.string.no_enough_credits), ShadowToast.getTextOfLatestToast());
		assertFalse(pro().hasPermission("animals"));
		// One credit against two items: the button asks for 2 unlocks, the click spends nothing
		// and grants nothing, and the widget stays open.
		pro().addCredits(1);
		widget.setMulti(true);
		widget.setPurchases(Arrays.asList("animals", "cars"));
		widget.show();
		assertEquals("USE 2 UNLOCKS", ((TextView) widget.findViewById(R.id.use_unlock)).getText().toString());
		widget.findViewById(R.id.use_unlock).performClick();
		assertEquals(1, pro().getCredits());
		assertFalse(pro().hasPermission("animals") || pro().hasPermission("cars"));
		assertTrue(widget.isVisible());
	}

	@Test
	public void multiModeSpendsOneUnlockPerItem() {
		// Three credits and two items leave one credit, and the use-credit listener hears a single
		// count of 2.
		pro().addCredits(3);
		// No single item is set, because the multi-item list supplies the items.
		BillingWidget widget = openWidget(null);
		List<Integer> counts = new ArrayList<>();
		widget.setMulti(true);
		widget.setPurchases(Arrays.asList("animals", "cars"));
		widget.setUseCreditListener((count, products) -> counts.add(count));
		widget.show();
		widget.findViewById(R.id.use_unlock).performClick();
		assertEquals(1, pro().getCredits());
		assertTrue(pro().hasPermission("animals") && pro().hasPermission("cars"));
		assertEquals(Arrays.asList(2), counts);
	}

	@Test
	public void aPackFromTheStoreGrantsOnlyWhenPaid() {
		BillingWidget widget = openWidget("animals");
		// The first click comes before paid is set, so nothing may change.
		widget.findViewById(R.id.purchase2_button).performClick();
		assertEquals(0, pro().getCredits());
		assertFalse(pro().hasPermission("remove_advert") || pro().hasPermission("remove_stamp"));
		InAppBillingStore.paid = true;
		widget.findViewById(R.id.purchase2_button).performClick();
		// A paid pack gives 3 credits and the advert and stamp permissions, but not the item the
		// widget was opened for.
		assertEquals(3, pro().getCredits());
		assertTrue(pro().hasPermission("remove_advert") && pro().hasPermission("remove_stamp"));
		assertFalse(pro().hasPermission("animals"));
		// The callback fires on each of the two clicks, in order.
		assertEquals(Arrays.asList(2, 1), heard);
	}

	@Test
	public void allGalleriesOpenEveryLockButNotTheAdvertOrStamp() {
		// After all galleries are bought, a lock name such as animals reads as granted, while the
		// advert and stamp permissions stay off.
		pro().simulateBuying(ProVersion.OPEN_ALL_GALLERY, "");
		assertTrue(pro().hasPermission("animals"));
		assertFalse(pro().hasPermission("remove_advert") || pro().hasPermission("remove_stamp"));
	}
}
