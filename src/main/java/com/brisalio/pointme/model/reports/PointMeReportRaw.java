/*
 * Immutable value that carries one report's fields as received.
 */
package com.brisalio.pointme.model.reports;

/**
 * One beam report of a beacon: the beam angle it was seen on, its RSSI, and the timecode the
 * beacon sends (the position of the video it is synchronised with).
 */
public class PointMeReportRaw {
    public final int uuid;
    public final int beamAngle;
    public final int rssi;
    public final int frame;
    public final int second;
    public final int minute;
    public final int hour;

    /**
     * Takes the timecode from smallest unit to largest, frames first, the reverse of
     * VideoSyncBeacon's constructor, which starts with the hour.
     */
    public PointMeReportRaw(int uuid, int beamAngle, int rssi, int frames, int seconds, int minutes, int hours) {
        this.uuid = uuid;
        this.beamAngle = beamAngle;
        this.rssi = rssi;
        this.frame = frames;
        this.second = seconds;
        this.minute = minutes;
        this.hour = hours;
    }
}
