/*
 * Gives the stop-browsing screen its grid tab: every constructor argument goes to StopBaseView
 * unchanged, and the overrides supply a StopGridView as the container, the grid tile layout and
 * the GRID tab id.
 */
package com.brisalio.acoustiguidemobile.views;

import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Tour;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The grid tab: every stop of the tour (as searched) as a tile.
 */
public class StopSalonView extends StopBaseView {

	public StopSalonView(TourActivity activity, @Nullable List<TourActivity.StopDetails> details, Tour tour, boolean isBeaconTour, List<Long> questionIDs, StopBaseDataCallbacks callbacks) {
		super(activity, details, tour, isBeaconTour, questionIDs, callbacks);
	}

	@Override
	protected ViewGroup createContent() {
		// A new StopGridView on each call, on the same context as this view.
		return new StopGridView(getContext());
	}

	@Override
	protected int getItemLayout() {
		return R.layout.stop_grid_item;
	}

	@Override
	public AMConfig.TourDefaultViews getTab() {
		return AMConfig.TourDefaultViews.GRID;
	}
}
