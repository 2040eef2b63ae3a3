/*
 * These tests cover the home screen, each starting the app from the sample pack, some after
 * changing its records or config. JobsBase supplies the fixture: config overrides, record edits,
 * file replacement, and lookups of views and launched intents. Cards are read from the spinner's
 * content descriptions and menu state from the menu layout's visibility. The menu icon is checked
 * through the drawable resource it was created from. Tests that restart within one method reuse
 * the same edited records, so the order of edits and starts matters.
 */
package com.brisalio.acoustiguidemobile.jobs.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.AboutActivity;
import com.brisalio.acoustiguidemobile.activity.AppInfoActivity;
import com.brisalio.acoustiguidemobile.activity.AMExoPlayerActivity;
import com.brisalio.acoustiguidemobile.activity.DeveloperActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.activity.KeypadActivity;
import com.brisalio.acoustiguidemobile.activity.MLKitQRCodeActivity;
import com.brisalio.acoustiguidemobile.activity.ManageToursActivity;
import com.brisalio.acoustiguidemobile.activity.MapActivity;
import com.brisalio.acoustiguidemobile.activity.RegisterActivity;
import com.brisalio.acoustiguidemobile.activity.ScrapbookActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.activity.TourIntroActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.host.Host;
import com.brisalio.widget.InfiniteSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's jobs (SH5-SH14), each from the app's start with the sample pack.
 */
public class HomeJobsTest extends JobsBase {
	private static HomeActivity start() {
		return (HomeActivity) Host.start();
	}

	/**
	 * A card with no description shows up as the string "null" through String.valueOf, which is
	 * how the ad card appears in the lists below.
	 */
	private static List<String> cards(HomeActivity home) {
		InfiniteSpinner spinner = home.findViewById(R.id.spinner);
		List<String> cards = new ArrayList<>();
		for (int i = 0; i < home.getSpinnerItemCount(spinner); i++) {
			cards.add(String.valueOf(home.getSpinnerItemContentDescription(spinner, i)));
		}
		return cards;
	}

	private static boolean menuIsOpen(Activity home) {
		return home.findViewById(R.id.menu_layout).getVisibility() == View.VISIBLE;
	}

	private static int menuIcon(Activity home) {
		// Compares resource ids rather than bitmaps, so the checks hold whatever the theme's
		// drawables look like.
		return shadowOf(((ImageView) home.findViewById(R.id.menuBtn)).getDrawable()).getCreatedFromResId();
	}

	// SH5
	@Test
	public void homeShowsTheToursAsCardsWithTheAdAtItsIndexAndADotPerCard() throws InterruptedException {
		HomeActivity home = start();

		// Six cards: four tours, the ad at index 1 and the About card last.
		assertEquals(Arrays.asList("Old Town Walk", "null", "Garden Quiz", "Harbour Tour", "Museum Beacons", "About this guide"), cards(home));
		text(home, "Café on the square");
		ViewGroup pager = home.findViewById(R.id.pager);
		// The pager holds one dot per card, six in all.
		assertEquals(6, pager.getChildCount());
		assertEquals(View.GONE, home.findViewById(R.id.scroller).getVisibility());
		// The card in sight loads its image.
		ViewGroup spinner = home.findViewById(R.id.spinner);
		boolean loaded = false;
		// Polls up to 100 times with a 20 ms sleep, about 2 s in all, because the card image
		// arrives off the main thread; idle() runs what the loader posted.
		for (int i = 0; i < 100 && !loaded; i++) {
			Thread.sleep(20);
			idle();
			for (int card = 0; card < spinner.getChildCount(); card++) {
				ImageView image = spinner.getChildAt(card).findViewById(R.id.tour_card_image);
				loaded |= image != null && image.getDrawable() != null;
			}
		}
		assertTrue(loaded);
	}

	@Test
	public void noCardConfigShowsAListAndWithoutHomeJsonEachTourGetsACard() throws Exception {
		// With no cards, the spinner and pager are hidden and the scrolling list shows instead.
		override(AMConfig.TOUR_CARD_TYPE, AMConfig.TOUR_CARD_TYPE_NO_CARD);
		HomeActivity home = start();
		assertEquals(View.GONE, home.findViewById(R.id.spinner).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.pager).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.scroller).getVisibility());
		assertTrue(text(home, "Garden Quiz").isShown());
		// The list behind the open menu is out of reach of accessibility, as the cards would be.
		View list = home.findViewById(R.id.scroller);
		// Opening the menu hides the list from accessibility, and closing it puts the list back to
		// auto.
		tap(home, R.id.menuBtn);
		assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, list.getImportantForAccessibility());
		tap(home, R.id.menuBtn);
		assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, list.getImportantForAccessibility());

		cleanUp();
		// Without home.json the About card is gone, leaving five cards, one per tour plus the ad.
		editRecords(all -> remove(all, "assets/json/home.json"));
		home = start();
		assertEquals(Arrays.asList("Old Town Walk", "null", "Garden Quiz", "Harbour Tour", "Museum Beacons"), cards(home));
	}

	// SH6
	@Test
	public void tappingATourCardOpensTheTour() {
		HomeActivity home = start();
		text(home, "Old Town Walk").performClick();

		Intent tour = started(home, TourActivity.class);
		assertEquals(100L, tour.getLongExtra("tourid", 0));
	}

	@Test
	public void aTourToDownloadOpensItsIntroAndTheDownloadedTourOpensAfterIt() throws Exception {
		HomeActivity home = start();
		// Item 3 is tour 300, which is not downloaded yet, so its intro opens for a result.
		home.getSpinnerItemView(home.findViewById(R.id.spinner), 3).performClick();
		ShadowActivity.IntentForResult intro = forResult(home);
		assertEquals(TourIntroActivity.class.getName(), intro.intent.getComponent().getClassName());
		assertEquals(300L, intro.intent.getLongExtra("tourid", 0));

		// A DOWNLOAD_RESULT of 0 starts nothing, while 1 opens the tour from the returned tourid.
		shadowOf(home).receiveResult(intro.intent, Activity.RESULT_OK, new Intent().putExtra("DOWNLOAD_RESULT", 0).putExtra("tourid", 300L));
		assertNull(next(home));
		shadowOf(home).receiveResult(intro.intent, Activity.RESULT_OK, new Intent().putExtra("DOWNLOAD_RESULT", 1).putExtra("tourid", 300L));
		Intent tour = started(home, TourActivity.class);
		assertEquals(300L, tour.getLongExtra("tourid", 0));
	}

	@Test
	public void aTourThatContinuesFromItsLastStopOpensThatStopOrItsFirst() throws Exception {
		// Only record 100 gets the continue-from-last-stop behaviour.
		editRecords(all -> record(all, 100).put("tags", "ordinal=1, quick_navigation=bottom, quick_navigation_behaviour=continue_from_last_stop"));
		HomeActivity home = start();
		text(home, "Old Town Walk").performClick();
		Intent stop = started(home, StopActivity.class);
		// With nothing visited yet, the tour opens at its first stop, 101.
		assertEquals(101L, stop.getLongExtra("StopId", 0));

		// Marks stop 102 as visited in tour 100, so the next open resumes there.
		TourData.setStopVisitState(102L, 100L);
		text(home, "Old Town Walk").performClick();
		assertEquals(102L, next(home).getLongExtra("StopId", 0));
	}

	// SH7
	@Test
	public void theMenuButtonOpensAndClosesTheMenu() {
		HomeActivity home = start();
		assertEquals(R.drawable.theme_menu, menuIcon(home));

		tap(home, R.id.menuBtn);
		assertTrue(menuIsOpen(home));
		assertEquals(R.drawable.theme_close, menuIcon(home));
		assertTrue(text(home, "Welcome video").isShown());
		// The header buttons are hidden while the menu is open.
		assertFalse(home.findViewById(R.id.navigationBtn0).isShown());

		tap(home, R.id.menuBtn);
		// Two seconds let the closing run to the end before visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(menuIsOpen(home));
		assertEquals(R.drawable.theme_menu, menuIcon(home));
		assertTrue(home.findViewById(R.id.navigationBtn0).isShown());
		assertNull(next(home));
	}

	/** Only the built-in entries above the menu.json rows: Manage downloads, then none at all. */
	@Test
	public void aMenuOfOnlyManageDownloadsOpensAndAnEmptyOneOpensAbout() throws Exception {
		// Turning off About, the text sizes and wayfinding, and emptying menu.json, leaves Manage
		// downloads as the only entry. The single language drops the language entry.
		override(AMConfig.ABOUT_THIS_APP_ENABLED, false);
		override(AMConfig.TEXT_SIZE_MEDIUM_ENABLED, false);
		override(AMConfig.TEXT_SIZE_LARGE_ENABLED, false);
		putFile("assets/json/menu.json", "{'items': []}", 1002);
		editRecords(all -> {
			record(all, 2).putArray("languages").add("en");
			remove(all, "assets/json/wayfinding-config.json");
		});
		HomeActivity home = start();
		assertEquals(R.drawable.theme_menu, menuIcon(home));
		tap(home, R.id.menuBtn);
		assertTrue(menuIsOpen(home));
		assertTrue(text(home, "Manage downloads").isShown());
		assertNull(next(home));

		editRecords(all -> {
			// Iterates backwards, so removing an element never skips the one after it.
			for (int i = all.size() - 1; i >= 0; i--) if ("bundle".equals(all.get(i).path("type").asText())) all.remove(i);
		});
		home = start();
		// With an empty menu, the button shows the info icon, and a tap opens About without
		// opening the menu.
		assertEquals(R.drawable.theme_info, menuIcon(home));
		tap(home, R.id.menuBtn);
		assertFalse(menuIsOpen(home));
		started(home, AboutActivity.class);
	}

	// SH8
	@Test
	public void theMenuRowsOfMenuJsonOpenAPageAVideoAndAWebStop() {
		HomeActivity home = start();
		tap(home, R.id.menuBtn);

		menuRow(home, "About this guide").performClick();
		Intent page = started(home, HtmlActivity.class);
		assertEquals("html/about.html", page.getStringExtra(HtmlActivity.EXTRA_LOADURL));
		assertEquals("About this guide", page.getStringExtra(HtmlActivity.EXTRA_TITLE));

		menuRow(home, "Welcome video").performClick();
		Intent video = started(home, AMExoPlayerActivity.class);
		assertTrue(video.getStringExtra("Uri").endsWith("video__fountain.mp4"));

		menuRow(home, "Market website").performClick();
		Intent web = started(home, InAppBrowser.class);
		assertEquals("https://example.org/market", web.getStringExtra(InAppBrowser.EXTRA_LOADURL));
		assertEquals(104L, web.getLongExtra("StopId", 0));
	}

	@Test
	public void aMenuActionIsTheLanguagesOwnFirstAndOnlyPagesAndWebStopsOpenFromTheMenu() throws Exception {
		// Only the last item has no English entry, and the count below expects four rows, so that
		// item gets no row.
		putFile("assets/json/menu.json", "{'items': ["
				+ "{'action': 'x-autour://stop/101', 'i18n': {'en': {'label': 'Audio stop'}}},"
				+ "{'action': 'x-autour://stop/abc', 'i18n': {'en': {'label': 'Bad stop'}}},"
				+ "{'action': 'x-autour://nothing/here', 'i18n': {'en': {'label': 'Unknown'}}},"
				+ "{'action': 'x-autour://stop/103', 'i18n': {'en': {'label': 'Web', 'action': 'https://example.org/en'}}},"
				+ "{'action': 'https://example.org', 'i18n': {'es': {'label': 'Solo'}}}]}", 1002);
		HomeActivity home = start();
		tap(home, R.id.menuBtn);

		assertEquals(4, ((ViewGroup) home.findViewById(R.id.menu_list)).getChildCount());
		for (String inert : new String[] {"Audio stop", "Bad stop", "Unknown"}) {
			// Rows with an audio stop, an unparsable stop id or an unknown action show up but have
			// no click listener.
			assertFalse(inert, menuRow(home, inert).hasOnClickListeners());
		}
		menuRow(home, "Web").performClick();
		Intent web = started(home, InAppBrowser.class);
		// The language's own action takes precedence over the item's stop action.
		assertEquals("https://example.org/en", web.getStringExtra(InAppBrowser.EXTRA_LOADURL));
	}

	// SH10
	@Test
	public void theMenuEntriesOpenManageDownloadsRegisterAndAbout() {
		override(AMConfig.REGISTER_ENABLED, true);
		HomeActivity home = start();
		tap(home, R.id.menuBtn);

		tap(home, R.id.manageDownloads);
		started(home, ManageToursActivity.class);
		tap(home, R.id.Register);
		started(home, RegisterActivity.class);
		tap(home, R.id.About);
		started(home, AboutActivity.class);
	}

	@Test
	public void developerAndDevDevicesOpenTheDeveloperScreenAndAppInfo() throws Exception {
		// Record 3's dev_flag decides which developer entry the menu shows.
		editRecords(all -> record(all, 3).put("tags", "dev_flag=developer"));
		HomeActivity home = start();
		assertEquals(View.GONE, home.findViewById(R.id.appInfo).getVisibility());
		tap(home, R.id.menuBtn);
		tap(home, R.id.Developer);
		ShadowActivity.IntentForResult developer = forResult(home);
		assertEquals(DeveloperActivity.class.getName(), developer.intent.getComponent().getClassName());
		assertEquals(90, developer.requestCode);

		// Result code 3 makes home finish and start a new HomeActivity.
		shadowOf(home).receiveResult(developer.intent, 3, null);
		assertTrue(home.isFinishing());
		started(home, HomeActivity.class);

		editRecords(all -> record(all, 3).put("tags", "dev_flag=dev"));
		home = start();
		// A dev device hides the Developer entry and shows App info instead.
		assertEquals(View.GONE, home.findViewById(R.id.Developer).getVisibility());
		tap(home, R.id.menuBtn);
		tap(home, R.id.appInfo);
		started(home, AppInfoActivity.class);
	}

	// SH11
	@Test
	public void theLanguageEntryReloadsTheGuideInTheChosenLanguage() {
		HomeActivity home = start();
		tap(home, R.id.menuBtn);
		tap(home, R.id.changeLanguage);
		text(sheet(home), "Español").performClick();

		// Choosing Spanish replaces home with a new instance, whose first card is in Spanish.
		Activity front = Host.follow(home);
		assertTrue(front instanceof HomeActivity);
		assertNotSame(home, front);
		assertEquals("Paseo por el casco antiguo", cards((HomeActivity) front).get(0));
	}

	// SH12
	@Test
	public void theTextSizeEntryEnlargesTheTextAndKeepsTheMenuOpen() {
		HomeActivity home = start();
		tap(home, R.id.menuBtn);
		assertEquals(AMConfig.FontSizes.SMALL, home.getFontSize());

		tap(home, R.id.medium_text_size_button);
		assertEquals(AMConfig.FontSizes.MEDIUM, home.getFontSize());
		// The choice is saved under font_size in the "app" preferences, and the configuration's
		// font scale becomes 1.125.
		assertEquals("medium", home.getSharedPreferences("app", 0).getString("font_size", null));
		assertEquals(1.125f, home.getResources().getConfiguration().fontScale, 0.001f);
		// The menu stays open after the size change.
		assertTrue(menuIsOpen(home));
	}

	@Test
	public void aDefaultTextSizeOfNoKnownNameStartsSmall() {
		// An unknown size name falls back to SMALL.
		override(AMConfig.DEFAULT_TEXT_SIZE, "huge");
		assertEquals(AMConfig.FontSizes.SMALL, start().getFontSize());
	}

	@Test
	public void textSizesCycleThroughTheEnabledOnesOnly() {
		override(AMConfig.TEXT_SIZE_MEDIUM_ENABLED, false);
		HomeActivity home = start();
		tap(home, R.id.menuBtn);
		assertEquals(View.GONE, home.findViewById(R.id.medium_text_size_button).getVisibility());

		List<AMConfig.FontSizes> sizes = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// With medium turned off, repeated taps on the large button give LARGE, SMALL, LARGE.
			tap(home, R.id.large_text_size_button);
			sizes.add(home.getFontSize());
		}
		assertEquals(Arrays.asList(AMConfig.FontSizes.LARGE, AMConfig.FontSizes.SMALL, AMConfig.FontSizes.LARGE), sizes);
	}

	// SH13
	@Test
	public void theHeaderButtonsOpenKeypadQrReaderAndScrapbook() {
		camera();
		HomeActivity home = start();
		List<Object> tags = new ArrayList<>();
		for (int id : new int[] {R.id.navigationBtn0, R.id.navigationBtn1, R.id.navigationBtn2, R.id.navigationBtn3}) {
			// Hidden buttons are recorded as null, so the list shows both each tag and its
			// position.
			tags.add(home.findViewById(id).isShown() ? home.findViewById(id).getTag() : null);
		}
		assertEquals(Arrays.asList("keypad", "camera", "scrapbook", null), tags);

		tap(home, R.id.navigationBtn0);
		ShadowActivity.IntentForResult keypad = forResult(home);
		assertEquals(KeypadActivity.class.getName(), keypad.intent.getComponent().getClassName());
		// The keypad and scrapbook open for results with request codes 2 and 10, while the QR
		// reader opens as a plain start.
		assertEquals(2, keypad.requestCode);
		tap(home, R.id.navigationBtn1);
		started(home, MLKitQRCodeActivity.class);
		tap(home, R.id.navigationBtn2);
		ShadowActivity.IntentForResult scrapbook = forResult(home);
		assertEquals(ScrapbookActivity.class.getName(), scrapbook.intent.getComponent().getClassName());
		assertEquals(10, scrapbook.requestCode);
	}

	@Test
	public void theHeaderMapButtonShowsWhenToursHaveNoMapOfTheirOwn() {
		// With both tour and online maps turned off, the header's second slot becomes the map
		// button.
		override(AMConfig.TOUR_MAP_ENABLED, false);
		override(AMConfig.ONLINE_MAP_ENABLED, false);
		HomeActivity home = start();
		View map = home.findViewById(R.id.navigationBtn1);
		assertEquals("map", map.getTag());
		assertTrue(map.isShown());
		map.performClick();
		started(home, MapActivity.class);
	}

	// SH14
	@Test
	public void aReloadedApplicationRecordRebuildsTheHeaderButtons() throws Exception {
		camera();
		HomeActivity home = start();
		assertEquals(View.VISIBLE, home.findViewById(R.id.cameraButtonWrapper).getVisibility());

		// Reloading with record 1's tags set to just "ads" rebuilds the header, and the camera and
		// scrapbook buttons disappear without a restart.
		editRecords(all -> record(all, 1).put("tags", "ads"));
		LoaderMediator.get().load(home);

		assertEquals(View.GONE, home.findViewById(R.id.cameraButtonWrapper).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.navigationBtn2).getVisibility());
	}
}
