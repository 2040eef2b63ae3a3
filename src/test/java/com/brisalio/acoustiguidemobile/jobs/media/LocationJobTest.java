/*
 * Feeds GPS fixes to the shadow LocationManager and checks what the Old Town walk's tour screen
 * does with them. It covers distances in the sorted stop list, popups for nearby stops, a settings
 * request when location is off, direct opening in launch mode, and the popup's audio player. fix()
 * posts a fix and runs main-looper work, while popups() and rows() read the screen back. Provider
 * settings and the debug location are static, so they must be restored after each test.
 */
package com.brisalio.acoustiguidemobile.jobs.media;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.component.AudioController;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ML3, ML4, AV5, ML6 on the Old Town walk: GPS fixes (from the device's location manager) give the
 * stops' distances and pop up the stops the visitor comes near, whose audio plays in the popup.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobTest {
	/**
	 * Latitude then longitude, the order fix() reads them in; a fix here is close enough to the
	 * Cathedral stop to pop it up.
	 */
	private static final double[] CATHEDRAL = {41.3841, 2.1760};
	/**
	 * A fix here puts the visitor at the Fountain, which then lists at 0 metres.
	 */
	private static final double[] FOUNTAIN = {41.3855, 2.1735};

	/**
	 * Grants fine and coarse location to the app before each test, because every test here relies
	 * on fixes reaching the tour screen.
	 */
	@Before
	public void allowLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void leave() {
		// The device's location settings outlive the test (as the static fix centre does).
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		GeoUtil.DEBUG_LOCATION = null;
		// Also names stop_trigger_type, the guide property that one test overrides.
		Visitor.leave("stop_trigger_type");
	}

	@Test
	public void gpsFixesSortTheWalkByDistance() throws Exception {
		Activity tour = Visitor.tap(Visitor.start(), "Old Town Walk");
		Visitor.tap(tour, R.id.sort_button);
		Visitor.tap(tour, R.id.sort_by_distance_button);

		// The fix arrives after sorting by distance was chosen, so the list has to re-sort when it
		// comes.
		fix(FOUNTAIN);

		// Only rows with a shown distance are listed, in screen order: 0 in metres, larger
		// distances in kilometres with two decimals.
		assertEquals(Arrays.asList("Fountain 0 metres", "Cathedral 0.27 kilometres", "City Hall 0.34 kilometres", "Market 0.57 kilometres"), rows(tour));
	}

	@Test
	public void withLocationOffTheVisitorIsAskedToTurnItOn() {
		ShadowLocationManager device = shadowOf(locationManager());
		// With both providers off, location is fully off, and the tour screen opens the location
		// settings screen for a result as soon as it starts.
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity tour = Visitor.tap(Visitor.start(), "Old Town Walk");
		Intent ask = shadowOf(tour).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ask.getAction());

		// While location is still off, a fix at the Cathedral pops nothing up.
		fix(CATHEDRAL);
		assertTrue(popups(tour).isEmpty());

		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is turned on and the settings screen returns RESULT_OK; only after that does the
		// next fix give one popup.
		shadowOf(tour).receiveResult(ask, Activity.RESULT_OK, null);
		fix(CATHEDRAL);
		assertEquals(1, popups(tour).size());
	}

	@Test
	public void comingNearAStopPopsItUpOnce() {
		Activity tour = Visitor.tap(Visitor.start(), "Old Town Walk");
		fix(CATHEDRAL);
		// A fix at the Cathedral gives exactly one popup, first in the list, with its distance in
		// metres to one decimal.
		View popup = popups(tour).get(0);
		assertEquals("Cathedral", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
		assertEquals("11.1m", ((TextView) popup.findViewById(R.id.popup_distance)).getText().toString());

		// Tapping the popup's title opens the stop screen; a second fix at the same place then
		// gives no popup, so a stop pops up only once.
		assertTrue(Visitor.tap(tour, popup.findViewById(R.id.popup_title)) instanceof StopActivity);
		fix(CATHEDRAL);
		assertTrue(popups(tour).isEmpty());
	}

	@Test
	public void whenTheGuideSaysLaunchANearStopOpensAtOnceAndOnce() {
		// In launch mode a nearby stop opens straight away instead of showing a popup.
		AMConfig.overrideProperty("stop_trigger_type", "launch");
		Activity tour = Visitor.tap(Visitor.start(), "Old Town Walk");
		fix(CATHEDRAL);
		Intent opened = shadowOf(tour).getNextStartedActivity();
		assertEquals(StopActivity.class.getName(), opened.getComponent().getClassName());
		// The stop screen gets id 101 in the StopId long extra; 0 is the fallback used if the
		// extra is absent.
		assertEquals(101L, opened.getLongExtra("StopId", 0));
		assertTrue(popups(tour).isEmpty());

		fix(CATHEDRAL);
		// A second fix at the same place opens nothing more, so there is no next started activity.
		assertNull(shadowOf(tour).getNextStartedActivity());
	}

	@Test
	public void aPopupPlaysItsStopsAudioAndResumesWhereItWas() throws Exception {
		Activity tour = Visitor.tap(Visitor.start(), "Old Town Walk");
		fix(CATHEDRAL);
		View play = popups(tour).get(0).findViewById(R.id.popup_action);
		play.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(AudioController.get().isPlaying());
		// The popup loads the Cathedral's audio, tone_a.wav, into the shared controller.
		assertEquals(Platform.getFile("audio/tone_a.wav"), AudioController.get().loadedFile());
		// Five seconds of play pass; the second click then pauses, and the play view is no longer
		// selected while paused.
		Visitor.wait(5);
		Visitor.tick();
		play.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(AudioController.get().isPlaying());
		assertFalse(play.isSelected());

		// Another stop's media takes the player; back on the walk, the popup's audio comes back where it was.
		Activity fountain = Visitor.tap(tour, "Fountain");
		// Opening the Fountain leaves the controller with nothing loaded.
		assertFalse(AudioController.get().isLoaded());
		Visitor.back(fountain, tour);
		// The same popup view is clicked again after coming back, so the popup kept its view
		// through the trip to the other stop.
		play.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(AudioController.get().isPlaying());
		assertTrue(play.isSelected());
		// Playback resumes close to where it was paused, within 300 ms of 5000.
		assertEquals(5000, AudioController.get().getCurrentPosition(), 300);
	}

	@Test
	public void aDevicesGpsCentreStandsForTheVisitor() throws Exception {
		// Record 3 gets a gps_center tag at the Fountain's coordinates, written as latitude x
		// longitude, before the app starts.
		Pack.tags(3, "gps_center=41.3855x2.1735");
		Activity tour = Visitor.tap(Visitor.start(), "Old Town Walk");
		Visitor.tap(tour, R.id.sort_button);
		Visitor.tap(tour, R.id.sort_by_distance_button);
		// Before any device fix, the list already measures from that centre, so the Fountain comes
		// first at 0 metres.
		assertEquals("Fountain 0 metres", rows(tour).get(0));

		fix(CATHEDRAL);
		// A device fix at the Cathedral still pops up the Fountain, so the tagged centre takes
		// precedence over the device's fix.
		assertEquals("Fountain", ((TextView) popups(tour).get(0).findViewById(R.id.popup_title)).getText().toString());
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device's GPS gives this fix. */
	static void fix(double[] at) {
		// Each fix carries a 5 m accuracy and the current time along with its coordinates.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(at[0]);
		location.setLongitude(at[1]);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		// Runs the main looper so listeners have handled the fix before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns the children of the location alerts list in order; the list is empty when no popup
	 * is showing.
	 */
	private static List<View> popups(Activity tour) {
		ViewGroup list = tour.findViewById(R.id.location_alerts_list);
		List<View> popups = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) popups.add(list.getChildAt(i));
		return popups;
	}

	/** The stop rows of the list, each as its title and distance. */
	private static List<String> rows(Activity tour) throws InterruptedException {
		// Runs due work first so that the list reflects the last fix or sort before it is read.
		Visitor.tick();
		// The rows sit in the first child of the stop scroller inside the stop list view.
		ViewGroup rows = (ViewGroup) ((ViewGroup) tour.findViewById(R.id.stop_list_view).findViewById(R.id.stop_scroller)).getChildAt(0);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView distance = rows.getChildAt(i).findViewById(R.id.stop_item_distance);
			// Rows whose distance view is not visible are skipped, so only stops with a shown
			// distance appear.
			if (distance.getVisibility() == View.VISIBLE) {
				texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.stop_item_title)).getText() + " " + distance.getText());
			}
		}
		return texts;
	}
}
