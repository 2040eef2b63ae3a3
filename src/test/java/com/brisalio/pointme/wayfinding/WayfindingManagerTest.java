/*
 * Checks how WayfindingManager turns lists of beacon readings into area changes. It picks the area
 * whose beacon constraints are met, tells its listeners whether that area should launch, records
 * launch-once areas in the config, and frees its sensor listeners on stop. Each test starts from a
 * config written to the app's files directory and loaded, with one listener that appends to
 * reached. A rotation-vector sensor and a gravity sensor are added so that start has sensors to
 * register with. Tests drive the manager only through onBeaconDataCalculated, so each test's call
 * order is the order of its readings.
 */
package com.brisalio.pointme.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.brisalio.pointme.model.CalculatedBeaconData;
import com.brisalio.pointme.wayfinding.model.Area;
import com.brisalio.pointme.wayfinding.model.WayfindingConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WayfindingManagerTest {
    /**
     * Two areas: area 1 is a wayfinding area on beacon 101, and area 2 is a launch-once action
     * area on beacon 102. Each needs an RSSI of at least -70.
     */
    private static final String CONFIG = "{\"areaLifetimeInMillis\": 0, \"areas\": ["
            + "{\"type\": \"wayfinding\", \"id\": 1, \"instructionText\": \"Go left\","
            + " \"beaconConstraints\": [{\"uuid\": 101, \"rssi\": {\"min\": -70}}]},"
            + "{\"type\": \"action\", \"id\": 2, \"launchJustOnce\": true, \"action\": {\"type\": \"stop\", \"stopId\": 42},"
            + " \"beaconConstraints\": [{\"uuid\": 102, \"rssi\": {\"min\": -70}}]}]}";

    /** Each area reached, with whether it should launch. */
    private final List<String> reached = new ArrayList<>();
    /**
     * JUnit builds a new test instance for every test, so each test gets a fresh manager and an
     * empty reached list.
     */
    private final WayfindingManager manager = new WayfindingManager();
    private WayfindingConfig config;
    private SensorManager sensorManager;

    @Before
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added to the shadow sensor manager before start so it can register with
        // them; the last test expects exactly two listeners afterwards.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        File file = new File(context.getFilesDir(), "wayfinding-config.json");
        Files.write(file.toPath(), CONFIG.getBytes(StandardCharsets.UTF_8));
        // The loaded config is kept in a field because the launch-once test reads launched flags
        // back from it.
        config = WayfindingConfig.load(context, file, "test");
        manager.addListener(new WayfindingManager.Listener() {
            @Override
            public void onAreaReached(Area area, boolean shouldLaunch, Area previousArea) {
                // Records the area id, with " launch" appended when shouldLaunch is true, as in "2
                // launch"; the previous area is ignored.
                reached.add(area.getId() + (shouldLaunch ? " launch" : ""));
            }
        });
        manager.start(context, "key", config);
    }

    @After
    public void stop() {
        // Runs after every test; in the sensor test stop has already been called once, so here it
        // runs a second time.
        manager.stop();
    }

    /**
     * Builds one CalculatedBeaconData per (uuid, rssi) pair taken in turn, so the arguments must
     * come in pairs; seen(101, -65, 102, -55) gives beacon 101 at -65 and beacon 102 at -55.
     */
    private static List<CalculatedBeaconData> seen(int... uuidAndRssi) {
        List<CalculatedBeaconData> data = new ArrayList<>();
        for (int i = 0; i < uuidAndRssi.length; i += 2) {
            // Only the uuid and the RSSI vary; the map and the two nulls fill the constructor's
            // other arguments the same way every time.
            data.add(new CalculatedBeaconData(uuidAndRssi[i], Collections.<Integer, Integer>emptyMap(), uuidAndRssi[i + 1], null, null));
        }
        return data;
    }

    @Test
    public void theStrongestSatisfiedAreaIsReachedAndWeakBeaconsReachNone() {
        // Both readings fall below the -70 minimum, so no area is satisfied and the listener hears
        // nothing.
        manager.onBeaconDataCalculated(seen(101, -80, 102, -75));
        assertEquals(Collections.emptyList(), reached);

        // Both beacons now pass -70, and 102 at -55 is stronger than 101 at -65. So only area 2 is
        // reached, and it launches because it is an action area reached for the first time.
        manager.onBeaconDataCalculated(seen(101, -65, 102, -55));
        assertEquals(Arrays.asList("2 launch"), reached);
        assertEquals(2, manager.getCurrentArea().getId());
    }

    @Test
    public void anActionAreaToLaunchJustOnceIsNotLaunchedWhenReachedAgain() {
        // The first reading reaches area 2 and launches it. Area 1 is a wayfinding area and is
        // reported without a launch. Going back to area 2 reports it again, but not as a launch
        // because it launches just once.
        manager.onBeaconDataCalculated(seen(102, -55));
        manager.onBeaconDataCalculated(seen(101, -60));
        manager.onBeaconDataCalculated(seen(102, -55));

        assertEquals(Arrays.asList("2 launch", "1", "2"), reached);
        // The argument reads as a position in the config's area list: position 1 is area 2, which
        // launched, and position 0 is area 1, which never launches.
        assertTrue(config.getAreaHasBeenLaunched(1));
        assertFalse(config.getAreaHasBeenLaunched(0));
    }

    @Test
    public void stoppingReleasesTheCompassAndOrientationSensors() {
        // After start the shadow sensor manager holds two listeners, one for each added sensor,
        // and stop must unregister both.
        assertEquals(2, shadowOf(sensorManager).getListeners().size());
        manager.stop();
        assertEquals(Collections.emptyList(), shadowOf(sensorManager).getListeners());
    }
}
