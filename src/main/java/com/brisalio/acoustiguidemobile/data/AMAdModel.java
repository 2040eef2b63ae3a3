/*
 * Per-language fields live in ByLanguage and are reached through the inherited hasLanguage and
 * byLanguage, while the home placement is shared by all languages. findAds scans every stored ad
 * and keeps those that have the current language and are placed at the place asked for. For a map
 * it also uses isOnMap to match the id against the ad's locations.
 */
package com.brisalio.acoustiguidemobile.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.autour.db.Datastore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An advertisement, stored as "am_advert". It may stand on the home carousel at an index (home)
 * and, per language, at locations on site maps or on the online map (map.locations).
 */
public class AMAdModel extends AMVersionedModel<AMAdModel.ByLanguage> {
	public enum Place {
		HOME,
		MAP
	}

	/**
	 * Null when the ad is not on the home carousel.
	 */
	@Nullable
	public HomeItem home;

	public AMAdModel() {
		super(ByLanguage.class);
	}

	/**
	 * The ads for a place that have text in the current language. On the home carousel, those with
	 * a home item. On a map, those with a location whose map_id is id, or whose tour_ids hold id (an
	 * online-map location has map_id 0 and is found by its tours).
	 */
	public static List<AMAdModel> findAds(Place place, long id) {
		List<AMAdModel> result = new ArrayList<>();
		for (AMAdModel ad : Datastore.iterate(new TypeReference<AMAdModel>() {})) {
			// hasLanguage comes first so byLanguage is only read for ads with text in this
			// language. For MAP, a non-null item means map exists, so isOnMap can walk its
			// locations. For HOME the id is ignored.
			if (ad.hasLanguage() && ad.getItem(place) != null && (place == Place.HOME || ad.isOnMap(id))) {
				result.add(ad);
			}
		}
		return result;
	}

	/**
	 * The HomeItem for HOME, the MapItem of the current language for MAP; null when the ad is not
	 * placed there.
	 */
	@Nullable
	public Object getItem(Place place) {
		if (place == Place.HOME) {
			return home;
		}
		// Example: an ad with text in the current language but no map gives null here and is on no
		// map.
		return hasLanguage() ? byLanguage().map : null;
	}

	private boolean isOnMap(long id) {
		for (MapLocation location : byLanguage().map.locations) {
			// Site map ids and tour ids are matched against the same id. Id 0 matches every
			// online-map location, and a location with map_id 5 and tour_ids [3] matches both 5
			// and 3.
			if (location.map_id == id || (location.tour_ids != null && location.tour_ids.contains(id))) {
				return true;
			}
		}
		return false;
	}

	public static class ByLanguage {
		public String title;
		public String subtitle;
		/**
		 * The ad's picture, a file uid.
		 */
		public long image_id;
		/**
		 * The address the ad opens.
		 */
		public String url;
		@Nullable
		public MapItem map;
	}

	public static class HomeItem {
		/**
		 * The position on the home carousel.
		 */
		public int index;
	}

	public static class MapItem {
		/**
		 * Empty by default, so a map item without locations places the ad on no map.
		 */
		public List<MapLocation> locations = new ArrayList<>();
	}

	public static class MapLocation {
		/**
		 * The site map the location is on; 0 for the online map, where x and y are latitude and
		 * longitude.
		 */
		public long map_id;
		/**
		 * The tours the location is shown with; null for none.
		 */
		@Nullable
		public List<Long> tour_ids;
		public double x;
		public double y;
	}
}
