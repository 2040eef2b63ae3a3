/*
 * Builds a Google map view for one tour, or for all tours when the tour lookup gives null, with
 * find-me and full-screen buttons over it. The map arrives asynchronously in onMapReady, which
 * creates the cluster controller, registers for camera-idle and location-popup callbacks and
 * frames all pins. Until then googleMap and controller are null, and the methods that need them
 * return early or do nothing. The popup manager calls back onVisitedChanged and onTriggerChange,
 * which pass stop changes on to the controller.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.AMActivityDelegate;
import com.brisalio.acoustiguidemobile.controller.GoogleMapMyClusterController;
import com.brisalio.acoustiguidemobile.controller.ILocationUpdater;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The Google map of a tour's stops (or of every tour's, for tour id -1), in clusters per tour,
 * with the ads placed on it. Pins are redrawn as stops are visited or triggered, and grouped again
 * when the zoom changes. A button centres the map on the user; in a screen that can go full
 * screen, another one toggles that.
 */
public class GoogleMapView extends BaseOnlineMapView implements OnMapReadyCallback {

	/**
	 * Minimum zoom for findMe; a camera already zoomed in further keeps its zoom.
	 */
	private static final float FIND_ME_ZOOM = 16f;

	@Nullable
	private final Tour tour;
	@Nullable
	private final LocationPopupManager popupManager;
	@Nullable
	private final ILocationUpdater locationUpdater;
	private GoogleMap googleMap;
	private GoogleMapMyClusterController controller;
	private float clusteredZoom;
	private boolean fullScreen = false;

	/**
	 * @param backButton the screen's back button (the screen handles it)
	 * @param popupManager the stops triggered by the user's position, or null
	 * @param locationUpdater the user's position, or null
	 */
	public GoogleMapView(Context context, long tourId, ImageView backButton, @Nullable LocationPopupManager popupManager, @Nullable ILocationUpdater locationUpdater) {
		super(context);
		// Null means no single tour: zoomMapToShowAllMarkers then frames every sorted tour, and
		// the controller receives null.
		this.tour = Datastore.getTour(tourId);
		this.popupManager = popupManager;
		this.locationUpdater = locationUpdater;
		inflate(context, R.layout.google_map_view, this);

		com.google.android.gms.maps.MapView mapView = new com.google.android.gms.maps.MapView(context);
		// Index 0 puts the map beneath the inflated buttons and the cluster bubble, so they stay
		// visible and tappable.
		addView(mapView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		View findMe = findViewById(R.id.google_map_find_me);
		// The button is shown only with a location source, which findMe needs to read the last
		// location.
		findMe.setVisibility(locationUpdater != null ? VISIBLE : GONE);
		findMe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findMe();
			}
		});

		View expand = findViewById(R.id.google_map_expand);
		// Full screen is offered only when the hosting context is an AMActivityDelegate, because
		// the click casts the context to it.
		expand.setVisibility(context instanceof AMActivityDelegate ? VISIBLE : GONE);
		expand.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode and the button's selected flag change together, so the selected look
				// shows the current mode.
				fullScreen = !fullScreen;
				v.setSelected(fullScreen);
				((AMActivityDelegate) getContext()).fullScreenMode(fullScreen);
			}
		});

		// Everything below in onMapReady waits for this callback; until it arrives, the map fields
		// stay null.
		mapView.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		map.setMapType(AMConfig.getMapType().getGoogleType());
		// The my-location layer needs both a location source and the permission; without either,
		// it stays off.
		map.setMyLocationEnabled(locationUpdater != null && PermissionUtil.checkSelfPermissions(getContext(), PermissionUtil.PermissionType.OnlineMapOrGPS));
		controller = new GoogleMapMyClusterController(this, map, popupManager);
		controller.setUpClusterer(tour);
		// The zoom the pins were grouped at lets the idle listener tell a zoom change from a plain
		// pan.
		clusteredZoom = map.getCameraPosition().zoom;
		map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				// Pins are grouped for a zoom, so a new zoom groups them again.
				if (googleMap.getCameraPosition().zoom != clusteredZoom) {
					resumeCluster();
				}
			}
		});
		// The callbacks start only after the controller exists; their null checks cover any call
		// that comes earlier.
		if (popupManager != null) {
			popupManager.addDelegate(this);
		}
		zoomMapToShowAllMarkers();
	}

	@Override
	public void resumeCluster() {
		// Before onMapReady there is no controller, so this does nothing. Clearing the map first
		// removes the old pins before the clusterer draws them again.
		if (controller != null) {
			googleMap.clear();
			controller.setUpClusterer(tour);
			clusteredZoom = googleMap.getCameraPosition().zoom;
		}
	}

	@Override
	public void zoomMapToShowAllMarkers() {
		// Also called at the end of onMapReady; a call before the map is ready is ignored.
		if (googleMap == null) {
			return;
		}
		// With a tour, only its items are framed; with none, the items of every sorted tour are
		// gathered into one list, so one bounding box covers all of them.
		Collection<Tour> tours = tour != null ? Arrays.asList(tour) : TourData.sortedTours();
		List<GoogleMapMyClusterController.ItemBase> items = new ArrayList<>();
		for (Tour t : tours) {
			items.addAll(GoogleMapMyClusterController.baseItemsForTour(t));
		}
		moveCameraToFit(items);
	}

	@Override
	public void zoomMapToFitCluster(List<GoogleMapMyClusterController.GoogleClusterItem> items) {
		moveCameraToFit(items);
	}

	private void moveCameraToFit(List<? extends GoogleMapMyClusterController.ItemBase> items) {
		// LatLngBounds.Builder.build throws when no point was included, so an empty list leaves
		// the camera where it is.
		if (items.isEmpty()) {
			return;
		}
		LatLngBounds.Builder bounds = LatLngBounds.builder();
		for (GoogleMapMyClusterController.ItemBase item : items) {
			bounds.include(new LatLng(item.coordinate.latitude, item.coordinate.longitude));
		}
		// The padding keeps the outermost pins off the map's edges; the move animates over 400 ms,
		// with no completion callback.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), getResources().getDimensionPixelSize(R.dimen.google_map_bounds_padding)), 400, null);
	}

	private void findMe() {
		// Reached only from the find-me button, which is shown only when locationUpdater is set.
		Location location = locationUpdater.getLastLocation();
		if (googleMap != null && location != null) {
			// Example: at zoom 12 the camera goes to 16; at zoom 18 it stays at 18 while centring
			// on the user.
			float zoom = Math.max(googleMap.getCameraPosition().zoom, FIND_ME_ZOOM);
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom), 400, null);
		}
	}

	@Override
	public void onVisitedChanged() {
		// Callbacks can arrive before onMapReady; without a controller they are dropped.
		if (controller != null) {
			controller.onVisitedChanged();
		}
	}

	@Override
	public void onTriggerChange(LocationPopupManager.Triggered oldTriggered, LocationPopupManager.Triggered newTriggered) {
		if (controller != null) {
			// Only the stops whose trigger state differs between the old and new sets are updated,
			// not the whole map.
			controller.updateStops(oldTriggered.getChangedIDs(newTriggered));
		}
	}
}
