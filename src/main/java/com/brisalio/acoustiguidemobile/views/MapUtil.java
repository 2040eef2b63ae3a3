/*
 * Static helpers and nested types for placing stops on maps. reLocation parses stop locations,
 * googleMapAnnotationIcon renders a MapPinView into a bitmap for online markers, and loadMapImage
 * wraps a site map's picture for a pan-zoom view. Delegate is the data source of a site map's
 * annotation layout. It computes each stop's position once, groups the stops into clusters for the
 * current zoom, and answers count, position and view queries per annotation type, while Config
 * fixes which types exist and in what order. The map view calls onRecalc when it recalculates;
 * this regroups the stops and reloads the annotations only when the clusters differ.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.MapAnnotationLayout;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where stops are on maps, and how they are drawn there.
 */
public final class MapUtil {

	/**
	 * A stop's location, "[<map name>:]<latitude>,<longitude>": group 1 is the map name (null when
	 * absent), groups 2 and 3 the two numbers. On a map that is not a GPS map, the numbers are the
	 * pixel position on the map's picture (x, then y).
	 */
	public static final Pattern reLocation = Pattern.compile("^\\s*(?:([^:]+):)?\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*$");

	private MapUtil() {
	}

	/**
	 * The name of the map the stop is placed on, or null.
	 */
	public static String mapNameFromStop(Stop stop) {
		// Example: "Hall:12.5,-3" gives "Hall", while "12.5,-3" has no group 1 and gives null, as
		// does a location that does not match at all.
		Matcher m = reLocation.matcher(stop.location);
		return m.matches() && !TextUtils.isEmpty(m.group(1)) ? m.group(1).trim() : null;
	}

	/**
	 * The two numbers of a location, or null when it does not read.
	 */
	public static GeoUtil.Coordinate getCoordinateFromStopLocation(String location) {
		Matcher m = reLocation.matcher(location);
		// Group 2 becomes latitude and group 3 longitude, so on picture maps the latitude field
		// holds x and the longitude field holds y.
		return m.matches() ? new GeoUtil.Coordinate(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))) : null;
	}

	/**
	 * The picture of a pin for an online map marker, drawn as MapPinView draws it. A stop's code is
	 * written on it only when the config asks for codes on markers; a cluster's count always is.
	 */
	public static Bitmap googleMapAnnotationIcon(Context context, int tourColor, String code, boolean visited, boolean isCluster, boolean isAd, MapPinView.TriggerState state, long annotationIconId) {
		int size = context.getResources().getDimensionPixelSize(R.dimen.map_pin_size);
		MapPinView pin = new MapPinView(context);
		pin.setPin(tourColor, isCluster || AMConfig.isMapMarkerStopCodeEnabled() ? code : null, visited, isCluster, isAd, state, annotationIconId);
		// Laying out by hand gives the detached view a size, because onDraw reads getWidth and
		// getHeight and the view is never attached to a window.
		pin.layout(0, 0, size, size);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		pin.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The site map's picture as the content of a pan-zoom view, or null when the map has no
	 * picture on the device.
	 */
	public static PanZoomDelegate loadMapImage(Context context, SiteMap map) {
		File file = Datastore.getFile(map.image_id);
		// decodeFile without options decodes the whole picture at full size.
		Bitmap bitmap = file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
		return bitmap != null ? new MapImage(context, bitmap) : null;
	}

	/**
	 * Site maps are pictures; none is drawn from vector data.
	 */
	public static boolean isVector(PanZoomDelegate mapImage) {
		return false;
	}

	/**
	 * A site map's picture, drawn at its own size in content pixels.
	 */
	private static class MapImage extends ImageView implements PanZoomDelegate {
		MapImage(Context context, Bitmap bitmap) {
			super(context);
			setImageBitmap(bitmap);
			setScaleType(ScaleType.FIT_XY);
		}

		@Override
		public View getContentView() {
			return this;
		}

		@Override
		public int getContentWidth() {
			return getDrawable().getIntrinsicWidth();
		}

		@Override
		public int getContentHeight() {
			return getDrawable().getIntrinsicHeight();
		}

		@Override
		public void onPanZoom(PanZoomView view) {
		}
	}

	/**
	 * The annotation types a site map shows, back to front: ads (2), stop pins (0), the bubble of
	 * the selected stop (1) and the user's position (3).
	 */
	public static class Config implements MapAnnotationLayout.Config {
		private final int[] types;

		/**
		 * @param clusters the stops of each pin, or null for none
		 * @param stopCount the number of stops on the map
		 */
		public Config(List<List<Integer>> clusters, int stopCount) {
			this(clusters, stopCount, null);
		}

		public Config(List<List<Integer>> clusters, int stopCount, Delegate delegate) {
			// Types are added in drawing order. With a delegate and clustered stops the array is
			// {2, 0, 1, 3}; with clusters but no delegate it is {0, 1}; with neither it is empty.
			List<Integer> shown = new ArrayList<>();
			if (delegate != null) {
				shown.add(2);
			}
			// A null cluster list or a count of 0 leaves out both the pins and the selected-stop
			// bubble.
			if (clusters != null && stopCount > 0) {
				shown.add(0);
				shown.add(1);
			}
			if (delegate != null) {
				shown.add(3);
			}
			// Built into an int array once, so getAnnotationTypes returns the same array on every
			// call.
			types = new int[shown.size()];
			for (int i = 0; i < types.length; i++) {
				types[i] = shown.get(i);
			}
		}

		@Override
		public int[] getAnnotationTypes() {
			return types;
		}
	}

	/**
	 * What a site map shows over its picture and what taps on it do. Stops close enough to overlap
	 * at the current zoom share one pin (a cluster); a pin of one stop can be selected, which shows
	 * its bubble. On a GPS map, positions are latitude and longitude placed between the map's corner
	 * coordinates; otherwise they are pixels of the picture.
	 */
	public static abstract class Delegate implements MapAnnotationLayout.Delegate, MapView.OnRecalcListener {
		public final List<Stop> stops;
		/**
		 * The stop indexes of each pin.
		 */
		public List<List<Integer>> clusters = new ArrayList<>();
		/**
		 * The index in stops of the selected stop, -1 for none.
		 */
		public int selectedStop = -1;
		/**
		 * True when the user's position can be shown on this map.
		 */
		public final boolean isGps;
		public final MapView mapView;

		protected final SiteMap map;
		protected final long tourID;
		/**
		 * Each ad paired with its location on this map.
		 */
		private final List<Pair<AMAdModel, AMAdModel.MapLocation>> imageAnnotations;
		/**
		 * Set from the map's GPS type without regard to permissions, unlike isGps, so whether
		 * positions are projected does not depend on whether the user's position may be shown.
		 */
		private final boolean projected;
		/**
		 * Picture size in pixels, read from the file header only; 0 when there is no file record
		 * or the file does not decode.
		 */
		private final int mapWidth;
		private final int mapHeight;
		/**
		 * Filled in the constructor. A location that does not read becomes (-1, -1), which
		 * isPointOffMapArea rejects, so that stop never gets a pin.
		 */
		private final Point[] stopPositions;
		private float zoomScale = 1f;
		private ImageView tourBack;
		private boolean isMapActivity;

		public Delegate(List<Stop> stops, List<Pair<AMAdModel, AMAdModel.MapLocation>> imageAnnotations, boolean isVector, MapView mapView, SiteMap map, long tourID) {
			this.stops = stops;
			this.imageAnnotations = imageAnnotations;
			this.mapView = mapView;
			this.map = map;
			this.tourID = tourID;
			this.isGps = TourData.isGPSMap(map);
			this.projected = TourData.isGPSMapRegardlessOfPermissions(map);

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the dimensions, without allocating the picture.
			bounds.inJustDecodeBounds = true;
			File file = Datastore.getFile(map.image_id);
			if (file != null) {
				BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
			}
			mapWidth = Math.max(0, bounds.outWidth);
			mapHeight = Math.max(0, bounds.outHeight);

			stopPositions = new Point[stops.size()];
			for (int i = 0; i < stops.size(); i++) {
				GeoUtil.Coordinate c = getCoordinateFromStopLocation(stops.get(i).location);
				// Projected positions use mapWidth and mapHeight, so they can only be computed
				// after both are set.
				stopPositions[i] = c == null ? new Point(-1, -1) : position(c.latitude, c.longitude);
			}
			// Clusters are made for zoom 1 until the map view reports its zoom through onRecalc.
			clusters = cluster(zoomScale);
		}

		/**
		 * The screen's back button.
		 */
		public void setTourBack(ImageView tourBack) {
			this.tourBack = tourBack;
		}

		/**
		 * True when the map is a screen of its own rather than a tab of a tour.
		 */
		public void setIsMapActivity(boolean isMapActivity) {
			this.isMapActivity = isMapActivity;
		}

		/**
		 * Groups the pins again for this zoom and redraws them when the groups change.
		 */
		public void clustersUpdateZoom(float scale) {
			zoomScale = scale;
			List<List<Integer>> updated = cluster(scale);
			// The lists are compared by value, so an unchanged grouping keeps the selection and
			// skips the reload. A changed grouping clears the selection, since the selected stop
			// may now share a pin.
			if (!updated.equals(clusters)) {
				clusters = updated;
				selectedStop = -1;
				mapView.getAnnotationLayout().reloadData();
			}
		}

		/**
		 * Redraws the pins, whose visited marks may have changed.
		 */
		public void onClusterVisitedChanged() {
			mapView.getAnnotationLayout().updateType(0);
		}

		/**
		 * Selects the stop of pin index, or nothing for -1. A pin of several stops is not
		 * selected: the answer true asks to zoom in on it.
		 */
		public boolean selectStop(int index) {
			// Example with clusters [[0], [3, 5]]: selectStop(1) returns true and changes nothing,
			// selectStop(0) selects stop 0 and redraws the bubble, and -1 or an out-of-range pin
			// clears the selection.
			if (index >= 0 && index < clusters.size() && clusters.get(index).size() > 1) {
				return true;
			}
			// The selection holds an index into stops, not a pin index.
			selectedStop = index >= 0 && index < clusters.size() ? clusters.get(index).get(0) : -1;
			mapView.getAnnotationLayout().updateType(1);
			return false;
		}

		@Override
		public int getNumberOfAnnotations(int type) {
			switch (type) {
				case 0:
					return clusters.size();
				case 1:
					return selectedStop >= 0 ? 1 : 0;
				case 2:
					return imageAnnotations.size();
				default:
					return 0;
			}
		}

		@Override
		public Point getAnnotationPosition(int type, int index) {
			switch (type) {
				case 0: {
					// The sums are long so that many large coordinates cannot overflow before
					// dividing. The pin sits at the integer mean: stops at (10, 20) and (13, 30)
					// give (11, 25).
					long x = 0;
					long y = 0;
					for (int stop : clusters.get(index)) {
						x += stopPositions[stop].x;
						y += stopPositions[stop].y;
					}
					return new Point((int) (x / clusters.get(index).size()), (int) (y / clusters.get(index).size()));
				}
				case 1:
					// Only asked for while a stop is selected, since the count for this type is 0
					// otherwise.
					return stopPositions[selectedStop];
				case 2: {
					AMAdModel.MapLocation location = imageAnnotations.get(index).second;
					// Ad positions go through the same projection as stop positions.
					return position(location.x, location.y);
				}
				default:
					return new Point(-1, -1);
			}
		}

		@Override
		public View getAnnotationView(int type, int index) {
			Context context = mapView.getContext();
			switch (type) {
				case 0: {
					List<Integer> members = clusters.get(index);
					Stop first = stops.get(members.get(0));
					// A cluster counts as visited only when all of its stops were visited;
					// otherwise it keeps the full colour.
					boolean visited = true;
					for (int stop : members) {
						visited &= TourData.wasStopVisited(stops.get(stop).uid);
					}
					MapPinView pin = new MapPinView(context);
					// A pin of several stops shows its count, for example "+3", and never a custom
					// icon. A single stop shows its code only when the config enables codes on
					// markers.
					String code = members.size() > 1 ? "+" + members.size()
							: (AMConfig.isMapMarkerStopCodeEnabled() ? AMConfig.stopNumberMap(tourOf(first), first, false) : null);
					pin.setPin(TourData.tourColorByTour(tourOf(first)), code, visited, members.size() > 1, false, MapPinView.TriggerState.NOT_TRIGGERED,
							members.size() > 1 ? 0 : first.annotation_icon_id);
					return pin;
				}
				case 1: {
					Stop stop = stops.get(selectedStop);
					View bubble = View.inflate(context, R.layout.map_stop_bubble, null);
					Stop.StopByLanguage stopByLanguage = stop.byLanguage();
					((TextView) bubble.findViewById(R.id.map_stop_bubble_title)).setText(stopByLanguage != null && stopByLanguage.title != null ? AMConfig.htmlRegular(stopByLanguage.title) : null);
					TextView tourName = (TextView) bubble.findViewById(R.id.map_stop_bubble_tour);
					Tour tour = tourOf(stop);
					// The tour line appears only when a subclass asks for it and the tour has data
					// in the current language.
					boolean showTour = showTourInBubble() && tour != null && tour.hasLanguage();
					tourName.setText(showTour ? tour.byLanguage().title : null);
					tourName.setVisibility(showTour ? View.VISIBLE : View.GONE);
					return bubble;
				}
				case 2: {
					AMAdModel.ByLanguage ad = imageAnnotations.get(index).first.byLanguage();
					FileImageView image = new FileImageView(context);
					// An ad without current-language data passes image id 0.
					StopGridView.loadImage(image, ad != null ? ad.image_id : 0);
					return image;
				}
				// Any other type, which from Config is only 3, gets the current-location marker.
				default: {
					ImageView user = new ImageView(context);
					user.setImageResource(R.drawable.map_current_location);
					return user;
				}
			}
		}

		/**
		 * An ad opens its address; other taps are the map's.
		 */
		@Override
		public void onAnnotationActivated(int type, int index, View view) {
			if (type == 2) {
				// Tour ids that are not positive reach AdView as 0.
				AdView.onClick(view.getContext(), imageAnnotations.get(index).first, tourID > 0 ? tourID : 0);
			}
		}

		@Override
		public void onRecalc(MapView view) {
			// Feeds the map view's current zoom into clustering each time the view recalculates.
			clustersUpdateZoom(view.zoomScale());
		}

		/**
		 * Where a latitude and longitude (on a GPS map) or a picture position falls on the map.
		 */
		public Point coordinateToPosition(double latitude, double longitude) {
			GeoUtil.Coordinate topLeft = TourData.getMapTopLeftCoordinate(map);
			GeoUtil.Coordinate bottomRight = TourData.getMapBottomRightCoordinate(map);
			// Linear interpolation between the corner coordinates: with longitudes 10 to 11 over a
			// 2000 px picture, 10.25 maps to x 500. y is found the same way from latitudes, so a
			// top latitude above the bottom one still gives y growing downwards.
			double x = (longitude - topLeft.longitude) / (bottomRight.longitude - topLeft.longitude) * mapWidth;
			double y = (latitude - topLeft.latitude) / (bottomRight.latitude - topLeft.latitude) * mapHeight;
			return new Point((int) Math.round(x), (int) Math.round(y));
		}

		public boolean isPointOffMapArea(Point point) {
			// The width and height themselves still count as on the map, so on a 0 by 0 map every
			// point except (0, 0) is off.
			return point.x < 0 || point.y < 0 || point.x > mapWidth || point.y > mapHeight;
		}

		/**
		 * Whether the button that finds the user shows.
		 */
		protected int getGPSIconVisibility() {
			return View.GONE;
		}

		/**
		 * Whether a stop's bubble names its tour.
		 */
		protected boolean showTourInBubble() {
			return false;
		}

		private Point position(double first, double second) {
			return projected ? coordinateToPosition(first, second) : new Point((int) Math.round(first), (int) Math.round(second));
		}

		private Tour tourOf(Stop stop) {
			// With a tour filter, pins are coloured and coded by that tour; without one, or when
			// the tour is not found, each stop's own tour is looked up.
			Tour tour = tourID != NavMapView.NO_TOUR_FILTER ? Datastore.getTour(tourID) : null;
			return tour != null ? tour : TourData.tourByStop(stop);
		}

		/**
		 * Stops whose pins would overlap on screen at this zoom share a pin: each stop joins the
		 * first pin whose first stop is nearer than a pin's size.
		 */
		private List<List<Integer>> cluster(float scale) {
			// Reach is the pin size converted to map pixels, so 48 px pins at zoom 2 join stops
			// within 24 map pixels; the floor on scale prevents a division by zero.
			float reach = mapView.getResources().getDimensionPixelSize(R.dimen.map_pin_size) / Math.max(scale, 0.0001f);
			List<List<Integer>> result = new ArrayList<>();
			for (int i = 0; i < stops.size(); i++) {
				// Stops off the picture, including unreadable locations placed at (-1, -1), get no
				// pin.
				if (isPointOffMapArea(stopPositions[i])) {
					continue;
				}
				List<Integer> joined = null;
				for (List<Integer> pin : result) {
					Point anchor = stopPositions[pin.get(0)];
					// Distance is measured to the pin's first stop, not to its centre, so the
					// grouping depends on the order of stops.
					if (Math.hypot(anchor.x - stopPositions[i].x, anchor.y - stopPositions[i].y) < reach) {
						joined = pin;
						break;
					}
				}
				if (joined == null) {
					joined = new ArrayList<>();
					result.add(joined);
				}
				joined.add(i);
			}
			return result;
		}
	}
}
