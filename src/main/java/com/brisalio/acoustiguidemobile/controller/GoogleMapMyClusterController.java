package com.brisalio.acoustiguidemobile.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.BaseOnlineMapView;
import com.brisalio.acoustiguidemobile.views.MapClusterBubbleView;
import com.brisalio.acoustiguidemobile.views.MapPinView;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This controller class is responsible for managing map behavior and clusters.
 * It expects a BaseOnlineMapView to get callbacks and give callbacks so it can display info windows correctly.
 * The ItemBase serves as a base class for all markers and clusters to show.
 */
public class GoogleMapMyClusterController implements ClusterManager.OnClusterClickListener<GoogleMapMyClusterController.GoogleClusterItem>, ClusterManager.OnClusterInfoWindowClickListener<GoogleMapMyClusterController.GoogleClusterItem>, ClusterManager.OnClusterItemClickListener<GoogleMapMyClusterController.GoogleClusterItem>, ClusterManager.OnClusterItemInfoWindowClickListener<GoogleMapMyClusterController.GoogleClusterItem>
{
	private BaseOnlineMapView mapView;
	private GoogleMap googleMap;
	private Context context;
	private LocationPopupManager triggerManager;
	private Tour tour;

	private GoogleInfoWindowAdapter infoWindowAdapter;
	private Map<ClusterManager<GoogleClusterItem>, GoogleItemRenderer> clusterManagerToRendererMap;
	private MarkerManager markerManager;

	public GoogleMapMyClusterController(BaseOnlineMapView mapView, GoogleMap googleMap, LocationPopupManager triggerManager)
	{
		this.mapView = mapView;
		this.googleMap = googleMap;
		this.context = mapView.getContext();
		this.triggerManager = triggerManager;
	}

	/**
	 * True only when every item's stop has been visited. An empty collection counts as visited, so
	 * an empty group gets the visited pin.
	 */
	public static boolean visitedFromItems(Collection<? extends ItemBase> items)
	{
		for (ItemBase item : items)
		{
			if (!TourData.wasStopVisited(item.getStopId()))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * This method returns a bitmap with the code shown overlayed on top of the map pin with
	 * a certain color.
	 * @param context Context used to obtain resources.
	 * @param triggerManager GPS trigger manager used to output colored state.
	 * @param tour Tour that this annotation belongs to used for its color.
	 * @param item The item to create the annotation icon.
	 * @return Generated bitmap.
	 */
	public static Bitmap iconFromItem(Context context, LocationPopupManager triggerManager, Tour tour, ItemBase item)
	{
		// Without a trigger manager the pin always uses the NOT_TRIGGERED state.
		MapPinView.TriggerState state = MapPinView.TriggerState.NOT_TRIGGERED;
		if (triggerManager != null)
		{
			state = triggerManager.getTriggered().getTriggerState(item.getStopId());
		}
		return MapUtil.googleMapAnnotationIcon(context, TourData.tourColorByTour(tour), item.getCode(), TourData.wasStopVisited(item.getStopId()), false, item.isAd(), state, item.getAnnotationIconId());
	}

	/**
	 * This method returns a bitmap used to show multiple pins grouped up.
	 * The code will have "+<itemCount>" overlaid on top of the pin.
	 * @param context Context used to obtain resources.
	 * @param triggerManager GPS trigger manager used to output colored state.
	 * @param tour Tour that this annotation belongs to used for its color.
	 * @param items The item to create the annotation icon.
	 * @return Generated bitmap.
	 */
	public static Bitmap iconFromItems(Context context, LocationPopupManager triggerManager, Tour tour, Collection<? extends ItemBase> items)
	{
		MapPinView.TriggerState state = MapPinView.TriggerState.NOT_TRIGGERED;
		if (triggerManager != null)
		{
			// The state is computed for the stop ids of the whole group, taken from a lazy Guava
			// view of the items.
			state = triggerManager.getTriggered().getTriggerState(Collections2.transform(items, new Function<ItemBase, Long>() {
				@Override
				public Long apply(ItemBase itemBase)
				{
					return itemBase.getStopId();
				}
			}));
		}
		// The cluster pin shows the member count instead of a stop code; for example, 3 items give
		// "+3".
		String code = String.format("+%d", items.size());
		// A cluster pin is never drawn as an ad and passes icon id 0, whatever its members are.
		return MapUtil.googleMapAnnotationIcon(context, TourData.tourColorByTour(tour), code, visitedFromItems(items), true, false, state, 0L);
	}

	/**
	 * This method will obtain all of the annotation items for a given tour.
	 * @param tour Tour used to filter stops on.
	 * @return Base item that has enough data to create a map pin.
	 */
	public static List<ItemBase> baseItemsForTour(Tour tour)
	{
		// Stops come first in the list, then ads. Stops that can't be placed on the map are
		// skipped.
		ArrayList<ItemBase> allItems = new ArrayList<>();
		List<Long> stopIds = TourData.getTourStopID(tour);
		for (Long stopId : stopIds)
		{
			ItemBase item = baseItemForStop(tour, Datastore.getStopById(stopId));
			if (item != null)
			{
				allItems.add(item);
			}
		}

		List<AMAdModel> mapAds = AMAdModel.findAds(AMAdModel.Place.MAP, tour.uid);
		for (AMAdModel ad : mapAds)
		{
			List<AMAdModel.MapLocation> mapLocations = Util.byLanguage(ad.i18n).map.locations;
			for (AMAdModel.MapLocation mapLocation : mapLocations)
			{
				// An ad location is used only when its map_id is 0 and its tour_ids list includes
				// this tour. A null tour_ids list never matches.
				if (mapLocation.map_id == 0 &&
						mapLocation.tour_ids != null && mapLocation.tour_ids.contains(tour.uid))
				{
					ItemBase item = baseItemForAd(tour, ad, mapLocation);
					if (item != null)
					{
						allItems.add(item);
					}
				}
			}
		}
		return allItems;
	}

	/**
	 * Returns null when the stop is null, has no language data, has an empty location, or has a
	 * location that doesn't parse into a coordinate.
	 */
	public static ItemBase baseItemForStop(Tour tour, Stop stop)
	{
		if (stop != null)
		{
			Stop.StopByLanguage sbl = stop.byLanguage();
			if (sbl != null)
			{
				if (!TextUtils.isEmpty(stop.location))
				{
					GeoUtil.Coordinate coordinate = MapUtil.getCoordinateFromStopLocation(stop.location);
					if (coordinate != null)
					{
						String title = sbl.title;
						String code = AMConfig.stopNumberMap(tour, stop, false);
						String accessibleCode = AMConfig.stopNumberMap(tour, stop, true).toUpperCase();

						// The upper-cased accessible code goes into the snippet slot. The plain
						// code is drawn on the pin.
						return new ItemBase(coordinate, title, accessibleCode, code, stop.uid, tour.uid, stop.annotation_icon_id, null);
					}
				}
			}
		}
		return null;
	}

	public static ItemBase baseItemForAd(Tour tour, AMAdModel ad, AMAdModel.MapLocation location)
	{
		GeoUtil.Coordinate coordinate = new GeoUtil.Coordinate(location.x, location.y);
		// Ad items have stop id 0, no title, snippet or code, and icon id 0. isAd() tells them
		// apart by the non-null ad.
		return new ItemBase(coordinate, null, null, null, 0L, tour.uid, 0, ad);
	}

	public void setupMarkerClickListener()
	{
		// Depends on markerManager, so this must run after setUpClusterer has created it.
		googleMap.setOnMarkerClickListener(markerManager);
	}

	private BitmapDescriptor iconFromItem(GoogleClusterItem item)
	{
		// The colour comes from the item's own tour, not this.tour, which is null when all tours
		// are shown.
		Tour associatedTour = Datastore.getTour(item.getTourId());
		return BitmapDescriptorFactory.fromBitmap(iconFromItem(context, triggerManager, associatedTour, item));
	}

	protected BitmapDescriptor iconFromItems(Cluster<GoogleClusterItem> items)
	{
		// Any member will do because each cluster manager holds the items of one tour only. An
		// empty cluster would throw here.
		GoogleClusterItem anyTouristAttraction = items.getItems().iterator().next();
		Tour associatedTour = Datastore.getTour(anyTouristAttraction.getTourId());
		return BitmapDescriptorFactory.fromBitmap(iconFromItems(context, triggerManager, associatedTour, items.getItems()));
	}

	public void onVisitedChanged()
	{
		// Must be called after setUpClusterer, which creates the map this loops over.
		for (Map.Entry<ClusterManager<GoogleClusterItem>, GoogleItemRenderer> clusterManagerSet : clusterManagerToRendererMap.entrySet())
		{
			for (Marker attractionMarker : clusterManagerSet.getKey().getMarkerCollection().getMarkers())
			{
				GoogleClusterItem item = clusterManagerSet.getValue().getClusterItem(attractionMarker);
				// Only pins that are now visited get a new icon. Unvisited pins keep the icon they
				// already have.
				if (TourData.wasStopVisited(item.getStopId()))
				{
					attractionMarker.setIcon(iconFromItem(item));
				}

				// The comparison is by instance, against the item stored by onClusterItemClick.
				if (item == infoWindowAdapter.getClickedClusterItem())
				{
					attractionMarker.showInfoWindow();
				}
			}
			for (Marker clusterMarker : clusterManagerSet.getKey().getClusterMarkerCollection().getMarkers())
			{
				Cluster<GoogleClusterItem> cluster = clusterManagerSet.getValue().getCluster(clusterMarker);
				// A cluster icon is refreshed only once every one of its members is visited.
				if (visitedFromItems(cluster.getItems()))
				{
					clusterMarker.setIcon(iconFromItems(cluster));
				}
			}
		}
	}

	/**
	 * Redraws the icons of single pins and clusters that contain any of the given stop ids.
	 */
	public void updateStops(Set<Long> stops)
	{
		for (Map.Entry<ClusterManager<GoogleClusterItem>, GoogleItemRenderer> clusterManagerSet : clusterManagerToRendererMap.entrySet())
		{
			for (Marker attractionMarker : clusterManagerSet.getKey().getMarkerCollection().getMarkers())
			{
				GoogleClusterItem item = clusterManagerSet.getValue().getClusterItem(attractionMarker);
				if (stops.contains(item.getStopId()))
				{
					attractionMarker.setIcon(iconFromItem(item));
				}
			}
			for (Marker clusterMarker : clusterManagerSet.getKey().getClusterMarkerCollection().getMarkers())
			{
				Cluster<GoogleClusterItem> cluster = clusterManagerSet.getValue().getCluster(clusterMarker);
				for (GoogleClusterItem item : cluster.getItems())
				{
					if (stops.contains(item.getStopId()))
					{
						clusterMarker.setIcon(iconFromItems(cluster));
						// One matching member is enough to redraw the cluster, so the loop stops
						// there.
						break;
					}
				}
			}
		}
	}

	/**
	 * A null tour means one cluster manager per tour from sortedTours. Keeping the managers
	 * separate means pins of different tours are never merged into one cluster.
	 */
	public void setUpClusterer(Tour tour)
	{
		this.tour = tour;

		Collection<Tour> tours;
		if (tour == null)
		{
			tours = TourData.sortedTours();
		}
		else
		{
			tours = Arrays.asList(tour);
		}

		// This is created before the cluster managers, which share it, and before
		// setupMarkerClickListener makes it the map's marker listener at the end of this method.
		markerManager = new MarkerManager(googleMap);

		// Create a cluster manager for each tour and set up callbacks.
		clusterManagerToRendererMap = new HashMap<>(tours.size());
		for (Tour associatedTour : tours)
		{
			ClusterManager<GoogleClusterItem> attractionManager = new ClusterManager<>(context, googleMap, markerManager);
			GoogleItemRenderer clusterRenderer = new GoogleItemRenderer(attractionManager);
			attractionManager.setRenderer(clusterRenderer);
			attractionManager.setOnClusterClickListener(this);
			attractionManager.setOnClusterItemClickListener(this);

			List<ItemBase> tourStops = baseItemsForTour(associatedTour);
			for (ItemBase stop : tourStops)
			{
				attractionManager.addItem(new GoogleClusterItem(stop));
			}
			// Added items are grouped and drawn only when asked. GoogleMapView sets this up again
			// for each new zoom.
			attractionManager.cluster();
			clusterManagerToRendererMap.put(attractionManager, clusterRenderer);
		}

		// Set up informational window.
		infoWindowAdapter = new GoogleInfoWindowAdapter(context, true, tour);
		// The adapter gets the tour passed in here, which may be null.
		googleMap.setOnInfoWindowClickListener(infoWindowAdapter);
		googleMap.setInfoWindowAdapter(infoWindowAdapter);

		setupMarkerClickListener();
	}

	@Override
	public boolean onClusterClick(final Cluster<GoogleClusterItem> cluster)
	{
		// If max zoom level has been reached or size is small, show info window for all items.
		if (googleMap.getCameraPosition().zoom < googleMap.getMaxZoomLevel() && cluster.getItems().size() > 10)
		{
			// Example: at maximum zoom even a 50-item cluster opens the list. Below maximum zoom,
			// a cluster of 11 or more zooms in instead.
			mapView.zoomMapToFitCluster(new ArrayList<GoogleClusterItem>(cluster.getItems()));
		}
		else
		{
			// Cleared so onVisitedChanged won't reopen a single pin's window while the cluster
			// list is showing.
			infoWindowAdapter.setClickedClusterItem(null);

			CameraPosition position = googleMap.getCameraPosition();
			CameraPosition.Builder builder = new CameraPosition.Builder(position);
			builder.target(cluster.getPosition());
			// The list is shown on both finish and cancel, so a gesture that interrupts the 400 ms
			// pan still opens it.
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 400, new GoogleMap.CancelableCallback()
			{
				@Override
				public void onFinish()
				{
					showClusterInfoWindow(cluster);
				}

				@Override
				public void onCancel()
				{
					showClusterInfoWindow(cluster);
				}
			});
		}
		// Returning true consumes the click, so the map's default centering and info window don't
		// run.
		return true;
	}

	private void showClusterInfoWindow(Cluster<GoogleClusterItem> cluster)
	{
		mapView.showClusterInfoWindow(new ArrayList<GoogleClusterItem>(cluster.getItems()));
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<GoogleClusterItem> cluster)
	{
		// Ignored.
	}

	@Override
	public boolean onClusterItemClick(GoogleClusterItem clusterItem)
	{
		// The item is remembered for onVisitedChanged. Returning false lets the map show this
		// marker's info window as usual.
		infoWindowAdapter.setClickedClusterItem(clusterItem);
		return false;
	}

	@Override
	public void onClusterItemInfoWindowClick(GoogleClusterItem clusterItem)
	{
		// Ignored.
	}

	/**
	 * Base annotation that has all of the neccessary data to create an annotation.
	 * Used to delay creation of marker data until it is needed by a cluster item or cluster.
	 */
	public static class ItemBase implements MapClusterBubbleView.IClusterItem
	{
		protected final String title;
		protected final String snippet;
		protected final String code;
		protected final long stopId;
		protected final long tourId;
		protected final long annotationIconId;
		public final GeoUtil.Coordinate coordinate;
		protected final AMAdModel ad;

		/**
		 * Copies every field, including the code.
		 */
		public ItemBase(final ItemBase other)
		{
			this(other, true);
		}

		public ItemBase(final ItemBase other, boolean includeCode)
		{
			this.coordinate = other.coordinate;
			this.title = other.title;
			this.snippet = other.snippet;
			// When includeCode is false the copy has a null code.
			this.code = includeCode ? other.code : null;
			this.stopId = other.stopId;
			this.tourId = other.tourId;
			this.annotationIconId = other.annotationIconId;
			this.ad = other.ad;
		}

		public ItemBase(final GeoUtil.Coordinate coordinate, final String title, final String snippet, final String code, final long stopId, final long tourId, final long annotationIconId, final AMAdModel ad)
		{
			this.coordinate = coordinate;
			this.title = title;
			this.snippet = snippet;
			this.code = code;
			this.stopId = stopId;
			this.tourId = tourId;
			this.annotationIconId = annotationIconId;
			this.ad = ad;
		}

		@Override
		public long getStopId()
		{
			return stopId;
		}

		@Override
		public long getTourId()
		{
			return tourId;
		}

		@Override
		public String getTitle()
		{
			return title;
		}

		@Override
		public String getSnippet()
		{
			// The snippet is hidden unless the config enables stop codes in info windows.
			return AMConfig.isMapInfoWindowStopCodeEnabled() ? snippet : null;
		}

		public String getCode()
		{
			return code;
		}

		public long getAnnotationIconId()
		{
			return annotationIconId;
		}

		public GeoUtil.Coordinate getCoordinate()
		{
			return coordinate;
		}

		public boolean isAd()
		{
			return ad != null;
		}

		@Override
		public AMAdModel getAd()
		{
			return ad;
		}
	}

	/**
	 * Google-specific cluster item that can be used in the ClusterManager
	 */
	public static class GoogleClusterItem extends ItemBase implements ClusterItem
	{
		public GoogleClusterItem(ItemBase other)
		{
			super(other);
		}

		@Override
		public LatLng getPosition()
		{
			return new LatLng(coordinate.latitude, coordinate.longitude);
		}

		@Override
		public Float getZIndex()
		{
			// Null keeps the default marker z-ordering.
			return null;
		}
	}

	/**
	 * Google-specific cluster item renderer in the ClusterManager.
	 */
	private class GoogleItemRenderer extends DefaultClusterRenderer<GoogleClusterItem>
	{
		public GoogleItemRenderer(ClusterManager<GoogleClusterItem> clusterManager)
		{
			// Uses the outer controller's context and map, so it must only be built after the
			// controller constructor has run.
			super(context, googleMap, clusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(GoogleClusterItem item, MarkerOptions markerOptions)
		{
			markerOptions.title(item.getTitle())
					.snippet(item.getSnippet())
					.position(item.getPosition())
					.icon(iconFromItem(item));
		}

		@Override
		protected void onBeforeClusterRendered(Cluster<GoogleClusterItem> cluster, MarkerOptions markerOptions)
		{
			markerOptions.icon(iconFromItems(cluster));
		}

		@Override
		protected boolean shouldRenderAsCluster(Cluster cluster)
		{
			// Two or more items in a cluster are drawn as a bubble, so even two overlapping pins
			// merge.
			return cluster.getSize() > 1;
		}
	}
}
