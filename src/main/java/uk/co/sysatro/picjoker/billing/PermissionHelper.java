package uk.co.sysatro.picjoker.billing;

public interface PermissionHelper {
	/** Answer of a purchase: 1 = bought, anything else = nothing bought. */
	interface PurchaseCallback {
		void handle(int state);
	}

	boolean hasPermission(String permission);
}
