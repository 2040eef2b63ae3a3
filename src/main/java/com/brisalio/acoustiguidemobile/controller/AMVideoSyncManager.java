/*
 * A single lazily made instance reads its config once and keeps it until forceReload replaces the
 * instance. start opens the PointMe SDK and subscribes to its reports, storing the newest timecode
 * per beacon uuid. tryToGetSyncFor then finds the beacons tied to a stop and returns a timecode
 * young enough to use. stop ends the SDK session and drops every stored timecode. The timecodes
 * sit in a ConcurrentHashMap, so the report callback can write while lookups read without locking
 * of their own.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.app.Activity;

import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.pointme.core.PointMeDelegate;
import com.brisalio.pointme.core.PointMeSDKInterface;
import com.brisalio.pointme.model.reports.PointMeReportAngle;
import com.brisalio.pointme.videosync.VideoSyncBeacon;
import com.brisalio.util.TristanLogger;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Keeps a stop's audio in step with a video playing nearby: a PointMe beacon by the screen sends the
 * video's timecode, and a stop tied to that beacon starts playing at the video's position. The ties
 * are in the pack's assets/json/video-sync-config.json:
 * <pre>{"timecodeLifetimeInMillis": 5000, "stops": [{"stopId": 102, "beaconUuid": 7}]}</pre>
 * Without that file (or with no stops in it) it is disabled.
 */
public class AMVideoSyncManager implements PointMeDelegate {

    public static final String JSON_FILE = "assets/json/video-sync-config.json";

    /**
     * Bound by Jackson from the JSON file; a key left out of the file keeps the default set here,
     * 5000 ms or an empty list.
     */
    static class Config {
        /**
         * One tie: stopId is matched against the uid given to tryToGetSyncFor, and beaconUuid is
         * the key into the stored timecodes.
         */
        static class StopBeacon {
            @JsonProperty
            long stopId;
            @JsonProperty
            int beaconUuid;
        }

        /** A timecode older than this is no longer the video's. */
        @JsonProperty
        int timecodeLifetimeInMillis = 5000;
        @JsonProperty
        List<StopBeacon> stops = new ArrayList<>();
    }

    private static AMVideoSyncManager instance;

    /**
     * Null when the file is missing or unreadable, which leaves this instance disabled for its
     * whole life.
     */
    @Nullable
    private final Config config;
    /**
     * Newest timecode per beacon uuid; each report overwrites the last one, and stop empties the
     * map.
     */
    private final Map<Integer, VideoSyncBeacon> lastTimecodeByBeacon = new ConcurrentHashMap<>();
    /**
     * Non-null exactly between start and stop, which is how start knows it is already running.
     */
    @Nullable
    private PointMeSDKInterface pointMe;

    private AMVideoSyncManager(@Nullable Config config) {
        this.config = config;
    }

    public static AMVideoSyncManager get() {
        if (instance == null) {
            instance = new AMVideoSyncManager(loadConfig());
        }
        return instance;
    }

    /**
     * Stops the current manager and reads the config again.
     */
    public static AMVideoSyncManager forceReload() {
        if (instance != null) {
            // Stopped before being dropped, so the old SDK session does not keep writing timecodes
            // into a discarded instance.
            instance.stop();
            instance = null;
        }
        return get();
    }

    @Nullable
    private static Config loadConfig() {
        File file = Datastore.getFile(JSON_FILE);
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return Model.objectmapper.readValue(file, Config.class);
        } catch (Exception e) {
            // A malformed file only logs and disables the feature; nothing propagates to get.
            TristanLogger.warn(e, "AMVideoSyncManager - could not read " + JSON_FILE);
            return null;
        }
    }

    public boolean isEnabled() {
        return config != null && !config.stops.isEmpty();
    }

    /**
     * Starts listening to the beacons' timecodes; does nothing when disabled or already started.
     */
    public void start(Activity activity) {
        if (!isEnabled() || pointMe != null) {
            return;
        }
        TristanLogger.log("AMVideoSyncManager - started");
        pointMe = new PointMeSDKInterface();
        pointMe.start(activity, this, AutourApplication.getInstance().getApp().getConfig().getVideoSyncPointMeAPIKey());
        pointMe.subscribe(report -> lastTimecodeByBeacon.put(report.uuid, new VideoSyncBeacon(report.hour, report.minute, report.second, report.frame)));
    }

    public void stop() {
        if (pointMe != null) {
            pointMe.stop();
            pointMe = null;
            TristanLogger.log("AMVideoSyncManager - stopped");
        }
        lastTimecodeByBeacon.clear();
    }

    /**
     * The running video of the stop's beacon, or null when the stop has none or its timecode is
     * out of date.
     */
    @Nullable
    public VideoSyncBeacon tryToGetSyncFor(long stopUid) {
        if (config == null) {
            return null;
        }
        // Several entries may share a stopId, and a stale match does not end the scan. With stop
        // 102 tied to beacons 7 and 8 and a 5000 ms lifetime, a 6000 ms old timecode from 7 is
        // skipped and a fresh one from 8 is returned.
        for (Config.StopBeacon stopBeacon : config.stops) {
            if (stopBeacon.stopId == stopUid) {
                VideoSyncBeacon beacon = lastTimecodeByBeacon.get(stopBeacon.beaconUuid);
                // The bound is inclusive: an age of exactly timecodeLifetimeInMillis still counts.
                if (beacon != null && beacon.getAgeMillis() <= config.timecodeLifetimeInMillis) {
                    return beacon;
                }
            }
        }
        return null;
    }

    @Override
    public void onAngleUpdated(List<PointMeReportAngle> pointMeReportAngles) {
        // Only the timecodes matter here.
    }
}
