/*
 * Holds location popup cards in a vertical list inflated from its layout. The child order is the
 * queue, and after every add or removal recalculateAutotriggerPopups unfolds only the first card.
 * Lifecycle and audio calls from the host screen are passed on to every card.
 * isAlertAlreadyDisplayed lets the caller avoid a second card for the same stop.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.db.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of popups of the stops the user came near, over a background that can dim what is
 * behind them. The first popup is in front; the others wait behind it, one per stop.
 */
public class LocationAlertsView extends FrameLayout {

	/**
	 * Every child is expected to be a LocationPopupView; the casts in this class depend on that.
	 */
	private final LinearLayout alerts;

	public LocationAlertsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.location_alerts_view, this);
		alerts = (LinearLayout) findViewById(R.id.location_alerts_list);
	}

	/**
	 * The popups, the one in front first.
	 */
	public List<LocationPopupView> getLocationPopupViewsList() {
		List<LocationPopupView> result = new ArrayList<>();
		for (int i = 0; i < alerts.getChildCount(); i++) {
			result.add((LocationPopupView) alerts.getChildAt(i));
		}
		return result;
	}

	/**
	 * Shows the first popup in full and the others folded behind it.
	 */
	public void recalculateAutotriggerPopups() {
		for (int i = 0; i < alerts.getChildCount(); i++) {
			((LocationPopupView) alerts.getChildAt(i)).setFront(i == 0);
		}
	}

	public boolean isAlertAlreadyDisplayed(Stop stop) {
		for (LocationPopupView popup : getLocationPopupViewsList()) {
			// Stops are matched by uid, so two Stop objects for the same stop count as one.
			if (popup.getStop().uid == stop.uid) {
				return true;
			}
		}
		return false;
	}

	public void addAlert(LocationPopupView view) {
		alerts.addView(view);
		// A new card goes to the end, behind any card already shown, so the front card changes
		// only when the list was empty.
		recalculateAutotriggerPopups();
	}

	/**
	 * The popup is done with: it goes, and the next one comes to the front.
	 */
	public void onStopFinished(LocationPopupView view) {
		// Pausing before removal takes an audio card off the shared player's listeners, so the
		// removed card receives no further audio events.
		view.onPause();
		alerts.removeView(view);
		recalculateAutotriggerPopups();
	}

	public boolean isAlertsListEmpty() {
		return alerts.getChildCount() == 0;
	}

	public void onPause() {
		for (LocationPopupView popup : getLocationPopupViewsList()) {
			popup.onPause();
		}
	}

	public void onResume() {
		for (LocationPopupView popup : getLocationPopupViewsList()) {
			popup.onResume();
		}
	}

	public void pauseAudio() {
		for (LocationPopupView popup : getLocationPopupViewsList()) {
			popup.pauseAudio();
		}
	}
}
