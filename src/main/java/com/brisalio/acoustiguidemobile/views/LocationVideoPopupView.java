/*
 * Shows the card's shared action button and wires it to start the player activity for the stop at
 * position 0. The start call is wrapped in the same delegate calls as
 * LocationPopupView.launchStop, so the delegate sees willLaunchStop and then addTriggeredStop in
 * the same order.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.view.View;

import com.brisalio.acoustiguidemobile.activity.AMExoPlayerActivity;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

/**
 * The card of a stop whose first section is a video: its play button plays the video full
 * screen, after which the stop counts as triggered.
 */
public class LocationVideoPopupView extends LocationPopupView {

	public LocationVideoPopupView(Context context, Tour tour, Stop stop) {
		super(context, tour, stop);
		View play = findViewById(R.id.popup_action);
		play.setVisibility(VISIBLE);
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.willLaunchStop(LocationVideoPopupView.this);
				}
				// The stop is reported as triggered right after the start call, not when the video
				// ends.
				AMExoPlayerActivity.start(getContext(), LocationVideoPopupView.this.stop.uid, 0);
				if (delegate != null) {
					delegate.addTriggeredStop(LocationVideoPopupView.this);
				}
			}
		});
	}
}
