/*
 * Reuses the list tab for near-me: it keeps StopListView's row container and row layout and
 * changes only the tab id and the isNearMe flag.
 */
package com.brisalio.acoustiguidemobile.views;

import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Tour;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The near-me tab of a beacon tour as rows: by distance, only the stops whose beacons are in
 * range; in stop order, all of them.
 */
public class StopNearMeListView extends StopListView {

	public StopNearMeListView(TourActivity activity, @Nullable List<TourActivity.StopDetails> details, Tour tour, boolean isBeaconTour, StopBaseDataCallbacks callbacks) {
		// The constructor takes no question ids and always passes null for them.
		super(activity, details, tour, isBeaconTour, null, callbacks);
	}

	@Override
	public boolean isNearMe() {
		return true;
	}

	@Override
	public AMConfig.TourDefaultViews getTab() {
		return AMConfig.TourDefaultViews.NEAR_ME;
	}
}
