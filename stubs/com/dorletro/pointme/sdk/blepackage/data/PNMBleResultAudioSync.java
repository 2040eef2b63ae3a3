// Stand-in for the PointMe SDK's BLE scanner (com.dorletro.pointme.sdk), which needs PointMe beacons and a Bluetooth
// radio this machine lacks.
package com.dorletro.pointme.sdk.blepackage.data;

/**
 * One audio-sync packet of a beacon: the beam (angle) it came on, its RSSI and the timecode it carries.
 */
public class PNMBleResultAudioSync {
    public int uuid;
    public int beamAngle;
    public int rssi;
    public int frames;
    public int seconds;
    public int minutes;
    public int hours;

    public PNMBleResultAudioSync(int uuid, int beamAngle, int rssi, int frames, int seconds, int minutes, int hours) {
        this.uuid = uuid;
        this.beamAngle = beamAngle;
        this.rssi = rssi;
        this.frames = frames;
        this.seconds = seconds;
        this.minutes = minutes;
        this.hours = hours;
    }
}
