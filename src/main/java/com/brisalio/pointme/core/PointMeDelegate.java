/*
 * Only onAngleUpdated must be implemented; the scanner start and stop callbacks default to doing
 * nothing.
 */
package com.brisalio.pointme.core;

import com.brisalio.pointme.model.reports.PointMeReportAngle;

import java.util.List;

/**
 * Receives what PointMeSDKInterface translates from the scanner: angle ranges of the beacons in
 * view, and the start and stop of scanning.
 */
public interface PointMeDelegate {
    void onAngleUpdated(List<PointMeReportAngle> pointMeReportAngles);

    default void scannerDidStart() {
    }

    default void scannerDidStop() {
    }
}
