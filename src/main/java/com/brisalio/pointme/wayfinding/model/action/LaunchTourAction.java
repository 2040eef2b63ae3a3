/*
 * Carries the id of the tour to open; it is 0 when the config omits it.
 */
package com.brisalio.pointme.wayfinding.model.action;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Opens a tour: {"type": "tour", "tourId": 1}.
 */
public class LaunchTourAction extends Action {
    @JsonProperty
    private long tourId;

    public long getTourId() {
        return tourId;
    }
}
