package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.acoustiguidemobile.views.LocationPopupView;

/**
 * Told what becomes of the popup of a stop triggered by the user's location.
 */
public interface LocationTriggeredStopDelegate {
    /**
     * The popup's stop is done with (played through or dismissed).
     */
    void addTriggeredStop(LocationPopupView alertView);

    /**
     * The popup's stop has been played far enough to count as triggered.
     */
    void addMilestoneTriggeredStop(LocationPopupView alertView);

    /**
     * The popup is about to open its stop.
     */
    void willLaunchStop(LocationPopupView alertView);
}
