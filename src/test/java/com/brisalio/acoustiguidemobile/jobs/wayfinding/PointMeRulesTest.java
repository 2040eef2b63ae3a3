/*
 * Exercises PointMeSDKInterface and WayfindingManager directly, without any screens. One test
 * subscribes to the adapter and checks the raw beam and angle reports it forwards from PNMScanner.
 * The others write a small area config to the app's files and load it with WayfindingConfig.load.
 * They then start the manager and feed it readings built by seen(), checking the current area and
 * the onAreaReached calls. PNMScanner's beacons in view are static, so the @After method clears
 * them after stopping both objects.
 */
package com.brisalio.acoustiguidemobile.jobs.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brisalio.pointme.core.PointMeDelegate;
import com.brisalio.pointme.core.PointMeSDKInterface;
import com.brisalio.pointme.model.CalculatedBeaconData;
import com.brisalio.pointme.model.reports.PointMeReportAngle;
import com.brisalio.pointme.model.reports.PointMeReportRaw;
import com.brisalio.pointme.wayfinding.WayfindingManager;
import com.brisalio.pointme.wayfinding.model.Area;
import com.brisalio.pointme.wayfinding.model.WayfindingConfig;
import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultAudioSync;
import com.dorletro.pointme.sdk.data.PNMBeacon;
import com.dorletro.pointme.sdk.scanner.PNMScanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The PointMe SDK adapter as the app's sensors use it, and how long an area lasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PointMeRulesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own adapter and manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final PointMeSDKInterface pointMe = new PointMeSDKInterface();
    private final WayfindingManager manager = new WayfindingManager();

    @After
    public void stop() {
        pointMe.stop();
        manager.stop();
        PNMScanner.setBeaconsInView(Collections.<PNMBeacon>emptyList());
    }

    @Test
    public void theAdapterScansFromSubscribeUntilStopAndPassesBeamsAndAngles() {
        List<PointMeReportRaw> beams = new ArrayList<>();
        List<String> angles = new ArrayList<>();
        pointMe.start(context, new PointMeDelegate() {
            @Override
            public void onAngleUpdated(List<PointMeReportAngle> reports) {
                angles.add(reports.toString());
            }
        }, "key");
        // Starting with a delegate does not scan yet; scanning begins only once a raw listener
        // subscribes.
        assertFalse(pointMe.isRunning());

        PNMScanner.setBeaconsInView(Collections.singletonList(new PNMBeacon(7, 80, 100)));
        pointMe.subscribe(beams::add);
        assertTrue(pointMe.isRunning());
        // frames 10, seconds 5, minutes 2, hours 1
        PNMScanner.receive(new PNMBleResultAudioSync(7, 90, -60, 10, 5, 2, 1));
        PointMeReportRaw beam = beams.get(0);
        // Trace: the packet's uuid 7, angle 90 and RSSI -60 pass through unchanged, and the
        // timecode arguments map to frame 10, second 5, minute 2 and hour 1.
        assertEquals("7 90 -60 1:2:5.10", beam.uuid + " " + beam.beamAngle + " " + beam.rssi + " "
                + beam.hour + ":" + beam.minute + ":" + beam.second + "." + beam.frame);

        // Angles come with the scanner's points, every second (the offline store's default interval).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One report arrives, listing beacon 7 with the 80 to 100 range set in the scanner's
        // beacons in view.
        assertEquals("[[PointMeReportAngle{uuid=7, from=80, to=100}]]", angles.toString());
        PNMScanner.setBeaconsInView(Collections.<PNMBeacon>emptyList());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With no beacons in view, a second interval passes without a new angle report.
        assertEquals(1, angles.size());

        pointMe.stop();
        assertFalse(pointMe.isRunning());
        PNMScanner.receive(new PNMBleResultAudioSync(7, 90, -60, 0, 0, 0, 0));
        // After stop, a received packet no longer reaches the subscriber, so the list still holds
        // one beam.
        assertEquals(1, beams.size());
    }

    @Test
    public void anAreaIsKeptWhileItsBeaconFadesALittleAndLeftOnceItsTimeoutPasses() throws Exception {
        File file = new File(context.getFilesDir(), "areas.json");
        // The config sets areaLifetimeInMillis to 0 and a 20 ms default timeout. Area 2 overrides
        // that timeout with its own value of -1.
        Files.write(file.toPath(), ("{\"areaLifetimeInMillis\": 0, \"areaTimeoutInMillis\": 20, \"areas\": ["
                + "{\"type\": \"wayfinding\", \"id\": 1, \"beaconConstraints\": [{\"uuid\": 101, \"rssi\": {\"min\": -70}}]},"
                + "{\"type\": \"wayfinding\", \"id\": 2, \"timeoutInMillis\": -1, \"beaconConstraints\": [{\"uuid\": 102, \"rssi\": {\"min\": -70}}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        manager.start(context, "key", WayfindingConfig.load(context, file, "rules"));

        // -65 is above area 1's minimum of -70, so area 1 becomes current.
        manager.onBeaconDataCalculated(seen(101, -65));
        assertEquals(1, manager.getCurrentArea().getId());
        // The current area keeps its beacon 5 dB below the minimum; a new one would need the minimum.
        manager.onBeaconDataCalculated(seen(101, -74));
        assertEquals(1, manager.getCurrentArea().getId());
        // -76 is 6 dB below the minimum, outside the margin, yet area 1 stays current because
        // leaving waits for the timeout.
        manager.onBeaconDataCalculated(seen(101, -76));
        assertEquals(1, manager.getCurrentArea().getId());

        // Both the real 30 ms and the looper's 1 s exceed the 20 ms timeout, so it has passed
        // whichever clock the check reads.
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(manager.getCurrentArea());

        // An area's own timeout of -1 keeps it for ever.
        manager.onBeaconDataCalculated(seen(102, -65));
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, manager.getCurrentArea().getId());
    }

    @Test
    public void anAreaToLaunchJustOnceIsNotLaunchedAgainAfterAnotherAreasLaunch() throws Exception {
        File file = new File(context.getFilesDir(), "actions.json");
        // areaLifetimeInMillis is 0, and only area 1 is marked to launch just once.
        Files.write(file.toPath(), ("{\"areaLifetimeInMillis\": 0, \"areas\": ["
                + "{\"type\": \"action\", \"id\": 1, \"launchJustOnce\": true, \"action\": {\"type\": \"stop\", \"stopId\": 401},"
                + " \"beaconConstraints\": [{\"uuid\": 101, \"rssi\": {\"min\": -70}}]},"
                + "{\"type\": \"action\", \"id\": 2, \"action\": {\"type\": \"stop\", \"stopId\": 402},"
                + " \"beaconConstraints\": [{\"uuid\": 102, \"rssi\": {\"min\": -70}}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        List<String> reached = new ArrayList<>();
        manager.addListener(new WayfindingManager.Listener() {
            @Override
            public void onAreaReached(Area area, boolean shouldLaunch, Area previousArea) {
                reached.add(area.getId() + (shouldLaunch ? " launch" : ""));
            }
        });
        manager.start(context, "key", WayfindingConfig.load(context, file, "rules"));

        // Trace: 101 launches area 1 and 102 launches area 2. 101 reaches area 1 again without a
        // launch, because it launches just once. 102 reaches area 2 without a launch, because its
        // cooldown is still running.
        manager.onBeaconDataCalculated(seen(101, -60));
        manager.onBeaconDataCalculated(seen(102, -60));
        manager.onBeaconDataCalculated(seen(101, -60));
        manager.onBeaconDataCalculated(seen(102, -60));
        // Area 2, the last launched, waits for the 5 s cooldown from the start.
        assertEquals(Arrays.asList("1 launch", "2 launch", "1", "2"), reached);
    }

    /**
     * Builds a one-element reading for uuid at rssi, with an empty map and null for the last two
     * constructor arguments.
     */
    private static List<CalculatedBeaconData> seen(int uuid, int rssi) {
        List<CalculatedBeaconData> data = new ArrayList<>();
        data.add(new CalculatedBeaconData(uuid, Collections.<Integer, Integer>emptyMap(), rssi, null, null));
        return data;
    }
}
