/*
 * Accumulates beam sightings of one beacon and derives average RSSI from them, overall and per
 * beam angle. Callers add beams with addBeam, drop old ones with cleanStaleBeams and read the
 * averages; the angle range and the timecode are only stored here, set from outside and read back.
 * All ages come from SystemClock.elapsedRealtime, which keeps counting in deep sleep and ignores
 * wall-clock changes.
 */
package com.brisalio.pointme.model;

import android.os.SystemClock;
import android.util.Pair;

import com.brisalio.pointme.videosync.VideoSyncBeacon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A beacon being tracked: the beams it was seen on during the last lifetimeMillis, its angle range
 * and the last timecode it sent.
 */
public class Beacon {
    private static class Beam {
        final int angle;
        final int rssi;
        /**
         * Stamped when the beam is added, not when it was sent.
         */
        final long receivedAtMillis;

        Beam(int angle, int rssi) {
            this.angle = angle;
            this.rssi = rssi;
            this.receivedAtMillis = SystemClock.elapsedRealtime();
        }
    }

    private final int uuid;
    private final int lifetimeMillis;
    /**
     * In the order added, so the oldest come first.
     */
    private final List<Beam> beams = new ArrayList<>();
    /**
     * Null until setAngleRange is called.
     */
    private Pair<Integer, Integer> angleRange;
    private VideoSyncBeacon videoSyncPlaybackData;

    public Beacon(int uuid, int lifetimeMillis) {
        this.uuid = uuid;
        this.lifetimeMillis = lifetimeMillis;
    }

    public int getUuid() {
        return uuid;
    }

    public void addBeam(int beamAngle, int rssi) {
        beams.add(new Beam(beamAngle, rssi));
    }

    public void setVideoSyncPlaybackData(int hour, int minute, int second, int frame) {
        videoSyncPlaybackData = new VideoSyncBeacon(hour, minute, second, frame);
    }

    public VideoSyncBeacon getVideoSyncPlaybackData() {
        return videoSyncPlaybackData;
    }

    /**
     * Drops the beams older than the lifetime.
     */
    public void cleanStaleBeams() {
        // E.g. a lifetime of 2000 at 10000 ms drops beams received before 8000; one received at
        // exactly 8000 stays.
        long oldest = SystemClock.elapsedRealtime() - lifetimeMillis;
        Iterator<Beam> iterator = beams.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().receivedAtMillis < oldest) {
                iterator.remove();
            }
        }
    }

    /**
     * True when no beam of the lifetime is left.
     */
    public boolean isStale() {
        // Same cutoff as cleanStaleBeams, but removes nothing; true for a beacon with no beams.
        long oldest = SystemClock.elapsedRealtime() - lifetimeMillis;
        for (Beam beam : beams) {
            if (beam.receivedAtMillis >= oldest) {
                return false;
            }
        }
        return true;
    }

    /**
     * The average RSSI of the beams on each angle, by angle in the order first seen.
     */
    public Map<Integer, Integer> getAverageRSSIPerAngle() {
        Map<Integer, int[]> sums = new LinkedHashMap<>();
        for (Beam beam : beams) {
            int[] sum = sums.get(beam.angle);
            if (sum == null) {
                // Each angle gets a running sum in slot 0 and a count in slot 1.
                sums.put(beam.angle, sum = new int[2]);
            }
            sum[0] += beam.rssi;
            sum[1]++;
        }
        Map<Integer, Integer> averages = new LinkedHashMap<>();
        for (Map.Entry<Integer, int[]> entry : sums.entrySet()) {
            // E.g. angle 30 with RSSI -60 and -63: -123 / 2 = -61.5, which Math.round takes up to
            // -61.
            averages.put(entry.getKey(), Math.round((float) entry.getValue()[0] / entry.getValue()[1]));
        }
        return averages;
    }

    /**
     * The average RSSI of all beams; 0 when there are none.
     */
    public int getAverageRSSI() {
        if (beams.isEmpty()) {
            return 0;
        }
        int sum = 0;
        for (Beam beam : beams) {
            sum += beam.rssi;
        }
        return Math.round((float) sum / beams.size());
    }

    public Pair<Integer, Integer> getAngleRange() {
        return angleRange;
    }

    public void setAngleRange(Pair<Integer, Integer> angleRange) {
        this.angleRange = angleRange;
    }

    public boolean isDifferentAngleRange(Pair<Integer, Integer> angleRange) {
        // Null-safe, and Pair compares both members, so a range equal in value is not different.
        return !Objects.equals(this.angleRange, angleRange);
    }

    @Override
    public String toString() {
        return "Beacon{uuid=" + uuid + ", beams=" + beams.size() + ", averageRSSI=" + getAverageRSSI()
                + ", averageRSSIPerAngle=" + getAverageRSSIPerAngle() + ", angleRange=" + angleRange + "}";
    }
}
