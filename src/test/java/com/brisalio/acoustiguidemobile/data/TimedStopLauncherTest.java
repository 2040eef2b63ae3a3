/*
 * Registers a file record naming a schedule of two stops, writes that schedule, reloads the
 * launcher and checks sync offsets before and after launch.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.util.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimedStopLauncherTest {

	@Test
	public void aScheduledStopSyncsToTheTimeSinceItsStartOnceLaunched() throws Exception {
		// The record's name is the same path the schedule is written to next, so forceReload can
		// find the file through the record.
		TestRecords.load("{\"type\": \"file\", \"uid\": 900, \"name\": \"assets/json/timed_stops.json\"}");
		try (OutputStream out = Platform.openFileOutput("assets/json/timed_stops.json")) {
			out.write("{\"stops\": [{\"stop_id\": 101, \"start\": 0}, {\"stop_id\": 102, \"start\": 600}]}".getBytes(StandardCharsets.UTF_8));
		}
		TimedStopLauncher launcher = TimedStopLauncher.forceReload();
		assertTrue(launcher.enabled);
		// Before launch every stop answers -1.
		assertEquals(-1, launcher.requestSync(101));

		launcher.launch();
		Thread.sleep(50);
		// After a 50 ms sleep, stop 101, which starts at 0, is at least 50 into its time.
		assertTrue(launcher.requestSync(101) >= 50);
		// Not started yet, and not on the schedule.
		assertEquals(-1, launcher.requestSync(102));
		assertEquals(-1, launcher.requestSync(103));
	}
}
