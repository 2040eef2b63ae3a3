// Stand-in for the PointMe SDK's BLE scanner (com.dorletro.pointme.sdk), which needs PointMe beacons and a Bluetooth
// radio this machine lacks.
package com.dorletro.pointme.sdk.data;

/**
 * A point the scanner found; the app reads nothing from it.
 */
public class PNMPublicPoint {
}
