/*
 * Adapts the scanner SDK to this app's callback types. start builds a scanner configured for GPS
 * and Bluetooth with the given key, registers this object as the scanner's delegate, and
 * initializes the SDK data module with the application context. subscribe wraps each audio-sync
 * BLE result into a PointMeReportRaw for the caller and then starts scanning, so scanning begins
 * only once a subscription exists. Point discoveries become angle reports built from the scanner's
 * full beacon list, start and stop events are forwarded to the delegate, and the remaining
 * callbacks are ignored. start must run before subscribe, because subscribe uses the scanner
 * without a null check.
 */
package com.brisalio.pointme.core;

import android.content.Context;
import android.util.Log;

import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultAudioSync;
import com.dorletro.pointme.sdk.blepackage.parser.PNMBlePackageManagerAudioSync;
import com.dorletro.pointme.sdk.data.PNMBeacon;
import com.dorletro.pointme.sdk.data.PNMPublicPoint;
import com.dorletro.pointme.sdk.offline.config.PNMSDK;
import com.dorletro.pointme.sdk.scanner.PNMScanner;
import com.dorletro.pointme.sdk.scanner.PNMScannerConfiguration;
import com.dorletro.pointme.sdk.scanner.PNMScannerDelegate;
import com.dorletro.pointme.sdk.scanner.PNMScannerError;
import com.brisalio.pointme.model.reports.PointMeReportAngle;
import com.brisalio.pointme.model.reports.PointMeReportRaw;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class PointMeSDKInterface implements PNMScannerDelegate {

    /**
     * Receives the translated callbacks. It is null until start runs, so each forwarding callback
     * checks it first.
     */
    private PointMeDelegate delegate;
    private PNMScanner scanner;
    /**
     * Minimum level that log() prints. With INFO (800), FINE (500) messages are dropped.
     */
    private Level logLevel = Level.INFO;

    public void start(Context context, PointMeDelegate delegate, String pointMeKey) {
        log("Starting PointMeManager", Level.INFO);
        // Both the scanner and the data-module supplier lambda get the application context rather
        // than the caller's context.
        Context applicationContext = context.getApplicationContext();
        this.delegate = delegate;
        PNMScannerConfiguration configuration =
                new PNMScannerConfiguration(PNMScannerConfiguration.SourceType.GPSAndBluetooth, pointMeKey);
        this.scanner = new PNMScanner<>(applicationContext, configuration, this);
        PNMSDK.INSTANCE.initDataModule(() -> applicationContext);
    }

    public void stop() {
        log("Stopping PointMeManager", Level.INFO);
        // Handles stop before start (no scanner yet) and skips an already idle scanner.
        if (scanner != null && scanner.isRunning()) {
            scanner.stopScanning();
        }
    }

    public boolean isRunning() {
        return scanner != null && scanner.isRunning();
    }

    public void subscribe(PointMeSubscription pointMeSubscription) {
        // Each call registers one more package manager and calls startScanning again.
        this.scanner.subscribe(new PNMBlePackageManagerAudioSync() {
            @Override
            public void onReceived(PNMBleResultAudioSync bleResult) {
                // Copies the result fields into the report constructor in this order: uuid, beam
                // angle, RSSI, frames, seconds, minutes, hours.
                pointMeSubscription.onReceived(new PointMeReportRaw(bleResult.uuid, bleResult.beamAngle, bleResult.rssi,
                        bleResult.frames, bleResult.seconds, bleResult.minutes, bleResult.hours));
            }
        });
        scanner.startScanning();
    }

    private void log(String text, Level level) {
        // Compares the levels' integer values. Every message that passes is written with Log.d,
        // whatever its level.
        if (level.intValue() >= logLevel.intValue()) {
            Log.d("PMM", text);
        }
    }

    //Translation from SDK delegate
    @Override
    public void didFindPoints(List<PNMPublicPoint> list) {
        if (delegate == null) return;

        // The list argument is not used. The report covers every beacon the scanner currently
        // knows, not only the points just found.
        List<PNMBeacon> beacons = scanner.getAllBeacons();
        // An empty beacon list produces no delegate call.
        if (beacons.size() > 0) {
            List<PointMeReportAngle> pointMeReportAngles = new ArrayList<>();
            for (PNMBeacon beacon : beacons) {
                PointMeReportAngle beaconAngle = new PointMeReportAngle(beacon.uuid, beacon.from, beacon.to);
                pointMeReportAngles.add(beaconAngle);
                log("New PointMeReportAngle " + beaconAngle.toString(), Level.INFO);
            }
            delegate.onAngleUpdated(pointMeReportAngles);
        }
    }

    @Override
    public void didConfigurationChanged() {
        // Nothing to do for now.
    }

    @Override
    public void didLocationChanged() {
        // Nothing to do for now.
    }

    @Override
    public void didOrientationChanged() {
        // Nothing to do for now.
    }

    @Override
    public void scannerDidStart() {
        if (delegate != null) delegate.scannerDidStart();
    }

    @Override
    public void scannerDidStop() {
        if (delegate != null) delegate.scannerDidStop();
    }

    @Override
    public void didScanningProgressChange(boolean progressing) {

    }

    @Override
    public void scannerError(PNMScannerError error) {

    }
}
