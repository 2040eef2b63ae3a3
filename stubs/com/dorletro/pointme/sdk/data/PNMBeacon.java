// Stand-in for the PointMe SDK's BLE scanner (com.dorletro.pointme.sdk), which needs PointMe beacons and a Bluetooth
// radio this machine lacks.
package com.dorletro.pointme.sdk.data;

/**
 * A beacon in view and the range of angles (degrees) it is seen in.
 */
public class PNMBeacon {
    public int uuid;
    public int from;
    public int to;

    public PNMBeacon(int uuid, int from, int to) {
        this.uuid = uuid;
        this.from = from;
        this.to = to;
    }
}
