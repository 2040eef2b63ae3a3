/*
 * Adds to the popup delegate the single call a map needs to redraw its pins.
 */
package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.acoustiguidemobile.data.LocationPopupManager;

/**
 * A map showing stop pins: it redraws them when a stop is visited and when the triggered stops
 * change.
 */
public interface AnnotationsMapDelegate extends LocationPopupManager.Delegate {
    void onVisitedChanged();
}
