/*
 * Robolectric tests of the app's web screens: HtmlActivity pages served by its local HTTP server,
 * the JavaScript bridge those pages get, and InAppBrowser. Every controller goes through open, so
 * cleanUp can pause, stop and destroy any left alive before Shop.cleanUp; a page left resumed
 * would keep its server on the port. The WebView loads nothing here. Tests drive it by calling the
 * app's WebViewClient directly (onPageStarted, shouldOverrideUrlLoading, onPageFinished), pushing
 * history entries on its shadow, and reading what was loaded or started. Bridge methods are called
 * by reflection through js.
 */
package com.brisalio.acoustiguidemobile.jobs.purchases;

import com.brisalio.acoustiguidemobile.jobs.home.JobsBase;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.brisalio.acoustiguidemobile.jobs.purchases.Shop.launch;
import static com.brisalio.acoustiguidemobile.jobs.purchases.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page jobs (HB1-HB3): local pages served by the page screen's own web server, the page's
 * script bridge, and the in-app browser. The WebView is the device's: the test plays its part
 * (starting a page, following a link) through the client the app gave it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesJobsTest {
	/**
	 * The address stop 103's page is loaded from, as the first test asserts. Its port is the one
	 * that test checks is free.
	 */
	private static final String CITY_HALL = "http://127.0.0.1:19354/static/html/cityhall.html";

	/**
	 * Runs before each test, so statics left by an earlier test are reset before any screen
	 * starts.
	 */
	@Before
	public void newProcess() throws Exception {
		Shop.newProcess();
	}

	/** The pages opened: each one's web server listens on the same port while it is resumed. */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void cleanUp() throws Exception {
		// Pages a test already destroyed itself, as in the style test, are skipped.
		for (ActivityController<?> page : opened) {
			if (!page.get().isDestroyed()) page.pause().stop().destroy();
		}
		// Runs only after every page is gone, so no page is still resumed when the content server
		// is stopped.
		Shop.cleanUp();
	}

	private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// Every launch in this class goes through here so cleanUp can find it.
		ActivityController<T> page = launch(type, intent);
		opened.add(page);
		return page;
	}

	/** Opens a stop of the old town tour as the app does (HomeActivity.goToStop), and the screen it starts. */
	private <T extends Activity> ActivityController<T> openStop(HomeActivity home, long stop, Class<T> type) {
		// goToStop only starts an intent on home. The intent is taken from the shadow and its
		// target checked against type before launch; for example, stop 104 must open InAppBrowser,
		// not HtmlActivity.
		HomeActivity.goToStop(home, stop, 100L);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	private static WebView web(Activity activity) {
		// HtmlActivity and InAppBrowser both keep their WebView under R.id.web_content, so these
		// helpers serve either screen.
		return activity.findViewById(R.id.web_content);
	}

	private static WebViewClient client(Activity activity) {
		// This is the client the app set on the WebView. Calling its methods plays the WebView's
		// part.
		return shadowOf(web(activity)).getWebViewClient();
	}

	/** Calls the page script's bridge as the WebView would. */
	private static Object js(Activity page, String method, Object... args) throws Exception {
		// The bridge is the object registered under the name acoustiguidemobile. The first public
		// method matching both name and argument count is invoked, so overloads with the same
		// count are not told apart. An unknown method fails with its name as the message.
		Object bridge = shadowOf(web(page)).getJavascriptInterface("acoustiguidemobile");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				// Needed because invoking a public method through a class that is not itself
				// public otherwise throws IllegalAccessException.
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new AssertionError(method);
	}

	private static String get(String url) throws IOException {
		// Reads the whole body as UTF-8. When nothing listens, openStream throws IOException,
		// which the paused-page loop below waits for.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// HB1
	@Test
	public void anHtmlStopsPageIsServedByTheLocalServerWhileItIsOnScreen() throws Exception {
		// Binding and closing a socket on the page's port first shows it is free, so the answers
		// below come from this test's page.
		try {
			new ServerSocket(19354, 1, InetAddress.getByName("127.0.0.1")).close();
		} catch (IOException e) {
			fail("port 19354 is held, e.g. by a page screen an earlier test left resumed: it would answer for this page");
		}
		// Stop 103 of the sample opens HtmlActivity titled CITY HALL on CITY_HALL.
		ActivityController<HtmlActivity> page = openStop(Shop.start(), 103, HtmlActivity.class);
		assertEquals("CITY HALL", text(page.get(), R.id.navbar_text));
		assertEquals(CITY_HALL, shadowOf(web(page.get())).getLastLoadedUrl());
		assertTrue(get(CITY_HALL).contains("<h1>City Hall</h1>"));

		// The page posts a photo: it is kept in the scrapbook.
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:19354/saveimage").openConnection();
		// setDoOutput turns the request into a POST. Four bytes are sent as the image body.
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
		}
		// getResponseCode is what sends the request. After a 200 the scrapbook must hold a last
		// saved photo.
		assertEquals(200, post.getResponseCode());
		assertNotNull(AMScrapbook.currentScrapbook().lastSavedPhoto());

		// Pausing the page must take its server down.
		page.pause();
		// The listening socket is released by the accepting thread, which may take a moment.
		long until = System.currentTimeMillis() + 2000;
		// Polls every 50 ms for up to 2 s. A failed request ends the loop; a request still
		// answered after the deadline fails the test.
		while (true) {
			try {
				get(CITY_HALL);
			} catch (IOException expected) {
				break;
			}
			if (System.currentTimeMillis() > until) fail("served while paused");
			Thread.sleep(50);
		}
	}

	@Test
	public void eachPageStyleShowsItsBarsAndTurnsAsItSays() {
		HomeActivity home = Shop.start();
		// Each row holds a style, the expected header and footer visibility, and the requested
		// orientation. For example, InfoPage keeps the header, hides the footer and stays sensor
		// portrait.
		Object[][] styles = {
				{HtmlActivity.Style.FullControls, View.VISIBLE, View.VISIBLE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
				{HtmlActivity.Style.InfoPage, View.VISIBLE, View.GONE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
				{HtmlActivity.Style.FullScreen, View.GONE, View.GONE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
				{HtmlActivity.Style.FullScreenLandscape, View.GONE, View.GONE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
				{HtmlActivity.Style.FullScreenRotate, View.GONE, View.GONE, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR}};
		for (Object[] style : styles) {
			// Every style opens the same local page. Each page is destroyed at the end of its
			// round, so only one is resumed at a time and cleanUp skips it.
			HtmlActivity.start(home, "About", "html/about.html", (HtmlActivity.Style) style[0], null, null);
			ActivityController<HtmlActivity> page = open(HtmlActivity.class, shadowOf(home).getNextStartedActivity());
			// The style's name is the assertion message, so a failure says which row broke.
			String name = style[0].toString();
			assertEquals(name, style[1], page.get().findViewById(R.id.header).getVisibility());
			assertEquals(name, style[2], page.get().findViewById(R.id.footer).getVisibility());
			assertEquals(name, style[3], page.get().getRequestedOrientation());
			page.pause().stop().destroy();
		}
	}

	@Test
	public void linksLeaveALocalPageOnlyOutsideFullControlsAndBackWalksOnlyItsHistory() {
		HomeActivity home = Shop.start();
		ActivityController<HtmlActivity> infoPage = openStop(home, 103, HtmlActivity.class);
		HtmlActivity info = infoPage.get();
		// On the stop's page, an https link and a tel link each start an outside VIEW activity. A
		// link on the local server instead loads in the WebView and starts nothing.
		client(info).shouldOverrideUrlLoading(web(info), "https://example.org/more");
		assertEquals(Uri.parse("https://example.org/more"), shadowOf(info).getNextStartedActivity().getData());
		client(info).shouldOverrideUrlLoading(web(info), "tel:+34900000000");
		assertEquals(Intent.ACTION_VIEW, shadowOf(info).getNextStartedActivity().getAction());
		client(info).shouldOverrideUrlLoading(web(info), "http://127.0.0.1:19354/static/html/about.html");
		assertNull(shadowOf(info).getNextStartedActivity());
		assertEquals("http://127.0.0.1:19354/static/html/about.html", shadowOf(web(info)).getLastLoadedUrl());
		// Even with two history entries, back finishes this page rather than going back.
		shadowOf(web(info)).pushEntryToHistory(CITY_HALL);
		shadowOf(web(info)).pushEntryToHistory("http://127.0.0.1:19354/static/html/about.html");
		info.onBackPressed();
		assertTrue(info.isFinishing());
		// Destroyed before the FullControls page opens, so the two are never resumed together.
		infoPage.pause().stop().destroy();

		// A FullControls page keeps https links in its WebView, starting nothing. Back calls
		// goBack once and does not finish the page.
		HtmlActivity.start(home, "Web", "https://example.org", HtmlActivity.Style.FullControls, null, null);
		HtmlActivity full = open(HtmlActivity.class, shadowOf(home).getNextStartedActivity()).get();
		client(full).shouldOverrideUrlLoading(web(full), "https://example.org/more");
		assertNull(shadowOf(full).getNextStartedActivity());
		assertEquals("https://example.org/more", shadowOf(web(full)).getLastLoadedUrl());
		shadowOf(web(full)).pushEntryToHistory("https://example.org");
		shadowOf(web(full)).pushEntryToHistory("https://example.org/more");
		full.onBackPressed();
		assertEquals(1, shadowOf(web(full)).getGoBackInvocations());
		assertFalse(full.isFinishing());
	}

	// HB2
	@Test
	public void theCityHallPageReadsItsStopAndTheAppAndKeepsItsPreferences() throws Exception {
		HtmlActivity page = openStop(Shop.start(), 103, HtmlActivity.class).get();
		// The bridge answers for the page the client last saw start. Starting CITY_HALL here makes
		// the local page current; the next test shows what another origin gets.
		client(page).onPageStarted(web(page), CITY_HALL, null);

		ObjectMapper json = new ObjectMapper();
		// getStop and getAppInfo return JSON text, read with Jackson. The stop's title is City
		// Hall and the app reports version 1.0 and site sample.
		assertEquals("City Hall", json.readTree((String) js(page, "getStop")).path("title").asText());
		JsonNode app = json.readTree((String) js(page, "getAppInfo"));
		assertEquals("1.0", app.path("version").asText());
		assertEquals("sample", app.path("site_id").asText());
		assertEquals("en", js(page, "getLanguage"));
		assertTrue(json.readTree((String) js(page, "getDeviceTags")).path("links").asBoolean());
		// Writes return true. After clearWebPreferences, a missing key reads as an empty string,
		// not null.
		assertEquals(true, js(page, "setWebPreference", "visited", "yes"));
		assertEquals("yes", js(page, "getWebPreference", "visited"));
		assertEquals(true, js(page, "clearWebPreferences"));
		assertEquals("", js(page, "getWebPreference", "visited"));

		// postMessage("close") finishes the page.
		js(page, "postMessage", "close");
		assertTrue(page.isFinishing());
	}

	@Test
	public void aPageFromAnotherOriginGetsNothingFromTheBridge() throws Exception {
		HtmlActivity page = openStop(Shop.start(), 103, HtmlActivity.class).get();
		// The preference is set before the other origin's page starts. Afterwards reads give an
		// empty string and writes return false.
		js(page, "setWebPreference", "visited", "yes");
		client(page).onPageStarted(web(page), "https://example.org/elsewhere", null);

		// Each getter returns the empty JSON object {} rather than throwing, and close is ignored,
		// so the page stays open.
		assertEquals("{}", js(page, "getStop"));
		assertEquals("{}", js(page, "getAppInfo"));
		assertEquals("{}", js(page, "getDeviceTags"));
		assertEquals(false, js(page, "setWebPreference", "visited", "no"));
		assertEquals("", js(page, "getWebPreference", "visited"));
		js(page, "postMessage", "close");
		assertFalse(page.isFinishing());
	}

	// HB3
	@Test
	public void aWebStopOpensInTheBrowserWhoseBackWalksItsHistoryThenCloses() {
		// Stop 104 opens InAppBrowser, which loads the market page at once.
		InAppBrowser browser = openStop(Shop.start(), 104, InAppBrowser.class).get();
		WebView web = web(browser);
		assertEquals("https://example.org/market", shadowOf(web).getLastLoadedUrl());
		client(browser).onPageStarted(web, "https://example.org/market", null);
		assertEquals("example.org/market", text(browser, R.id.navbar_subtitle));

		// An https link, even one whose path is close, loads in place and does not finish the
		// browser. A mailto link starts an outside activity with the link as data.
		client(browser).shouldOverrideUrlLoading(web, "https://example.org/close");
		assertEquals("https://example.org/close", shadowOf(web).getLastLoadedUrl());
		assertFalse(browser.isFinishing());
		client(browser).shouldOverrideUrlLoading(web, "mailto:market@example.org");
		assertEquals(Uri.parse("mailto:market@example.org"), shadowOf(browser).getNextStartedActivity().getData());

		shadowOf(web).pushEntryToHistory("https://example.org/market");
		shadowOf(web).pushEntryToHistory("https://example.org/close");
		// onPageFinished with two history entries enables the previous button. The first back goes
		// back one page. Only once the WebView cannot go back does back finish, with RESULT_OK.
		client(browser).onPageFinished(web, "https://example.org/close");
		assertTrue(browser.findViewById(R.id.previous_button).isEnabled());
		browser.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(browser.isFinishing());
		shadowOf(web).setCanGoBack(false);
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
	}

	@Test
	public void aDeviceWithoutLinksKeepsPagesAndTheBrowserFromOpeningOtherApps() throws Exception {
		// With record 3's tags set to links=false, neither https nor mailto starts anything and
		// the page stays on CITY_HALL. The browser likewise keeps a tel link to itself.
		JobsBase.editRecords(all -> JobsBase.record(all, 3).put("tags", "links=false"));
		HomeActivity home = Shop.start();
		HtmlActivity page = openStop(home, 103, HtmlActivity.class).get();
		client(page).shouldOverrideUrlLoading(web(page), "https://example.org/more");
		client(page).shouldOverrideUrlLoading(web(page), "mailto:market@example.org");
		assertNull(shadowOf(page).getNextStartedActivity());
		assertEquals(CITY_HALL, shadowOf(web(page)).getLastLoadedUrl());

		InAppBrowser browser = openStop(home, 104, InAppBrowser.class).get();
		client(browser).shouldOverrideUrlLoading(web(browser), "tel:+34900000000");
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void aMailOrPhoneLinkThatNoAppHandlesLeavesThePageAsItWas() throws Exception {
		HomeActivity home = Shop.start();
		HtmlActivity page = openStop(home, 103, HtmlActivity.class).get();
		InAppBrowser browser = openStop(home, 104, InAppBrowser.class).get();
		// A tablet without a dialer or a mail app.
		shadowOf(browser.getApplication()).checkActivities(true);
		// checkActivities(true) makes startActivity throw for intents nothing resolves.
		// shouldOverrideUrlLoading still returns true, the browser keeps its page, and neither
		// screen finishes.
		assertTrue(client(browser).shouldOverrideUrlLoading(web(browser), "tel:+34900000000"));
		assertTrue(client(page).shouldOverrideUrlLoading(web(page), "mailto:market@example.org"));
		assertEquals("https://example.org/market", shadowOf(web(browser)).getLastLoadedUrl());
		assertFalse(browser.isFinishing() || page.isFinishing());
	}
}
