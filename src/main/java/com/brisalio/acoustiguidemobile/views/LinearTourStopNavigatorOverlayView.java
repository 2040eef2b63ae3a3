/*
 * Reuses the whole stop navigator and changes only the tour navigation type that makes it visible,
 * so it shows for OVERLAY tours while the base bar shows for BOTTOM ones.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;

import com.brisalio.acoustiguidemobile.data.TourData;

/**
 * The previous / next stop bar laid over a stop's pictures, for tours with quick navigation
 * OVERLAY.
 */
public class LinearTourStopNavigatorOverlayView extends LinearTourStopNavigatorView {

	public LinearTourStopNavigatorOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected TourData.NavigationType getNavigationType() {
		return TourData.NavigationType.OVERLAY;
	}
}
