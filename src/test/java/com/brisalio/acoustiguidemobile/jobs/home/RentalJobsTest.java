/*
 * Runs the rental jobs on a device whose rental settings file is written before each test, on top
 * of JobsBase's fresh process. Host starts the app and follows what it opens. The tests cover the
 * splash shown once per visitor and the cases that skip it, the long-press reset that ends the app
 * and leaves a restart alarm, the restart that wipes the last visitor's data, and the rental
 * menu's dividers. newProcess is called again mid-test to play the new process the alarm starts.
 */
package com.brisalio.acoustiguidemobile.jobs.home;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.RentalActivity;
import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rental jobs (RA1-RA3) on the sample pack's rental device, android-rental-01 (rental, cache_all).
 */
public class RentalJobsTest extends JobsBase {
	@Before
	public void onTheRentalDevice() throws Exception {
		rentalDevice();
	}

	/**
	 * Starts the app (the splash on this device), taps the splash image and returns what the tap
	 * opened, for tests that need home without checking the splash.
	 */
	private static HomeActivity pastTheSplash() {
		Activity splash = Host.start();
		tap(splash, R.id.rental_image);
		return (HomeActivity) Host.follow(splash);
	}

	// RA1
	@Test
	public void aRentalDeviceShowsTheSplashOnceThenHome() {
		Activity splash = Host.start();
		assertTrue(splash instanceof RentalActivity);
		// The splash receives its image as a path in an extra; only the file name ending is
		// checked.
		assertTrue(splash.getIntent().getStringExtra("EXTRA_IMAGE_PATH").endsWith("rental_header.png"));

		tap(splash, R.id.rental_image);
		assertTrue(splash.isFinishing());
		assertTrue(Host.follow(splash) instanceof HomeActivity);
		// A second start in the same process skips the splash because it has been shown.
		assertTrue(Host.start() instanceof HomeActivity);
	}

	@Test
	public void withoutCacheAllOrAHeaderImageTheSplashIsSkipped() throws Exception {
		// Record 4's tags lose cache_all: home opens directly and the splash is not marked shown.
		editRecords(all -> record(all, 4).put("tags", "rental"));
		assertTrue(Host.start() instanceof HomeActivity);
		assertFalse(RentalActivity.hasShownRentalSplash());

		// With cache_all restored but record 1080 removed from the pack, the start again goes
		// straight home.
		editRecords(all -> {
			record(all, 4).put("tags", "rental, cache_all");
			remove(all, 1080L);
		});
		assertTrue(Host.start() instanceof HomeActivity);
	}

	// RA2
	@Test
	public void aLongPressOnTheMenuButtonResetsTheDeviceForTheNextVisitor() throws Exception {
		// Granted up front so the wayfinding request answered below succeeds.
		grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		HomeActivity home = pastTheSplash();
		// The wayfinding permissions asked for at start are granted: anti-theft runs.
		home.onRequestPermissionsResult(33882, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(location).getLocationUpdateListeners().contains(AntiTheftManager.get()));
		ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		// Lock task mode is entered so the reset can be seen leaving it.
		home.startLockTask();
		assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());

		// performLongClick returns true only when a listener handled the press. The negative
		// answer leaves everything as it was, the splash flag included.
		assertTrue(home.findViewById(R.id.menuBtn).performLongClick());
		answer(home, com.brisalio.autour.R.id.alert_dialog_button_negative);
		assertTrue(RentalActivity.hasShownRentalSplash());

		// This time the reset is confirmed; it queues its exit task on the main looper.
		home.findViewById(R.id.menuBtn).performLongClick();
		answer(home, com.brisalio.autour.R.id.alert_dialog_button_positive);
		// Half a second on, the alarm is set and the process ends: that task is taken off the queue.
		assertEquals(500, cancelExit());
		assertFalse(RentalActivity.hasShownRentalSplash());
		assertFalse(shadowOf(location).getLocationUpdateListeners().contains(AntiTheftManager.get()));
		assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());
		// FLAG_NO_CREATE returns the existing PendingIntent for request code 1 and an Autour
		// intent, or null if the reset set none. Its saved intent is what the alarm will launch.
		PendingIntent alarm = PendingIntent.getActivity(app(), 1, new Intent(app(), Autour.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		Intent restart = shadowOf(alarm).getSavedIntent();
		assertTrue(restart.getBooleanExtra(AutourApp.IS_RESTART, false));
		assertTrue(restart.getBooleanExtra("com.brisalio.autour.RESTART_APP", false));

		// The alarm starts the app in a new process: the next visitor gets the splash.
		newProcess();
		// The rebuilt process, launched with the saved restart intent, must open the splash again.
		assertTrue(Host.follow(Host.launch(restart)) instanceof RentalActivity);
	}

	/** Takes the app's own task (the alarm and exit) off the main queue; how long it had to wait. */
	private static long cancelExit() {
		// Walks the main queue's private list of messages (mMessages, then next) by reflection,
		// which reaches delayed messages that idle() would leave alone.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
			// Takes the first Runnable whose class name begins with AutourApp's name followed by
			// $$.
			if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(AutourApp.class.getName() + "$$")) {
				// The wait left is the scheduled uptime minus now: posted with a 500 ms delay and
				// read at once, it gives 500.
				long delay = m.getWhen() - SystemClock.uptimeMillis();
				// Removing the task keeps it from running inside the test process.
				m.getTarget().removeCallbacks(m.getCallback());
				return delay;
			}
		}
		// With no such task queued, the queue is reset and -1 is returned, which fails the 500
		// check.
		shadowOf(Looper.getMainLooper().getQueue()).reset();
		return -1;
	}

	private static void answer(HomeActivity home, int button) {
		View sheet = sheet(home);
		// Confirms that the sheet is the reset dialog before pressing; any other sheet fails
		// through text()'s AssertionError.
		text(sheet, app().getString(R.string.RENTAL_RESET_DIALOG_TITLE));
		sheet.findViewById(button).performClick();
	}

	// RA3
	@Test
	public void theRestartAfterAResetClearsThePreviousVisitorsData() throws Exception {
		// Loads the pack and stores a favourite, a visited stop and a large font size, as a
		// visitor would.
		Datastore.load(app());
		Favorites.toggleFavorite(Datastore.getStopById(101));
		TourData.setStopVisitState(102L, 100L);
		HomeActivity.setFontSize(app(), AMConfig.FontSizes.LARGE);

		// A start that is not a restart keeps them.
		assertTrue(Host.start() instanceof RentalActivity);
		assertEquals(1, Favorites.getFavorites().size());
		assertTrue(TourData.wasStopVisited(102L));

		// The splash flag is cleared so that this start can open the splash again.
		RentalActivity.resetRentalSplash();
		// IS_RESTART marks the launch as the restart the alarm makes; only then are favourites,
		// visit state and font size cleared.
		Activity front = Host.follow(Host.launch(new Intent(app(), Autour.class).putExtra(AutourApp.IS_RESTART, true)));
		assertTrue(front instanceof RentalActivity);
		assertEquals(0, Favorites.getFavorites().size());
		assertFalse(TourData.wasStopVisited(102L));
		// The font size is back to "small" in the "app" preferences file.
		assertEquals("small", app().getSharedPreferences("app", 0).getString("font_size", null));
	}

	/** The admin entry has a divider of its own, shown when the text size entry follows it. */
	@Test
	public void theRentalMenuSeparatesTheAdminEntryFromTheTextSize() {
		HomeActivity home = pastTheSplash();
		// Opens the menu. The admin entry and its own divider show, while the text size divider is
		// gone, so only one divider separates the two.
		tap(home, R.id.menuBtn);

		assertTrue(home.findViewById(R.id.adminOptions).isShown());
		assertTrue(home.findViewById(R.id.adminOptionsDivider).isShown());
		assertTrue(home.findViewById(R.id.textSize).isShown());
		assertEquals(View.GONE, home.findViewById(R.id.textSizeDivider).getVisibility());
	}
}
