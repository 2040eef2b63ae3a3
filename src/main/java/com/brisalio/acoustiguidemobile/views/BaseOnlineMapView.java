/*
 * Frame layout base for online maps that puts a cluster bubble over the map and tracks whether it
 * is open. Subclasses add the map itself and implement the redraw and camera methods.
 * showClusterInfoWindow and onClusterFinishedClick open and close the bubble, and keep
 * clusterClicked in step with its visibility.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AnnotationsMapDelegate;
import com.brisalio.acoustiguidemobile.controller.GoogleMapMyClusterController;

import java.util.List;

/**
 * An online map of stop pins grouped in clusters. A tapped cluster that is not zoomed into shows
 * the list of its pins over the map until it is closed.
 */
public abstract class BaseOnlineMapView extends FrameLayout implements AnnotationsMapDelegate {

	private final MapClusterBubbleView bubbleView;
	/**
	 * Mirrors the bubble's visibility; set and cleared only by showClusterInfoWindow and
	 * onClusterFinishedClick.
	 */
	private boolean clusterClicked = false;

	protected BaseOnlineMapView(Context context) {
		super(context);
		bubbleView = new MapClusterBubbleView(context);
		bubbleView.setVisibility(GONE);
		int margin = getResources().getDimensionPixelSize(R.dimen.map_cluster_bubble_margin);
		// Full width, as tall as its content, pinned to the bottom, with the same margin on all
		// four sides.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		params.setMargins(margin, margin, margin, margin);
		addView(bubbleView, params);
	}

	/**
	 * Draws the pins again, as they are now (visited, triggered).
	 */
	public abstract void resumeCluster();

	/**
	 * Moves the camera so that every pin is in sight.
	 */
	public abstract void zoomMapToShowAllMarkers();

	/**
	 * Moves the camera so that these pins fill the map.
	 */
	public abstract void zoomMapToFitCluster(List<GoogleMapMyClusterController.GoogleClusterItem> items);

	public void showClusterInfoWindow(List<GoogleMapMyClusterController.GoogleClusterItem> items) {
		bubbleView.setItems(items);
		bubbleView.setVisibility(VISIBLE);
		// Subclasses add the map and buttons after this constructor has run; bringing the bubble
		// to the front keeps it above them.
		bubbleView.bringToFront();
		clusterClicked = true;
	}

	/**
	 * True while a cluster's list is shown.
	 */
	public boolean getIsClusterClicked() {
		return clusterClicked;
	}

	/**
	 * Closes the cluster's list.
	 */
	public void onClusterFinishedClick() {
		bubbleView.setVisibility(GONE);
		clusterClicked = false;
	}
}
