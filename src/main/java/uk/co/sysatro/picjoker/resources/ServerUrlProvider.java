/*
 * Chooses the resource server: for 30 minutes after onResourceLoadError it returns AppConfig's
 * reserve URL, otherwise the main one.
 */
package uk.co.sysatro.picjoker.resources;

import java.util.Calendar;

public class ServerUrlProvider {

    /**
     * Time of the last reported load error; null while the main server is in use.
     */
    private static Calendar reserveResourcesServerStart;

    private static final int CHECK_MAIN_SERVER_INTERVAL = 30;

    public static String getResourcesUrl() {
        if (reserveResourcesServerStart != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, -CHECK_MAIN_SERVER_INTERVAL);
            // Example: an error at 10:00 makes a call at 10:20 return the reserve URL; at 10:31
            // the cutoff is 10:01, the start is not after it, so the marker is cleared and the
            // main URL is returned.
            if (reserveResourcesServerStart.after(calendar)) {
                return AppConfig.getInstance().getResourcesReserveUrl();
            } else {
                reserveResourcesServerStart = null;
            }
        }
        return AppConfig.getInstance().getResourcesUrl();
    }

    public static String getStatisticsUrl() {
        return AppConfig.getInstance().getStatisticsUrl();
    }

    public static void onResourceLoadError() {
        reserveResourcesServerStart = Calendar.getInstance();
    }

    public static void onStatisticError() {
    }

}
