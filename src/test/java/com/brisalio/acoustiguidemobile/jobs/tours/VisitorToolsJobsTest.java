/*
 * Checks the visitor tools end to end under Robolectric: search on the stop list, the favourites
 * list, the keypad, quizzes, and the camera with the scrapbook. Each test starts from the sample
 * pack through Host and is driven with the Visit helper. Several tests override AMConfig
 * properties, and leave() sets each of them back to null after every test so one test's setting
 * does not carry into the next.
 */
package com.brisalio.acoustiguidemobile.jobs.tours;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.CameraActivity;
import com.brisalio.acoustiguidemobile.activity.FavouritesActivity;
import com.brisalio.acoustiguidemobile.activity.KeypadActivity;
import com.brisalio.acoustiguidemobile.activity.QuizActivity;
import com.brisalio.acoustiguidemobile.activity.QuizQuestionDetailsActivity;
import com.brisalio.acoustiguidemobile.activity.ScrapbookActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.autour.db.Datastore;
import com.brisalio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search (SF1), the favourites list (SF3), the keypad (SF4), quizzes (QS1) and the camera with the
 * scrapbook (QS2), from the start with the sample pack.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorToolsJobsTest {

	@After
	public void leave() {
		Visit.config(AMConfig.SEARCH_ENABLED, null);
		Visit.config(AMConfig.SCRAPBOOK_ENABLED, null);
		Visit.config(AMConfig.FILTER_KEYPAD_RESULTS, null);
	}

	@Test
	public void aSearchWithoutMatchesSaysSoAndClearingItShowsAllAgain() { // SF1
		// AsyncTasks run inline. After each text change the main looper is idled, so the filtered
		// rows are in place before they are read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity tour = Visit.tour("Old Town Walk");
		TextView search = (TextView) tour.findViewById(R.id.stop_list_view).findViewById(R.id.search_bar_text);

		// Matching ignores case: the lower-case café finds Café on the square.
		search.setText("café");
		ShadowLooper.idleMainLooper();
		assertEquals(Collections.singletonList("Café on the square"), Visit.rows(tour, R.id.stop_list_view));
		search.setText("zebra");
		ShadowLooper.idleMainLooper();
		assertEquals(Collections.emptyList(), Visit.rows(tour, R.id.stop_list_view));
		assertEquals("Sorry, no results", Visit.text(tour, R.id.search_overlay_title));
		assertTrue(tour.findViewById(R.id.search_overlay_title).isShown());

		// Clearing the text brings back all five rows and hides the no-results overlay.
		search.setText("");
		ShadowLooper.idleMainLooper();
		assertEquals(5, Visit.rows(tour, R.id.stop_list_view).size());
		assertFalse(tour.findViewById(R.id.search_container).findViewById(R.id.search_overlay_title).isShown());
	}

	@Test
	public void searchCanBeTurnedOff() { // SF1 rules
		// With search turned off, the bar is hidden and no overlay is put into the search
		// container.
		Visit.config(AMConfig.SEARCH_ENABLED, false);
		Activity tour = Visit.tour("Old Town Walk");
		assertFalse(tour.findViewById(R.id.stop_list_view).findViewById(R.id.stop_search_bar).isShown());
		assertEquals(0, ((android.view.ViewGroup) tour.findViewById(R.id.search_container)).getChildCount());
	}

	@Test
	public void theMenuListsTheFavouritesWhenThereIsNoScrapbook() { // SF3
		// Before any favourite exists, and with the scrapbook still on, the home screen's
		// Favourites entry is gone.
		assertEquals(android.view.View.GONE, Host.start().findViewById(R.id.Favourites).getVisibility());
		// Stop 102 becomes the only favourite. Home is started again so that its menu shows the
		// favourite with the scrapbook turned off.
		Favorites.toggleFavorite(Datastore.getStopById(102));
		Visit.config(AMConfig.SCRAPBOOK_ENABLED, false);
		Activity home = Host.start();
		home.findViewById(R.id.menuBtn).performClick();
		Activity favourites = Visit.tap(home, "Favourites");
		assertTrue(favourites instanceof FavouritesActivity);

		ListView list = (ListView) favourites.findViewById(R.id.favourites_list);
		assertEquals(1, list.getCount());
		// performItemClick is given a row view built from the adapter for position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity fountain = Host.follow(favourites);
		assertTrue(fountain instanceof StopActivity);
		// The favourite opens inside its tour, 100, even though it was picked outside any tour.
		assertEquals(100, fountain.getIntent().getLongExtra("TourId", 0));
	}

	@Test
	public void aCodeTypedFromATourOpensItsStopInThatTour() { // SF4
		Activity tour = Visit.tour("Old Town Walk");
		Activity keypad = Visit.tap(tour, "Keypad");
		// A keypad opened from a tour is started for a result with request code 2 and is given the
		// tour's id.
		ShadowActivity.IntentForResult asked = shadowOf(tour).getNextStartedActivityForResult();
		assertEquals(2, asked.requestCode);
		assertEquals(100, keypad.getIntent().getLongExtra("tourid", 0));

		// Digits are pressed rather than tapped, since typing starts nothing to follow; Go then
		// opens the stop.
		Visit.press(keypad, "2");
		Activity stop = Visit.tap(keypad, "Go");
		assertEquals(102, stop.getIntent().getLongExtra("StopId", 0));
		assertEquals(100, stop.getIntent().getLongExtra("TourId", 0));
	}

	@Test
	public void codesAreCutToTheirLengthAndCanBeKeptToTheTour() { // SF4 rules
		// FILTER_KEYPAD_RESULTS keeps codes to the tour passed as tourid.
		Visit.config(AMConfig.FILTER_KEYPAD_RESULTS, true);
		Intent fromOldTown = new Intent(RuntimeEnvironment.getApplication(), KeypadActivity.class).putExtra("tourid", 100L);
		Host.start();
		Activity keypad = Robolectric.buildActivity(KeypadActivity.class, fromOldTown).setup().get();
		// The code holds at most three digits, so the fourth press, 7, is dropped and the field
		// reads 104.
		for (String digit : new String[]{"1", "0", "4", "7"}) Visit.press(keypad, digit);
		assertEquals("104", Visit.text(keypad, R.id.keypad_code));

		// The Rose Garden (code 5) is on another tour.
		for (int i = 0; i < 3; i++) Visit.press(keypad, "Del");
		// Three Dels empty the field before 5 is typed. Go then shows the keypad message, and the
		// keypad stays open.
		Visit.press(keypad, "5");
		Visit.press(keypad, "Go");
		assertTrue(keypad.findViewById(R.id.keypad_message).isShown());
		assertFalse(keypad.isFinishing());
	}

	@Test
	public void aQuizIsAnsweredQuestionByQuestionAndScored() { // QS1
		Activity home = Host.start();
		Activity keypad = Visit.tap(home, "Keypad");
		Visit.press(keypad, "6");
		Visit.press(keypad, "Go");
		// The intent that the keypad started for code 6 is built into a controller, so the quiz
		// can be paused and resumed later.
		ActivityController<QuizActivity> quiz = Robolectric.buildActivity(QuizActivity.class, shadowOf(keypad).getNextStartedActivity()).setup();
		assertEquals("Garden quiz", Visit.text(quiz.get(), R.id.quiz_title));
		assertEquals("Score: 0 of 2", Visit.text(quiz.get(), R.id.quiz_score));

		ListView questions = (ListView) quiz.get().findViewById(R.id.quiz_questions);
		// A null view is enough for the list's click to open the first question.
		questions.performItemClick(null, 0, 0);
		Activity first = Host.follow(quiz.get());
		Visit.press(first, "Many");
		assertEquals("Right!", Visit.text(first, R.id.question_result));
		assertEquals("Roses of every colour grow here.", Visit.text(first, R.id.question_explanation));
		// The Next button is found by its own label, so the test does not depend on its wording.
		// Following it opens the second question and finishes the first.
		Activity second = Visit.tap(first, Visit.text(first, R.id.question_next));
		assertTrue(first.isFinishing());
		Visit.press(second, "The tulip");
		assertEquals("Not quite.", Visit.text(second, R.id.question_result));

		// Pausing and resuming redraws the score and the question list from the answers given: one
		// right out of two, with the second marked wrong.
		quiz.pause().resume();
		assertEquals("Score: 1 of 2", Visit.text(quiz.get(), R.id.quiz_score));
		assertEquals("2. Which flower gives the garden its name? (wrong)", questions.getAdapter().getItem(1));
	}

	@Test
	public void aQuestionStopStandsAlone() { // QS1 rules
		Host.start();
		// A keypad started with no tour id opens code 7's question on its own.
		Activity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
		Visit.press(keypad, "7");
		Activity question = Visit.tap(keypad, "Go");
		assertTrue(question instanceof QuizQuestionDetailsActivity);
		assertEquals("Which flower gives the garden its name?", Visit.text(question, R.id.question_text));

		Visit.press(question, "The rose");
		// After the answer, Next finishes the question and starts nothing, because no quiz follows
		// it.
		Visit.press(question, Visit.text(question, R.id.question_next));
		assertTrue(question.isFinishing());
		assertEquals(null, shadowOf(question).getNextStartedActivity());
	}

	@Test
	public void aPhotoTakenWithAStickerGoesToTheScrapbook() { // QS2
		// The package manager is made to report a camera so that the home screen's camera button
		// opens the camera screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		// The count is taken first, so the check does not rely on the scrapbook starting empty.
		int before = AMScrapbook.currentScrapbook().getPhotos().size();
		Activity home = Host.start();
		home.findViewById(R.id.cameraButton).performClick();
		Activity camera = Host.follow(home);
		assertTrue(camera instanceof CameraActivity);
		Visit.takePhoto(camera);
		// Save becomes enabled only once a photo has been returned.
		assertTrue(camera.findViewById(R.id.camera_save).isEnabled());
		Visit.press(camera, "Heart");
		Visit.press(camera, "Save");
		assertEquals("Saved to your scrapbook.", Visit.text(camera, R.id.camera_message));
		// Taken from home, the photo is shared without a stop.
		Visit.press(camera, "Share");
		// trim removes the whitespace left after My photo at, where no stop name follows.
		assertEquals("My photo at", Visit.shared(camera).trim());

		Activity scrapbook = Visit.tap(home, "Scrapbook");
		assertTrue(scrapbook instanceof ScrapbookActivity);
		assertEquals(before + 1, ((GridView) scrapbook.findViewById(R.id.scrapbook_photos)).getCount());
	}

	@Test
	public void theCameraOffersTheConfiguredOptionsAndClosesWhenNoPhotoIsTaken() { // QS2 rules
		Host.start();
		// The camera is granted before the activity exists, so it asks the camera app for a photo
		// straight after setup.
		Visit.grant(Manifest.permission.CAMERA);
		Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		android.view.ViewGroup stickers = (android.view.ViewGroup) camera.findViewById(R.id.camera_stickers);
		String[] labels = new String[stickers.getChildCount()];
		// The sticker choices are read from their content descriptions, in layout order.
		for (int i = 0; i < labels.length; i++) labels[i] = stickers.getChildAt(i).getContentDescription().toString();
		assertEquals(Arrays.asList("None", "Happy", "Thumbsup", "Heart", "Glasses"), Arrays.asList(labels));

		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		// A cancelled capture closes the camera screen.
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertTrue(camera.isFinishing());
	}
}
