/*
 * Drives the tour screen and the opening of stops end to end under Robolectric. Each test starts
 * the app on the sample pack through Host and acts as a visitor through the Visit helper. Most
 * tests open a tour from the home carousel, tap or read its views, and check the intents and
 * activities that follow; some load extra records first and call HomeActivity and TourData
 * directly. Some state outlives a single test: leave() ends any guided visit after each test, and
 * forgetVisits() wipes visit marks that earlier tests in the same process left behind. Screens
 * built through open() stay under the test's control, so a test can destroy and reopen them.
 */
package com.brisalio.acoustiguidemobile.jobs.tours;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.activity.LandscapeStopActivity;
import com.brisalio.acoustiguidemobile.activity.QuizActivity;
import com.brisalio.acoustiguidemobile.activity.QuizQuestionDetailsActivity;
import com.brisalio.acoustiguidemobile.activity.ScrapbookActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tour screen and the opening of stops (TS1-TS4, TS6-TS8), from the home carousel of the sample pack.
 */
@RunWith(RobolectricTestRunner.class)
public class TourJobsTest {
	/**
	 * The Old Town Walk's stops in the order its list and grid tabs show them before any sort or
	 * location is applied.
	 */
	private static final List<String> OLD_TOWN = Arrays.asList("Cathedral", "Fountain", "City Hall", "Market");

	/**
	 * EnhancedExperienceManager is a shared singleton. While a guided visit runs, other tours
	 * close at once, so one left running by aGuidedVisitKeepsTheVisitorToItsTour would break later
	 * tests.
	 */
	@After
	public void leave() {
		EnhancedExperienceManager.get().stopGuidedVisitor();
		EnhancedExperienceManager.get().clearTourActivityDelegate();
	}

	@Test
	public void aStopOpensOnTheScreenOfItsKind() { // TS1
		Activity tour = Visit.tour("Old Town Walk");

		// Each tap follows to whatever activity the tap started, so the type of the returned
		// activity shows which screen the stop's kind chose.
		Activity stop = Visit.tap(tour, "Cathedral");
		assertTrue(stop instanceof StopActivity);
		assertEquals(101, stop.getIntent().getLongExtra("StopId", 0));
		assertEquals(100, stop.getIntent().getLongExtra("TourId", 0));
		assertTrue(Visit.tap(tour, "City Hall") instanceof HtmlActivity);
		Activity link = Visit.tap(tour, "Market");
		assertTrue(link instanceof InAppBrowser);
		assertEquals("https://example.org/market", link.getIntent().getStringExtra(InAppBrowser.EXTRA_LOADURL));
	}

	@Test
	public void quizzesLandscapeToursAndMissingContentOpenTheirOwnWay() throws Exception { // TS1 rules
		// The records are single-quoted JSON. Tour 700's quick_navigation=landscape tag sends its
		// stops to the landscape screen when the tour id is passed, and stop 702 points at html id
		// 9999.
		Records.load(Records.PACK,
				"{'type': 'tour', 'uid': 700, 'tags': 'quick_navigation=landscape', 'stops': [701, 702], 'i18n': {'en': {'title': 'Wide'}}}",
				Records.stop(701, "Wide stop", ""),
				Records.stop(702, "Lost page", ", 'stop_type': 'html', 'html_id': 9999"),
				Records.stop(703, "Quiz", ", 'stop_type': 'quiz', 'quiz_id': 250"),
				Records.stop(704, "Question", ", 'stop_type': 'quiz_question', 'quiz_question_id': 261"));
		Activity context = Robolectric.setupActivity(Activity.class);

		assertEquals(LandscapeStopActivity.class.getName(), opened(context, 701, 700L).getComponent().getClassName());
		// The quiz stop is opened without a tour. It passes its quiz id as the quiz_id extra and
		// also records it as the current quiz. Opening the question stop next resets that to 0, so
		// these checks only hold in this order.
		Intent quiz = opened(context, 703, null);
		assertEquals(QuizActivity.class.getName(), quiz.getComponent().getClassName());
		assertEquals(250, quiz.getLongExtra("quiz_id", 0));
		assertEquals(250, TourData.getCurrentQuizId());
		Intent question = opened(context, 704, null);
		assertEquals(QuizQuestionDetailsActivity.class.getName(), question.getComponent().getClassName());
		assertEquals(261, question.getLongExtra("questionId", 0));
		assertEquals(0, TourData.getCurrentQuizId());
		// A page whose file is not in the pack opens nothing and is not marked visited.
		assertNull(opened(context, 702, 700L));
		assertFalse(TourData.wasStopVisited(702));
		// An unknown stop opens a stop screen that closes at once.
		Activity unknown = Host.launch(opened(context, 999, null));
		assertTrue(unknown instanceof StopActivity && unknown.isFinishing());
	}

	@Test
	public void theTourScreenShowsTheTourInItsColourWithItsTabs() { // TS2
		Activity tour = Visit.tour("Old Town Walk");

		assertEquals("Old Town Walk", Visit.text(tour, R.id.tour_title));
		// The title bar's background is a plain ColorDrawable in the tour's colour, with full
		// alpha.
		assertEquals(0xFF1E88E5, ((ColorDrawable) tour.findViewById(R.id.tour_title_layout).getBackground()).getColor());
		// Online, its map waits for the location permission, which the tour asks for.
		assertEquals(Arrays.asList("List", "Grid"), tabs(tour));
		assertEquals(OLD_TOWN, Visit.rows(tour, R.id.stop_list_view));
		// The request is recognised by its request code, the one PermissionUtil gives to
		// OnlineMapOrGPS.
		assertEquals(PermissionUtil.PermissionType.OnlineMapOrGPS.getCode(), shadowOf(tour).getLastRequestedPermission().requestCode);
	}

	@Test
	public void grantingThePermissionsReopensTheTourWithItsBeaconViews() { // TS2 rules
		Activity museum = Visit.tour("Museum Beacons");
		assertEquals(Arrays.asList("List", "Grid"), tabs(museum));
		// The request is kept so that its code and permission list can be echoed back as the
		// result.
		ShadowActivity.PermissionsRequest asked = shadowOf(museum).getLastRequestedPermission();
		assertEquals(PermissionUtil.PermissionType.NearMe.getCode(), asked.requestCode);

		// Refused: the screen stays as it is.
		museum.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1, -1});
		assertFalse(museum.isFinishing());
		// Visit.grant sets the permissions granted on the shadow application before the result
		// arrives, so that state matches the result array. A fresh int[3] is all zeros, which is
		// PERMISSION_GRANTED; the refused call used -1, PERMISSION_DENIED.
		Visit.grant(asked.requestedPermissions);
		museum.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);
		// After the grant this screen finishes. Host.follow picks up the tour screen started in
		// its place, whose second tab is now Near me instead of Grid.
		assertTrue(museum.isFinishing());
		assertEquals(Arrays.asList("List", "Near me"), tabs(Host.follow(museum)));
	}

	@Test
	public void aTabShowsItsViewAndIsShownAgainNextTime() { // TS3
		Activity home = Host.start();
		// open() hands back the TourActivity's controller, so the test can destroy the screen and
		// build a fresh one to see which tab it restores.
		ActivityController<TourActivity> first = open(home, "Old Town Walk");
		assertEquals(R.id.stop_list_view, shown(first.get()));

		Visit.tap(first.get(), "Grid");
		assertEquals(R.id.stop_salon_view, shown(first.get()));
		assertEquals(OLD_TOWN, Visit.rows(first.get(), R.id.stop_salon_view));
		// The first screen is fully destroyed before reopening, so the Grid tab can only come back
		// from what was saved, the SelectedTab key checked at the end.
		first.pause().stop().destroy();

		assertEquals(R.id.stop_salon_view, shown(open(home, "Old Town Walk").get()));
		// On a beacon tour the grid is its near-me tab, so the next tour, which has no near-me
		// button, shows its grid and saves that instead.
		Visit.grant(PermissionUtil.PermissionType.NearMe.getPermissions());
		ActivityController<TourActivity> museum = open(home, "Museum Beacons");
		assertEquals(R.id.stop_near_me_view, shown(museum.get()));
		museum.pause().stop().destroy();
		ActivityController<TourActivity> next = open(home, "Old Town Walk");
		assertEquals(R.id.stop_salon_view, shown(next.get()));
		// The tab is already in the default preferences once the screen is paused and stopped,
		// without being destroyed.
		next.pause().stop();
		assertEquals("GRID", PreferenceManager.getDefaultSharedPreferences(home).getString("SelectedTab", null));
	}

	@Test
	public void stopsSortByDistanceFromTheVisitor() { // TS4
		// Replacing the AsyncTask executor with Runnable::run runs each task's background work at
		// once on the calling thread instead of on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The permission is granted before the app starts, so the tour screen opens with location
		// already allowed.
		Visit.grant(PermissionUtil.PermissionType.OnlineMapOrGPS.getPermissions());
		Activity home = Host.start();
		ActivityController<TourActivity> tour = oldTownWalkAtTheMarket(home);

		Visit.tap(tour.get(), "Sort");
		Visit.tap(tour.get(), "By distance");
		// With the visitor standing at the market, the Market comes first and the other stops
		// follow in order of growing distance.
		assertEquals(Arrays.asList("Market", "City Hall", "Fountain", "Cathedral", "Café on the square"), Visit.rows(tour.get(), R.id.stop_list_view));
		// The first row's distance label is the Market's distance from the simulated point, with
		// one decimal and the word metres.
		assertEquals("13.9 metres", Visit.text(Visit.entries(tour.get(), R.id.stop_list_view).get(0), R.id.stop_item_distance));

		tour.pause().stop().destroy();
		// A new screen for the same tour lists the Market first again, so the chosen sort outlives
		// the screen that chose it.
		assertEquals("Market", Visit.rows(open(home, "Old Town Walk").get(), R.id.stop_list_view).get(0));
	}

	/** The Old Town Walk's screen, with the visitor standing at the market. */
	private static ActivityController<TourActivity> oldTownWalkAtTheMarket(Activity home) {
		ActivityController<TourActivity> tour = open(home, "Old Town Walk");
		Location atTheMarket = new Location(LocationManager.GPS_PROVIDER);
		atTheMarket.setLatitude(41.3884);
		atTheMarket.setLongitude(2.1681);
		// The shadow LocationManager delivers this fix to the registered location listeners.
		// Idling the main looper then runs whatever that delivery posted, before the tour is
		// handed back.
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(atTheMarket);
		ShadowLooper.idleMainLooper();
		return tour;
	}

	@Test
	public void theDistanceSortLeavesTheListItShowsToTheScreensThread() { // TS4 rules
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Visit.grant(PermissionUtil.PermissionType.OnlineMapOrGPS.getPermissions());
		Activity home = Host.start();
		ActivityController<TourActivity> tour = oldTownWalkAtTheMarket(home);

		// The sort's background part runs on a thread of its own while the screen shows the list.
		List<?> shown = ReflectionHelpers.getField(tour.get(), "stopDetailsList");
		List<Object> before = new ArrayList<>(shown);
		List<Object> whileInBackground = new ArrayList<>();
		// From here each task runs on a new thread that the executor waits for. The list's
		// contents are copied right after that work ends and before anything it posted to the main
		// looper has run.
		ShadowPausedAsyncTask.overrideExecutor(work -> {
			Thread background = new Thread(work);
			background.start();
			try {
				background.join();
			} catch (InterruptedException e) {
				// An interrupt while waiting fails the test rather than letting it go on with the
				// work unfinished.
				throw new IllegalStateException(e);
			}
			whileInBackground.addAll(shown);
		});
		Visit.tap(tour.get(), "Sort");
		Visit.tap(tour.get(), "By distance");
		// The background part leaves the shown list untouched. Only after the main looper applies
		// the result does the Market lead the rows.
		assertEquals(before, whileInBackground);
		assertEquals("Market", Visit.rows(tour.get(), R.id.stop_list_view).get(0));
	}

	@Test
	public void tourScreensLeaveNoRefreshThreadsBehind() { // TS5 rules
		// The NearMe permissions let Museum Beacons open with its beacon views each time.
		Visit.grant(PermissionUtil.PermissionType.NearMe.getPermissions());
		Activity home = Host.start();
		int before = refreshThreads();
		for (int i = 0; i < 3; i++) {
			open(home, "Museum Beacons").pause().stop().destroy();
		}
		// Three screens opened and destroyed may add at most one waiting scheduler thread between
		// them.
		assertTrue(refreshThreads() - before <= 1);
	}

	/**
	 * Counts live threads that have a frame inside ScheduledThreadPoolExecutor's delayed work
	 * queue, which is where a scheduled executor's worker waits for its next task. The break
	 * counts each thread only once.
	 */
	private static int refreshThreads() {
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue")) {
					count++;
					break;
				}
			}
		}
		return count;
	}

	@Test
	public void theHeaderButtonsOpenTheirScreensForThisTourAndBackCloses() { // TS6 (the keypad: SF4)
		Activity tour = Visit.tour("Old Town Walk");

		Activity scrapbook = Visit.tap(tour, "Scrapbook");
		assertTrue(scrapbook instanceof ScrapbookActivity);
		assertEquals(100, scrapbook.getIntent().getLongExtra("tourid", 0));
		assertEquals(10, shadowOf(tour).getNextStartedActivityForResult().requestCode);

		// Close finishes the tour screen itself rather than starting another one.
		Visit.tap(tour, "Close");
		assertTrue(tour.isFinishing());
	}

	@Test
	public void anOpenedStopIsMarkedVisitedInTheTourLists() { // TS7
		forgetVisits();
		Activity tour = Visit.tour("Old Town Walk");
		assertEquals(Arrays.asList(false, false, false, false), marks(tour));

		Visit.tap(tour, "Fountain");
		// Opening the stop marks it visited. The main looper is idled so that the list's refresh,
		// which is posted to it, runs before the marks are read again.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(false, true, false, false), marks(tour));
	}

	@Test
	public void visitsAreKeptPerLanguageAndTheLastOneCanReopenTheTour() throws Exception { // TS7 rules
		forgetVisits();
		// Tour 710 is linear and goes on from its last visited stop. It has both an English and a
		// Spanish title, so it is still found after the language switch.
		Records.load(Records.PACK,
				"{'type': 'tour', 'uid': 710, 'tags': 'linear, quick_navigation_behaviour=continue_from_last_stop', 'stops': [711, 712], 'i18n': {'en': {'title': 'Walk'}, 'es': {'title': 'Paseo'}}}",
				Records.stop(711, "First", ""), Records.stop(712, "Second", ""));
		Activity context = Robolectric.setupActivity(Activity.class);

		// Not yet visited: the tour goes on from its first stop.
		HomeActivity.goToTourActivity(context, 710);
		// With nothing visited, goToTourActivity starts an activity for the tour's first stop,
		// 711.
		assertEquals(711, shadowOf(context).getNextStartedActivity().getLongExtra("StopId", 0));
		// Marking 712 visited in tour 710 makes it the tour's last visited stop, so the next
		// opening jumps to it.
		TourData.setStopVisitState(712L, 710L);
		HomeActivity.goToTourActivity(context, 710);
		assertEquals(712, shadowOf(context).getNextStartedActivity().getLongExtra("StopId", 0));
		assertTrue(TourData.wasStopVisited(712));

		// Visits are kept per language, so after switching to Spanish neither the visit nor a last
		// visited stop is seen.
		Records.language("es");
		assertFalse(TourData.wasStopVisited(712));
		assertNull(TourData.getLastVisitedStopPerTour(Datastore.getTour(710)));
	}

	@Test
	public void aGuidedVisitKeepsTheVisitorToItsTour() { // TS8
		Activity home = Host.start();
		// Starting a guided visit for tour 100 from home starts that tour, and Host.follow picks
		// it up.
		EnhancedExperienceManager.get().startGuidedVisitor(home, 100);
		Activity guided = Host.follow(home);
		assertEquals(100, guided.getIntent().getLongExtra("tourid", 0));
		assertFalse(guided.isFinishing());

		// While the guided visit runs, opening any other tour gives a screen that finishes at
		// once.
		Activity other = Visit.tap(home, "Museum Beacons");
		assertTrue(other.isFinishing());

		// stopGuidedVisitor returns true here because a guided visit was running. After it stops,
		// the same tap opens a screen that stays.
		assertTrue(EnhancedExperienceManager.get().stopGuidedVisitor());
		assertFalse(Visit.tap(home, "Museum Beacons").isFinishing());
	}

	@Test
	public void tourTagsGiveColoursNavigationQuizzesAndBeacons() throws Exception { // TS11
		// Tags are comma-separated key=value pairs or bare words: ordinal sets the order, color a
		// six-digit hex colour, quick_navigation the navigation type, and linear is a flag. Tour
		// 750 has only a Spanish title, and beacon 761's uuid is not in UUID form.
		Records.load(Records.PACK,
				"{'type': 'tour', 'uid': 730, 'tags': 'ordinal=3, color=0xFF8800, quick_navigation=landscape_with_titles', 'stops': [731], 'items': [{'type': 'quiz', 'object_id': 250}], 'i18n': {'en': {'title': 'Three'}}}",
				"{'type': 'tour', 'uid': 740, 'tags': 'ordinal=1, color=nonsense, linear', 'stops': [731, 732], 'i18n': {'en': {'title': 'One'}}}",
				"{'type': 'tour', 'uid': 750, 'tags': 'ordinal=0', 'stops': [], 'i18n': {'es': {'title': 'Solo'}}}",
				Records.stop(731, "Shared", ""), Records.stop(732, "Own", ""),
				"{'type': 'am_quiz', 'uid': 250, 'questions': [], 'i18n': {'en': {'title': 'Q'}}}",
				"{'type': 'beacon', 'uid': 760, 'uuid': '8B0C6D1E-3F2A-4C5B-9E7D-1A2B3C4D5E6F', 'major': 1, 'minor': 1, 'refs': [732]}",
				"{'type': 'beacon', 'uid': 761, 'uuid': 'room-2', 'major': 1, 'minor': 2, 'refs': [732]}");
		com.brisalio.autour.db.Tour three = Datastore.getTour(730), one = Datastore.getTour(740);

		// The tag's six hex digits come back with full alpha added. An unreadable colour such as
		// nonsense falls back to opaque black.
		assertEquals(0xFFFF8800, TourData.tourColorByTour(three));
		assertEquals(0xFF000000, TourData.tourColorByTour(one));
		assertEquals(TourData.NavigationType.LANDSCAPE_WITH_TITLES, TourData.getQuickNavigationType(three));
		// A tour without a quick_navigation tag gets the BOTTOM type.
		assertEquals(TourData.NavigationType.BOTTOM, TourData.getQuickNavigationType(one));
		// A stop on two tours belongs to the one with the lowest ordinal, unless it is on the tour at hand.
		assertEquals(740, TourData.tourByStop(Datastore.getStopById(731)).uid);
		assertEquals(730, TourData.tourByStop(Datastore.getStopById(731), three).uid);
		// The first quiz id comes from tour 730's items, where the quiz item's object_id is 250.
		assertEquals(250, TourData.getFirstQuizId(730L));
		// Tours without the current language are left out.
		assertEquals(Arrays.asList(740L, 730L), Arrays.asList(TourData.sortedTours().get(0).uid, TourData.sortedTours().get(1).uid));
		assertEquals(2, TourData.sortedTours().size());
		// Only a beacon with a well-formed uuid is used.
		assertEquals(2, TourData.createStopToBeaconMap().get(Datastore.getStopById(732)).size());
		assertEquals(760, TourData.getBeacon(760).uid);
		assertNull(TourData.getBeacon(761));
		assertNull(TourData.getBeacon(762));
	}

	/**
	 * Has HomeActivity open the stop and returns the intent that this started, or null when
	 * nothing was started. A null tourId opens the stop outside any tour.
	 */
	private static Intent opened(Activity context, long stopId, Long tourId) {
		HomeActivity.goToStop(context, stopId, tourId);
		return shadowOf(context).getNextStartedActivity();
	}

	/** Opens a tour from its home card, keeping the screen's lifecycle in the test's hands. */
	static ActivityController<TourActivity> open(Activity home, String title) {
		// The card is found by its title and clicked. Home only records the intent, which is then
		// built into a TourActivity taken through setup, so it is created, started and resumed.
		Visit.find(home.getWindow().getDecorView(), title).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(TourActivity.class, intent).setup();
	}

	/**
	 * The labels of the footer tabs, in footer order, read from each button's text view.
	 */
	static List<String> tabs(Activity tour) {
		ViewGroup footer = (ViewGroup) tour.findViewById(R.id.tour_footer_container);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < footer.getChildCount(); i++) {
			labels.add(((TextView) footer.getChildAt(i).findViewById(R.id.tour_footer_button_text)).getText().toString());
		}
		return labels;
	}

	/**
	 * The id of the child that the tour_content ViewAnimator is currently displaying, which is the
	 * open tab's view.
	 */
	private static int shown(Activity tour) {
		return ((ViewAnimator) tour.findViewById(R.id.tour_content)).getCurrentView().getId();
	}

	/**
	 * One mark per row of the list tab. A mark is true only when the row's visited icon was
	 * created from R.drawable.viewed.
	 */
	private static List<Boolean> marks(Activity tour) {
		List<Boolean> marks = new ArrayList<>();
		for (View row : Visit.entries(tour, R.id.stop_list_view)) {
			marks.add(shadowOf(((ImageView) row.findViewById(R.id.stop_item_visited)).getDrawable()).getCreatedFromResId() == R.drawable.viewed);
		}
		return marks;
	}

	/**
	 * The visit marks live in preferences that TourData opens once per process; a test forgets those
	 * an earlier test of the same process left there.
	 */
	static void forgetVisits() {
		// The static field pref holds a Proxy, and its invocation handler keeps the
		// SharedPreferences behind it in the field val$prefs. commit() writes synchronously, so
		// the cleared marks are in place before the test goes on.
		Object prefs = ReflectionHelpers.getStaticField(TourData.class, "pref");
		SharedPreferences file = ReflectionHelpers.getField(Proxy.getInvocationHandler(prefs), "val$prefs");
		file.edit().clear().commit();
	}
}
