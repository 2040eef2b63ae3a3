/*
 * Drives a guided stop's player through Robolectric and checks what playback does when the app is
 * left and when a timed schedule has been started. Both tests reach the stop screen by tapping
 * through from the home screen. The notification check reads the shadow NotificationManager only
 * after pending main-looper work has run. Every test ends by leaving the app through Visitor, so
 * screens and player state do not carry into the next test.
 */
package com.brisalio.acoustiguidemobile.jobs.media;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.component.AudioController;
import com.brisalio.component.BackgroundMediaHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NB1: leaving the app while a stop plays puts its controls in a notification, gone on return.
 * AV4 (timer side): a stop on the home menu's timed schedule starts where the schedule has got to.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioJobTest {

	/**
	 * Runs after every test, whether it passed or failed, so whatever the test left open is shut
	 * before the next one starts.
	 */
	@After
	public void leave() {
		Visitor.leave();
	}

	@Test
	public void leavingTheAppWhileAStopPlaysShowsItsControlsInANotification() {
		Activity stop = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Cathedral");
		// Nothing plays yet: leaving shows nothing.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(stop);
		// Play has not been pressed yet, so pausing the screen must post no notification and null
		// is expected here.
		assertNull(notification());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(stop);

		// Pressing play first is what makes the pause that follows post the controls.
		stop.findViewById(R.id.player_playpause).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(stop);
		Notification shown = notification();
		// The notification's channel, title, text and first action are all checked; the text only
		// has to end with the stop's title, so anything before it is allowed.
		assertEquals("1028309", shown.getChannelId());
		assertEquals(stop.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("Cathedral"));
		// The first action's pending intent, read back through its shadow, must carry the audio
		// service's pause action.
		assertEquals("com.brisalio.component.AudioService.ACTION_PAUSE", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());

		// Resuming removes the notification but must not stop the audio.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(stop);
		assertNull(notification());
		assertTrue(AudioController.get().isPlaying());
	}

	@Test
	public void aScheduledStopStartsWhereTheScheduleHasGot() throws Exception {
		// Adds a file record with uid 990 whose JSON schedules stop 101 at offset 0, with an
		// English title and message; the "Start the show" menu entry tapped below comes from that
		// title.
		Pack.file(990, "assets/json/timed_stops.json", "{\"stops\": [{\"stop_id\": 101, \"start\": 0}],"
				+ " \"i18n\": {\"en\": {\"title\": \"Start the show\", \"message\": \"The show starts now.\"}}}");
		Activity home = Visitor.start();
		Visitor.tap(home, "Menu");
		Visitor.tap(home, "Start the show");
		// The confirmation appears as a DialogFragment tagged bottom_sheet_dialog, and its
		// positive button starts the schedule.
		DialogFragment sheet = (DialogFragment) ((AppCompatActivity) home).getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog");
		sheet.getView().findViewById(com.brisalio.autour.R.id.alert_dialog_button_positive).performClick();
		// A real 1.5 s wait: since stop 101 starts at 0 in the schedule, its audio should then
		// open at least 1500 ms in, which the last assertion checks.
		Thread.sleep(1500);

		Activity stop = Visitor.tap(Visitor.tap(home, "Old Town Walk"), "Cathedral");
		stop.findViewById(R.id.player_playpause).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(AudioController.get().isPlaying());
		// The position doubles as the failure message, so a failing run shows how far in playback
		// began.
		assertTrue(String.valueOf(AudioController.get().getCurrentPosition()), AudioController.get().getCurrentPosition() >= 1500);
	}

	/**
	 * Runs pending main-looper work first so that a notification posted or cancelled by the last
	 * lifecycle call is in place, then looks it up by BackgroundMediaHandler's class name as tag
	 * and id 0; null means none is showing.
	 */
	private static Notification notification() {
		ShadowLooper.idleMainLooper();
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(BackgroundMediaHandler.class.getName(), 0);
	}
}
