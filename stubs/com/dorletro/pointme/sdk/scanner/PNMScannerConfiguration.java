// Stand-in for the PointMe SDK's BLE scanner (com.dorletro.pointme.sdk), which needs PointMe beacons and a Bluetooth
// radio this machine lacks.
package com.dorletro.pointme.sdk.scanner;

public class PNMScannerConfiguration {
    public enum SourceType {
        GPSAndBluetooth
    }

    private final SourceType sourceType;
    private final String appKey;

    public PNMScannerConfiguration(SourceType sourceType, String appKey) {
        this.sourceType = sourceType;
        this.appKey = appKey;
    }
}
