/*
 * A single method, so a lambda can serve as a subscription.
 */
package com.brisalio.pointme.core;

import com.brisalio.pointme.model.reports.PointMeReportRaw;

/**
 * Receives every raw beam report (audio-sync packet) the scanner picks up.
 */
@FunctionalInterface
public interface PointMeSubscription {
    void onReceived(PointMeReportRaw report);
}
