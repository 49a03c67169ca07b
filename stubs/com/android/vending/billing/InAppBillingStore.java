// Stand-in for Google Play's in-app billing service (the store's purchase step): it answers unpaid, so no purchase completes.
package com.android.vending.billing;

public final class InAppBillingStore {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;

	/** Test switch only: app code never sets it, so the store always answers unpaid. */
	public static boolean paid = false;

	/** Asks the store to sell sku; returns its response code. */
	public static int purchase(String sku) {
		return paid ? RESULT_OK : RESULT_USER_CANCELED;
	}
}
