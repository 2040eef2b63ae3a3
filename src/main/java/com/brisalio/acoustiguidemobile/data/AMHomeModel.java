/*
 * Describes the home screen: an optional per-language header and background, plus a list of items
 * that link to a tour, a stop, a page or a URL. get() returns the first datastore record of type
 * "am_homescreen" and falls back to loadJson(), which reads assets/json/home.json. allItems()
 * builds the list to show. With no items configured, it makes one tour item per sorted tour.
 * Otherwise it keeps only the items whose tour, stop or language data is available on this device.
 */
package com.brisalio.acoustiguidemobile.data;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.LocalizedModel;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class AMHomeModel extends AMVersionedModel<AMHomeModel.ByLanguage> {
	private static AMHomeModel instance;

	public enum Type {
		InternalLink("internal_link"),
		ExternalLink("external_link"),
		Tour("tour"),
		Stop("stop"),
		Advertisement("advertisement");

		/**
		 * The string used in the JSON "type" field; toString() returns it, and getType() compares
		 * against it.
		 */
		private final String type;

		private Type(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return this.type;
		}
	}

	@JsonProperty
	private List<AMHomeItem> items;

	public static void register() {
		Datastore.registerTypeNameOverride("am_homescreen", new TypeReference<AMHomeModel>(){});
	}

	/**
	 * Returns a model parsed from the file without storing it in instance, so each such call reads
	 * the file again. Only the empty fallback (no file, or a parse error that gets logged) is
	 * cached, until reset().
	 */
	public static AMHomeModel loadJson() {
		if (instance == null) {
			File f = Datastore.getFile("assets/json/home.json");

			if (f != null) {
				try {
					return Model.objectmapper.readValue(f, AMHomeModel.class);
				} catch (Exception e) {
					TristanLogger.error(e);
				}
			}

			if (instance == null) {
				instance = new AMHomeModel();
			}
		}

		return instance;
	}

	public AMHomeModel() {
		super(AMHomeModel.ByLanguage.class);

		if (items == null) {
			items = Lists.newArrayList();
		}
	}

	public static void reset() {
		instance = null;
	}

	public static AMHomeModel get() {
		Iterable<AMHomeModel> homeModel = Datastore.iterate(new TypeReference<AMHomeModel>() {
		});

		for (AMHomeModel h : homeModel) {
			return h;
		}

		return loadJson();
	}

	/**
	 * Reads the datastore itself and does not use this object's items. When the loaded model has
	 * no items, it makes Tour items with uid 1, 2, 3… in the order of TourData.sortedTours(). Each
	 * item gets an i18n map holding only the current language with empty values.
	 */
	public Collection<AMHomeItem> allItems() {
		Iterable<AMHomeModel> homeModel = Datastore.iterate(new TypeReference<AMHomeModel>() {});
		AMHomeModel home = null;

		for (AMHomeModel h : homeModel) {
			home = h;
			break;
		}

		if (home == null) {
			home = loadJson();
		}

		Collection<AMHomeItem> result = new ArrayList<>();

		if (home.items == null || home.items.size() == 0) {
			int i = 0;
			for (Tour t : TourData.sortedTours()) {
				AMHomeItem item = new AMHomeItem();
				item.uid = ++i;
				item.tourId = t.uid;
				item.type = AMHomeModel.Type.Tour.toString();
				item.i18n = ImmutableMap.of(Datastore.get_language(), new AMHomeItem.ByLanguage());
				result.add(item);
			}
		} else {
			for (AMHomeItem item : home.items) {
				// getType() never returns null, so every item reaches a case. An item whose type
				// cannot be shown in the current language is skipped and not replaced.
				switch (item.getType()) {
					case Advertisement:
					case ExternalLink:
					case InternalLink:
						if (item.hasLanguage()) {
							String url = item.byLanguage().getExternalUrl();

							// Application links are only shown on rental devices
							if (TextUtils.isEmpty(url)
									|| !url.contains("://application/")
									|| Datastore.get_active_device().is_rental()) {
								result.add(item);
							}
						}
						break;
					case Tour:
						// For a Tour item with only stopId set, getTour() goes through the stop to
						// find its tour. The item is shown only if that tour exists and
						// hasLanguage() is true.
						LocalizedModel tourModel = item.getTour();
						if (tourModel != null && tourModel.hasLanguage()) {
							result.add(item);
						}
						break;
					case Stop:
						LocalizedModel stopModel = item.getStop();
						if (stopModel != null && stopModel.hasLanguage()) {
							result.add(item);
						}
						break;
				}
			}
		}

		return result;
	}

	public static class ByLanguage {
		@JsonProperty("scroll_background_image")
		private Long backgroundImage;
		@JsonProperty("scroll_header_image")
		private Long headerImage;

		/**
		 * Returns 0 when the key was missing, so callers get a primitive long instead of a null.
		 */
		public long getBackgroundImageId() {
			return (this.backgroundImage == null) ? 0 : this.backgroundImage;
		}

		public long getHeadImageId() {
			return (this.headerImage == null) ? 0 : this.headerImage;
		}
	}

	public static class AMHomeItem extends AMVersionedModel<AMHomeModel.AMHomeItem.ByLanguage> {
		@JsonProperty
		private String style;
		@JsonProperty
		private String orientation;
		@JsonProperty("tour_id")
		private Long tourId;
		@JsonProperty("stop_id")
		private Long stopId;
		@JsonProperty
		private String type;

		public AMHomeItem() {
			super(AMHomeModel.AMHomeItem.ByLanguage.class);
		}

		/**
		 * Case-insensitive match against each Type string, so "TOUR" gives Tour. A null or unknown
		 * type gives Tour when tourId is set, otherwise InternalLink.
		 */
		public Type getType() {
			for (Type t : Type.values()) {
				if (t.toString().equalsIgnoreCase(type)) {
					return t;
				}
			}

			return (tourId != null) ? Type.Tour : Type.InternalLink;
		}

		/**
		 * "html-fullscreen" with orientation "device" or "landscape" picks a full-screen style.
		 * Any other orientation falls through to a lookup of the style string in
		 * HtmlActivity.getUriActions(), and a style not found there gives InfoPage.
		 */
		public HtmlActivity.Style getStyle() {
			Map<String, HtmlActivity.Style> actions = HtmlActivity.getUriActions();

			if (orientation != null && style != null && style.equals("html-fullscreen")) {
				if (orientation.equals("device")) {
					return HtmlActivity.Style.FullScreenRotate;
				} else if (orientation.equals("landscape")) {
					return HtmlActivity.Style.FullScreenLandscape;
				}
			}

			if (style != null && actions.containsKey(style)) {
				return actions.get(style);
			}

			return HtmlActivity.Style.InfoPage;
		}

		@Nullable
		public Tour getTour() {
			// tourId wins when both ids are set. Otherwise the stop is looked up and its tour is
			// resolved through TourData, and the result is null if either step finds nothing.
			if (tourId != null) {
				return Datastore.getTour(tourId);
			} else if (stopId != null) {
				Stop stop = Datastore.getStopById(stopId);
				if (stop != null) {
					return TourData.tourByStop(stop);
				}
			}

			return null;
		}

		@Nullable
		public Stop getStop() {
			if (stopId != null) {
				return Datastore.getStopById(stopId);
			} else {
				return null;
			}
		}

		public static class ByLanguage {
			@JsonProperty
			private String title;
			@JsonProperty
			private String subtitle;
			@JsonProperty
			private String url;
			@JsonProperty("image_id")
			private Long imageId;
			@JsonProperty("html_id")
			private Long htmlId;

			@Nullable
			public String getTitle() {
				return title;
			}

			@Nullable
			public String getSubtitle() {
				return subtitle;
			}

			@Nullable
			public Long getImageId() {
				return imageId;
			}

			/**
			 * Resolves htmlId through Datastore.get_file and returns null when no html_id was
			 * given.
			 */
			@Nullable
			public FileVersion getInternalHtml() {
				return htmlId == null ? null : Datastore.get_file(this.htmlId);
			}

			@Nullable
			public String getExternalUrl() {
				return url;
			}
		}
	}
}
