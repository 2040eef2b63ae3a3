/*
 * Robolectric tests of the beacon tour's Near me tab, with AltBeacon's own scanning and ranging
 * running against the shadow Bluetooth LE scanner. Before and after each test, freshLibrary drops
 * AltBeacon's process-wide manager and scan scheduler. Setup also turns Bluetooth LE on, grants
 * the Near me permissions and gives AltBeacon a distance calculator that needs no network. A test
 * opens the tour, and runScanJob starts the ScanJob AltBeacon scheduled and returns the scanner
 * callback. The test then feeds a parsed advertisement into that callback until the screen shows
 * its stop, while waitUntil advances the main looper as the scan threads run.
 */
package com.brisalio.acoustiguidemobile.jobs.tours;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.host.Host;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.altbeacon.beacon.service.ScanJob;
import org.altbeacon.beacon.service.ScanJobScheduler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Near me on the beacon tour (TS5; TS4's near-me filter): AltBeacon ranges for real in its scan job,
 * fed by the device's Bluetooth LE scanner (its shadow) with iBeacon advertisements.
 */
@RunWith(RobolectricTestRunner.class)
public class NearMeJobsTest {
	/** The sample pack's room 1 beacon (stop Gallery): uuid, major 1, minor 1, tx power -59. */
	private static final String ROOM_1 = "0201061AFF4C000215" + "8B0C6D1E3F2A4C5B9E7D1A2B3C4D5E6F" + "0001" + "0001" + "C5";

	/**
	 * The Application of the current test, read when the test instance is built.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by runScanJob and read by stopScanning. It is null when no scan job ran or when a test
	 * stopped the job itself.
	 */
	private ScanJob job;
	private JobParameters jobParameters;

	@Before
	public void aPhoneWithBluetoothLe() {
		// Reset first, so the BeaconManager configured at the end of setup is a new one made after
		// the feature, adapter and permission state below.
		freshLibrary();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Visit.grant(PermissionUtil.PermissionType.NearMe.getPermissions());
		// No network here: AltBeacon uses the distance model it ships, not one fetched from the web.
		BeaconManager.getInstanceForApplication(context).adjustSettings(new org.altbeacon.beacon.Settings.Builder()
				.setDistanceCalculatorFactory(c -> new ModelSpecificDistanceCalculator(c, null)).build());
	}

	@After
	public void stopScanning() {
		// The scan job is stopped before the library is dropped, so its scan does not continue
		// into the next test.
		if (job != null) job.onStopJob(jobParameters);
		freshLibrary();
	}

	/** AltBeacon keeps its manager and scan scheduler for the life of the process: each test is a new one. */
	private static void freshLibrary() {
		// BeaconManager's static instance field is reachable from a subclass, so FreshProcess
		// clears it directly. ScanJobScheduler's is cleared by reflection.
		FreshProcess.forgetManager();
		ReflectionHelpers.setStaticField(ScanJobScheduler.class, "sInstance", null);
	}

	private static final class FreshProcess extends BeaconManager {
		private FreshProcess() {
			// Never constructed: the class exists only to reach the static field.
			super(null);
		}

		static void forgetManager() {
			sInstance = null;
		}
	}

	@Test
	public void aBeaconInRangeBringsItsStopNearMeUntilItIsNoLongerHeard() throws Exception { // TS5
		Activity home = Host.start();
		ActivityController<TourActivity> museum = TourJobsTest.open(home, "Museum Beacons");
		Visit.tap(museum.get(), "Near me");
		// Before any beacon is heard, Near me lists only Café on the square.
		assertEquals(Collections.singletonList("Café on the square"), Visit.rows(museum.get(), R.id.stop_near_me_view));

		ScanCallback scanner = runScanJob();
		// The advertisement bytes become a ScanRecord through the platform's hidden
		// parseFromBytes, called by reflection. The RSSI is -62 and the timestamp is now.
		ScanResult room1 = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
				ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class, hex(ROOM_1))),
				-62, SystemClock.elapsedRealtimeNanos());
		// The result is fed again on every poll until Gallery appears, so it keeps being heard
		// however long ranging takes.
		waitUntil(() -> {
			scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, room1);
			return Visit.rows(museum.get(), R.id.stop_near_me_view).contains("Gallery");
		});
		// Once heard, Gallery comes before the café, while the list tab still shows every stop.
		assertEquals(Arrays.asList("Gallery", "Café on the square"), Visit.rows(museum.get(), R.id.stop_near_me_view));
		// The list tab keeps every stop.
		assertEquals(Arrays.asList("Gallery", "Sculpture", "Café on the square"), Visit.rows(museum.get(), R.id.stop_list_view));

		// Back on the screen after a while, the readings age out unless the beacon is heard again.
		job.onStopJob(jobParameters);
		// Cleared so stopScanning does not stop the job a second time.
		job = null;
		// Pause and resume restart the screen with no scan running, so Gallery must drop out as
		// its readings age.
		museum.pause().resume();
		waitUntil(() -> !Visit.rows(museum.get(), R.id.stop_near_me_view).contains("Gallery"));
	}

	@Test
	public void withoutBluetoothNearMeSaysWhyAndFindsStopsOnceItIsOn() { // TS5 rules
		// With Bluetooth off, the tab shows Bluetooth is off after half a second of main-looper
		// time, and its settings button starts the Bluetooth settings.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity museum = Visit.tap(Visit.tour("Museum Beacons"), "Near me");
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		View error = museum.findViewById(R.id.nearMeErrorTitle);
		assertTrue(error.isShown());
		assertEquals("Bluetooth is off", Visit.text(museum, R.id.nearMeErrorTitle));
		Visit.press(museum, Visit.text(museum, R.id.settingsButton));
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(museum).getNextStartedActivity().getAction());

		// Turned on: ranging starts and the error goes.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The adapter is enabled first, then the STATE_ON broadcast is sent. Once it is handled,
		// the error hides and the activity is among AltBeacon's ranging notifiers.
		museum.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		ShadowLooper.idleMainLooper();
		assertFalse(error.isShown());
		assertTrue(BeaconManager.getInstanceForApplication(context).getRangingNotifiers().contains(museum));

		// A phone without Bluetooth LE cannot range at all.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// With FEATURE_BLUETOOTH_LE off, a newly opened tab says No Bluetooth and hides its
		// settings button.
		Activity noBle = Visit.tap(Visit.tour("Museum Beacons"), "Near me");
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("No Bluetooth", Visit.text(noBle, R.id.nearMeErrorTitle));
		assertEquals(View.GONE, noBle.findViewById(R.id.settingsButton).getVisibility());
	}

	/** Runs the scan job AltBeacon scheduled, as the system would, and returns the scan callback it registers. */
	private ScanCallback runScanJob() throws Exception {
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// AltBeacon scheduled the job under its immediate scan job id. JobParameters is built with
		// that id and the job's extras, and onStartJob runs on the test thread.
		JobInfo pending = scheduler.getPendingJob(ScanJob.getImmediateScanJobId(context));
		jobParameters = new JobParameters(null, null, pending.getId(), pending.getExtras(), new Bundle(), null, 0, false, false, false, null, null, null);
		job = Robolectric.buildService(ScanJob.class).create().get();
		job.onStartJob(jobParameters);
		// A one-slot array lets the lambda hand back the active-scan list it last read. The
		// callback is taken from the first active scan.
		List<?>[] scans = new List<?>[1];
		waitUntil(() -> !(scans[0] = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()).isEmpty());
		return ((org.robolectric.shadows.ShadowBluetoothLeScanner.ScanParams) scans[0].get(0)).scanCallback();
	}

	/** Lets time pass (the scan cycle on its threads, the screen on the main looper) until the condition holds. */
	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds with a 50 ms sleep is about 10 s of wall time. Each round also runs 300 ms of
		// main-looper time, so screen work keeps up with the scan threads. The condition is
		// checked before each sleep, so if it first holds after the last round's idling, the loop
		// still fails.
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		}
		throw new AssertionError("still waiting after 10 s");
	}

	private static byte[] hex(String s) {
		// Two hex digits make one byte: "0A" gives 10 and "FF" gives -1 after the cast. With an
		// odd length, the last digit is dropped.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
