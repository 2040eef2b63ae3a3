/*
 * Turns raw beam reports from the SDK interface into per-beacon tracking and delivers periodic
 * RSSI and angle summaries to listeners on the main thread. start launches the SDK, registers a
 * battery-change receiver, and subscribes to reports, which it handles on a single-thread
 * scheduled executor. A report for a known beacon adds a beam to it. A report for an unknown
 * beacon with enough RSSI creates a beacon and moves the sensor to TRACKING. Entering TRACKING
 * from MONITORING schedules a one-second task that drops stale beacons, falls back to MONITORING
 * when none are left, and otherwise publishes CalculatedBeaconData. The beacons list is shared
 * with SDK callback threads, so it is guarded by synchronizing on the list itself.
 */
package com.brisalio.pointme.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.brisalio.pointme.model.Beacon;
import com.brisalio.pointme.model.CalculatedBeaconData;
import com.brisalio.pointme.model.reports.PointMeReportAngle;
import com.brisalio.pointme.model.reports.PointMeReportRaw;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Interface class for PointMe SDK access.
 */
public class PointMeSensor implements PointMeDelegate {

    /**
     * Enum constants are singletons, so the context set on TRACKING stays attached across
     * transitions and is visible to every holder of that constant.
     */
    public enum State {
        INACTIVE,
        MONITORING,
        TRACKING;

        Object context;

        void setContext(Object context) {
            this.context = context;
        }

        public Object getContext() {
            return context;
        }
    }

    /**
     * Each notify helper checks this receiver first and drops the notification while isPluggedIn
     * is true.
     */
    PowerConnectionReceiver powerConnectionReceiver;

    private static final Level logLevel = Level.INFO;
    /**
     * Period of the tracking task. It is also used as the initial schedule step.
     */
    private static final int EXECUTOR_SERVICE_RATE_MILLIS = 1000;

    /**
     * A new executor is created on each start. It is shut down by the task that stop queues on it.
     */
    private ScheduledExecutorService executorService;

    private PointMeSDKInterface pointMeSDKInterface;
    private Context applicationContext;
    /**
     * Not synchronized. Listeners are iterated inside runnables posted to the main thread.
     */
    private List<Listener> listeners;
    /**
     * Read and written only while holding its own monitor, because both the executor thread and
     * SDK delegate callbacks touch it.
     */
    private List<Beacon> beacons;
    /**
     * Cancelled by the periodic task itself, either when the sensor stops or when no beacons
     * remain.
     */
    private ScheduledFuture<?> trackingFuture;
    private State state;

    private int beaconLifetimeMillis;
    /**
     * Applied only when creating a new beacon. Beacons already tracked accept beams at any RSSI.
     */
    private int beaconDetectionMinRSSI;

    private boolean mockTwoBeacons = false;

    /**
     * Notifies listeners directly on the calling thread, without the plug-in check or posting to
     * the main thread. The tracking task reads the flag on its next run.
     */
    public void setMockTwoBeacons(boolean mockTwoBeacons) {
        if (mockTwoBeacons) {
            for (Listener listener : listeners) {
                listener.onNewBeaconTracked(2);
            }
        } else {
            for (Listener listener : listeners) {
                listener.onBeaconLost(2);
            }
        }

        this.mockTwoBeacons = mockTwoBeacons;
    }

    public PointMeSensor() {
        powerConnectionReceiver = new PowerConnectionReceiver();
        listeners = new ArrayList<>();
        state = State.INACTIVE;
        beacons = new ArrayList<>();
    }

    public void start(Context context, String pointMeKey, int beaconTimeToLiveMillis, int beaconMinRSSI) {

        // A repeated start while MONITORING or TRACKING does nothing, so the executor and receiver
        // are not duplicated.
        if (isRunning()) return;

        log("Starting PointMeSensor", Level.INFO);

        this.beaconLifetimeMillis = beaconTimeToLiveMillis;
        this.beaconDetectionMinRSSI = beaconMinRSSI;

        // Report handling and tracking runs share this one thread, so they never interleave with
        // each other.
        executorService = Executors.newSingleThreadScheduledExecutor();

        this.pointMeSDKInterface = new PointMeSDKInterface();
        pointMeSDKInterface.start(context, this, pointMeKey);

        // Going from INACTIVE to MONITORING schedules nothing. Tracking starts with the first
        // accepted beacon.
        changeState(State.MONITORING);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        applicationContext = context.getApplicationContext();
        // On API 26 and above the receiver is registered with the exported flag. Older versions
        // use the two-argument overload.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getApplicationContext().registerReceiver(powerConnectionReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(powerConnectionReceiver, intentFilter);
        }

        // Subscribing also starts SDK scanning, so reports can arrive as soon as this returns.
        pointMeSDKInterface.subscribe((PointMeReportRaw report) -> {

            if (!isRunning()) {
                return;
            }

            log("NEW BEAM!", Level.FINE);

            executorService.execute(new Runnable() {
                @Override
                public void run() {

                    // Checked again on the executor, because stop may have run after the report
                    // was queued.
                    if (!isRunning()) return;

                    // The return inside the loop ends the runnable, so a report for a known beacon
                    // never reaches the creation path below.
                    synchronized (beacons) {
                        for (Beacon beacon :
                                beacons) {
                            if (beacon.getUuid() == report.uuid) {
                                beacon.addBeam(report.beamAngle, report.rssi);
                                beacon.setVideoSyncPlaybackData(report.hour, report.minute, report.second, report.frame);
                                return;
                            }
                        }
                    }

                    // Example: with a minimum of -80, a report at -85 is dropped and a report at
                    // -70 creates a beacon.
                    if (report.rssi < beaconDetectionMinRSSI) return;

                    // The new beacon gets its first beam and sync data before it is added to the
                    // shared list.
                    Beacon beacon = new Beacon(report.uuid, beaconLifetimeMillis);
                    log("New Beacon tracked - UUID = " + beacon.getUuid(), Level.INFO);
                    // Listeners are notified before the beacon is in the list and before the state
                    // changes.
                    notifyOnNewBeaconTracked(beacon.getUuid());
                    beacon.addBeam(report.beamAngle, report.rssi);
                    beacon.setVideoSyncPlaybackData(report.hour, report.minute, report.second, report.frame);
                    synchronized (beacons) {
                        beacons.add(beacon);
                    }
                    // Every new beacon calls changeState(TRACKING) and stores its uuid as the
                    // state context. The periodic task is scheduled only on the
                    // MONITORING-to-TRACKING transition.
                    State state = State.TRACKING;
                    state.setContext(beacon.getUuid());
                    changeState(state);
                }
            });
        });
    }

    public void stop() {
        if (!isRunning()) return;
        log("Stopping PointMeSensor", Level.INFO);
        // Changing state first makes isRunning false, so queued report runnables and the next
        // tracking run exit early.
        changeState(State.INACTIVE);
        synchronized (beacons) {
            beacons.clear();
        }
        // Listeners must be added again after a later start.
        listeners.clear();
        // Uses the application context saved at start, matching the registration.
        applicationContext.unregisterReceiver(powerConnectionReceiver);
        // Stopping the SDK and shutting down are queued behind work already on the executor, and
        // act on this run's SDK interface and executor even if start() has made new ones. With
        // default executor settings, shutdown also cancels the periodic tracking task.
        final PointMeSDKInterface sdkInterface = pointMeSDKInterface;
        final ScheduledExecutorService executor = executorService;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (sdkInterface != null
                        && sdkInterface.isRunning()) {
                    sdkInterface.stop();
                }
                executor.shutdown();
            }
        });
    }

    /**
     * INACTIVE is both the initial state and the state after stop.
     */
    public boolean isRunning() {
        return state == State.MONITORING || state == State.TRACKING;
    }

    /**
     * Every method has an empty default, so implementers override only what they need.
     */
    public interface Listener {

        /**
         * Called on change to a new State.
         *
         * @param state The new state
         */
        default void onNewState(State state) {
        }

        /**
         * Called when a beacon was lost
         *
         * @param uuid the uuid of the beacon that was lost
         */
        default void onBeaconLost(int uuid) {
        }

        /**
         * Called when a new beacon signal was picked up with enough RSSI to be tracked.
         *
         * @param uuid the uuid of the beacon that was found
         */
        default void onNewBeaconTracked(int uuid) {
        }

        /**
         * Called every {EXECUTOR_SERVICE_RATE_MILLIS} deltas,
         * providing the average RSSI values per angle since the last batch,
         * for each beacon tracked.
         *
         * @param uuid                 The UUID of the beacon related to these averages.
         * @param averageRSSIPerAngles A map mapping angles to the calculated RSSI average.
         */
        default void onRSSIAveragesCalculated(int uuid, Map<Integer, Integer> averageRSSIPerAngles, int beaconAverageRSSI) {
        }

        /**
         * Receives the whole list built in one tracking run, the same data sent per beacon through
         * onRSSIAveragesCalculated.
         */
        default void onBeaconDataCalculated(List<CalculatedBeaconData> beaconDataList) {

        }

        /**
         * Callback to notify when a new angle range has been calculated for a beacon
         *
         * @param uuid               the uuid of the beacon related to this calculated angle
         * @param calculatedAngleRef reference to the calculated angle range
         */
        default void onBeaconAngleCalculated(int uuid, Pair<Integer, Integer> calculatedAngleRef) {
        }
    }

    /**
     * Listeners are called in insertion order. Adding the same listener twice makes it notified
     * twice.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first matching occurrence.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void log(String text, Level level) {
        // FINE messages, such as per-beam and per-run logs, are dropped at the INFO threshold.
        if (level.intValue() >= logLevel.intValue()) {
            Log.d("PMSEN", text);
        }
    }


    /**
     * The state is assigned before the switch, so previousState tells the transitions apart.
     * Listeners are notified on every call, including TRACKING to TRACKING.
     */
    private void changeState(State s) {

        log("Changed STATE to " + s.name(), Level.INFO);
        State previousState = state;
        state = s;
        switch (s) {
            case TRACKING:
                if (previousState == State.MONITORING) {
                    // An initial delay of 0 makes the first tracking run happen right away on the
                    // executor.
                    trackingFuture = executorService.scheduleAtFixedRate(getTrackingRunnable(),
                            0,
                            EXECUTOR_SERVICE_RATE_MILLIS,
                            TimeUnit.MILLISECONDS);
                }
                break;
            case INACTIVE:
                break;
            case MONITORING:
                break;
        }
        notifyOnNewState(s);
    }

    private Runnable getTrackingRunnable() {
        return new Runnable() {
            @Override
            public void run() {

                if (!PointMeSensor.this.isRunning()) {
                    // The task cancels its own schedule once the sensor stops.
                    trackingFuture.cancel(true);
                    return;
                }


                log("TrackingRunnable run", Level.FINE);
                // The whole pass holds the lock, so onAngleUpdated cannot change angle ranges
                // partway through a run.
                synchronized (beacons) {
                    Iterator<Beacon> iterator = beacons.iterator();
                    while (iterator.hasNext()) {
                        Beacon beacon = iterator.next();
                        // Stale beams are cleared before the beacon's staleness is checked. The
                        // iterator's remove avoids a concurrent modification error during the
                        // loop.
                        beacon.cleanStaleBeams();
                        if (beacon.isStale()) {
                            log("Beacon lost - UUID = " + beacon.getUuid(), Level.INFO);
                            notifyOnBeaconLost(beacon.getUuid());
                            iterator.remove();
                        }
                    }

                    // Going back to MONITORING means the next new beacon triggers
                    // MONITORING-to-TRACKING again, which schedules a fresh task.
                    if (beacons.size() == 0) {

                        log("Back to MONITORING. No Beacons left.", Level.INFO);
                        changeState(State.MONITORING);
                        trackingFuture.cancel(true);
                        return;
                    }


                    log("RSSI averages calculated:", Level.INFO);
                    for (Beacon beacon : beacons) {
                        log(beacon.toString(), Level.INFO);
                    }

                    List<CalculatedBeaconData> beaconDataList = new ArrayList<>();

                    for (Beacon beacon : beacons) {
                        Map<Integer, Integer> averageRSSIPerAngle = beacon.getAverageRSSIPerAngle();
                        int beaconAverageRSSI = beacon.getAverageRSSI();

                        beaconDataList.add(new CalculatedBeaconData(
                                beacon.getUuid(),
                                averageRSSIPerAngle,
                                beaconAverageRSSI,
                                beacon.getAngleRange(),
                                beacon.getVideoSyncPlaybackData()
                        ));

                        // For each real beacon, adds an extra entry with uuid 2 and a fixed
                        // average RSSI of -35. It shares that beacon's per-angle map, angle range
                        // and sync data.
                        if (mockTwoBeacons) {
                            beaconDataList.add(new CalculatedBeaconData(
                                    2,
                                    averageRSSIPerAngle,
                                    -35,
                                    beacon.getAngleRange(),
                                    beacon.getVideoSyncPlaybackData()
                            ));
                        }
                    }

                    // Both notifications receive the same list instance.
                    if (beaconDataList.size() > 0) {
                        notifyOnRSSIAveragesCalculated(beaconDataList);
                        notifyDataCalculated(beaconDataList);
                    }
                }
            }
        };
    }

    @Override
    public void onAngleUpdated(List<PointMeReportAngle> pointMeReportAngles) {

        // Angle reports are ignored unless a beacon is being tracked, and they update only beacons
        // already in the list.
        if (this.state != State.TRACKING) {
            return;
        }

        for (PointMeReportAngle reportAngle :
                pointMeReportAngles) {

            synchronized (beacons) {
                for (Beacon beacon : beacons) {

                    if (reportAngle.uuid == beacon.getUuid()) {
                        Pair<Integer, Integer> angleRef = new Pair<>(reportAngle.fromAngle, reportAngle.toAngle);
                        // Listeners hear about a range only when it differs from the stored one.
                        if (beacon.isDifferentAngleRange(angleRef)) {
                            beacon.setAngleRange(angleRef);
                            log("Beacon angle calculated = " + beacon.getAngleRange().toString(), Level.INFO);

                            // The beacon reference is posted, so the listener reads whatever angle
                            // range the beacon holds when the main thread runs the callback.
                            notifyOnBeaconAngleCalculated(beacon);
                        }
                    }
                }
            }
        }
    }

    private void notifyOnNewBeaconTracked(int uuid) {
        // The plug-in check happens at call time, not when the posted runnable runs.
        if (powerConnectionReceiver.isPluggedIn()) return;

        // A new Handler is created for each notification to reach the main looper from executor or
        // SDK threads.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) {
                listener.onNewBeaconTracked(uuid);
            }
        });
    }

    private void notifyOnNewState(State state) {
        if (powerConnectionReceiver.isPluggedIn()) return;

        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) {
                listener.onNewState(state);
            }
        });
    }

    private void notifyOnBeaconLost(int uuid) {
        if (powerConnectionReceiver.isPluggedIn()) return;

        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) {
                listener.onBeaconLost(uuid);
            }
        });
    }

    /**
     * Makes one callback per listener per data entry. For example, 2 listeners and 3 entries give
     * 6 calls.
     */
    private void notifyOnRSSIAveragesCalculated(List<CalculatedBeaconData> calculatedData) {
        if (powerConnectionReceiver.isPluggedIn()) return;

        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) {
                for (CalculatedBeaconData data : calculatedData) {
                    listener.onRSSIAveragesCalculated(data.getBeaconUUID(), data.getAverageRSSIPerAngle(), data.getBeaconAverageRSSI());
                }
            }
        });
    }

    /**
     * Called while holding the beacons lock, but the listener calls run later on the main thread
     * without it.
     */
    private void notifyOnBeaconAngleCalculated(final Beacon beacon) {
        if (powerConnectionReceiver.isPluggedIn()) return;

        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) {
                listener.onBeaconAngleCalculated(beacon.getUuid(), beacon.getAngleRange());
            }
        });
    }

    /**
     * Listeners receive the list built by the tracking run that produced it.
     */
    private void notifyDataCalculated(List<CalculatedBeaconData> calculatedData) {
        if (powerConnectionReceiver.isPluggedIn()) return;

        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) {
                listener.onBeaconDataCalculated(calculatedData);
            }
        });
    }

}
