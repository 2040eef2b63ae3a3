/*
 * Feeds PointMeSensor beacon sightings through PNMScanner's static receive and beacons-in-view
 * hooks, and reads what the sensor reports to its listeners while the test idles the main looper.
 * Two tests reach into the sensor's private executor and block it with a waiting task, so that
 * stop, and a second start, happen while earlier work is still queued. Teardown stops the sensor
 * and empties the beacons in view, because the scanner's hooks are static and would otherwise
 * carry over into the next test.
 */
package com.brisalio.pointme.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.brisalio.pointme.model.CalculatedBeaconData;
import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultAudioSync;
import com.dorletro.pointme.sdk.data.PNMBeacon;
import com.dorletro.pointme.sdk.scanner.PNMScanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PointMeSensorTest {
    private final PointMeSensor sensor = new PointMeSensor();
    /**
     * The latest list reported to a data listener, which awaitBeacon7 reads.
     */
    private final AtomicReference<List<CalculatedBeaconData>> calculated = new AtomicReference<>();

    @After
    public void stop() {
        sensor.stop();
        PNMScanner.setBeaconsInView(Collections.<PNMBeacon>emptyList());
    }

    /** Runs the main looper until the sensor reports data of beacon 7 with both angles averaged. */
    private CalculatedBeaconData awaitBeacon7() throws InterruptedException {
        // Up to 100 rounds of idling and 50 ms sleeps, about five seconds; each round idles the
        // main looper before reading the latest report.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<CalculatedBeaconData> data = calculated.get();
            // Two entries mean the sightings at angles 90 and 100 have both been averaged.
            if (data != null && data.get(0).getAverageRSSIPerAngle().size() == 2) {
                return data.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no beacon data reported");
    }

    /** The sensor's executor, kept busy with earlier work until the latch is counted down. */
    private ScheduledExecutorService busyExecutor(CountDownLatch busy) throws Exception {
        // The field is private, so reflection reads it; these tests depend on its name.
        Field field = PointMeSensor.class.getDeclaredField("executorService");
        field.setAccessible(true);
        ScheduledExecutorService executor = (ScheduledExecutorService) field.get(sensor);
        // The task blocks on the latch until the test counts it down.
        executor.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return executor;
    }

    @Test
    public void aNewBeaconStillQueuedWhenTheSensorStopsLeavesItStopped() throws Exception {
        sensor.start(RuntimeEnvironment.getApplication(), "key", 60000, -80);
        CountDownLatch busy = new CountDownLatch(1);
        ScheduledExecutorService executor = busyExecutor(busy);
        // This first sighting of beacon 7 is queued behind the blocking task and is still waiting
        // when stop runs.
        PNMScanner.receive(new PNMBleResultAudioSync(7, 90, -60, 0, 0, 0, 0));
        sensor.stop();
        busy.countDown();

        // The executor ends once the blocked task finishes, so stop did shut it down, and the
        // queued sighting must not bring the sensor back to running.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertFalse(sensor.isRunning());
    }

    @Test
    public void startingAgainBeforeTheStopHasRunKeepsTheNewRunTracking() throws Exception {
        sensor.start(RuntimeEnvironment.getApplication(), "key", 60000, -80);
        CountDownLatch busy = new CountDownLatch(1);
        ScheduledExecutorService previous = busyExecutor(busy);
        // The stop is issued while the earlier executor is still blocked, and the new start comes
        // before that executor can run.
        sensor.stop();
        sensor.addListener(new PointMeSensor.Listener() {
            @Override
            public void onBeaconDataCalculated(List<CalculatedBeaconData> beaconDataList) {
                calculated.set(beaconDataList);
            }
        });
        sensor.start(RuntimeEnvironment.getApplication(), "key", 60000, -80);
        busy.countDown();

        // The stop shuts down the previous run's executor, not the new one.
        assertTrue(previous.awaitTermination(5, TimeUnit.SECONDS));
        // Two sightings at angles 90 and 100 give the two averages that awaitBeacon7 waits for.
        PNMScanner.receive(new PNMBleResultAudioSync(7, 90, -60, 0, 0, 0, 0));
        PNMScanner.receive(new PNMBleResultAudioSync(7, 100, -70, 0, 0, 0, 0));
        assertEquals(7, awaitBeacon7().getBeaconUUID());
    }

    @Test
    public void beamsAreAveragedPerAngleAndCarryTheirTimecode() throws InterruptedException {
        sensor.addListener(new PointMeSensor.Listener() {
            @Override
            public void onBeaconDataCalculated(List<CalculatedBeaconData> beaconDataList) {
                calculated.set(beaconDataList);
            }
        });
        sensor.start(RuntimeEnvironment.getApplication(), "key", 60000, -80);

        // A weak first sighting does not start tracking; once tracked, every beam counts.
        PNMScanner.receive(new PNMBleResultAudioSync(8, 90, -85, 0, 0, 0, 0));
        PNMScanner.receive(new PNMBleResultAudioSync(7, 90, -60, 0, 0, 0, 0));
        PNMScanner.receive(new PNMBleResultAudioSync(7, 90, -72, 0, 0, 0, 0));
        // frames 10, seconds 5, minutes 2, hours 1
        PNMScanner.receive(new PNMBleResultAudioSync(7, 100, -90, 10, 5, 2, 1));

        CalculatedBeaconData beacon = awaitBeacon7();
        // Only beacon 7 is reported: beacon 8 was seen only at -85, which is weaker than the -80
        // passed to start.
        assertEquals(1, calculated.get().size());
        Map<Integer, Integer> perAngle = beacon.getAverageRSSIPerAngle();
        // Angle 90 averages -60 and -72 to -66; angle 100 has only the -90 sighting.
        assertEquals(Integer.valueOf(-66), perAngle.get(90));
        assertEquals(Integer.valueOf(-90), perAngle.get(100));
        // The beacon's average takes all three sightings: (-60 - 72 - 90) / 3 = -74.
        assertEquals(-74, beacon.getBeaconAverageRSSI());

        assertNotNull(beacon.getVideoSyncPlaybackData());
        // At 25 frames a second: ((60 + 2) * 60 + 5) * 1000 + 10 * 1000 / 25 = 3725000 + 400 =
        // 3725400 ms.
        long timecode = ((60 + 2) * 60 + 5) * 1000 + 10 * 1000 / 25;
        assertEquals(timecode, beacon.getVideoSyncPlaybackData().getPlaybackMillis()
                - beacon.getVideoSyncPlaybackData().getAgeMillis());
    }

    @Test
    public void theScannersAngleRangeReachesTheTrackedBeacon() throws InterruptedException {
        AtomicReference<Pair<Integer, Integer>> angle = new AtomicReference<>();
        sensor.addListener(new PointMeSensor.Listener() {
            @Override
            public void onBeaconAngleCalculated(int uuid, Pair<Integer, Integer> calculatedAngleRef) {
                angle.set(calculatedAngleRef);
            }
        });
        sensor.start(RuntimeEnvironment.getApplication(), "key", 60000, -80);
        PNMScanner.receive(new PNMBleResultAudioSync(7, 90, -60, 0, 0, 0, 0));
        // The scanner reports beacon 7 in view with the angle range 80 to 100, which the listener
        // should receive as a pair.
        PNMScanner.setBeaconsInView(Collections.singletonList(new PNMBeacon(7, 80, 100)));

        for (int i = 0; i < 100 && angle.get() == null; i++) {
            Thread.sleep(50);
            // Each round moves the main looper on by one second, so delayed work there runs
            // without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertEquals(new Pair<>(80, 100), angle.get());
    }
}
