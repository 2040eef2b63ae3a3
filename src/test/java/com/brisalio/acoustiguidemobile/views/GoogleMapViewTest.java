/*
 * Builds a GoogleMapView for tour 100 on a bare activity and reads its pins' icon bitmaps to check
 * their colours. A LocationPopupManager decides which stops are triggered. setUp takes the
 * GoogleMap from the view's MapView child, and the tests use map at once, so they rely on that
 * callback having run during setup. Pins are looked up by title and sampled at fixed pixels below
 * the icon's centre.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The online map's pins: paler once their stop is visited, rimmed once it is triggered by the
 * user's position; and taps on a pin or a cluster reach their handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapViewTest {

	private Activity activity;
	private Tour oldTown;
	private LocationPopupManager triggers;
	private GoogleMapView view;
	private GoogleMap map;

	@Before
	public void showOldTown() throws Exception {
		Datastore.load(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		oldTown = Datastore.getTour(100);
		triggers = new LocationPopupManager(new LocationAlertsView(activity, null), oldTown, new HashMap<>());
		view = new GoogleMapView(activity, oldTown.uid, new ImageView(activity), triggers, null);
		// Only a MapView child hands out the map; other children are skipped.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i) instanceof com.google.android.gms.maps.MapView) {
				((com.google.android.gms.maps.MapView) view.getChildAt(i)).getMapAsync(m -> map = m);
			}
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPinIsPalerOnceVisitedAndRimmedOnceTriggered() {
		// At the highest zoom each stop gets its own pin; at the lowest they merge into one
		// cluster, as the second test shows.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.3850, 2.1740), map.getMaxZoomLevel()));
		int tourColor = TourData.tourColorByTour(oldTown);
		int frontColor = activity.getResources().getColor(R.color.map_pin_front_triggered);

		assertEquals(tourColor, fill(pin("Cathedral")));

		// Stop 101 is the Cathedral, and onVisitedChanged redraws the pins from the new visit
		// state.
		TourData.setStopVisitState(101L, oldTown.uid);
		view.onVisitedChanged();
		// Each channel is moved halfway toward white: a channel of 0x40 becomes (64 + 255) / 2 =
		// 159.
		assertEquals(Color.rgb((Color.red(tourColor) + 255) / 2, (Color.green(tourColor) + 255) / 2, (Color.blue(tourColor) + 255) / 2), fill(pin("Cathedral")));

		// A position close to the Cathedral triggers it but not the Market, so only the
		// Cathedral's rim takes the triggered colour while the Market's keeps the tour colour.
		triggers.setLocation(new GeoUtil.Coordinate(41.3840, 2.1760), null);
		assertEquals(frontColor, rim(pin("Cathedral")));
		assertEquals(tourColor, rim(pin("Market")));
	}

	@Test
	public void tapsOnAPinAndOnAClusterReachTheirHandlers() {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.3850, 2.1740), map.getMaxZoomLevel()));
		Marker cathedral = pin("Cathedral");
		map.performMarkerClick(cathedral);
		assertTrue(cathedral.isInfoWindowShown());
		assertNotNull(map.getInfoWindowView());

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.3850, 2.1740), map.getMinZoomLevel()));
		// At minimum zoom all pins collapse into a single cluster marker, and tapping that marker
		// sets the cluster flag.
		assertEquals(1, map.getMarkers().size());
		map.performMarkerClick(map.getMarkers().get(0));
		assertTrue(view.getIsClusterClicked());
	}

	private Marker pin(String title) {
		for (Marker marker : map.getMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		// Fails the test with the missing title instead of returning null.
		throw new AssertionError("no pin " + title);
	}

	/**
	 * A pixel of the disc, below the code written on it.
	 */
	private static int fill(Marker marker) {
		// With integer maths, a 64-pixel icon gives c = 32 and a sampled y of 32 + 160 / 8 = 52.
		Bitmap icon = marker.getIconBitmap();
		int c = icon.getWidth() / 2;
		return icon.getPixel(c, c + c * 5 / 8);
	}

	/**
	 * A pixel where a triggered pin's rim is.
	 */
	private static int rim(Marker marker) {
		// For a 64-pixel icon the sample is at y = 32 + 96 / 4 = 56, lower than the fill sample at
		// 52.
		Bitmap icon = marker.getIconBitmap();
		int c = icon.getWidth() / 2;
		return icon.getPixel(c, c + c * 3 / 4);
	}
}
