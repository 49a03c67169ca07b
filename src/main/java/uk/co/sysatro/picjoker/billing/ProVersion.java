package uk.co.sysatro.picjoker.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.InAppBillingStore;

import uk.co.sysatro.picjoker.statistics.Statistics;

/**
 * Version, unlock credits and purchased permissions, kept in SharedPreferences. init must run
 * (from the application) before getInstance is used.
 */
public class ProVersion implements PermissionHelper {
	public static final String ACTION_NEW_PERMISSION = "new.permission";
	public static final String NEW_PERMISSION = "new_permission";
	public static final String ACTION_PURCHASE = "purchase";
	/** Unlocks every gallery and effect purchase (not remove_advert/remove_stamp). */
	public static final String OPEN_ALL_GALLERY = "open_all_gallery";

	private static final String PREFERENCES = "pro_version";
	private static final String CREDITS = "credits";
	// 1 = free build: adverts and stamp
	private static final int VERSION = 1;

	private static ProVersion instance;

	private final Context context;
	private final SharedPreferences preferences;

	private ProVersion(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		instance = new ProVersion(context.getApplicationContext());
	}

	public static ProVersion getInstance() {
		return instance;
	}

	public int getVersion() {
		return VERSION;
	}

	@Override
	public boolean hasPermission(String permission) {
		if (preferences.getBoolean(permission, false))
			return true;
		return !"remove_advert".equals(permission) && !"remove_stamp".equals(permission)
				&& preferences.getBoolean(OPEN_ALL_GALLERY, false);
	}

	public int getCredits() {
		return preferences.getInt(CREDITS, 0);
	}

	public void useCredit() {
		addCredits(-1);
	}

	public void addCredits(int count) {
		preferences.edit().putInt(CREDITS, getCredits() + count).commit();
	}

	/** Grants permission, then tells the open screens and the statistics. */
	public void simulateBuying(String permission, String statePath) {
		preferences.edit().putBoolean(permission, true).commit();

		Intent newPermission = new Intent(ACTION_NEW_PERMISSION);
		newPermission.putExtra(NEW_PERMISSION, permission);
		context.sendBroadcast(newPermission);

		Intent purchase = new Intent(ACTION_PURCHASE);
		purchase.putExtra(Statistics.PURCHASE_NAME, permission);
		purchase.putExtra(Statistics.STATE, statePath);
		context.sendBroadcast(purchase);
	}

	/** Asks the store for sku; callback gets 1 when it was paid, 2 otherwise. Grants nothing itself. */
	public void buyPermission(String sku, Activity activity, String statePath, PurchaseCallback callback) {
		int response = InAppBillingStore.purchase(sku);
		callback.handle(response == InAppBillingStore.RESULT_OK ? 1 : 2);
	}

	/** The store answers within buyPermission, not through an activity result: none is ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
