/*
 * Carries a stop id and an autoplay flag from the config for whoever handles the action; they are
 * 0 and false when omitted.
 */
package com.brisalio.pointme.wayfinding.model.action;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Opens a stop, playing it at once when autoplay is set: {"type": "stop", "stopId": 101, "autoplay": true}.
 */
public class LaunchStopAction extends Action {
    @JsonProperty
    private long stopId;
    @JsonProperty
    private boolean autoplay;

    public long getStopId() {
        return stopId;
    }

    public boolean isAutoplay() {
        return autoplay;
    }
}
