/*
 * Checks what the free app reports to a statistics collector and how RequestSender encodes its
 * requests. received polls the shared collector held by TestPicJokerApplicationFree until enough
 * events of one name have arrived, then returns all of them. The first test drives a real launch,
 * a broadcast and an offer stop, and links the events through the launch's answer number. The
 * other tests call RequestSender directly against the collector or a local server, so each one
 * sets the server URI first.
 */
package uk.co.sysatro.picjoker.statistics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.StatisticsCollector;
import uk.co.sysatro.picjoker.AppDriver;
import uk.co.sysatro.picjoker.offer.SpecialOffers;
import uk.co.sysatro.picjokerfree.TestPicJokerApplicationFree;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private static List<Map<String, String>> received(String event, int count) {
		StatisticsCollector collector = TestPicJokerApplicationFree.statistics;
		// Requests are sent in the background, so the collector is polled rather than read once.
		AppDriver.idleUntil(() -> collector.received(event).size() >= count, 10000);
		return collector.received(event);
	}

	@Test
	public void theCollectorHearsLaunchImageProcessingAndOffers() {
		Activity splash = AppDriver.launch();
		AppDriver.idleUntil(splash::isFinishing, 60000);
		Map<String, String> launch = received("launch", 1).get(0);
		assertEquals("1", launch.get("free"));
		assertEquals("5d1e2a7c90f3b468", launch.get("userName"));
		assertEquals(Locale.getDefault().getCountry(), launch.get("locale"));
		Map<String, String> offer = received("offer", 1).get(0);
		assertEquals("rate_us start", offer.get("name") + " " + offer.get("state"));
		// as a montage (decorate.CropActivity) or decorate result announces itself
		AppDriver.app().sendBroadcast(new Intent("image_processed").putExtra("sourceName", "gallery").putExtra("clipartId", "montage/animals/cat"));
		Map<String, String> processing = received("imageprocessing", 1).get(0);
		// The processing event carries, as its launchId, the number the collector answered to the
		// launch.
		assertEquals(launch.get("answer"), processing.get("launchId"));
		assertEquals("montage/animals/cat gallery", processing.get("clipartId") + " " + processing.get("source"));
		// what RateUsWidget's rate button does
		SpecialOffers.getInstance().findOfferByName("rate_us").stop();
		offer = received("offer", 2).get(1);
		assertEquals("rate_us finish 1", offer.get("name") + " " + offer.get("state") + " " + offer.get("result"));
	}

	@Test
	public void requestsAreEncodedFormsAndAnswersCarryTheNumber() throws Exception {
		RequestSender.setServerUri(TestPicJokerApplicationFree.statistics.url());
		// The space, & and = in these values must survive form encoding and come back unchanged.
		int id = RequestSender.imageProcessing("montage/a b", "facebook user&wall", 1, "u=1", "GB", 1, 7);
		Map<String, String> form = received("imageprocessing", 1).get(0);
		assertEquals(form.get("answer"), Integer.toString(id));
		assertEquals("montage/a b|facebook user&wall|u=1|7", form.get("clipartId") + "|" + form.get("source") + "|" + form.get("userName") + "|" + form.get("launchId"));
		// The number returned for the processing request is sent on as the post's processingId.
		RequestSender.post("facebook user wall", 1, "u", "GB", 1, id);
		assertEquals(Integer.toString(id), received("post", 1).get(0).get("processingId"));
	}

	@Test
	public void anAnswerWithoutANumberGivesZero() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The length of 5 matches the five bytes of "busy\n", a body with no number in it.
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("busy\n".getBytes());
			exchange.close();
		});
		server.start();
		RequestSender.setServerUri("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			assertEquals(0, RequestSender.launch(1, "u", "GB"));
		} finally {
			// Stopping the server in finally closes its port whatever the assertion's outcome.
			server.stop(0);
		}
	}
}
