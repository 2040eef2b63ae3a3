/*
 * Builds LocationPopupViews on stops from the shipped pack and checks the text updateDistance puts
 * in the popup_distance view. On a GPS tour the value is in kilometres: it is shown with two
 * decimals, or as metres with one decimal below a kilometre. Double.MAX_VALUE hides the view, and
 * on the beacon tour the value is shown as metres just as given.
 */
package com.brisalio.acoustiguidemobile.views;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.db.Datastore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The distance a stop's popup shows: short kilometres or metres, nothing when unknown, and metres
 * from a beacon on a beacon tour.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPopupViewTest {

	private Application app;

	@Before
	public void loadShippedPack() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Datastore.load(app);
	}

	@Test
	public void aGpsDistanceIsShownInKilometresOrMetresAndHiddenWhenUnknown() {
		LocationPopupView popup = new LocationPopupView(app, Datastore.getTour(100), Datastore.getStopById(101));
		TextView distance = (TextView) popup.findViewById(R.id.popup_distance);

		// 1.236 km rounds to "1.24km", and 0.1234 km becomes 123.4 metres.
		popup.updateDistance(1.236);
		assertEquals("1.24km", distance.getText().toString());
		popup.updateDistance(0.1234);
		assertEquals("123.4m", distance.getText().toString());

		popup.updateDistance(Double.MAX_VALUE);
		assertEquals(View.GONE, distance.getVisibility());
	}

	@Test
	public void aBeaconDistanceIsInMetres() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		LocationPopupView popup = new LocationPopupView(app, Datastore.getTour(400), Datastore.getStopById(401));

		// On tour 400 the value is read as metres, so 2.5 shows as "2.5m" with no conversion.
		popup.updateDistance(2.5);

		assertEquals("2.5m", ((TextView) popup.findViewById(R.id.popup_distance)).getText().toString());
	}
}
