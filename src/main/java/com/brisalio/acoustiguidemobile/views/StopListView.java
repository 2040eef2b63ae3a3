/*
 * Gives the stop-browsing screen its list tab: every constructor argument goes to StopBaseView
 * unchanged, and the overrides supply only the container, the item layout and the LIST tab id that
 * the base asks for.
 */
package com.brisalio.acoustiguidemobile.views;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Tour;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The list tab: every stop of the tour (as searched) as a row.
 */
public class StopListView extends StopBaseView {

	public StopListView(TourActivity activity, @Nullable List<TourActivity.StopDetails> details, Tour tour, boolean isBeaconTour, List<Long> questionIDs, StopBaseDataCallbacks callbacks) {
		super(activity, details, tour, isBeaconTour, questionIDs, callbacks);
	}

	@Override
	protected ViewGroup createContent() {
		// A vertical LinearLayout, so the items stack one per row, in the order they are added.
		LinearLayout rows = new LinearLayout(getContext());
		rows.setOrientation(LinearLayout.VERTICAL);
		return rows;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.stop_list_item;
	}

	@Override
	public AMConfig.TourDefaultViews getTab() {
		return AMConfig.TourDefaultViews.LIST;
	}
}
