// Stand-in for the PointMe SDK's BLE scanner (com.dorletro.pointme.sdk), which needs PointMe beacons and a Bluetooth
// radio this machine lacks.
package com.dorletro.pointme.sdk.scanner;

/**
 * A scanning failure; the stand-in reports none.
 */
public class PNMScannerError {
}
