/*
 * Holds the app's settings and the helpers built on them, all as static state. The load methods
 * read config.json, theme.json and sharing.json from the datastore's assets/json folder into JSON
 * objects. Each typed getter resolves a key in the same order: a runtime override wins, then
 * config.json, then the hard-coded default given by the caller. Until loadAppConfigFile succeeds,
 * getters can only return overrides or defaults. The named settings are parsed into enums with a
 * shared, case-insensitive lookup that falls back to each enum's default. Theme colours and
 * images, share texts, fonts, HTML styling and stop number labels are all derived from these
 * values.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.common.collect.ImmutableList;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.DeveloperActivity;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;
import com.brisalio.util.TristanLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AMConfig {
	/**
	 * Contract for the setting enums: each constant carries the string that config.json uses for
	 * it, and getDefault names the constant to use when parsing finds no match. getDefault is an
	 * instance method, so any constant of an enum can answer it for the whole type.
	 */
	public interface IAMConfigEnum<T> {
		T getDefault();

		String getName();
	}

	/**
	 * Runtime values that take precedence over config.json, keyed by the same setting names. A key
	 * present here wins even if config.json also has it; overrideProperty never stores null, so
	 * presence means a real value.
	 */
	private static Map<String,Object> overrides = new HashMap<>();
	
	/**
	 * Parsed by fromString from a stored name, but getTourCardType returns the raw string rather
	 * than one of these constants.
	 */
	public enum TourCardTypes implements IAMConfigEnum<TourCardTypes>{
		/**
		 * The names are outer-class String constants declared further down; as compile-time
		 * constants they are inlined, so the enum can use them before their declarations.
		 */
		FULL_SCREEN(TOUR_CARD_TYPE_FULL_SCREEN),
		FULL_SCREEN_WITH_BANNER(TOUR_CARD_TYPE_FULL_SCREEN_WITH_BANNER),
		POSTER_WITH_BANNER(TOUR_CARD_TYPE_POSTER_WITH_BANNER),
		POSTER_WITHOUT_BANNER(TOUR_CARD_TYPE_POSTER_WITHOUT_BANNER),
		NO_CARD(TOUR_CARD_TYPE_NO_CARD);

		private final String name;

		TourCardTypes(String name){
			this.name = name;
		}

		public String getName(){
			return name;
		}

		public TourCardTypes getDefault() {
			return FULL_SCREEN_WITH_BANNER;
		}

		/**
		 * Case-insensitive: "Poster_With_Banner" gives POSTER_WITH_BANNER, while null or an
		 * unknown name gives FULL_SCREEN_WITH_BANNER.
		 */
		public static TourCardTypes fromString(String s) {
			return enumFromString(TourCardTypes.class, s);
		}
	};

	/**
	 * Pairs each config name with the matching GoogleMap map-type constant, so a setting such as
	 * "hybrid" can be passed straight to the map as GoogleMap.MAP_TYPE_HYBRID.
	 */
	public enum MapTypes implements IAMConfigEnum<MapTypes> {
		MAP(MAP_TYPE_MAP, GoogleMap.MAP_TYPE_NORMAL), 
		SATELLITE(MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_SATELLITE), 
		HYBRID(MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_HYBRID);

		private final int googleType;
		private final String name;

		MapTypes(String name, int googleType) {
			this.name = name;
			this.googleType = googleType;
		}

		public String getName(){
			return name;
		}

		public int getGoogleType() {
			return googleType;
		}

		public MapTypes getDefault() {
			return MAP;
		}

		public static MapTypes fromString(String s) {
			return enumFromString(MapTypes.class, s);
		}
	}
	
	/**
	 * The parsed form of the tour view names; getTourDefaultView and getTourNearMeDefaultView
	 * still return the raw strings.
	 */
	public enum TourDefaultViews implements IAMConfigEnum<TourDefaultViews> {
		GRID(TOUR_DEFAULT_VIEW_GRID),
		LIST(TOUR_DEFAULT_VIEW_LIST),
		MAP(TOUR_DEFAULT_VIEW_MAP), 
		NEAR_ME(TOUR_DEFAULT_VIEW_NEAR_ME);

		private final String name;

		TourDefaultViews(String name) {
			this.name = name;
		}

		public String getName(){
			return name;
		}

		public TourDefaultViews getDefault() {
			return GRID;
		}

		public static TourDefaultViews fromString(String s) {
			return enumFromString(TourDefaultViews.class, s);
		}
	}

	/**
	 * Parsed by getDistanceUnit; the result also picks the default tour trigger radius.
	 */
	public enum DistanceUnit implements IAMConfigEnum<DistanceUnit> {
		METRIC(DISTANCE_UNIT_METRIC),
		IMPERIAL(DISTANCE_UNIT_IMPERIAL);

		private final String name;

		DistanceUnit(String name) {
			this.name = name;
		}

		public String getName(){
			return name;
		}

		public DistanceUnit getDefault() {
			return METRIC;
		}

		public static DistanceUnit fromString(String s) {
			return enumFromString(DistanceUnit.class, s);
		}
	}

	/**
	 * GOOGLE is the only constant, so fromString returns GOOGLE for every input, including unknown
	 * names.
	 */
	public enum OnlineMapProvider implements IAMConfigEnum<OnlineMapProvider> {
		GOOGLE(ONLINE_MAP_PROVIDER_GOOGLE);

		private final String name;

		OnlineMapProvider(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public OnlineMapProvider getDefault() {
			return GOOGLE;
		}

		public static OnlineMapProvider fromString(String s) {
			return enumFromString(OnlineMapProvider.class, s);
		}
	}

	/**
	 * Parsed by getStopShareType; a missing or unknown stop_share_type gives BASIC.
	 */
	public enum StopShareType implements IAMConfigEnum<StopShareType> {
		BASIC(SHARE_TYPE_BASIC),
		ENHANCED(SHARE_TYPE_ENHANCED);

		private final String name;

		StopShareType(String name) {
			this.name = name;
		}

		public String getName(){
			return name;
		}

		public StopShareType getDefault() {
			return BASIC;
		}

		public static StopShareType fromString(String s) {
			return enumFromString(StopShareType.class, s);
		}
	}

	public enum StopVideoFullscreenOrientation implements IAMConfigEnum<StopVideoFullscreenOrientation> {
		LANDSCAPE(STOP_VIDEO_FULLSCREEN_ORIENTATION_LAND),
		PORTRAIT(STOP_VIDEO_FULLSCREEN_ORIENTATION_PORT);

		private final String name;

		StopVideoFullscreenOrientation(String name) {
			this.name = name;
		}

		public String getName(){
			return name;
		}

		public StopVideoFullscreenOrientation getDefault() {
			return LANDSCAPE;
		}

		public static StopVideoFullscreenOrientation fromString(String s) {
			return enumFromString(StopVideoFullscreenOrientation.class, s);
		}
	}

	/**
	 * The chosen scheme decides what stopNumberMap shows for a stop.
	 */
	public enum StopNumberingScheme implements IAMConfigEnum<StopNumberingScheme> {
		NONE(STOP_NUMBERING_SCHEME_NONE),
		CODE(STOP_NUMBERING_SCHEME_CODE),
		TOUR_POSITION(STOP_NUMBERING_SCHEME_TOUR_POSITION);

		private final String name;

		StopNumberingScheme(String name) {
			this.name = name;
		}

		public String getName(){
			return name;
		}

		public StopNumberingScheme getDefault() {
			return CODE;
		}

		public static StopNumberingScheme fromString(String s) {
			return enumFromString(StopNumberingScheme.class, s);
		}
	}

	/**
	 * Each size carries a multiplier for text size: SMALL leaves it as is (1.0), MEDIUM enlarges
	 * it by one eighth (1.125), LARGE by one quarter (1.25).
	 */
	public enum FontSizes implements IAMConfigEnum<FontSizes> {
		SMALL(DEFAULT_TEXT_SIZE_SMALL, 1.0f),
		MEDIUM(DEFAULT_TEXT_SIZE_MEDIUM, 1.125f),
		LARGE(DEFAULT_TEXT_SIZE_LARGE, 1.25f);

		private final String name;
		private final float scale;

		FontSizes(String name, float scale) {
			this.name = name;
			this.scale = scale;
		}

		public String getName(){
			return name;
		}

		/**
		 * Unlike the other enums, the default comes from the configured default_text_size. It can
		 * therefore change once config.json or an override is loaded. A configured size of no
		 * known name gives SMALL, the setting's own default.
		 */
		public FontSizes getDefault() {
			// The configured name is matched case-insensitively, so "Large" also gives LARGE.
			for (FontSizes size : values()) {
				if (size.getName().equalsIgnoreCase(getDefaultTextSize())) return size;
			}
			return SMALL;
		}

		public float getScale() {
			return scale;
		}

		public static FontSizes fromString(String s) {
			return enumFromString(FontSizes.class, s);
		}
	}

	/**
	 * Relies on every enum passed here having at least one constant, because the first constant is
	 * used as the receiver.
	 */
	public static <T extends Enum<T> & IAMConfigEnum<T>> T defaultEnumValue(Class<T> enumClass) {
		// calls the getDefault method on the enum to get the default
		// as part of the interface.
		return enumClass.getEnumConstants()[0].getDefault();
	}

	/**
	 * Shared parser for the setting enums: it compares s to each constant's config name, ignoring
	 * case, and returns the first match. For example, "SATELLITE" with MapTypes gives SATELLITE. A
	 * null or unmatched s gives the enum's default rather than null, so callers never receive
	 * null.
	 */
	public static <T extends Enum<T> & IAMConfigEnum<T>> T enumFromString(Class<T> c, String s) {
		if (s != null) {
			for (T e : c.getEnumConstants()) {
				if (s.equalsIgnoreCase(e.getName())) return e;
			}
		}
		return defaultEnumValue(c);
	}

	/**
	 * Any ordinal outside 0 to length-1, negative ones included, gives the enum's default; for
	 * MapTypes, 3 or -1 gives MAP.
	 */
	public static <T extends Enum<T> & IAMConfigEnum<T>> T enumFromOrdinal(Class<T> c, int ordinal) {
		T[] values = c.getEnumConstants();
		if (ordinal >= 0 && ordinal < values.length) return values[ordinal];
		return defaultEnumValue(c);
	}
	
	// AppInfo Config json file
	private static JSONObject config;
	// Share Message config json file
	private static JSONObject sharing;
	
	/**
	 * Parsed theme.json, read by the theme colour and image lookups; it stays null until
	 * loadAppThemeFile succeeds, and while null those lookups return their defaults.
	 */
	private static JSONObject theme;
	
	/**
	 * If the file is missing, loadJSONFile returns null and config keeps its previous value. A
	 * parse error is logged and also leaves config unchanged, so a bad file never clears settings
	 * loaded earlier.
	 */
	public static void loadAppConfigFile() {
		try {
			String s = loadJSONFile("config.json");
			if (s != null)
				config = new JSONObject(s);
		} catch(Exception e) {
			TristanLogger.error(e);
		}
	}
	
	/**
	 * Follows the same rules as loadAppConfigFile: a missing or unparseable theme.json leaves
	 * theme as it was.
	 */
	public static void loadAppThemeFile() {
		try {
			String s = loadJSONFile("theme.json");
			if (s != null)
				theme = new JSONObject(s);
		} catch(Exception e) {
			TristanLogger.error(e);
		}
	}
	
	/**
	 * Resolves the name under assets/json through the datastore and reads it as text. It returns
	 * null both when the datastore has no such file and when reading fails; the read error is
	 * logged.
	 */
	public static String loadJSONFile(String filename) {
		String jsonFilePath = null;
		File file = Datastore.getFile("assets/json/"+filename);
		if (file != null) {
			jsonFilePath = file.getAbsolutePath();
			try {
				return getStringFromFile(jsonFilePath);
			} catch(Exception e) {
				TristanLogger.error(e);
			}
		}
		return null;
	}
	
	/**
	 * Called on every share property lookup, so edits to sharing.json show up without a restart.
	 * Any error in locating, reading or parsing the file is logged, and sharing keeps its previous
	 * value.
	 */
	public static void loadShareMessageFile() {
		File file = Datastore.getFile("assets/json/"+"sharing.json");
		try {
			String jsonFilePath = file.getAbsolutePath();
			String sharingJSON = getStringFromFile(jsonFilePath);
			sharing = new JSONObject(sharingJSON);
		} catch(Exception e) {
			TristanLogger.error(e);
		}
	}
	
	/**
	 * Reads with the platform default charset and appends "\n" after every line. Mixed line
	 * endings therefore come out as "\n", and non-empty text always ends with one newline, which
	 * the JSON parser ignores.
	 */
	private static String convertStreamToString(InputStream is) 
			throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null) {
			total.append(line).append("\n");
		}
		r.close();
		return total.toString();
	}

	/**
	 * Throws on any read error; the JSON loaders above catch and log it.
	 */
	private static String getStringFromFile(String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}
	
	/**
	 * Reports whether an override exists, whatever its type; the getters may still ignore a value
	 * whose type does not match.
	 */
	public static boolean isPropertyOverridden(String propertyKey){
		return overrides.containsKey(propertyKey);
	}
	
	/**
	 * Passing null removes the override, so the key falls back to config.json and then the
	 * default. The stored object must match the getter that will read it: Boolean for getBool,
	 * String for getString, Integer for getInt, Double for getDouble. For example, storing Integer
	 * 5 and reading it with getDouble fails the cast; the error is logged and the lookup moves on
	 * to config.json.
	 */
	public static void overrideProperty(String propertyKey,Object value){
		if(value==null){
			overrides.remove(propertyKey);
		}
		else{
			overrides.put(propertyKey,value);
		}
	}
	
	/**
	 * Accepts "0x" as well as "#": "0xFF336699" becomes "#FF336699" before Color.parseColor. A
	 * missing key or an unparseable colour is logged and gives def.
	 */
	private static int getThemeColour(String name,int def){
		if(theme==null){
			return def;
		}
		try{
			String clr = theme.getString(name).replace("0x", "#");
			return Color.parseColor(clr);
		}
		catch(Exception e){
			TristanLogger.error(e);
		}
		return def;
	}
	
	/**
	 * Strips the file extension so the name can serve as a drawable resource name: "banner.png"
	 * gives "banner". A value with no dot makes substring throw; that error is logged and def is
	 * returned.
	 */
	private static String getThemeImage(String name,String def){
		if(theme==null){
			return def;
		}
		try{
			String image = theme.getString(name);
			return image.substring(0,image.lastIndexOf("."));
		}
		catch(Exception e){
			TristanLogger.error(e);
		}
		return def;
	}
	
	/**
	 * def is returned only if an exception escapes the lookup. getIdentifier returns 0 when no
	 * drawable has that name, so an unknown image yields 0 rather than def.
	 */
	private static int getThemeImageId(String name,int def){
		int id = def;
		try {
			Resources res = Autour.getAndroidApplication().getResources();
			// When the theme or the key is absent, the lookup falls back to the drawable named
			// favorites_clear.
			String imageName = getThemeImage(name, "favorites_clear");
			id = res.getIdentifier(imageName, "drawable",
					Autour.getAndroidApplication().getPackageName());
		} catch (Exception e) {
			TristanLogger.error(e);
		}
		return id;
	}
	
	/**
	 * Resolves in the fixed order of override, then config.json, then def. An override that is not
	 * a Boolean throws in the cast; the error is logged and the lookup continues to config.json
	 * instead of failing.
	 */
	public static boolean getBool(String name, boolean def) {
		try{
			if(overrides.containsKey(name)){
				return (Boolean) overrides.get(name);
			}
		} catch(Exception e) {
			TristanLogger.error(e);
		}
		try {
			// has() is checked first so that an absent key returns def quietly. A present key
			// whose value cannot be read as a boolean is logged and also ends in def.
			if(config!=null&&config.has(name)){
				return config.getBoolean(name);
			}
		} catch (Exception e) {
			TristanLogger.error(e);
		}
		return def;
	}
	
	/**
	 * Uses the same three-step resolution as getBool, with the override cast to String. def may be
	 * null, as adminOptionsPasscode shows, so callers must allow a null result.
	 */
	public static String getString(String name, String def) {
		// first check overridden properties
		try{
			if(overrides.containsKey(name)){
				return (String) overrides.get(name);
			}
		}
		catch (Exception e){
			TristanLogger.error(e);
		}
		try {
			if (config!=null && config.has(name))
				return config.getString(name);
		} catch (Exception e) {
			TristanLogger.error(e);
		}
		return def;
	}
	
	/**
	 * Follows the same override, config and default order; the override must be an Integer.
	 */
	public static int getInt(String name, int def) {
		try{
			if(overrides.containsKey(name)){
				return (Integer) overrides.get(name);
			}
		} catch(Exception e) {
			TristanLogger.error(e);
		}
		try {
			if (config!=null && config.has(name))
				return config.getInt(name);
		} catch (Exception e) {
			TristanLogger.error(e);
		}
		return def;
	}
	
	/**
	 * Follows the same override, config and default order; the override must be a Double, so an
	 * Integer override is skipped after logging.
	 */
	public static double getDouble(String name, double def) {
		try{
			if(overrides.containsKey(name)){
				return (Double) overrides.get(name);
			}
		} catch(Exception e) {
			TristanLogger.error(e);
		}
		try {
			if (config!=null && config.has(name))
				return config.getDouble(name);
		} catch (Exception e) {
			TristanLogger.error(e);
		}
		return def;
	}
	
    /**
     * Language codes for which isSearchEnabled always reports false, whatever the config says.
     */
    public final static ImmutableList<String > unsearchable_languages = ImmutableList.of( "hk", "zh", "zt", "ko", "ja");
    
	/**
	 * The constants from here on are config.json and override keys, each followed by the string
	 * values its enum or getter accepts.
	 */
	public static final String FAVOURITES_ENABLED = "navigate_favourites_enabled";
	
	public static final String UNLOCK_ALL_TOURS_ONLY = "unlock_all_tours_only";
	
	public static final String TOUR_CARD_TYPE = "tour_card";
	/**
	 * These strings are the config names that TourCardTypes parses; the same pattern holds for the
	 * value groups below.
	 */
	public static final String TOUR_CARD_TYPE_FULL_SCREEN = "full_screen", TOUR_CARD_TYPE_FULL_SCREEN_WITH_BANNER = "full_screen_with_banner", TOUR_CARD_TYPE_POSTER_WITH_BANNER = "poster_with_banner", TOUR_CARD_TYPE_POSTER_WITHOUT_BANNER = "poster_without_banner", TOUR_CARD_TYPE_NO_CARD = "no_card";
	
	public static final String MAP_TYPE = "map_type";
	public static final String MAP_TYPE_MAP = "map", MAP_TYPE_SATELLITE = "satellite", MAP_TYPE_HYBRID = "hybrid";
	
	public static final String TOUR_NEAR_ME_DEFAULT_VIEW = "tour_near_me_default_view";
	
	public static final String STOP_TRIGGER_TYPE = "stop_trigger_type";
	public static final String STOP_TRIGGER_TYPE_POPUP = "popup";
	public static final String STOP_TRIGGER_TYPE_LAUNCH = "launch";
	
	public static final String TOUR_DEFAULT_VIEW = "tour_default_view";
	public static final String TOUR_DEFAULT_VIEW_GRID = "grid";
	public static final String TOUR_DEFAULT_VIEW_LIST = "list";
	public static final String TOUR_DEFAULT_VIEW_MAP = "map";
	public static final String TOUR_DEFAULT_VIEW_NEAR_ME = "near_me";
	
	public static final String TOUR_TRIGGER_RADIUS = "tour_trigger_radius";
	
	public static final String CAMERA_ENABLED = "navigate_camera_enabled";
	
	public static final String KEYPAD_ENABLED = "navigate_keypad_enabled";
	
	public static final String MAP_ENABLED = "navigate_map_enabled";
	public static final String SHOW_TRIGGER_RADIUS_ON_MAP = "show_trigger_radius_on_map_enabled";
	public static final String DISTANCE_UNIT = "distance_unit";
	public static final String DISTANCE_UNIT_METRIC = "metric";
	public static final String DISTANCE_UNIT_IMPERIAL = "imperial";
	
	public static final String MAP_MAX_ZOOM_VALUE = "map_max_zoom_multiple_of_min";
	
	public static final String ONLINE_MAP_ENABLED = "online_map_enabled";
	public static final String ONLINE_MAP_PROVIDER = "online_map_provider";
	public static final String ONLINE_MAP_PROVIDER_GOOGLE = "google";
	public static final String MEDER_RTX_GROUP_GUIDE_ENABLED="meder_rtx_group_guide_enabled";
	public static final String MEDER_RTX_GROUP_GUIDE_TRIGGER_STOPS="meder_rtx_group_guide_trigger_stops_from_transmitter_enabled";
	
	/**
	 * Read through getDouble by getBLEUIRefreshTime and getBLECleanupTime.
	 */
	public static final String BLE_BEACON_UI_REFRESH_TIME ="ble_beacon_ui_refresh_time";
	public static final String BLE_BEACON_UI_CLEANUP_TIME = "ble_beacon_ui_cleanup_time";
	public static final String BLE_BEACON_ACCURACY_THRESHOLD = "ble_beacon_accuracy_threshold";
	public static final String SCRAPBOOK_ENABLED = "navigate_scrapbook_enabled";
	public static final String SCRAPBOOK_SCOREKEEPING_ENABLED = "scrapbook_scorekeeping_enabled";
	
	public static final String SEARCH_ENABLED = "navigate_search_enabled";
	
	public static final String ABOUT_THIS_APP_ENABLED = "menu_about_this_app_enabled";
	
	public static final String REGISTER_ENABLED = "menu_register_enabled";
	
	public static final String TOUR_GRID_ENABLED = "tour_grid_enabled";
	public static final String TOUR_NEAR_ME_GRID_ENABLED = "tour_near_me_grid_enabled";
	public static final String TOUR_LIST_ENABLED = "tour_list_enabled";
	public static final String TOUR_MAP_ENABLED = "tour_map_enabled";
	
	public static final String PARALLEL_NUMBERING = "navigate_parallel_numbering";
	
	public static final String STOP_NUMBERING_SCHEME = "stop_numbering_scheme";
	public static final String STOP_NUMBERING_SCHEME_NONE ="none";
	public static final String STOP_NUMBERING_SCHEME_CODE = "code";
	public static final String STOP_NUMBERING_SCHEME_TOUR_POSITION = "tour_position";
	
	public static final String DEFAULT_TEXT_SIZE = "default_text_size";
	public static final String DEFAULT_TEXT_SIZE_SMALL= "small";
	public static final String DEFAULT_TEXT_SIZE_MEDIUM = "medium";
	public static final String DEFAULT_TEXT_SIZE_LARGE = "large";
	
	public static final String TEXT_SIZE_SMALL_ENABLED = "menu_text_size_small_enabled";
	public static final String TEXT_SIZE_MEDIUM_ENABLED = "menu_text_size_medium_enabled";
	public static final String TEXT_SIZE_LARGE_ENABLED = "menu_text_size_large_enabled";
	
	public static final String IMAGE_ZOOM = "stop_zoom_enabled";
	public static final String PHOTO_SHARE_ENABLED = "stop_share_allow_photo";
	public static final String SHARE_ENABLED = "stop_share_enabled";
	public static final String STOP_NAVBAR_EXPANDED_MODE_ENABLED = "stop_navbar_expanded_mode_enabled";
	public static final String SHOW_SECTION_TITLE = "stop_show_section_title";
	
	public static final String SHARE_TYPE = "stop_share_type";
	public static final String SHARE_TYPE_BASIC = "basic";
	public static final String SHARE_TYPE_ENHANCED = "enhanced";
	
	public static final String ZOOM_AUDIO_ENABLED = "zoom_audio_enabled";
	public static final String STOP_AUDIO_AUTO_PLAY_ENABLED = "stop_audio_auto_play_enabled";
	public static final String STOP_TURN_SCREEN_OFF_ON_PROXIMITY_ENABLED = "stop_turn_screen_off_on_proximity_enabled";
	public static final String STOP_VIDEO_AUTO_PLAY_ON_LANDSCAPE_ENABLED = "stop_video_auto_play_on_landscape_enabled";
	public static final String STOP_VIDEO_PLAY_FULLSCREEN = "stop_video_play_fullscreen";
	public static final String STOP_VIDEO_FULLSCREEN_ORIENTATION = "stop_video_fullscreen_orientation";
	public static final String STOP_VIDEO_FULLSCREEN_ORIENTATION_LAND = "landscape";
	public static final String STOP_VIDEO_FULLSCREEN_ORIENTATION_PORT = "portrait";
	public static final String STOP_VIDEO_CONTROLS_INITIAL_SHOW_TIMEOUT_MILLIS = "stop_video_controls_initial_show_timeout_millis";
	public static final String STOP_VIDEO_CONTROLS_SHOW_TIMEOUT_MILLIS ="stop_video_controls_show_timeout_millis";
	public static final String STOP_SEEKBAR_FORCE_DISABLE = "stop_seekbar_force_disable";
	public static final String FILTER_KEYPAD_RESULTS = "filter_keypad_results_enabled";
	public static final String MAP_ANNOTATION_STOP_CODE_ENABLED = "map_info_window_stop_code_enabled";
	public static final String MAP_MARKER_STOP_CODE_ENABLED = "map_marker_stop_code_enabled";
	
	public static final String KEYPAD_DISPLAY_RESULTS_AS_LIST = "keypad_display_results_as_list";
	public static final String KEYPAD_MAX_CODE_LENGTH = "keypad_max_code_length";

	public static final String ADMIN_OPTIONS_ENABLED="admin_options_enabled";
	public static final String ADMIN_OPTIONS_PASSCODE="admin_options_passcode";
	public static final String ADMIN_OPTIONS_LINK_ANTI_THEFT_AND_SINGLE_APP_MODE_TOGGLES="admin_options_link_anti_theft_and_single_app_mode_toggles";
	public static final String ENTER_SINGLE_APP_MODE_ON_STARTUP="enter_single_app_mode_on_startup";

	public static final String NFC_READ_TAGS_ONLY_WHEN_HOME_MENU_IS_OPEN="nfc_read_tags_only_when_home_menu_is_open";
	public static final String NFC_ENHANCED_EXPERIENCE_LAUNCH_ENABLED="nfc_enhanced_experience_launch_enabled";
	public static final String NFC_GROUP_GUIDE_LAUNCH_ENABLED="nfc_group_guide_launch_enabled";
	public static final String NFC_ADMIN_OPTIONS_LAUNCH_ENABLED="nfc_admin_options_launch_enabled";
	public static final String NFC_APP_INFORMATION_LAUNCH_ENABLED="nfc_app_information_launch_enabled";

	public static final String NFC_ANTI_THEFT_DEACTIVATE_ENABLE="nfc_anti_theft_deactivate_enabled";
	public static final String NFC_SINGLE_APP_MODE_DEACTIVATE_ENABLE="nfc_single_app_mode_deactivate_enabled";

	public static final String NFC_RENTAL_DEVICE_CLOSE_APP_ENABLE ="nfc_rental_device_close_app_enabled";
	public static final String CONTENT_LOCK_EXPIRATION_MINUTES="content_lock_expiration_minutes";

	// Google map view
	public static final String GOOGLE_MAP_STATE_DEFAULT = "default";
	/**
	 * These values are not config keys, and no getter in this class reads them.
	 */
	public static final String GOOGLE_MAP_STATE_COMPASS_ON = "compass_on";
	public static final String GOOGLE_MAP_STATE_FIND_ME_ON = "find_me";
	public static final String GOOGLE_MAP_STATE_VISIT_MARKER_TAG = "visit_marker";
	public static final String GOOGLE_MAP_STATE_MAP_EXPAND_ON = "expand_on";
	public static final String GOOGLE_MAP_STATE_MAP_EXPAND_OFF = "expand_off";

	public static final String SHOW_PERMISSION_RATIONALE_MESSAGES = "show_permission_rationale_messages";

	public static boolean areFavouritesEnabled(){
		return getBool(FAVOURITES_ENABLED,true);
	}
	
	/**
	 * Returns the raw string, so a misspelt config value reaches callers unchanged; use
	 * TourCardTypes.fromString to normalise it.
	 */
	public static String getTourCardType(){
		return getString(TOUR_CARD_TYPE, TourCardTypes.FULL_SCREEN_WITH_BANNER.getName());
	}
	
	/**
	 * The "" default is not a valid name, so a missing map_type resolves through the enum to MAP.
	 */
	public static MapTypes getMapType(){
		return MapTypes.fromString(getString(MAP_TYPE, ""));
	}
	
	public static String getTourNearMeDefaultView(){
		return getString(TOUR_NEAR_ME_DEFAULT_VIEW, TOUR_DEFAULT_VIEW_GRID);
	}
	
	public static String getStopTriggerType(){
		return getString(STOP_TRIGGER_TYPE, STOP_TRIGGER_TYPE_POPUP);
	}
	
	public static String getTourDefaultView(){
		return getString(TOUR_DEFAULT_VIEW, TourDefaultViews.GRID.getName());
	}
	
	/**
	 * The default depends on the configured unit: 200 under METRIC and 656 under IMPERIAL. A
	 * configured tour_trigger_radius is returned as is, with no unit conversion applied.
	 */
	public static int getTourTriggerRadiusInDistanceUnit(){
		int defaultValue=200;
		if(getDistanceUnit() == DistanceUnit.IMPERIAL){
			defaultValue=656;
		}
		return getInt(TOUR_TRIGGER_RADIUS,defaultValue);
	}
	
	/**
	 * A device flag of "trigger" turns this on by itself. Otherwise it needs both a developer
	 * device and the show_trigger_radius_on_map_enabled setting.
	 */
	public static boolean isDebugTriggerRadiusEnabled(){
		if("trigger".equals(Datastore.get_active_device().get_dev_flag())){
			return true;
		}
		else if(DeveloperActivity.isDeveloperDevice()&&isShowTriggerRadiusOnMapEnabled()){
			return true;
		}
		return false;
	}
	
	public static boolean isQREnabled(){
		return getBool(CAMERA_ENABLED,true);
	}
	
	public static boolean isKeypadEnabled(){
		return getBool(KEYPAD_ENABLED,true);
	}
	
	public static boolean isMapEnabled(){
		return getBool(MAP_ENABLED, true);
	}
	
	/**
	 * Both levels must agree: the current Application must allow the scrapbook (a null Application
	 * counts as allowed), and the config flag, off by default, must be on.
	 */
	public static boolean isScrapbookEnabled(){
		return (Application.getCurrent() == null || Application.getCurrent().enableScrapbook()) &&
				getBool(AMConfig.SCRAPBOOK_ENABLED, false);
	}
	
	public static boolean isScrapbookScorekeepingEnabled(){
		return getBool(SCRAPBOOK_SCOREKEEPING_ENABLED,true);
	}
	
	/**
	 * Evaluated left to right with short-circuiting, so the permission check runs only when the
	 * online map is switched on and the provider is GOOGLE.
	 */
	public static boolean isOnlineMapEnabled(){
		return getBool(ONLINE_MAP_ENABLED, false) &&
				getOnlineMapProvider() == OnlineMapProvider.GOOGLE &&
				PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.GoogleMap);
	}
	
	public static OnlineMapProvider getOnlineMapProvider(){
		return OnlineMapProvider.fromString(getString(ONLINE_MAP_PROVIDER, ""));
	}
	
	public static DistanceUnit getDistanceUnit(){
		return DistanceUnit.fromString(getString(DISTANCE_UNIT, ""));
	}

	/**
	 * Fixed at true; no config key or override can change it.
	 */
	public static boolean isDownloadableToursEnabled() { return true; }
	
	public static StopShareType getStopShareType(){
		return StopShareType.fromString(getString(SHARE_TYPE, ""));
	}
	
	/**
	 * Even with the flag on, the active language code must not be in unsearchable_languages; for
	 * "ja" this returns false.
	 */
	public static boolean isSearchEnabled(){
		return getBool(SEARCH_ENABLED,true) && !unsearchable_languages.contains(Datastore.get_language());
	}
	
	public static boolean isAboutEnabled(){
		return getBool(ABOUT_THIS_APP_ENABLED,true);
	}
	
	public static boolean isRegisterEnabled(){
		return getBool(REGISTER_ENABLED,false);
	}
	
	/**
	 * Defaults to "small". FontSizes.getDefault also reads this value, so changing it changes
	 * which size counts as default.
	 */
	public static String getDefaultTextSize(){
		return getString(DEFAULT_TEXT_SIZE,DEFAULT_TEXT_SIZE_SMALL);
	}
	
	/**
	 * The size named by default_text_size is always enabled, whatever its own flag says. Small's
	 * flag defaults to true, while medium and large default to false. The comparison is
	 * case-sensitive.
	 */
	public static boolean isSmallTextEnabled(){
		if(DEFAULT_TEXT_SIZE_SMALL.equals(getDefaultTextSize())){
			return true;
		}
		return getBool(TEXT_SIZE_SMALL_ENABLED,true);
	}
	
	public static boolean isMedTextEnabled(){
		if(DEFAULT_TEXT_SIZE_MEDIUM.equals(getDefaultTextSize())){
			return true;
		}
		return getBool(TEXT_SIZE_MEDIUM_ENABLED,false);
	}
	
	public static boolean isLargeTextEnabled(){
		if(DEFAULT_TEXT_SIZE_LARGE.equals(getDefaultTextSize())){
			return true;
		}
		return getBool(TEXT_SIZE_LARGE_ENABLED,false);
	}
	
	/**
	 * True only when at least two sizes are enabled. With nothing configured, only small counts,
	 * so the total is 1 and the result is false. With default_text_size "medium", small (flag
	 * default true) and medium both count, so the total is 2 and the result is true.
	 */
	public static boolean allowTextSizeChange(){
		int totalTrue = 0;
		if ( isSmallTextEnabled() ) totalTrue++;
		if ( isMedTextEnabled() ) totalTrue++;
		if ( isLargeTextEnabled() ) totalTrue++;
		if ( totalTrue > 1 ) return true;
		return false;
	}

	public static boolean isImageZoomEnabled() {
		return getBool(IMAGE_ZOOM, true);
	}
	
	public static boolean isSharePhotoEnabled(){
		return getBool(PHOTO_SHARE_ENABLED,true);
	}
	
	public static boolean isShareEnabled(){
		return getBool(SHARE_ENABLED,true);
	}
	
	public static boolean isStopNavbarExpandedModeEnabled(){
		return getBool(STOP_NAVBAR_EXPANDED_MODE_ENABLED,true);
	}
	
	public static boolean isShowSectionTitleEnabled(){
		return getBool(SHOW_SECTION_TITLE,true);
	}
	
	/**
	 * The active device's sharing flag and the config flag must both be true; with no active
	 * device, only the config flag decides.
	 */
	public static boolean isSharingEnabled() {
		Device device = Datastore.get_active_device();
		boolean en_share = true;
		if (device != null) en_share = device.enabled_sharing();
		return en_share && AMConfig.isShareEnabled();
	}

	public static boolean isSharingPhotoEnabled() {
		Device device = Datastore.get_active_device();
		boolean en_share = true;
		if (device != null) en_share = device.enabled_sharing();
		return en_share && AMConfig.isSharePhotoEnabled();
	}
 
	/**
	 * Walks sharing.json as i18n, then the current language, then propertyName, then the
	 * lower-cased provider. For example, "Twitter" with "message" reads
	 * i18n.<lang>.message.twitter. A missing level at any point returns null.
	 */
	private static String getSharePropertyForProvider(String propertyName,String provider){
		loadShareMessageFile();
		if(sharing!=null){
			JSONObject i18n = sharing.optJSONObject("i18n");
			if(i18n==null){
				return null;
			}
			JSONObject lang = i18n.optJSONObject(Datastore.get_language());
			if(lang==null){
				return null;
			}
			JSONObject msg = lang.optJSONObject(propertyName);
			if(msg==null){
				return null;
			}
			// When there is no entry for the provider, the message's "default" entry is used; if
			// that is absent as well, the result is null.
			String result = msg.optString(provider.toLowerCase(),null);
			if(result==null){
				result = msg.optString("default",null);
			}
			return result;
		}
		return null;
	}
	
	public static String getShareMessageForProvider(String provider){
		return getSharePropertyForProvider("message",provider);
	}
	
	public static String getShareTitleForProvider(String provider){
		return getSharePropertyForProvider("title",provider);
	}
	
	/**
	 * A missing link makes Uri.parse throw on null, which the catch turns into a null return, the
	 * same result as an unparseable link.
	 */
	public static Uri getShareLinkForProvider(String provider){
		try{
			String link = getSharePropertyForProvider("link",provider);
			return Uri.parse(link);
		}
		catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Precedence runs in this order: the sharing.json message, then a provider-specific string
	 * resource, then the generic S.SHARING_DEFAULT_TEXT(). A provider resource is used only when
	 * it does not read "TBD" in any case. Only Facebook, Twitter and Email have their own
	 * resources, and the provider name is matched ignoring case.
	 */
	public static String getPostTextFormatStringByProvider(String provider){
		String msg = getShareMessageForProvider(provider);
		if(msg!=null){
			return msg;
		}
		String defaultText = S.SHARING_DEFAULT_TEXT();
		Resources r = Autour.getAndroidApplication().getResources();
		if(provider.equalsIgnoreCase("Facebook")){
			if(!r.getString(R.string.SHARING_DEFAULT_TEXT_FACEBOOK).equalsIgnoreCase("TBD")){
				defaultText = r.getString(R.string.SHARING_DEFAULT_TEXT_FACEBOOK);
			}
		}
		if(provider.equalsIgnoreCase("Twitter")){
			if(!r.getString(R.string.SHARING_DEFAULT_TEXT_TWITTER).equalsIgnoreCase("TBD")){
				defaultText = r.getString(R.string.SHARING_DEFAULT_TEXT_TWITTER);
			}
		}
		if(provider.equalsIgnoreCase("Email")){
			if(!r.getString(R.string.SHARING_DEFAULT_TEXT_EMAIL).equalsIgnoreCase("TBD")){
				defaultText = r.getString(R.string.SHARING_DEFAULT_TEXT_EMAIL);
			}
		}
		return defaultText;
	}
	
	public static boolean isTourGridEnabled(){
		return getBool(TOUR_GRID_ENABLED,true);
	}
	
	public static boolean isTourNearMeGridEnabled(){
		return getBool(TOUR_NEAR_ME_GRID_ENABLED, false);
	}
	
	public static boolean isTourListEnabled(){
		return getBool(TOUR_LIST_ENABLED,true);
	}
	
	public static boolean isTourMapEnabled(){
		return getBool(TOUR_MAP_ENABLED,false);
	}
	
	public static boolean isParallelNumberingEnabled(){
		return getBool(PARALLEL_NUMBERING,false);
	}
	
	public static boolean isContinuePlayOnZoomEnabled(){
		return getBool(ZOOM_AUDIO_ENABLED,true);
	}
	
	public static boolean isStopAudioAutoPlayEnabled() {
		return getBool(STOP_AUDIO_AUTO_PLAY_ENABLED, false);
	}

	public static boolean isStopTurnScreenOffOnProximityEnabled() {
		return getBool(STOP_TURN_SCREEN_OFF_ON_PROXIMITY_ENABLED,false);
	}
	
	public static boolean isStopVideoAutoPlayOnLandscapeEnabled() {
		return getBool(STOP_VIDEO_AUTO_PLAY_ON_LANDSCAPE_ENABLED, true);
	}
	
	public static boolean isStopVideoPlayFullscreen() {
		return getBool(STOP_VIDEO_PLAY_FULLSCREEN,true);
	}
	
	/**
	 * Both a missing value and an unknown value give LANDSCAPE, the first through the passed
	 * default and the second through the enum.
	 */
	public static StopVideoFullscreenOrientation getStopVideoFullscreenOrientation(){
		return StopVideoFullscreenOrientation.fromString(getString(STOP_VIDEO_FULLSCREEN_ORIENTATION, STOP_VIDEO_FULLSCREEN_ORIENTATION_LAND));
	}
	
	public static int getStopVideoControlsInitialShowTimeoutMillis(){
		return getInt(STOP_VIDEO_CONTROLS_INITIAL_SHOW_TIMEOUT_MILLIS, 1000);
	}
	
	public static int getStopVideoControlsShowTimeoutMillis(){
		return getInt(STOP_VIDEO_CONTROLS_SHOW_TIMEOUT_MILLIS, 5000);
	}
	
	public static boolean isStopSeekbarForceDisable(){
		return getBool(STOP_SEEKBAR_FORCE_DISABLE, false);
	}
	
	public static boolean isMapInfoWindowStopCodeEnabled(){
		return getBool(MAP_ANNOTATION_STOP_CODE_ENABLED, true);
	}
	
	public static boolean isMapMarkerStopCodeEnabled(){
		return getBool(MAP_MARKER_STOP_CODE_ENABLED, true);
	}
	
	public static boolean isFilterKeypadResultsEnabled(){
		return getBool(FILTER_KEYPAD_RESULTS, false);
	}
	
	public static boolean isKeypadDisplayResultsAsList(){
		return getBool(KEYPAD_DISPLAY_RESULTS_AS_LIST, false);
	}
	
	public static boolean isShowTriggerRadiusOnMapEnabled(){
		return getBool(SHOW_TRIGGER_RADIUS_ON_MAP, false);
	}
	
	/**
	 * An unknown configured scheme falls back to CODE through the enum default, the same as a
	 * missing one.
	 */
	public static StopNumberingScheme getStopNumberingScheme() {
		return StopNumberingScheme.fromString(getString(STOP_NUMBERING_SCHEME, STOP_NUMBERING_SCHEME_CODE));
	}
	
	/**
	 * Clamped below at 1.0, so a configured 0.5 gives 1.0; with nothing configured the result is
	 * 4.0.
	 */
	public static float getMaxMapZoomFactor(){
		double maxZoom = getDouble(MAP_MAX_ZOOM_VALUE, 4.0);
		return (float) Math.max(1.0, maxZoom);
	}
	
	private static Typeface getFont(int resId) {
		return AssetTypeface.getTypeface(Autour.getAndroidApplication(), resId);
	}

	/**
	 * Typeface.NORMAL, and any style not listed, gives the regular face; BOLD, ITALIC and
	 * BOLD_ITALIC each pick their own font resource.
	 */
	public static Typeface getFontRegular(int typeface_style) {
		int font = R.string.font_proxima_nova_regular;
		if ( typeface_style == Typeface.BOLD )
			font = R.string.font_proxima_nova_bold;
		else if ( typeface_style == Typeface.ITALIC )
			font = R.string.font_proxima_nova_regular_italic;
		else if ( typeface_style == Typeface.BOLD_ITALIC )
			font = R.string.font_proxima_nova_bold_italic;
		return getFont(font);
	}
	
	/**
	 * Differs from getFontRegular only in the bold styles, which use the semibold faces.
	 */
	public static Typeface getFontRegularSemibold(int typeface_style) {
		int font = R.string.font_proxima_nova_regular;
		if ( typeface_style == Typeface.BOLD )
			font = R.string.font_proxima_nova_s_bold;
		else if ( typeface_style == Typeface.ITALIC )
			font = R.string.font_proxima_nova_regular_italic;
		else if ( typeface_style == Typeface.BOLD_ITALIC )
			font = R.string.font_proxima_nova_s_bold_italic;
		return getFont(font);
	}

	/**
	 * The upright and italic styles use light faces, while the bold styles reuse the semibold
	 * faces that getFontRegularSemibold uses.
	 */
	public static Typeface getFontLight(int typeface_style) {
		int font = R.string.font_proxima_nova_light;
		if ( typeface_style == Typeface.BOLD )
			font = R.string.font_proxima_nova_s_bold;
		else if ( typeface_style == Typeface.ITALIC )
			font = R.string.font_proxima_nova_light_italic;
		else if ( typeface_style == Typeface.BOLD_ITALIC )
			font = R.string.font_proxima_nova_s_bold_italic;
		return getFont(font);
	}

	/**
	 * Builds a styler from the bold, italic and bold-italic faces of the regular family; each call
	 * creates a new styler.
	 */
	public static RichTextUtil.FontStyler getFontStylerRegular() {
		return new RichTextUtil.FontStyler(getFontRegular(Typeface.BOLD),
				getFontRegular(Typeface.ITALIC),
				getFontRegular(Typeface.BOLD_ITALIC));
	}
	
	public static RichTextUtil.FontStyler getFontStylerLight() {
		return new RichTextUtil.FontStyler(getFontLight(Typeface.BOLD),
				getFontLight(Typeface.ITALIC),
				getFontLight(Typeface.BOLD_ITALIC));
	}
	
	/**
	 * Newlines are converted before the HTML is parsed. Link text is set in the regular upright
	 * face and drawn in color, and clicks go to listener.
	 */
	public static CharSequence htmlRegularWithLink(String text, int color, RichTextUtil.HyperlinkClickListener listener) {
		return getFontStylerRegular()
        .setTypefaceLink(getFontRegular(Typeface.NORMAL))
		.setHyperlinkColor(color)
		.fromHTML(RichTextUtil.convertHtmlNewlines(text), listener);	
	}
	
	public static CharSequence htmlRegular(String text) {
		return getFontStylerRegular().fromHTML(RichTextUtil.convertHtmlNewlines(text));	
	}
	
	public static CharSequence htmlLight(String text) {
		return getFontStylerLight().fromHTML(RichTextUtil.convertHtmlNewlines(text));
	}
	  
	/**
	 * Builds the label shown for a stop according to the configured numbering scheme.
	 * TOUR_POSITION gives the stop's 1-based place in the tour's stop list. CODE gives the stop's
	 * code, or "" when the code is empty. NONE always gives "".
	 */
	public static String stopNumberMap(Tour tour, Stop stop, boolean show_keycode_label) {
		if ( getStopNumberingScheme() == StopNumberingScheme.TOUR_POSITION ) {
			int stop_no = 1;
			// Counts from 1 through the tour's stop ids: with ids [17, 42, 9] and stop.uid 42, the
			// result is "2". A stop not found in the tour falls through to the final "".
			for(Long l:TourData.getTourStopID(tour)){
				long stopId = l;
				if (stop.uid == stopId) {
					return "" + stop_no;
				}
				stop_no++;
			}
		} else if ( getStopNumberingScheme() == StopNumberingScheme.CODE
					&& !TextUtils.isEmpty(stop.code) ) {
			// With the label requested, code "12" becomes the keycode label, a space, then "12".
			if (show_keycode_label) {
				return S.LABEL_KEYCODE() + " " + stop.code;
			}
			return stop.code;
		} else {
			return "";
		}
		
		return "";
	}
	
	public static int getKeypadMaxCodeLength(){
		return getInt(KEYPAD_MAX_CODE_LENGTH,3);
	}
	
	public static double getBLEBeaconAccuracyThreshold(){
		return getDouble(BLE_BEACON_ACCURACY_THRESHOLD,0);
	}
	
	/**
	 * The fallback 0xffffff used as a colour int has an alpha of zero.
	 */
	public static int getThemeColor(String key){
		return getThemeColour(key,0xffffff);
	}
	
	public static int getThemeImageId(String key){
		return getThemeImageId(key,0xffffff);
	}
	
	public static double getBLEUIRefreshTime(){
		return getDouble(BLE_BEACON_UI_REFRESH_TIME,2);
	}
	
	/**
	 * A fixed 5 is always added to the setting: with nothing configured the result is 10, and a
	 * configured 3 gives 8.
	 */
	public static double getBLECleanupTime(){
		return 5 + getDouble(BLE_BEACON_UI_CLEANUP_TIME,5);
	}
	
	public static boolean isUnlockAllToursOnly(){
		return getBool(UNLOCK_ALL_TOURS_ONLY,false);
	}

	public static boolean shouldShowPermissionRationaleMessages() {return getBool(SHOW_PERMISSION_RATIONALE_MESSAGES, false);}

	public static boolean adminOptionsEnabled() {return getBool(ADMIN_OPTIONS_ENABLED,false);}
	/**
	 * Returns null when no passcode is configured or overridden.
	 */
	public static String adminOptionsPasscode() {return getString(ADMIN_OPTIONS_PASSCODE, null);}
	public static boolean adminOptionsLinkAntiTheftAndSingleAppModeToggles(){return getBool(ADMIN_OPTIONS_LINK_ANTI_THEFT_AND_SINGLE_APP_MODE_TOGGLES,true);}
	public static boolean enterSingleAppModeOnStartup() {return getBool(ENTER_SINGLE_APP_MODE_ON_STARTUP,false);}

	public static boolean mederRTXGroupGuideEnabled() {return getBool(MEDER_RTX_GROUP_GUIDE_ENABLED,false);}
	public static boolean mederRTXGroupGuideTriggerStopsFromTransmitter() {return getBool(MEDER_RTX_GROUP_GUIDE_TRIGGER_STOPS,false);}

	public static int getContentLockExpirationMinutes(){return getInt(CONTENT_LOCK_EXPIRATION_MINUTES,0);}

	public static boolean getNFCReadTagsOnlyWhenHomeMenuIsOpen(){return getBool(NFC_READ_TAGS_ONLY_WHEN_HOME_MENU_IS_OPEN,false);}

	public static boolean getNFCEnhancedExperienceLaunchEnabled() {return getBool(NFC_ENHANCED_EXPERIENCE_LAUNCH_ENABLED,false);}

	public static boolean getNFCGroupGuideLaunchEnabled() {return getBool(NFC_GROUP_GUIDE_LAUNCH_ENABLED,false);}
	public static boolean getNFCAdminOptionsLaunchEnabled(){return getBool(NFC_ADMIN_OPTIONS_LAUNCH_ENABLED,false);}
	public static boolean getNFCAppInformationLaunchEnabled(){return getBool(NFC_APP_INFORMATION_LAUNCH_ENABLED,false);}
	public static boolean getNFCAntiTheftDeactivateEnabled() {return getBool(NFC_ANTI_THEFT_DEACTIVATE_ENABLE,false);}
	public static boolean getNFCSingleAppModeDeactivateEnabled() {return getBool(NFC_SINGLE_APP_MODE_DEACTIVATE_ENABLE,false);}
	public static boolean getNFCRentalDeviceCloseAppEnabled(){return getBool(NFC_RENTAL_DEVICE_CLOSE_APP_ENABLE,false);}
}
