/*
 * Checks what a start of the app sets up and opens, driving it through Host and Robolectric
 * activity controllers on the sample pack as JobsBase leaves it. Some tests rewrite pack files
 * (menu.json, alerts.json) with putFile before the first start, so that start reads the edited
 * files. The QR tests go through scan, which opens the reader from home and returns a bitmap made
 * by real QR encoding as the camera's result. The reader's next started intent is then checked.
 * The notification helpers idle the main looper before reading the manager's shadow.
 */
package com.brisalio.acoustiguidemobile.jobs.home;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.activity.MLKitQRCodeActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMAppInfo;
import com.brisalio.acoustiguidemobile.data.AMInAppProduct;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.acoustiguidemobile.loader.AMLoaderMediator;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.AudioController;
import com.brisalio.host.Host;
import com.brisalio.share.FacebookProvider;
import com.brisalio.share.ShareCentre;
import com.brisalio.share.TwitterProvider;
import com.brisalio.util.InAppProduct;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up jobs (SH1-SH4, SH9), stop links and web links (SH15, SH16), notification channels and
 * in-app alerts (NB2, NB3), each from the app's start with the sample pack.
 */
public class StartJobsTest extends JobsBase {
	/**
	 * Pack path of the alerts file, written with file record uid 1008 by the alert tests.
	 */
	private static final String ALERTS = "assets/json/alerts.json";

	private static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	private static List<Notification> notifications() {
		// Idles so that notifications posted through the main queue are in the list.
		idle();
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Notification notification : notifications()) {
			// String.valueOf turns a missing title into "null" rather than failing.
			titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
		}
		return titles;
	}

	// SH1
	@Test
	public void theAppRegistersItsRecordTypesAndShareServicesByExactName() {
		Activity home = Host.start();

		assertNotNull(Datastore.getVersionById(250, QuizModel.class));
		assertNotNull(Datastore.getVersionById(600, AMAdModel.class));
		assertNotNull(Datastore.getVersionById(5, AMAppInfo.class));
		assertTrue(ShareCentre.getProvider(home, "Twitter") instanceof TwitterProvider);
		assertTrue(ShareCentre.getProvider(home, "Facebook") instanceof FacebookProvider);
		assertNotNull(ShareCentre.getProvider(home, "Email"));
		// The lowercase name returns null, so providers are found by exact, case-sensitive name.
		assertNull(ShareCentre.getProvider(home, "twitter"));
	}

	// SH2
	@Test
	public void theStartOpensHomeAndAsksTheStoreAboutTheToursForSale() {
		Activity front = Host.start();

		assertTrue(front instanceof HomeActivity);
		// The pack's single tour for sale is known to the store but not bought.
		InAppProduct garden = InAppProduct.fromID("tour_gardens");
		assertNotNull(garden);
		assertFalse(garden.isPurchased());
		// A single tour for sale has no unlock-all offer.
		assertNull(InAppProduct.fromID(AMInAppProduct.unlockAllProductID));
	}

	// SH3
	@Test
	public void whenTheAppEndsItsBackgroundAudioAndStoreAreReleased() throws Exception {
		// The launcher is set up by hand, and its next started intent builds HomeActivity. The
		// test steps both lifecycles itself; the launcher is then paused and stopped as it would
		// be under home.
		ActivityController<Autour> launcher = Robolectric.buildActivity(Autour.class, launcherIntent()).setup();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher.get()).getNextStartedActivity()).setup();
		launcher.pause().stop();
		// Every data source reports 60000 ms of length and no preparation delay, so file 1040 can
		// be loaded and played.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		assertTrue(AudioController.get().loadPlayer(Datastore.getFile(1040)));
		AudioController.get().startPlayer();

		// Back from home (the audio goes on, with its notification) to the launcher: the app ends.
		home.get().onBackPressed();
		home.pause();
		// With home paused and audio playing, exactly one notification is up.
		assertEquals(1, notifications().size());
		home.stop().destroy();
		// Bringing the launcher back after home is destroyed makes it finish, which ends the app.
		launcher.restart().resume();
		assertTrue(launcher.get().isFinishing());
		launcher.pause().stop().destroy();

		// After the end, the player is stopped, its notification is gone and the store's products
		// are released.
		assertFalse(AudioController.get().isPlaying());
		assertEquals(0, notifications().size());
		assertNull(InAppProduct.fromID("tour_gardens"));
		AudioController.get().unloadPlayer();
	}

	// SH4
	@Test
	@Config(qualifiers = "w600dp-h1024dp-mdpi")
	public void onATabletTheScreensLayOutAsExtraLargeThroughTheAppsLoader() {
		Activity home = Host.start();

		assertTrue(LoaderMediator.get() instanceof AMLoaderMediator);
		// The qualifiers give a 600dp-wide screen, which is reported as xlarge.
		assertEquals(Configuration.SCREENLAYOUT_SIZE_XLARGE, home.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		Configuration cfg = new Configuration();
		cfg.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE | Configuration.SCREENLAYOUT_LONG_YES;
		// resetConfiguration returns true and rewrites the size bits of the given configuration
		// while keeping LONG_YES: LARGE|LONG_YES goes in, XLARGE|LONG_YES comes out.
		assertTrue(AutourApplication.getInstance().getApp().resetConfiguration(home, cfg));
		assertEquals(Configuration.SCREENLAYOUT_SIZE_XLARGE | Configuration.SCREENLAYOUT_LONG_YES, cfg.screenLayout);
	}

	// SH9
	@Test
	public void theStartupItemOfTheMenuRunsOnceUntilTheUserDataIsCleared() throws Exception {
		// The top-level startup item has only a Spanish label, while the submenu's has English.
		// The first start opens the submenu's item, so the submenu is searched and the item
		// without the user's language is passed over.
		putFile("assets/json/menu.json", "{'items': ["
				+ "{'action': 'x-autour://video/video/fountain.mp4', 'startup_autoplay': true, 'i18n': {'es': {'label': 'Vídeo'}}},"
				+ "{'type': 'submenu', 'i18n': {'en': {'label': 'More'}}, 'submenu': {'items': ["
				+ "{'action': 'x-autour://html/html/about.html', 'startup_autoplay': true, 'i18n': {'en': {'label': 'Welcome'}}}]}}]}", 1002);

		Activity front = Host.start();
		assertTrue(front instanceof HtmlActivity);
		assertEquals("html/about.html", front.getIntent().getStringExtra(HtmlActivity.EXTRA_LOADURL));
		// The second start goes home: the startup item runs once.
		assertTrue(Host.start() instanceof HomeActivity);

		AutourApp.clearUserData(app());
		// Clearing user data makes the startup item run again on the next start.
		assertTrue(Host.start() instanceof HtmlActivity);
	}

	@Test
	public void aStartupItemThatNeedsTheNetworkWaitsForIt() throws Exception {
		putFile("assets/json/menu.json", "{'items': ["
				+ "{'action': 'https://example.org/welcome', 'startup_autoplay': true, 'i18n': {'en': {'label': 'Welcome'}}}]}", 1002);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The active network is saved, then removed. With none, the web startup item is not opened
		// and home shows.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertTrue(Host.start() instanceof HomeActivity);

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the network restored, the next start opens the item in the in-app browser.
		Activity front = Host.start();
		assertTrue(front instanceof InAppBrowser);
		assertEquals("https://example.org/welcome", front.getIntent().getStringExtra(InAppBrowser.EXTRA_LOADURL));
	}

	// SH15, SH16: what the QR reader opens from home.
	private static Activity scan(String text) throws Exception {
		// The camera feature and permission must both be present for home's first navigation
		// button to open the reader.
		camera();
		grant(Manifest.permission.CAMERA);
		Activity home = Host.start();
		tap(home, R.id.navigationBtn1);
		Activity reader = Host.follow(home);
		assertTrue(reader instanceof MLKitQRCodeActivity);
		ShadowActivity.IntentForResult camera = shadowOf(reader).getNextStartedActivityForResult();
		// The reader starts the camera for a result; the test answers with RESULT_OK and the QR
		// bitmap under the "data" extra.
		shadowOf(reader).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", qr(text)));
		return reader;
	}

	private static Bitmap qr(String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		int[] pixels = new int[240 * 240];
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				// Row-major layout as Bitmap.createBitmap expects: module (x, y) goes to index
				// y*240+x, so (3, 2) lands at 483. Set modules are black, the rest white.
				pixels[y * 240 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		return Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void aScannedStopLinkOpensThatStopInItsTour() throws Exception {
		Activity reader = scan("x-autour-sample://stop/101");

		// The link for stop 101 opens StopActivity with its tour, 100, and the reader finishes.
		Intent stop = started(reader, StopActivity.class);
		assertEquals(101L, stop.getLongExtra("StopId", 0));
		assertEquals(100L, stop.getLongExtra("TourId", 0));
		assertTrue(reader.isFinishing());
	}

	@Test
	public void aStopLinkNamesAStopByUidOrCodeOfThisSiteOnly() {
		Host.start();
		// stop-code finds a stop by its code. The list below gives empty results: another scheme,
		// uid 100 (the tour), an extra path part, an unknown code, a tour link and a web link.
		assertEquals(Collections.singletonList("City Hall"), names(AutourApp.getStopsForUri("x-autour-sample://stop-code/3")));
		for (String none : new String[] {"x-autour-other://stop/101", "x-autour-sample://stop/100", "x-autour-sample://stop/101/2",
				"x-autour-sample://stop-code/99", "x-autour-sample://tour/100", "https://example.org/stop/101"}) {
			assertEquals(none, Collections.emptyList(), AutourApp.getStopsForUri(none));
		}
		try {
			// A non-numeric uid is not caught: NumberFormatException escapes, and fail() marks a
			// return without it.
			AutourApp.getStopsForUri("x-autour-sample://stop/one");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	private static List<String> names(List<Stop> stops) {
		List<String> names = new ArrayList<>();
		for (Stop stop : stops) names.add(stop.name);
		return names;
	}

	@Test
	public void aScannedWebLinkOpensTheInAppBrowser() throws Exception {
		Activity reader = scan("https://example.org/square");

		Intent browser = started(reader, InAppBrowser.class);
		assertEquals("https://example.org/square", browser.getStringExtra(InAppBrowser.EXTRA_LOADURL));
	}

	@Test
	public void onlyWebLinksOpenInTheBrowser() {
		Activity home = Host.start();
		// A mail link, a link with no scheme and an empty string each return false and start
		// nothing.
		for (String other : new String[] {"mailto:guide@example.org", "example.org/square", ""}) {
			assertFalse(AutourApp.launchUri(home, other));
			assertNull(other, shadowOf(home).getNextStartedActivity());
		}
	}

	// NB2
	@Test
	public void theStartCreatesTheMainAndTheSilentNotificationChannels() {
		Host.start();
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		// The channels are looked up by fixed ids. The main one is high importance with a sound;
		// the silent one is low importance with none.
		NotificationChannel main = manager.getNotificationChannel("1028309");
		assertEquals(NotificationManager.IMPORTANCE_HIGH, main.getImportance());
		assertNotNull(main.getSound());
		NotificationChannel silent = manager.getNotificationChannel("1028310");
		assertEquals(NotificationManager.IMPORTANCE_LOW, silent.getImportance());
		assertNull(silent.getSound());
	}

	// NB3
	@Test
	public void theNewestAlertInTheUsersLanguageIsShownOnceAtStart() throws Exception {
		// Alert 3 is the newest but has only Spanish text, so the newest English alert, id 2, is
		// the one posted.
		putFile(ALERTS, "{'alerts': ["
				+ "{'id': 1, 'i18n': {'en': {'title': 'Late opening', 'message': 'Open until 22:00.'}}},"
				+ "{'id': 3, 'i18n': {'es': {'title': 'Cerrado', 'message': 'Sala 2 cerrada.'}}},"
				+ "{'id': 2, 'i18n': {'en': {'title': 'Garden open', 'message': 'The roses are out.'}}}]}", 1008);
		grant(Manifest.permission.POST_NOTIFICATIONS);
		Host.start();
		assertEquals(Collections.singletonList("Garden open"), titles());

		// A second start posts nothing new.
		Host.start();
		assertEquals(1, notifications().size());
	}

	@Test
	public void alertsWaitForTheirPermissionAndShowAgainAfterAReset() throws Exception {
		putFile(ALERTS, "{'alerts': [{'id': 1, 'i18n': {'en': {'title': 'Late opening', 'message': 'Open until 22:00.'}}}]}", 1008);
		// Without POST_NOTIFICATIONS nothing is posted, and the alert is not marked shown, since
		// it appears once permission is granted.
		Host.start();
		assertEquals(0, notifications().size());

		grant(Manifest.permission.POST_NOTIFICATIONS);
		Host.start();
		// Clearing user data lets the same alert post again, giving two notifications.
		AutourApp.clearUserData(app());
		Host.start();
		assertEquals(Arrays.asList("Late opening", "Late opening"), titles());
	}
}
