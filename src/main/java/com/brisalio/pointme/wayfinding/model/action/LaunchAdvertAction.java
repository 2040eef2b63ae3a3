/*
 * Holds an advert list from the config plus a video-sync reading set at runtime, and picks the
 * advert that matches the video's playback position. The uuid tells callers which beacon's sync
 * data to pass to setVideoSyncPlaybackData; getCurrentAdvert then reads the position from it.
 */
package com.brisalio.pointme.wayfinding.model.action;

import com.brisalio.pointme.videosync.VideoSyncBeacon;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Opens the advert that goes with the part of a video now playing, the video's position being the
 * timecode a beacon sends: {"type": "advert", "uuidOfBeaconWithVideoSyncData": 7,
 * "adverts": [{"url": "...", "startMillis": 0}, {"url": "...", "startMillis": 30000}]}.
 */
public class LaunchAdvertAction extends Action {
    public static class Advert {
        @JsonProperty
        private String url;
        @JsonProperty
        private long startMillis;

        public String getUrl() {
            return url;
        }
    }

    @JsonProperty
    private int uuidOfBeaconWithVideoSyncData;
    /** In order of their start. */
    @JsonProperty
    private List<Advert> adverts = new ArrayList<>();
    /**
     * Not read from the JSON; null until a reading is set.
     */
    @Nullable
    private VideoSyncBeacon videoSyncPlaybackData;

    public int getUuidOfBeaconWithVideoSyncData() {
        return uuidOfBeaconWithVideoSyncData;
    }

    public void setVideoSyncPlaybackData(@Nullable VideoSyncBeacon videoSyncPlaybackData) {
        this.videoSyncPlaybackData = videoSyncPlaybackData;
    }

    /**
     * The last advert started at the video's position (the first one before any timecode, or
     * before the first start).
     */
    public Advert getCurrentAdvert() {
        long position = videoSyncPlaybackData != null ? videoSyncPlaybackData.getPlaybackMillis() : 0;
        // The list must not be empty, as get(0) throws. Every advert started by the position
        // overwrites current, so with starts 0 and 30000 a position of 45000 gives the second and
        // 10000 the first.
        Advert current = adverts.get(0);
        for (Advert advert : adverts) {
            if (advert.startMillis <= position) {
                current = advert;
            }
        }
        return current;
    }
}
