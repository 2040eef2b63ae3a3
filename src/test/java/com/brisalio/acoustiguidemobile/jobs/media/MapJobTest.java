/*
 * Checks the Old Town walk's map screens: the online map with its markers and find-me button, the
 * offline site map with its pins and GPS icon, and the map opened from a stop screen. map(),
 * marker(), pins() and texts() all find their views by walking the view tree with find(). Location
 * permissions are granted before each test, and the online_map_enabled override is named when
 * leaving.
 */
package com.brisalio.acoustiguidemobile.jobs.media;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.MapActivity;
import com.brisalio.acoustiguidemobile.activity.OnlineMapActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.MapPinView;
import com.brisalio.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ML2, ML1, ML5: the Old Town walk's stops on its map (the online map on the maps stand-in, or
 * the site map when the guide's maps are offline), a stop opened from its pin, the visitor found
 * on the map, and a stop shown on the map from its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {

	@Before
	public void allowLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void leave() {
		Visitor.leave("online_map_enabled");
	}

	@Test
	public void aStopOpensFromItsPinOnTheOnlineMap() {
		Activity tour = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Map");
		GoogleMap map = map(tour);
		Marker cathedral = marker(map, "Cathedral");

		// A marker click shows the marker's info window, whose text must include the title;
		// clicking that window opens the stop.
		map.performMarkerClick(cathedral);
		assertTrue(texts(map.getInfoWindowView()).contains("Cathedral"));
		map.performInfoWindowClick(cathedral);

		// Host.follow takes the screen that the info-window click started from the tour screen.
		Activity stop = Host.follow(tour);
		assertTrue(stop instanceof StopActivity);
		assertEquals(101L, stop.getIntent().getLongExtra("StopId", 0));
	}

	@Test
	public void findMeCentresTheOnlineMapOnTheVisitor() {
		Activity tour = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Map");
		// Uses LocationJobTest's fix at the Fountain's coordinates; find-me must then move the
		// camera there to within 1e-6 degrees.
		LocationJobTest.fix(new double[] {41.3855, 2.1735});

		Visitor.tap(tour, R.id.google_map_find_me);

		LatLng target = map(tour).getCameraPosition().target;
		assertEquals(41.3855, target.latitude, 1e-6);
		assertEquals(2.1735, target.longitude, 1e-6);
	}

	@Test
	public void offlineAStopOpensFromItsPinOnTheSiteMap() {
		// Turns the online map off, so the Map tab opens the site map for the walk instead.
		AMConfig.overrideProperty("online_map_enabled", false);
		Activity tour = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Map");
		assertTrue(Visitor.text(tour, R.id.current_map_title).endsWith("Old Town"));
		// The first logged event must be Map_Viewed-Started for map 10.
		assertTrue(Visitor.events().get(0).startsWith("Event Map_Viewed-Started {Map_ID=10,"));

		// On this GPS map, the visitor's position shows once a fix falls on it.
		LocationJobTest.fix(new double[] {41.3841, 2.1760});
		// The GPS icon becomes visible once the Cathedral fix lands on this map.
		assertEquals(View.VISIBLE, tour.findViewById(R.id.gps_icon).getVisibility());

		// A pin of several stops zooms in on them; a stop's pin shows its bubble, which opens it.
		for (int i = 0; Visitor.find(tour.findViewById(R.id.map), "Cathedral") == null; i++) {
			List<MapPinView> pins = pins(tour.findViewById(R.id.map));
			pins.get(i % pins.size()).performClick();
		}
		// Tapping the bubble's text opens stop 101.
		Activity stop = Visitor.tap(tour, "Cathedral");
		assertTrue(stop instanceof StopActivity);
		assertEquals(101L, stop.getIntent().getLongExtra("StopId", 0));
	}

	@Test
	public void aStopIsShownOnTheMapFromItsScreen() {
		Activity stop = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Cathedral");
		// From a stop screen, Map opens the online map while it is enabled, and marker() throws if
		// the Cathedral has no pin.
		Activity online = Visitor.tap(stop, "Map");
		assertTrue(online instanceof OnlineMapActivity);
		marker(map(online), "Cathedral");

		Visitor.back(online, stop);
		// The override is set before the second tap, so the next map opened is the site map.
		AMConfig.overrideProperty("online_map_enabled", false);
		Activity offline = Visitor.tap(stop, "Map");
		assertTrue(offline instanceof MapActivity);
		assertTrue(Visitor.text(offline, R.id.current_map_title).endsWith("Old Town"));
		assertTrue(pins(offline.findViewById(R.id.map)).size() > 0);
	}

	/**
	 * getMapAsync's callback writes into a one-element array, and map[0] is returned straight
	 * after the call. It therefore holds the map only if the callback ran during getMapAsync, and
	 * is null otherwise. Only the first MapView found in the window is used.
	 */
	static GoogleMap map(Activity screen) {
		GoogleMap[] map = new GoogleMap[1];
		find(screen.getWindow().getDecorView(), com.google.android.gms.maps.MapView.class).get(0).getMapAsync(m -> map[0] = m);
		return map[0];
	}

	/**
	 * Returns the first marker with exactly this title; otherwise it fails the test with an
	 * AssertionError that names the title.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (title.equals(marker.getTitle())) return marker;
		}
		throw new AssertionError("no pin " + title);
	}

	private static List<MapPinView> pins(View map) {
		return find(map, MapPinView.class);
	}

	/**
	 * Collects the text of every TextView under view, removing left-to-right and right-to-left
	 * marks so the texts compare as plain strings.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		for (TextView text : find(view, TextView.class)) texts.add(text.getText().toString().replaceAll("[\\u200e\\u200f]", ""));
		return texts;
	}

	/**
	 * Depth-first search that includes view itself and visits parents before their children; the
	 * cast is unchecked but guarded by isInstance.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) found.add((T) view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}
}
