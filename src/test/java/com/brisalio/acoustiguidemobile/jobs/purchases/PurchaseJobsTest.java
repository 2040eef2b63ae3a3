/*
 * Runs the purchase and download jobs end to end. Each test starts the app through Shop and sets
 * what BillingClient answers. It then works the screens (tour intro, payment page, manage
 * downloads) or drives AutourIAP directly, with an Events delegate recording its reports. Download
 * outcomes arrive on other threads, so tests call Shop.await before asserting. Results that must
 * survive a restart live in Datastore and InAppProduct; Shop.newProcess followed by Shop.start
 * replays a restart to check them.
 */
package com.brisalio.acoustiguidemobile.jobs.purchases;

import com.brisalio.acoustiguidemobile.jobs.home.JobsBase;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.controller.WebIAPState;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMInAppProduct;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.AutourIAP;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.host.Host;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.brisalio.acoustiguidemobile.jobs.purchases.Shop.await;
import static com.brisalio.acoustiguidemobile.jobs.purchases.Shop.launch;
import static com.brisalio.acoustiguidemobile.jobs.purchases.Shop.product;
import static com.brisalio.acoustiguidemobile.jobs.purchases.Shop.tapCard;
import static com.brisalio.acoustiguidemobile.jobs.purchases.Shop.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchase and download jobs (PU1-PU5) from the app's start with the sample pack, the Play store
 * stand-in (unpaid unless the test sets its answer) and the content server stand-in. The app's
 * purchase key setting is empty, so no Play purchase may verify.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
	/**
	 * Index of the garden tour's card on the home screen, as passed to Shop.tapCard.
	 */
	private static final int GARDEN_CARD = 2;
	/**
	 * The harbour tour's download size as the sum of its three files. Tests that add the 10-byte
	 * missing file expect HARBOUR_BYTES + 10, that is 8280.
	 */
	private static final long HARBOUR_BYTES = 111 + 115 + 8044;

	@Before
	public void newProcess() throws Exception {
		Shop.newProcess();
	}

	@After
	public void cleanUp() throws Exception {
		Shop.cleanUp();
	}

	/** What AutourIAP reports to its delegates. */
	private static class Events implements AutourIAP.Delegate {
		/**
		 * Each finished or failed download adds one line, "complete tag" or "error tag: message".
		 * Progress and status updates are ignored, so the log holds only outcomes.
		 */
		final List<String> log = new ArrayList<>();

		@Override public void onDownloadComplete(String tag) { log.add("complete " + tag); }
		@Override public void onDownloadError(String tag, Exception e) { log.add("error " + tag + ": " + e.getMessage()); }
		@Override public void onDownloadProgress(String tag, int percent) {}
		@Override public void onIAPStatusUpdate() {}
	}

	private static TourIntroActivity intro(HomeActivity home, int card) {
		// tapCard returns the Intent the card started; it must target the intro before being
		// launched.
		Intent intent = tapCard(home, card);
		assertEquals(TourIntroActivity.class.getName(), intent.getComponent().getClassName());
		return launch(TourIntroActivity.class, intent).get();
	}

	// PU1: the price the store answers at start is the one the tour's intro offers.
	@Test
	public void theGardenTourOffersTheStorePriceOnItsIntro() {
		// One priced product and no owned purchases.
		BillingClient.setStore(Arrays.asList(product("tour_gardens", "€2.99")), Collections.<Purchase>emptyList());
		TourIntroActivity intro = intro(Shop.start(), GARDEN_CARD);

		// The store's price string goes into the button label unchanged.
		assertEquals("Buy for €2.99", text(intro, R.id.tour_intro_action));
		assertTrue(intro.findViewById(R.id.tour_intro_action).isEnabled());
	}

	@Test
	public void theUnpaidStoreLeavesTheTourUnbuyableAndUnlockAllComesWithTwoProducts() throws Exception {
		// With no store answer set, the intro disables its button, shows the unavailable text, and
		// no unlock-all product exists.
		TourIntroActivity intro = intro(Shop.start(), GARDEN_CARD);
		assertEquals("Purchases are not available right now.", text(intro, R.id.tour_intro_action));
		assertFalse(intro.findViewById(R.id.tour_intro_action).isEnabled());
		assertNull(InAppProduct.fromID(AMInAppProduct.unlockAllProductID));

		// A second start within the test, after Shop.harbourSoldAsATag with an empty argument,
		// must register the unlock-all product.
		Shop.cleanUp();
		Shop.newProcess();
		Shop.harbourSoldAsATag("");
		Shop.start();
		assertNotNull(InAppProduct.fromID(AMInAppProduct.unlockAllProductID));
	}

	// PU1 / check 16.1: a bought purchase counts only when it verifies against the app's key.
	@Test
	public void aPurchaseNotSignedWithTheAppsKeyLeavesTheTourForSale() throws Exception {
		// The store offers the product and lists it as owned, yet the purchase cannot verify
		// against the empty key.
		BillingClient.setStore(Arrays.asList(product("tour_gardens", "€2.99")), Arrays.asList(Shop.signedPurchase("tour_gardens")));
		TourIntroActivity intro = intro(Shop.start(), GARDEN_CARD);
		intro.findViewById(R.id.tour_intro_action).performClick();
		// Lets the purchase flow finish before checking that InAppProduct still reports the tour
		// unbought.
		Shop.idle();

		assertFalse(InAppProduct.fromID("tour_gardens").isPurchased());
		// At the next start the store reports the purchase as owned: it still does not verify.
		Shop.newProcess();
		HomeActivity home = Shop.start();
		assertFalse(InAppProduct.fromID("tour_gardens").isPurchased());
		assertEquals("Buy for €2.99", text(intro(home, GARDEN_CARD), R.id.tour_intro_action));
	}

	// PU2: a "free" tag skips the store, is downloaded from the content server (again after a failure) and stays bought.
	@Test
	public void aFreeTagIsDownloadedWithoutTheStoreAndIsOwnedAtTheNextStart() throws Exception {
		// Sells the harbour tour under the "free" tag; its price then reads "Free" rather than the
		// store's €0.00.
		Shop.harbourSoldAsATag("free");
		BillingClient.setStore(Arrays.asList(product("tour_harbour", "€0.00")), Collections.<Purchase>emptyList());
		// Enough disk space, so the failure below can only come from the content server.
		Shop.freeDisk();
		HomeActivity home = Shop.start();
		Events events = new Events();
		AutourIAP iap = new AutourIAP(AutourApp.getTourDownloader());
		iap.registerDelegate(events);
		iap.queryPrices();
		assertEquals(AutourIAP.Status.UNPURCHASED, iap.statusForTag("tour_harbour"));
		assertEquals("Free", iap.priceForTag("tour_harbour"));

		// While the content server is down the download fails; the retry once it is up fetches again.
		Host.stopContentServer();
		// initiatePurchase marks the tag PURCHASED in Datastore at once, before the download has
		// run.
		iap.initiatePurchase(home, "tour_harbour");
		assertEquals(Datastore.TagState.PURCHASED, Datastore.get_tag_state("tour_harbour"));
		// The download runs on another thread; await holds until the first delegate report.
		await(() -> !events.log.isEmpty());
		assertEquals(Arrays.asList("error tour_harbour: The download failed. Please try again."), events.log);
		events.log.clear();
		Host.startContentServer();
		// A second initiatePurchase on the same tag starts the download again rather than being
		// refused as already bought.
		iap.initiatePurchase(home, "tour_harbour");
		await(() -> !events.log.isEmpty());

		assertEquals(Arrays.asList("complete tour_harbour"), events.log);
		assertEquals(AutourIAP.Status.PURCHASED, iap.statusForTag("tour_harbour"));
		assertEquals(Datastore.TagState.FULLY_DOWNLOADED, Datastore.get_tag_state("tour_harbour"));
		assertTrue(Datastore.getFile(1042).exists());
		// Once fully downloaded, tour 300 no longer needs a download.
		assertFalse(TourData.isTourNeedDownload(Datastore.getTour(300)));
		// A fresh AutourIAP that shares nothing with the first still reports PURCHASED after
		// querying prices.
		AutourIAP next = new AutourIAP(AutourApp.getTourDownloader());
		next.queryPrices();
		assertEquals(AutourIAP.Status.PURCHASED, next.statusForTag("tour_harbour"));
	}

	@Test
	public void aTagIsUnavailableUntilPricedAndABoughtTagThatDoesNotVerifyStaysUnbought() throws Exception {
		Shop.freeDisk();
		HomeActivity home = Shop.start();
		Events events = new Events();
		AutourIAP iap = new AutourIAP(AutourApp.getTourDownloader());
		iap.registerDelegate(events);
		iap.queryPrices();
		// Without a store answer the tag has no price, so it is UNAVAILABLE.
		assertEquals(AutourIAP.Status.UNAVAILABLE, iap.statusForTag("tour_gardens"));
		assertEquals("Unavailable", iap.priceForTag("tour_gardens"));
		// Both calls fail synchronously, since the log is checked without waiting; an unknown tag
		// gets the same message as an unpriced one.
		iap.initiatePurchase(home, "tour_gardens");
		iap.initiatePurchase(home, "no_such_tag");
		assertEquals(Arrays.asList("error tour_gardens: Purchases are not available right now.",
				"error no_such_tag: Purchases are not available right now."), events.log);

		events.log.clear();
		// Now the store answers with a price and an owned purchase that cannot verify.
		BillingClient.setStore(Arrays.asList(product("tour_gardens", "€2.99")), Arrays.asList(Shop.signedPurchase("tour_gardens")));
		iap.queryPrices();
		assertEquals(AutourIAP.Status.UNPURCHASED, iap.statusForTag("tour_gardens"));
		assertEquals("€2.99", iap.priceForTag("tour_gardens"));
		// queryPrices also stores the price in Datastore under "iap_price_" plus the product id.
		assertEquals("€2.99", Datastore.get_value("iap_price_tour_gardens"));
		iap.initiatePurchase(home, "tour_gardens");
		// The status turns PURCHASING immediately and the outcome comes later, so the test awaits
		// any other status.
		assertEquals(AutourIAP.Status.PURCHASING, iap.statusForTag("tour_gardens"));
		await(() -> iap.statusForTag("tour_gardens") != AutourIAP.Status.PURCHASING);

		assertEquals(AutourIAP.Status.UNPURCHASED, iap.statusForTag("tour_gardens"));
		// A purchase failing verification leaves the tag DISABLED and reports nothing to
		// delegates, neither completion nor error.
		assertEquals(Datastore.TagState.DISABLED, Datastore.get_tag_state("tour_gardens"));
		assertEquals(Collections.emptyList(), events.log);
	}

	@Test
	public void aFreeIapDeviceMayDownloadButNeedsDiskSpaceAndEveryFile() throws Exception {
		Shop.harbourSoldAsATag("");
		// Record 3 gets the free_iap tag. Record 390 lists an extra file 1099 of 10 bytes that the
		// download cannot fetch.
		JobsBase.editRecords(all -> {
			JobsBase.record(all, 3).put("tags", "free_iap");
			JobsBase.record(all, 390).withArray("files").add(1099);
			all.addObject().put("type", "file").put("uid", 1099).put("name", "audio/missing.wav").put("size", 10);
		});
		HomeActivity home = Shop.start();
		Events events = new Events();
		AutourIAP iap = new AutourIAP(AutourApp.getTourDownloader());
		iap.registerDelegate(events);
		iap.queryPrices();
		// With free_iap the tag is offered as a download, labelled "Download", instead of at a
		// price.
		assertEquals(AutourIAP.Status.DOWNLOADABLE, iap.statusForTag("tour_harbour"));
		assertEquals("Download", iap.priceForTag("tour_harbour"));

		// No disk space has been freed, so the space check fails first. Its message asks for every
		// file including the 10-byte one, HARBOUR_BYTES + 10, formatted by LoaderMediator.
		iap.initiatePurchase(home, "tour_harbour");
		await(() -> !events.log.isEmpty());
		assertEquals(Arrays.asList("error tour_harbour: There is not enough free space for this download. It needs "
				+ LoaderMediator.formatDownloadSize("%s", HARBOUR_BYTES + 10) + "."), events.log);

		events.log.clear();
		// With space freed, the download runs but fails on the missing file.
		Shop.freeDisk();
		iap.queryPrices();
		iap.initiatePurchase(home, "tour_harbour");
		await(() -> !events.log.isEmpty());
		assertEquals(Arrays.asList("error tour_harbour: The download failed. Please try again."), events.log);
		// A failed download leaves the tag DOWNLOADABLE for another try and writes no file for the
		// missing one.
		assertEquals(AutourIAP.Status.DOWNLOADABLE, iap.statusForTag("tour_harbour"));
		assertFalse(Platform.getFile("audio/missing.wav").exists());
	}

	// PU3: whether a tour is for sale.
	@Test
	public void aTourIsForSaleUnlessItsTagsFreeIt() {
		Shop.start();
		Tour tour = new Tour();
		// Each row pairs tags with whether the tour needs purchase. tour_gardens alone is for
		// sale; free_iap_android or free_iap_google frees it, but free_iap_web does not. Another
		// product id, or no tags at all, is not for sale.
		for (String[] tagsAndForSale : new String[][] {
				{"product_id=tour_gardens", "true"},
				{"product_id=tour_gardens, free_iap_android", "false"},
				{"product_id=tour_gardens, free_iap_google", "false"},
				{"product_id=tour_gardens, free_iap_web", "true"},
				{"product_id=never_asked", "false"},
				{"", "false"}}) {
			tour.tags = tagsAndForSale[0];
			// The tags serve as the assertion message, so a failure names its row.
			assertEquals(tour.tags, Boolean.parseBoolean(tagsAndForSale[1]), TourData.isTourNeedPurchase(tour));
		}
		// Sold only as "unlock all", which is not offered with a single product.
		AMConfig.overrideProperty(AMConfig.UNLOCK_ALL_TOURS_ONLY, true);
		tour.tags = "product_id=tour_gardens";
		assertFalse(TourData.isTourNeedPurchase(tour));
	}

	// PU4: the web purchase page, through the payment site stand-in.
	@Test
	public void aTourBoughtOnThePaymentPageOpensAfterThePageCloses() throws Exception {
		// The provider a "web" build sets at start (AutourApp.onStart).
		InAppProduct.setStateProvider(new WebIAPState());
		// Started after the provider is set, so the first state query already goes through
		// WebIAPState.
		HomeActivity home = Shop.start();
		// Prices arrive off the main thread; the intro opens only once the garden product has one.
		await(() -> InAppProduct.fromID("tour_gardens").getPrice() != null);
		ActivityController<TourIntroActivity> intro = launch(TourIntroActivity.class, tapCard(home, GARDEN_CARD));
		assertEquals("Buy for €2.99", text(intro.get(), R.id.tour_intro_action));

		intro.get().findViewById(R.id.tour_intro_action).performClick();
		// The buy button opens InAppBrowser instead of a store flow.
		Intent page = shadowOf(intro.get()).getNextStartedActivity();
		assertEquals(InAppBrowser.class.getName(), page.getComponent().getClassName());
		// Paused as it would be under the browser, so resuming it later makes it check the state
		// again.
		intro.pause();
		ActivityController<InAppBrowser> browser = launch(InAppBrowser.class, page);
		assertEquals("Purchase", text(browser.get(), R.id.navbar_title));
		assertEquals(View.GONE, browser.get().findViewById(R.id.navbar_subtitle).getVisibility());
		WebView web = browser.get().findViewById(R.id.web_content);
		String url = shadowOf(web).getLastLoadedUrl();
		// The page URL carries the product and the device id.
		assertTrue(url, url.startsWith("http://127.0.0.1:8089/payment?product=tour_gardens&device="));

		// The visitor pays on the page; the site sends the page to /close.
		String close = pay(url);
		// /close is the address the browser watches for.
		assertEquals("/close", close);
		// Hands the close address to the WebView client as a navigation would; the browser then
		// finishes with RESULT_OK.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8089" + close);
		assertTrue(browser.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser.get()).getResultCode());
		browser.pause();
		// The browser pauses and the intro resumes, as when the visitor returns from the page.
		intro.resume();
		// The state is asked again, and the intro is made again once it says the tour is bought.
		await(() -> AutourApplication.getInstance().getForegroundActivity() != intro.get());
		Activity front = AutourApplication.getInstance().getForegroundActivity();
		assertTrue(String.valueOf(front), front instanceof TourIntroActivity);
		// The new intro offers to start the tour rather than buy it.
		assertEquals("Start the tour", text(front, R.id.tour_intro_action));
	}

	/** Loads the page as the WebView would and follows its pay link; returns where the site sends the page. */
	private static String pay(String pageUrl) throws Exception {
		String html;
		try (InputStream in = new URL(pageUrl).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The pay link is found by its id in the raw HTML; if it is missing, the test fails with
		// the page as its message.
		Matcher link = Pattern.compile("id=\"pay\" href=\"([^\"]*)\"").matcher(html);
		assertTrue(html, link.find());
		// The href is HTML-escaped, so &amp; becomes & before it is resolved against the page URL.
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(pageUrl), link.group(1).replace("&amp;", "&")).openConnection();
		// Redirects are not followed, so the 303 and its Location header stay readable.
		connection.setInstanceFollowRedirects(false);
		assertEquals(303, connection.getResponseCode());
		// Returns the Location as sent, for example "/close".
		return connection.getHeaderField("Location");
	}

	@Test
	public void unlockAllBoughtOnTheWebOpensEveryTourAndAnUnknownProductHasNoPage() throws Exception {
		Shop.harbourSoldAsATag("");
		InAppProduct.setStateProvider(new WebIAPState());
		HomeActivity home = Shop.start();
		// Built by hand with the device's real id, as the app builds it.
		String base = "http://127.0.0.1:8089/payment?device=" + Platform.getDeviceID() + "&product=";
		// An unknown product gets 404, so it has no payment page.
		assertEquals(404, ((HttpURLConnection) new URL(base + "tour_nothing").openConnection()).getResponseCode());
		pay(base + AMInAppProduct.unlockAllProductID);
		// Paying leaves the running process unchanged: tour 200 still needs purchase.
		assertTrue(TourData.isTourNeedPurchase(Datastore.getTour(200)));

		// After a restart with the web provider set again, hasUnlockAll turns true and the garden
		// card opens the tour itself, skipping the intro.
		Shop.newProcess();
		InAppProduct.setStateProvider(new WebIAPState());
		home = Shop.start();
		await(AMInAppProduct::hasUnlockAll);
		Intent garden = tapCard(home, GARDEN_CARD);
		assertEquals(TourActivity.class.getName(), garden.getComponent().getClassName());
	}

	// PU5: manage downloads, from the home menu.
	@Test
	public void manageDownloadsFetchesTheHarbourTourAndDeletesIt() throws Exception {
		HomeActivity home = Shop.start();
		home.findViewById(R.id.menuBtn).performClick();
		home.findViewById(R.id.manageDownloads).performClick();
		// Follows to the manage downloads screen the menu item started.
		Activity manage = Host.follow(home);
		ListView list = manage.findViewById(R.id.manage_tours_list);
		// Only the harbour tour is listed, showing its full size before download.
		assertEquals(1, list.getChildCount());
		assertEquals("Harbour Tour", text(list.getChildAt(0), R.id.manage_tour_title));
		assertEquals(LoaderMediator.formatDownloadSize("%s", HARBOUR_BYTES), text(list.getChildAt(0), R.id.manage_tour_state));
		assertEquals("Download", text(list.getChildAt(0), R.id.manage_tour_action));

		list.getChildAt(0).findViewById(R.id.manage_tour_action).performClick();
		// The download runs in the background; the row's state reads "Downloaded" when it ends.
		await(() -> "Downloaded".equals(text(list.getChildAt(0), R.id.manage_tour_state)));
		assertEquals("Downloaded", text(list.getChildAt(0), R.id.manage_tour_state));
		assertTrue(Datastore.getFile(1042).exists());

		assertEquals("Delete", text(list.getChildAt(0), R.id.manage_tour_action));
		// The same button now deletes; the row returns to "Download" and the file is removed.
		list.getChildAt(0).findViewById(R.id.manage_tour_action).performClick();
		await(() -> "Download".equals(text(list.getChildAt(0), R.id.manage_tour_action)));
		assertEquals("Download", text(list.getChildAt(0), R.id.manage_tour_action));
		assertFalse(Datastore.getFile(1042).exists());
	}

	@Test
	public void aDownloadFromTheIntroThatMissesAFileOffersARetry() throws Exception {
		JobsBase.editRecords(all -> {
			// Adds the 10-byte missing file to record 390, so the download must fail on it.
			JobsBase.record(all, 390).withArray("files").add(1099);
			all.addObject().put("type", "file").put("uid", 1099).put("name", "audio/missing.wav").put("size", 10);
		});
		// Card 3 opens the harbour intro, whose button shows the total size including the missing
		// file.
		TourIntroActivity intro = intro(Shop.start(), 3);
		String download = "Download (" + LoaderMediator.formatDownloadSize("%s", HARBOUR_BYTES + 10) + ")";
		assertEquals(download, text(intro, R.id.tour_intro_action));

		intro.findViewById(R.id.tour_intro_action).performClick();
		// The status line appears once the download has failed.
		await(() -> intro.findViewById(R.id.tour_intro_status).getVisibility() == View.VISIBLE);
		assertEquals("The download failed. Please try again.", text(intro, R.id.tour_intro_status));
		// After the failure the button offers only what is still missing: the 10-byte file.
		assertEquals("Download (" + LoaderMediator.formatDownloadSize("%s", 10) + ")", text(intro, R.id.tour_intro_action));
	}
}
