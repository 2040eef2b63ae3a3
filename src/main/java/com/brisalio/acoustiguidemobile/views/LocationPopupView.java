/*
 * The base card shown by LocationAlertsView. It inflates the popup layout, fills the title and
 * picture from the stop, and reports taps to a LocationTriggeredStopDelegate. The audio and video
 * cards extend it, reusing the delegate field and overriding the empty lifecycle and audio hooks.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.LocationTriggeredStopDelegate;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.widget.FileImageView;

/**
 * The card of a stop the user came near: its picture, title and distance. Tapping the card opens
 * the stop; the close button dismisses it. Either way the stop counts as triggered.
 */
public class LocationPopupView extends LinearLayout {

	protected final Tour tour;
	protected final Stop stop;
	/**
	 * May stay null; every use checks it, so a card without a delegate still opens its stop but
	 * reports nothing.
	 */
	protected LocationTriggeredStopDelegate delegate;

	public LocationPopupView(Context context, Tour tour, Stop stop) {
		super(context);
		this.tour = tour;
		this.stop = stop;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.END);
		inflate(context, R.layout.location_popup_view, this);

		Stop.StopByLanguage stopByLanguage = stop.byLanguage();
		((TextView) findViewById(R.id.popup_title)).setText(stopByLanguage != null && stopByLanguage.title != null ? AMConfig.htmlRegular(stopByLanguage.title) : null);
		StopGridView.loadImage((FileImageView) findViewById(R.id.popup_image), StopGridView.getFirstAvailableImageIdForStop(stop));

		// The listener goes on the inflated layout's root, the first child, which makes the whole
		// card the tap target.
		getChildAt(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchStop();
			}
		});
		findViewById(R.id.popup_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback is paused before the card is reported, so a dismissed audio card does
				// not keep playing.
				pauseAudio();
				if (delegate != null) {
					delegate.addTriggeredStop(LocationPopupView.this);
				}
			}
		});
	}

	public Stop getStop() {
		return stop;
	}

	public String getStopLocation() {
		return stop.location;
	}

	public void setTriggeredStopDelegate(LocationTriggeredStopDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * @param distance kilometres away, or metres from the nearest beacon on a beacon tour;
	 *                 Double.MAX_VALUE when unknown, which hides the distance
	 */
	public void updateDistance(double distance) {
		TextView distanceView = (TextView) findViewById(R.id.popup_distance);
		// Compared exactly because Double.MAX_VALUE is the caller's marker for unknown, not a
		// computed distance.
		if (distance == Double.MAX_VALUE) {
			distanceView.setVisibility(GONE);
			return;
		}
		// Beacon distances arrive in metres and are turned into kilometres, so 250 m becomes 0.25
		// before formatting.
		double kilometers = TourData.isBeaconifiedTour(tour) ? distance / 1000.0 : distance;
		distanceView.setText(LocationPopupManager.formatStopDistance(kilometers, true));
		distanceView.setVisibility(VISIBLE);
	}

	/**
	 * The card in front shows everything; the ones behind it only their title.
	 */
	void setFront(boolean front) {
		findViewById(R.id.popup_details).setVisibility(front ? VISIBLE : GONE);
	}

	protected void launchStop() {
		if (delegate != null) {
			// The delegate hears willLaunchStop before the stop screen is started and
			// addTriggeredStop after it, so the two calls bracket the launch.
			delegate.willLaunchStop(this);
		}
		HomeActivity.goToStop(getContext(), stop.uid, tour.uid);
		if (delegate != null) {
			delegate.addTriggeredStop(this);
		}
	}

	/**
	 * The screen is left: stop following the playback.
	 */
	void onPause() {
	}

	/**
	 * The screen is back.
	 */
	void onResume() {
	}

	/**
	 * Pauses the card's own playback, if it plays.
	 */
	void pauseAudio() {
	}
}
