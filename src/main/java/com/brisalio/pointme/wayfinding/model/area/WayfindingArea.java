/*
 * An area that carries what to show while walking, each item in a plain and an accessible variant;
 * it adds only fields and getters to Area's scoring. WayfindingConfig.isAccessibility holds the
 * visitor's choice between the variants.
 */
package com.brisalio.pointme.wayfinding.model.area;

import com.brisalio.pointme.wayfinding.model.Area;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * An area on the way: it shows an instruction, a map and the compass direction to go, each also in
 * an accessible form (e.g. the route without stairs).
 */
public class WayfindingArea extends Area {
    @JsonProperty
    private String instructionText;
    @JsonProperty
    private String instructionTextAccessibility;
    @JsonProperty
    private String mapImageFilePath;
    @JsonProperty
    private String mapImageFilePathAccessibility;
    /**
     * Boxed so an omitted direction stays null rather than 0, which would point north.
     */
    @JsonProperty
    @Nullable
    private Integer goalCompassDirection;
    @JsonProperty
    @Nullable
    private Integer goalCompassDirectionAccessibility;

    public String getInstructionText() {
        return instructionText;
    }

    public String getInstructionTextAccessibility() {
        return instructionTextAccessibility;
    }

    /** A path in the pack, for Datastore.get_file. */
    public String getMapImageFilePath() {
        return mapImageFilePath;
    }

    /**
     * The same kind of pack path as getMapImageFilePath.
     */
    public String getMapImageFilePathAccessibility() {
        return mapImageFilePathAccessibility;
    }

    /** Degrees from north; null when there is none. */
    @Nullable
    public Integer getGoalCompassDirection() {
        return goalCompassDirection;
    }

    /**
     * Degrees from north like getGoalCompassDirection; null when absent.
     */
    @Nullable
    public Integer getGoalCompassDirectionAccessibility() {
        return goalCompassDirectionAccessibility;
    }
}
