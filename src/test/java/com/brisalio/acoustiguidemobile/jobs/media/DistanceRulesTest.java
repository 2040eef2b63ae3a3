/*
 * Checks the trigger radius and the distance text that LocationPopupManager derives from the
 * loaded guide, first in metric and then after the guide's distance unit is switched to imperial.
 */
package com.brisalio.acoustiguidemobile.jobs.media;

import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.autour.db.Datastore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * ML4, ML6: the radius a stop triggers within and the distances shown, in the guide's unit.
 */
@RunWith(RobolectricTestRunner.class)
public class DistanceRulesTest {

	/**
	 * Clears the unit override after each test so that a later test starts in metric again.
	 */
	@After
	public void metric() {
		AMConfig.overrideProperty("distance_unit", null);
	}

	@Test
	public void aStopTriggersWithinTheGuidesRadiusOrItsOwnInTheGuidesUnit() throws Exception {
		// Tags stop 101 with its own radius before the datastore and the app config are loaded, so
		// both loads see the tag.
		Pack.tags(101, "gps_trigger_radius=20");
		Datastore.load(RuntimeEnvironment.getApplication());
		AMConfig.loadAppConfigFile();

		// Stop 102 has no radius tag and gets 50, the value that tour 100's guide gives.
		assertEquals(50, LocationPopupManager.getStopAutoTriggerRadius(Datastore.getTour(100), Datastore.getStopById(102)), 0);
		assertEquals(20, LocationPopupManager.getStopAutoTriggerRadius(Datastore.getTour(100), Datastore.getStopById(101)), 0);
		AMConfig.overrideProperty("distance_unit", "imperial");
		// In imperial the tag's 20 is read as feet and returned in metres: 20 × 0.3048 = 6.096.
		assertEquals(6.096, LocationPopupManager.getStopAutoTriggerRadius(Datastore.getTour(100), Datastore.getStopById(101)), 1e-9);
	}

	@Test
	public void imperialDistancesAreInMilesOrFeet() {
		AMConfig.overrideProperty("distance_unit", "imperial");

		// 1.0 is read as kilometres and shown as 0.62 miles; with the flag set, 0.1 km (100 m) is
		// shown as 328.1 ft, written without a space.
		assertEquals("0.62 mi", LocationPopupManager.formatStopDistance(1.0, false));
		assertEquals("328.1ft", LocationPopupManager.formatStopDistance(0.1, true));
	}
}
