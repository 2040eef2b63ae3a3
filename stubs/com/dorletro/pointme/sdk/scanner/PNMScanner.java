// Stand-in for the PointMe SDK's BLE scanner (com.dorletro.pointme.sdk), which needs PointMe beacons and a Bluetooth
// radio this machine lacks. It reports what it is given instead of what a radio would pick up: each audio-sync
// packet handed to receive() goes at once to the subscribers of every scanning scanner, and the beacons set with
// setBeaconsInView() are what getAllBeacons() gives after each didFindPoints, which comes every
// logicalPairCalculationInterval ms of the configuration in the SDK's offline store.
package com.dorletro.pointme.sdk.scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultAudioSync;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManagerAudioSync;
import com.dorletro.pointme.sdk.data.PNMBeacon;
import com.dorletro.pointme.sdk.data.PNMPublicPoint;
import com.dorletro.pointme.sdk.offline.PNMDatabase;
import com.dorletro.pointme.sdk.offline.PNMDatabaseFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PNMScanner<D extends PNMScannerDelegate> {
    private static final String TAG = "PNMScanner";
    private static final List<PNMScanner<?>> scanning = new CopyOnWriteArrayList<>();
    private static volatile List<PNMBeacon> beaconsInView = new ArrayList<>();

    private final Context context;
    private final PNMScannerConfiguration configuration;
    private final D delegate;
    private final List<PNMBlePackageManagerAudioSync> subscribers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable findPoints = new Runnable() {
        @Override
        public void run() {
            if (isRunning()) {
                delegate.didFindPoints(new ArrayList<PNMPublicPoint>());
                handler.postDelayed(this, interval);
            }
        }
    };
    private volatile boolean running;
    private int interval;

    /**
     * Touches neither the offline store nor the SDK's context: the app builds the scanner before it
     * initialises the data module.
     */
    public PNMScanner(Context context, PNMScannerConfiguration configuration, D delegate) {
        this.context = context;
        this.configuration = configuration;
        this.delegate = delegate;
    }

    /**
     * Hands a received packet to the subscribers of every scanner that is scanning.
     */
    public static void receive(PNMBleResultAudioSync packet) {
        for (PNMScanner<?> scanner : scanning) {
            for (PNMBlePackageManagerAudioSync subscriber : scanner.subscribers) {
                subscriber.onReceived(packet);
            }
        }
    }

    /**
     * The beacons in view from now on, each with the range of angles it is seen in.
     */
    public static void setBeaconsInView(List<PNMBeacon> beacons) {
        beaconsInView = new ArrayList<>(beacons);
    }

    public boolean isRunning() {
        return running;
    }

    public void subscribe(PNMBlePackageManagerAudioSync subscriber) {
        subscribers.add(subscriber);
    }

    public void startScanning() {
        if (running) {
            return;
        }
        PNMDatabase database = PNMDatabaseFactory.INSTANCE.invoke();
        try {
            interval = database.configurationDao().refreshAndGetConfiguration(null).getBleConfiguration().getLogicalPairCalculationInterval();
        } finally {
            database.close();
        }
        running = true;
        scanning.add(this);
        Log.d(TAG, "scanning, points every " + interval + " ms");
        handler.postDelayed(findPoints, interval);
        delegate.scannerDidStart();
    }

    public void stopScanning() {
        if (!running) {
            return;
        }
        running = false;
        scanning.remove(this);
        handler.removeCallbacks(findPoints);
        Log.d(TAG, "stopped");
        delegate.scannerDidStop();
    }

    public List<PNMBeacon> getAllBeacons() {
        return new ArrayList<>(beaconsInView);
    }
}
