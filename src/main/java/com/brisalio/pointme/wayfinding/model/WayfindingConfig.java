/*
 * Reads the wayfinding settings and areas from a JSON file and answers lookups on them. load is
 * the way to create it: it deserializes with Jackson, then attaches the SharedPreferences named by
 * the tag and lets a stored accessibility choice win over the file's value; toggleAccessibility
 * writes back to those preferences. Per-area lifetime and timeout fall back to the config-wide
 * values. The launched area indexes and the last one launched live only in memory, so a fresh load
 * starts with none.
 */
package com.brisalio.pointme.wayfinding.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The areas of a wayfinding (e.g. the pack's assets/json/wayfinding-config.json) and how they are
 * detected:
 * <pre>
 * {"beaconLifetimeInMillis": 3000, "beaconDetectionMinRSSI": -90, "forceStartAreaId": -1,
 *  "areaLifetimeInMillis": 2000, "areaTimeoutInMillis": 10000, "triggerAreasWithVolumeButtons": true,
 *  "accessibility": false, "lookingForFirstAreaText": "...", "areas": [ see Area ]}
 * </pre>
 * The accessibility choice is kept in the preferences named by the tag; which areas have been
 * launched is kept for as long as the config is loaded.
 */
public class WayfindingConfig {
    private static final String ACCESSIBILITY = "accessibility";

    /**
     * These initial values hold when the file omits the key; areaLifetimeInMillis has none and is
     * then 0.
     */
    @JsonProperty
    private int beaconLifetimeInMillis = 3000;
    @JsonProperty
    private int beaconDetectionMinRSSI = -90;
    @JsonProperty
    private int forceStartAreaId = -1;
    @JsonProperty
    private int areaLifetimeInMillis;
    /** -1: areas never time out. */
    @JsonProperty
    private int areaTimeoutInMillis = -1;
    @JsonProperty
    private boolean triggerAreasWithVolumeButtons;
    @JsonProperty
    private boolean accessibility;
    @JsonProperty
    private String lookingForFirstAreaText;
    @JsonProperty
    private List<Area> areas = new ArrayList<>();

    /**
     * Set only by load; toggleAccessibility depends on it.
     */
    private SharedPreferences preferences;
    /**
     * Keyed by the index callers pass, not by area id; a repeated launch keeps one entry but still
     * updates lastAreaLaunched.
     */
    private final Set<Integer> launchedAreaIndexes = new HashSet<>();
    private int lastAreaLaunched = -1;

    /**
     * @throws IOException when the file cannot be read as a config
     */
    public static WayfindingConfig load(Context context, File file, String tag) throws IOException {
        WayfindingConfig config = new ObjectMapper().readValue(file, WayfindingConfig.class);
        config.preferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        // The file's value is only the default for the first run; once toggled, the stored choice
        // is used on every later load.
        config.accessibility = config.preferences.getBoolean(ACCESSIBILITY, config.accessibility);
        return config;
    }

    public List<Area> getAreas() {
        return areas;
    }

    public int getBeaconLifetimeInMillis() {
        return beaconLifetimeInMillis;
    }

    public int getBeaconDetectionMinRSSI() {
        return beaconDetectionMinRSSI;
    }

    /** -1 when any area may be the first. */
    public int getForceStartAreaId() {
        return forceStartAreaId;
    }

    /** How long an area just reached is kept before others are looked for. */
    public int getAreaLifetimeInMillis(Area area) {
        // Any value the area gives wins, 0 included: with 2000 here and 500 on the area, 500 is
        // returned.
        return area.lifetimeInMillis != null ? area.lifetimeInMillis : areaLifetimeInMillis;
    }

    /** How long an area lasts once it is no longer seen; -1 for ever. */
    public int getAreaTimeoutInMillis(Area area) {
        return area.timeoutInMillis != null ? area.timeoutInMillis : areaTimeoutInMillis;
    }

    public boolean getAreaHasBeenLaunched(int areaIndex) {
        return launchedAreaIndexes.contains(areaIndex);
    }

    public void areaHasBeenLaunched(int areaIndex) {
        launchedAreaIndexes.add(areaIndex);
        lastAreaLaunched = areaIndex;
    }

    /** The index of the area launched last, -1 before any. */
    public int getLastAreaLaunched() {
        return lastAreaLaunched;
    }

    @Nullable
    public Area getAreaByAreaID(int areaId) {
        // Linear search that returns the first area with the id, or null when none has it.
        for (Area area : areas) {
            if (area.getId() == areaId) {
                return area;
            }
        }
        return null;
    }

    public boolean isAccessibility() {
        return accessibility;
    }

    public void toggleAccessibility() {
        accessibility = !accessibility;
        // apply writes asynchronously; the field already holds the new value for isAccessibility.
        preferences.edit().putBoolean(ACCESSIBILITY, accessibility).apply();
    }

    public String getLookingForFirstAreaText() {
        return lookingForFirstAreaText;
    }

    public boolean isTriggerAreasWithVolumeButtons() {
        return triggerAreasWithVolumeButtons;
    }
}
