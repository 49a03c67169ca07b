package uk.co.sysatro.picjoker;

import android.app.Application;
import android.content.Intent;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import uk.co.sysatro.picjoker.billing.ProVersion;
import uk.co.sysatro.picjoker.concurrent.AsyncUtil;
import uk.co.sysatro.picjoker.offer.SpecialOffers;
import uk.co.sysatro.picjoker.resources.AResourceProvider;
import uk.co.sysatro.picjoker.statistics.Statistics;

/**
 * Crash reports are collected but sent nowhere (no form key or URI).
 */
@ReportsCrashes(formKey = "")
public class PicJokerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		AsyncUtil.init(this);
		ProVersion.init(this);
		// Publishes AppConfig.getInstance(), which Statistics reads right below.
		new AResourceProvider(this).getAppConfig();
		Statistics.initialize(this);
		SpecialOffers.init(this);
		sendBroadcast(new Intent("launch"));
	}

	public static void logHeap() {
		PicJokerUtils.logHeap(PicJokerApplication.class.getSimpleName());
	}
}
