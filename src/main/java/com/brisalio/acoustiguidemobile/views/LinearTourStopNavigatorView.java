/*
 * Keeps a tour, the current stop and the tour's ordered stop ids, and recomputes the position and
 * visibility in update whenever a setter or the hide flag changes. The previous and next buttons
 * call step, which opens the neighbouring stop, or the tour after the last stop. step then
 * finishes the hosting activity, so the new screen replaces the current one instead of stacking on
 * it.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The previous / next stop bar of a tour walked in order (quick navigation BOTTOM). Stepping past
 * the last stop returns to the tour. It is hidden without a tour, for a stop not in the tour and
 * while the page asks it to hide.
 */
public class LinearTourStopNavigatorView extends LinearLayout {

	private Tour tour;
	private Stop stop;
	/**
	 * Rebuilt on every update; empty when there is no tour.
	 */
	private List<Long> stopIds = new ArrayList<>();
	/**
	 * Position of the stop in stopIds, -1 when there is no stop or it is not in the tour; step
	 * refuses to move while it is negative.
	 */
	private int index = -1;
	private boolean navigationBarHidden = false;

	public LinearTourStopNavigatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.linear_tour_stop_navigator, this);
		findViewById(R.id.stop_navigator_previous).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				step(-1);
			}
		});
		findViewById(R.id.stop_navigator_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				step(1);
			}
		});
		// Runs once with no tour and no stop, so the bar starts hidden with index -1.
		update();
	}

	/**
	 * Ids of 0 stand for no tour or no stop.
	 */
	public void setTourAndStop(long tourId, long stopId) {
		setTourAndStop(Datastore.getTour(tourId), Datastore.getStopById(stopId));
	}

	public void setTourAndStop(@Nullable Tour tour, @Nullable Stop stop) {
		this.tour = tour;
		this.stop = stop;
		update();
	}

	public void setNavigationBarHidden(boolean hidden) {
		navigationBarHidden = hidden;
		update();
	}

	/**
	 * The quick navigation type of the tours this bar is for.
	 */
	protected TourData.NavigationType getNavigationType() {
		return TourData.NavigationType.BOTTOM;
	}

	private void update() {
		// Reading the ids afresh on each update keeps the position in step with the tour's current
		// stop list.
		stopIds = tour != null ? TourData.getTourStopID(tour) : new ArrayList<Long>();
		index = stop != null ? stopIds.indexOf(stop.uid) : -1;
		// Example: the third stop of eight, not hidden, on a tour whose type matches gives index
		// 2, so the bar shows and the label is formatted with 3 and 8.
		boolean shown = !navigationBarHidden && index >= 0 && TourData.getQuickNavigationType(tour) == getNavigationType();
		setVisibility(shown ? VISIBLE : GONE);
		if (shown) {
			((TextView) findViewById(R.id.stop_navigator_position)).setText(String.format(S.LABEL_X_OF_Y(), index + 1, stopIds.size()));
			// The next button stays enabled even on the last stop, because stepping past it leads
			// back to the tour.
			findViewById(R.id.stop_navigator_previous).setEnabled(index > 0);
		}
	}

	private void step(int direction) {
		int target = index + direction;
		// index >= 0 is only possible when a tour was set and the stop is in it, so tour.uid below
		// is never read without a tour.
		if (index < 0 || target < 0) {
			return;
		}
		// With 5 stops, next from index 4 gives 5 and opens the tour screen, while previous from
		// index 0 gives -1 and does nothing.
		if (target >= stopIds.size()) {
			HomeActivity.goToTourActivity(getContext(), tour.uid, true);
		} else {
			HomeActivity.goToStopWithoutHistory(getContext(), stopIds.get(target), tour.uid, true);
		}
		// A context that is not an activity is left open.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).finish();
		}
	}
}
