/*
 * Holds one area read from the config and scores it against the beacons now seen. Jackson picks
 * WayfindingArea or ActionArea from the "type" property and fills the fields. Callers pass each
 * scan's beacon data to satisfiesConstraintsIn, which keeps only the score, or to
 * evaluateConstraintSatisfactionWith, which also keeps the failure reasons. Both go through
 * evaluate, which asks every BeaconConstraint for a failure and sums the RSSI of those that hold.
 * Lifetime and timeout are package-visible so WayfindingConfig can use its own values when they
 * are null.
 */
package com.brisalio.pointme.wayfinding.model;

import com.brisalio.pointme.model.CalculatedBeaconData;
import com.brisalio.pointme.wayfinding.model.area.ActionArea;
import com.brisalio.pointme.wayfinding.model.area.WayfindingArea;
import com.brisalio.pointme.wayfinding.model.satisfactionresult.SatisfactionResult;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A place the visitor can be in, recognised by its beacon constraints (at least one). In the config
 * it is an object named by its "type": "wayfinding" or "action". Its own lifetime and timeout, when
 * given, take the place of the config's.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = WayfindingArea.class, name = "wayfinding"),
        @JsonSubTypes.Type(value = ActionArea.class, name = "action")
})
public abstract class Area {
    @JsonProperty
    private int id;
    // An empty list when the config omits the key, since only then does the initialiser survive.
    @JsonProperty
    private List<Integer> validNextAreaIDs = new ArrayList<>();
    // Stays null when the config omits it, unlike validNextAreaIDs, so callers must check it.
    @JsonProperty
    @Nullable
    private List<Integer> invalidNextAreaIDs;
    @JsonProperty
    private List<BeaconConstraint> beaconConstraints = new ArrayList<>();
    @JsonProperty
    @Nullable
    Integer lifetimeInMillis;
    @JsonProperty
    @Nullable
    Integer timeoutInMillis;

    public int getId() {
        return id;
    }

    public List<Integer> getValidNextAreaIDs() {
        return validNextAreaIDs;
    }

    @Nullable
    public List<Integer> getInvalidNextAreaIDs() {
        return invalidNextAreaIDs;
    }

    public List<BeaconConstraint> getBeaconConstraints() {
        return beaconConstraints;
    }

    // Never applies the current-area margin, so the configured RSSI minimums are used as they are.
    public SatisfactionResult evaluateConstraintSatisfactionWith(List<CalculatedBeaconData> beaconData, boolean deviceFacingUp, float compassAzimuth, int compassAccuracy) {
        return evaluate(beaconData, deviceFacingUp, compassAzimuth, compassAccuracy, false);
    }

    /**
     * Negative when every constraint holds: the average RSSI of the constrained beacons, so the
     * area seen strongest scores highest. Otherwise the number of constraints that fail. The
     * current area keeps its beacons a few dB weaker before it is left.
     */
    public int satisfiesConstraintsIn(List<CalculatedBeaconData> beaconData, boolean deviceFacingUp, float compassAzimuth, int compassAccuracy, boolean isCurrentArea) {
        return evaluate(beaconData, deviceFacingUp, compassAzimuth, compassAccuracy, isCurrentArea).getScore();
    }

    private SatisfactionResult evaluate(List<CalculatedBeaconData> beaconData, boolean deviceFacingUp, float compassAzimuth, int compassAccuracy, boolean isCurrentArea) {
        List<String> failures = new ArrayList<>();
        int rssiSum = 0;
        // A constraint that reports no failure has found its beacon, so find cannot return null on
        // the else branch.
        for (BeaconConstraint constraint : beaconConstraints) {
            String failure = constraint.failure(beaconData, deviceFacingUp, compassAzimuth, compassAccuracy, isCurrentArea);
            if (failure != null) {
                failures.add(failure);
            } else {
                rssiSum += constraint.find(beaconData).getBeaconAverageRSSI();
            }
        }
        // An area with no constraints also counts as unsatisfied, with score 1 and no reasons, so
        // it never gets a negative score.
        if (!failures.isEmpty() || beaconConstraints.isEmpty()) {
            return new SatisfactionResult(Math.max(failures.size(), 1), failures);
        }
        // Integer division truncates toward zero: beacons at -60 and -71 give -131 / 2 = -65. The
        // min with -1 keeps a satisfied score negative even if the average reaches 0.
        return new SatisfactionResult(Math.min(rssiSum / beaconConstraints.size(), -1), failures);
    }
}
