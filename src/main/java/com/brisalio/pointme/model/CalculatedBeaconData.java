/*
 * Holds the results for one beacon as one immutable value: fields are set once in the constructor
 * and only read through getters. The map is kept as given rather than copied, so later changes to
 * it show through getAverageRSSIPerAngle.
 */
package com.brisalio.pointme.model;

import android.util.Pair;

import com.brisalio.pointme.videosync.VideoSyncBeacon;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * What the tracking loop works out for one beacon: average RSSI per beam angle and overall, the
 * angle range the beacon is seen in, and its last timecode.
 */
public class CalculatedBeaconData {
    private final int beaconUUID;
    /**
     * Keyed by beam angle.
     */
    private final Map<Integer, Integer> averageRSSIPerAngle;
    private final int beaconAverageRSSI;
    @Nullable
    private final Pair<Integer, Integer> angleRange;
    @Nullable
    private final VideoSyncBeacon videoSyncPlaybackData;

    public CalculatedBeaconData(int beaconUUID, Map<Integer, Integer> averageRSSIPerAngle, int beaconAverageRSSI,
                                @Nullable Pair<Integer, Integer> angleRange, @Nullable VideoSyncBeacon videoSyncPlaybackData) {
        this.beaconUUID = beaconUUID;
        this.averageRSSIPerAngle = averageRSSIPerAngle;
        this.beaconAverageRSSI = beaconAverageRSSI;
        this.angleRange = angleRange;
        this.videoSyncPlaybackData = videoSyncPlaybackData;
    }

    public int getBeaconUUID() {
        return beaconUUID;
    }

    public Map<Integer, Integer> getAverageRSSIPerAngle() {
        return averageRSSIPerAngle;
    }

    public int getBeaconAverageRSSI() {
        return beaconAverageRSSI;
    }

    @Nullable
    public Pair<Integer, Integer> getAngleRange() {
        return angleRange;
    }

    @Nullable
    public VideoSyncBeacon getVideoSyncPlaybackData() {
        return videoSyncPlaybackData;
    }
}
