/*
 * Checks one beacon of an area against the latest scan data. Area.evaluate calls failure for each
 * constraint and, when it returns null, calls find again to get the RSSI to average. failure tests
 * in a fixed order (in view, angle, RSSI, facing up, azimuth) and returns the first reason it
 * meets, so each constraint reports at most one reason. The nested condition classes hold the
 * optional bounds and print them, with "*" for an absent one, inside those reasons.
 */
package com.brisalio.pointme.wayfinding.model;

import android.hardware.SensorManager;
import android.util.Pair;

import com.brisalio.pointme.model.CalculatedBeaconData;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

/**
 * One condition of an Area on one beacon: it must be in view, within an angle range (the middle of
 * the range it is seen in), within an RSSI range, and optionally with the device facing up or not
 * and the compass within a heading range. An absent bound does not constrain.
 * <pre>{"uuid": 7, "angle": {"from": 70, "to": 110}, "rssi": {"min": -75}, "facingUp": false, "azimuth": {"from": 300, "to": 60}}</pre>
 */
public class BeaconConstraint {
    /** How much weaker the beacon of the current Area may get before the Area is left (dB). */
    private static final int CURRENT_AREA_RSSI_MARGIN = 5;

    public static class AngleCondition {
        @JsonProperty
        private Integer from;
        @JsonProperty
        private Integer to;

        @Override
        public String toString() {
            return "angle " + (from != null ? from : "*") + ".." + (to != null ? to : "*");
        }
    }

    public static class RSSICondition {
        @JsonProperty
        private Integer min;
        @JsonProperty
        private Integer max;

        @Override
        public String toString() {
            return "rssi " + (min != null ? min : "*") + ".." + (max != null ? max : "*");
        }
    }

    /** Clockwise from "from" to "to", in degrees from north, so 300..60 spans north. */
    public static class AzimuthCondition {
        @JsonProperty
        private int from;
        @JsonProperty
        private int to;

        /**
         * Bounds are inclusive. With 300..60, headings 350 and 10 match and 100 does not; when
         * from equals to, only that exact heading matches.
         */
        boolean contains(float azimuth) {
            return from <= to ? azimuth >= from && azimuth <= to : azimuth >= from || azimuth <= to;
        }

        @Override
        public String toString() {
            return "azimuth " + from + ".." + to;
        }
    }

    @JsonProperty
    private int uuid;
    /**
     * Both conditions default to one with no bounds, so an omitted "angle" or "rssi" lets every
     * value through.
     */
    @JsonProperty
    private AngleCondition angle = new AngleCondition();
    @JsonProperty
    private RSSICondition rssi = new RSSICondition();
    @JsonProperty
    @Nullable
    private Boolean facingUp;
    @JsonProperty
    @Nullable
    private AzimuthCondition azimuth;

    public int getUuid() {
        return uuid;
    }

    public AngleCondition getAngleCondition() {
        return angle;
    }

    public RSSICondition getRSSICondition() {
        return rssi;
    }

    /**
     * The beacon's data when it is in view.
     */
    @Nullable
    CalculatedBeaconData find(List<CalculatedBeaconData> beaconData) {
        // Returns the first entry with the uuid, so a later duplicate in the list is ignored.
        for (CalculatedBeaconData data : beaconData) {
            if (data.getBeaconUUID() == uuid) {
                return data;
            }
        }
        return null;
    }

    /**
     * Why the constraint fails, or null when it holds.
     */
    @Nullable
    String failure(List<CalculatedBeaconData> beaconData, boolean deviceFacingUp, float compassAzimuth, int compassAccuracy, boolean isCurrentArea) {
        CalculatedBeaconData data = find(beaconData);
        if (data == null) {
            return "beacon " + uuid + " not in view";
        }
        // The angle range is only read when a bound exists; without one, a beacon that has no
        // angle yet still passes.
        if (angle.from != null || angle.to != null) {
            Pair<Integer, Integer> range = data.getAngleRange();
            if (range == null) {
                return "beacon " + uuid + " has no angle yet";
            }
            // The middle of 40..120 is 80; the division truncates, so 41..120 also gives 80.
            int middle = (range.first + range.second) / 2;
            if ((angle.from != null && middle < angle.from) || (angle.to != null && middle > angle.to)) {
                return "beacon " + uuid + " at angle " + middle + ", not " + angle;
            }
        }
        int average = data.getBeaconAverageRSSI();
        // Without a minimum, Integer.MIN_VALUE lets any average pass. For the current area the
        // minimum drops by the margin: with min -75, an average of -78 passes only there, against
        // -80.
        int min = rssi.min == null ? Integer.MIN_VALUE : rssi.min - (isCurrentArea ? CURRENT_AREA_RSSI_MARGIN : 0);
        if (average < min || (rssi.max != null && average > rssi.max)) {
            return "beacon " + uuid + " at rssi " + average + ", not " + rssi;
        }
        // A null facingUp ignores orientation; the reason names the device's actual state.
        if (facingUp != null && facingUp != deviceFacingUp) {
            return "device " + (deviceFacingUp ? "facing up" : "not facing up");
        }
        // An unreliable compass fails the constraint whatever its heading.
        if (azimuth != null && (compassAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || !azimuth.contains(compassAzimuth))) {
            return "compass at " + compassAzimuth + " (accuracy " + compassAccuracy + "), not " + azimuth;
        }
        return null;
    }
}
