/*
 * Static helpers that connect the stored tour model to the screens. They read feature flags,
 * colors, radii, navigation modes and product ids from tour, stop and map tag strings through
 * TagParser, and resolve stops, quizzes, beacons and nested tours through Datastore. Progress is
 * kept in two preference-backed stores, both created once in the static initializer: visit state
 * with a last-visited stop per tour, and auto-trigger state per tour and stop. Both stores key on
 * Datastore.get_language(), so each language has its own set of flags. The first visit to a stop
 * notifies the registered VisitedListener objects, and stop lists for a tour are cached in the
 * shared stopsByTourIds map.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.AutourBeacon;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LookupHandler;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.GeoUtil;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Debug;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Preferences;
import com.brisalio.util.TagParser;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TourData {
    /**
     * Cache filled only by getTourStopsNoCache and read by getTourStops and hasAtLeastOneStop. It
     * is keyed by tour uid alone, so an entry keeps the stops that passed the hasLanguage filter
     * when it was stored. This class never removes entries.
     */
    public static Map<Long, LinkedHashMap<Long,Stop>> stopsByTourIds = new HashMap<Long,LinkedHashMap<Long, Stop>>();
    /**
     * Holds the per-language visited flags for stops and the last visited stop for each tour; set
     * once by the static initializer.
     */
    private static StopVisitStatePref pref;
    private static AutoTriggerStatePref autoTriggerStatePref; // flag to indicate stop trigged

    /**
     * Filled through addStopVisitedListener and removeStopVisitedListener. A listener added twice
     * is notified twice, and remove drops only its first occurrence.
     */
    private static final List<VisitedListener> visitedListeners = new ArrayList<VisitedListener>();

    /**
     * Matcher objects carry per-match state and cannot be used from several threads at once, which
     * is why getBeacon locks on this shared instance before resetting and matching.
     */
    private static final Matcher uuidMatcher = Pattern.compile(
            "([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}"
    ).matcher("");

    /**
     * Shared quiz selection written by setCurrentQuiz and read by getCurrentQuizId; the field is
     * public, so it can also change without those methods. Starts at 0.
     */
    public static long currentQuizId;

    static
    {
        // The preference stores are built the first time the class is used, so the application
        // object must already be available at that point.
        pref = Preferences.create(StopVisitStatePref.class, Autour.getAndroidApplication());
        autoTriggerStatePref = Preferences.create(AutoTriggerStatePref.class, Autour.getAndroidApplication());
    }

    public static int tourTitleColorByTour(Tour t)
    {
        // Passes white as the fallback value for tour_title_color, while tourColorByTour passes
        // none.
        return colorFromTourTags(t, "tour_title_color", "FFFFFF");
    }

    public static int tourColorByTour(Tour t)
    {
        return colorFromTourTags(t, "color", null);
    }

    /**
     * Accepts a color with or without a 0x or # prefix: "0xFF8800" and "#FF8800" both become
     * "#FF8800" and parse to that color. Any exception thrown while reading or parsing makes the
     * result Color.BLACK.
     */
    private static int colorFromTourTags(Tour t, String colorTagName, String defaultColorValue)
    {
        try {
            String s = new TagParser().valueForTag(t.tags, colorTagName, null, defaultColorValue, null);

            // Remove any "0x" in the color value:
            s = s.replace("0x", "");

            // Remove any "#" in the color value:
            s = s.replace("#", "");

            // Color.parseColor accepts #RRGGBB or #AARRGGBB, so the stripped value needs 6 or 8
            // hex digits; any other value throws and falls through to black.
            return Color.parseColor("#" + s);
        }
        catch (Exception e)
        {
            return Color.BLACK;
        }
    }

    /**
     * Picks the tour to show for a stop from all tours that list it. defaultTour wins as soon as
     * it is met; otherwise the lowest "ordinal" tag wins, and ties keep the earlier tour. Example:
     * ordinals 5, 2, 2 give the second tour. A stop that is in no tour gives null.
     */
    public static Tour tourByStop(Stop s, Tour defaultTour) {
        if (s != null) {
            int lowestOrdinal = 0;
            Tour t = null;
            for (Tour c : LookupHandler.fetch_field("stops", s.uid + "", Tour.class)) {
                if (defaultTour != null && defaultTour.uid == c.uid) {
                    t = c;
                    break;
                }

                int ordinal = new TagParser().intValueForTag(c.tags, "ordinal");
                // The t == null test makes the first tour win even though lowestOrdinal starts at
                // 0, so a first ordinal of 5 is still accepted and then compared against.
                if (t == null || ordinal < lowestOrdinal) {
                    lowestOrdinal = ordinal;
                    t = c;
                }
            }
            return t;
        } else {
            return null;
        }
    }

    // Different types of stops
    public static boolean isQuizStop(Stop s) {
        // Case-sensitive match on stop_type, so "Quiz" is not a quiz stop; the isEmpty test also
        // guards against null.
        return s != null && !TextUtils.isEmpty(s.stop_type) && s.stop_type.equals("quiz");
    }

    public static boolean isQuestionStop(Stop s) {
        return s != null && !TextUtils.isEmpty(s.stop_type) && s.stop_type.equals("quiz_question");
    }

    public static Tour tourByStop(Stop s) {
        return tourByStop(s, null);
    }

    public static void setStopTriggerState(long tourId, long stopId)
    {
        // Only ever stores true. The flag stays until deleteAutoTriggerPref clears the whole
        // store.
        autoTriggerStatePref.setStopTriggered(true, getAutoTriggerLocaleKey(tourId, stopId));
    }

    public static boolean wasStopTriggered(long tourId, long stopId)
    {
        return autoTriggerStatePref.isStopTriggered(false, getAutoTriggerLocaleKey(tourId, stopId));
    }

    /**
     * Marks a stop visited for the current language and, separately, records it as the last
     * visited stop of tourId. Listeners fire only on the first visit, while the last-visited
     * record is overwritten on every qualifying call.
     */
    public static void setStopVisitState(Long stopId, Long tourId) {
        String key = getLocaleKey(stopId);
        if (!pref.isVisited(false, key)) {
            pref.setVisited(true, key);

            // Notify all the listeners the stop has just been visited now.
            // Make a copy of the list of listeners so we don't throw a
            // ConcurrentModException if a listener gets removed or added as a
            // side-effect of onStopVisited:
            for (VisitedListener l : new ArrayList<VisitedListener>(visitedListeners)) {
                l.onStopVisited(stopId);
            }
        }

        // Only set last visited stop by tour if stop tour exists in this locale
        if (tourId != null && tourId != 0 && Datastore.getTour(tourId) != null)
        {
            // Stored under the tour uid plus language, e.g. tour 7 in "en" uses key "7_en". A null
            // or 0 tourId never gets here.
            pref.setLastVisitedStopPerTour(stopId, getLocaleKey(tourId));
        }
    }

    public static boolean wasStopVisited(long stopid) {
        // Reads the flag for the current language only, so a stop visited in another language
        // reads false.
        return pref.isVisited(false, getLocaleKey(stopid));
    }

    public static void addStopVisitedListener(VisitedListener l) {
        visitedListeners.add(l);
    }

    public static void removeStopVisitedListener(VisitedListener l) {
        visitedListeners.remove(l);
    }

    public static Long getLastVisitedStopPerTour(Tour tour) {
        Long lastStop = null;
        if (tour != null) {
            // -1 is the default returned for an absent key and is turned into null. Callers get
            // null both for a null tour and for a tour with no recorded stop in the current
            // language.
            long lastStopUID = pref.getLastVisitedStopPerTour(-1l, getLocaleKey(tour.uid));
            if (lastStopUID != -1)
            {
                lastStop = lastStopUID;
            }
        }
        return lastStop;
    }

    public static boolean tourIsShowOnMap(Tour t)
    {
        return new TagParser().boolValueForTag(t.tags, "show_on_map", true, true);
    }

    /**
     * The permission-gated checks require both the runtime permission and the tag. The
     * RegardlessOfPermissions variants read the tag alone.
     */
    public static boolean isGPSMap(SiteMap m) {
        return
                PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.OnlineMapOrGPS) &&
                        new TagParser().boolValueForTag(m.tags, "gps");
    }

    public static boolean isGPSMapRegardlessOfPermissions(SiteMap m) {
        return new TagParser().boolValueForTag(m.tags, "gps");
    }


    public static boolean isGPSTour(Tour t) {
        return
                PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.OnlineMapOrGPS) &&
                        new TagParser().boolValueForTag(t.tags, "gps");
    }

    public static boolean isGPSTourRegardlessOfPermissions(Tour t) {
        return new TagParser().boolValueForTag(t.tags, "gps");
    }


    public enum NavigationType { NONE, BOTTOM, OVERLAY, LANDSCAPE, LANDSCAPE_WITH_TITLES };

    /**
     * Get the quick navigation type of a tour.
     * @param tour
     * @return NavigationType
     */
    public static NavigationType getQuickNavigationType(Tour tour) {
        if (tour != null) {
            TagParser parser = new TagParser();
            // An explicit quick_navigation value is matched to an enum name ignoring case, e.g.
            // "landscape_with_titles" gives LANDSCAPE_WITH_TITLES. An unknown value such as "side"
            // makes valueOf throw and ends at NONE. Without the tag, the "linear" flag decides
            // between BOTTOM and NONE.
            String quickNavigationTagValue= parser.valueForTag(tour.tags, "quick_navigation", null);
            if (quickNavigationTagValue == null) {
                return parser.boolValueForTag(tour.tags, "linear", true, false)?NavigationType.BOTTOM:NavigationType.NONE;
            }
            else
            {
                try
                {
                    return NavigationType.valueOf(quickNavigationTagValue.toUpperCase());
                }
                catch (IllegalArgumentException iargex)
                {
                    // Do nothing—use default
                }
            }
        }
        return NavigationType.NONE;
    }

    public enum NavigationBehaviour {
        DEFAULT,
        CONTINUE_FROM_LAST_STOP
    }
    /**
     * Uses the same scheme as getQuickNavigationType: "continue_from_last_stop" in any case
     * selects CONTINUE_FROM_LAST_STOP. A missing tag, an unknown value or a null tour gives
     * DEFAULT.
     */
    public static NavigationBehaviour getQuickNavigationBehaviour(Tour tour) {
        if (tour != null) {
            TagParser parser = new TagParser();
            String quickNavigationBehaviourTagValue = parser.valueForTag(tour.tags, "quick_navigation_behaviour", null);
            if (quickNavigationBehaviourTagValue != null) {
                try
                {
                    return NavigationBehaviour.valueOf(quickNavigationBehaviourTagValue.toUpperCase());
                }
                catch (IllegalArgumentException iargex)
                {
                    // Do nothing—use default
                }
            }
        }
        return NavigationBehaviour.DEFAULT;
    }

    public static boolean quickNavigationBehaviourIsContinueFromLastStop(Tour tour) {
        return getQuickNavigationBehaviour(tour) == NavigationBehaviour.CONTINUE_FROM_LAST_STOP;
    }


    /**
     * Needs the NearMe permission as well as the "beacons" tag.
     */
    public static boolean isBeaconifiedTour(Tour t) {
        return
                PermissionUtil.checkSelfPermissions(Autour.getAndroidApplication(), PermissionUtil.PermissionType.NearMe) &&
                        new TagParser().boolValueForTag(t.tags, "beacons");
    }

    public static boolean isBeaconifiedTourRegardlessOfPermissions(Tour t) {
        return new TagParser().boolValueForTag(t.tags, "beacons");
    }

    public static boolean isAllowStreamingTour(Tour t) {
        return new TagParser().boolValueForTag(t.tags, "allow_streaming", true, true);
    }

    public static boolean isMandatoryTour(Tour t) {
        return new TagParser().boolValueForTag(t.tags, "mandatory", true, true);
    }

    public static boolean isAutoTriggerTour(Tour t)
    {
        return new TagParser().boolValueForTag(t.tags, "gps_trigger");
    }

    public static boolean isBeaconAutoTriggerTour(Tour t)
    {
        return new TagParser().boolValueForTag(t.tags, "beacon_trigger");
    }

    public static boolean isShareEnabled(Tour t) {
        return new TagParser().boolValueForTag(t.tags, "share", true, true);
    }

    public static boolean isSharePhotoEnabled(Tour t) {
        return new TagParser().boolValueForTag(t.tags, "photo_share", true, true);
    }

    public static boolean isIAPFreeOnAndroid(Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "free_iap_android", true, false);
    }

    public static boolean isIAPFreeOnGoogle(Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "free_iap_google", true, false);
    }

    public static boolean isIAPFreeOnWeb(Tour tour) {
        return new TagParser().boolValueForTag(tour.tags, "free_iap_web", true, false);
    }

    /**
     * Answers whether the tour with this id lists at least one item whose type is "tour", compared
     * ignoring case. A missing tour or null items give false.
     */
    public static boolean hasTour(long tourId)
    {
        Tour tour = Datastore.getVersionById(tourId, Tour.class);
        if ((tour != null) && tour.items != null) {
            for (Tour.ItemRef item : tour.items) {
                if (item.type.equalsIgnoreCase("tour")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getTourAutoTriggerRadiusInDistanceUnit(Tour tour)
    {
        int defaultTourTriggerRadius = AMConfig.getTourTriggerRadiusInDistanceUnit();
        // Reads gps_trigger_radius as an integer in the configured distance unit, falling back to
        // the app-wide radius from AMConfig.
        return  new TagParser().intValueForTag(tour.tags, "gps_trigger_radius", defaultTourTriggerRadius, defaultTourTriggerRadius);
    }

    public static double getTourAutoTriggerRadius(Tour tour)
    {
        // Example: with the imperial setting, a radius of 100 gives 100 * 0.3048 = 30.48 meters; a
        // metric radius is returned unchanged.
        double tourRadius = getTourAutoTriggerRadiusInDistanceUnit(tour);
        // Imperial radius is in feet; convert it to meters
        return AMConfig.getDistanceUnit() == AMConfig.DistanceUnit.IMPERIAL ? tourRadius * 0.3048 : tourRadius;
    }

    public static boolean isStopShareEnabled(Stop s) {
        // by default it should be true
        return  new TagParser().boolValueForTag(s.tags, "share", true, true);
    }

    public static boolean isStopSharePhotoEnabled(Stop s) {
        // by default it should be true
        return  new TagParser().boolValueForTag(s.tags, "photo_share", true, true);
    }

    public static boolean isOfflineMapEnabled(Tour s) {
        // by default it should be false
        return  new TagParser().boolValueForTag(s.tags, "offline_map");
    }

    public static String getTourProductID(Tour tour) {
        // Passes "" as the fallback, and callers test the result with TextUtils.isEmpty.
        return new TagParser().valueForTag(tour.tags, "product_id", "");
    }

    /**
     * Get the stop uids from a tour and remove the stop which is invalid.
     * @param tour
     * @return list of available stop uid
     */
    public static ArrayList<Long> getTourStopID(Tour tour) {
        // Keeps the order of tour.stops and drops ids that resolve to no stop or to a stop without
        // the current language. The returned ids are the stops' own uid values.
        ArrayList<Long>  stops = new ArrayList<Long>();

        for (Long stopId : tour.stops) {
            Stop stop = Datastore.getStopById(stopId);
            if (stop != null && stop.hasLanguage())
                stops.add(stop.uid);
        }

        return stops;
    }


    /**
     * Get the first stop of a tour
     * @param tour
     * @return stop
     */
    public static Stop getFirstStopOf(Tour tour) {
        // The stops list takes precedence, and only an empty one sends the search to the first
        // item of type "stop". Unlike getTourStops, the stop taken from stops is not checked for
        // the current language and may be null.
        if (tour.stops.size() > 0) {
            Long stopId = tour.stops.get(0);
            return Datastore.getStopById(stopId);
        } else {
            for (Tour.ItemRef item : tour.items) {
                if (item.type.equals("stop"))
                    return Datastore.getVersionById(item.object_id, Stop.class);
            }
        }

        return null;
    }

    public static Map<Long, Stop> getTourStops(Tour tour)
    {
        // Returns the cached map whenever one exists for the uid, even an empty one; otherwise it
        // builds and caches a new one.
        if (stopsByTourIds.containsKey(tour.uid))
        {
            return stopsByTourIds.get(tour.uid);
        }
        else
        {
            return getTourStopsNoCache(tour);
        }
    }

    public static Map<Long,Stop> getTourStopsNoCache(Tour tour)
    {
        // LinkedHashMap keeps the stops in tour.stops order for callers that iterate, and a
        // repeated stop id keeps its first position.
        LinkedHashMap<Long,Stop> stops = new LinkedHashMap<Long,Stop>();
        for (Long stopId : tour.stops)
        {
            Stop stop = Datastore.getStopById(stopId);
            if (stop != null && stop.hasLanguage())
            {
                stops.put(stop.uid, stop);
            }
        }

        // Overwrites any earlier entry for this tour, so calling this method directly refreshes
        // what getTourStops returns.
        stopsByTourIds.put(tour.uid, stops);

        return stops;
    }

    public static boolean hasAtLeastOneStop(Tour tour) {
        // Uses the cached map when present. Otherwise it scans tour.stops and returns at the first
        // usable stop, without filling the cache.
        if (stopsByTourIds.containsKey(tour.uid))
        {
            Map<Long,Stop> stops = stopsByTourIds.get(tour.uid);
            return stops != null && stops.size() > 0;
        }
        else
        {
            for (Long stopId : tour.stops)
            {
                Stop stop = Datastore.getStopById(stopId);
                if (stop != null && stop.hasLanguage())
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isTourAvailable(Tour tour) {
        // A tour counts as available only when none of the three blocking checks below holds.
        if (tour == null) {
            return false;
        }

        // Downloaded or as part of the app, and have permission to see it
        return !TourData.isTourNeedDownload(tour) && !TourData.isTourNeedPurchase(tour)
                && !TourData.isTourNeedUnlock(tour);
    }

    public static boolean isTourNeedDownload(Tour tour) {
        // A tour with no download set for the current language needs no download. Only a set that
        // exists and is not fully downloaded returns true.
        TourDownloader downloader = AutourApp.getTourDownloader();
        DownloadSet bundle = downloader.getDownloadSet(tour.uid, Datastore.get_language());
        return (bundle != null && !bundle.isDownloaded());
    }

    public static boolean isTourCurrentlyDownloading(Tour tour) {
        TourDownloader downloader = AutourApp.getTourDownloader();
        DownloadSet bundle = downloader.getDownloadSet(tour.uid, Datastore.get_language());
        // Any progress above 0 counts as downloading; a null set gives false.
        return (bundle != null && bundle.getDownloadProgress() > 0);
    }

    public static boolean isTourNeedUnlock(Tour tour) {
        return !ContentLock.get().isUnlocked(tour);
    }

    public static boolean isTourNeedPurchase(Tour tour) {

        // Free flags come first. free_iap_android frees the tour for either provider, while
        // free_iap_web applies only when the provider is WEB and free_iap_google only when it is
        // not.
        if (isIAPFreeOnAndroid(tour) || (BuildConfigUtil.getInAppProductProvider(Autour.getAndroidApplication()) == BuildConfigUtil.InAppProductProvider.WEB && TourData.isIAPFreeOnWeb(tour)) || (BuildConfigUtil.getInAppProductProvider(Autour.getAndroidApplication()) != BuildConfigUtil.InAppProductProvider.WEB && TourData.isIAPFreeOnGoogle(tour)) ) {
            return false;
        }

        String productId = "";
        // In unlock-all-only mode, a tour with its own product id is checked against the
        // unlock-all product instead, and a tour without one stays free. Example: product_id
        // "tour_a" with this mode on looks up unlockAllProductID.
        if (AMConfig.isUnlockAllToursOnly() && !TextUtils.isEmpty(getTourProductID(tour)))
        {
            productId = AMInAppProduct.unlockAllProductID;
        }
        else
        {
            productId = TourData.getTourProductID(tour);
        }

        if (!TextUtils.isEmpty(productId)) {
            InAppProduct prod = InAppProduct.fromID(productId);
            // Owning the unlock-all product, or an id that InAppProduct.fromID cannot resolve,
            // means no purchase is needed; otherwise the product's purchase state decides.
            if (!AMInAppProduct.hasUnlockAll() && prod != null) {
                return !prod.isPurchased();
            }
        }

        return false;
    }

    /**
     * Get all product id
     * @return list of product id
     */
    public static ArrayList<String> allProductIDs() {

        // Collects product ids from home-screen tours and from tours nested one level inside them
        // through "tour" items. Deeper nesting is not followed, and the list can hold the same id
        // more than once.
        ArrayList<String> productIds = new ArrayList<String>();

        for (AMHomeModel.AMHomeItem item : AMHomeModel.get().allItems()) {
            if (item.getType().equals(AMHomeModel.Type.Tour))
            {
                Tour tour = item.getTour();
                if (tour != null)
                {
                    String productId = new TagParser().valueForTag(tour.tags, "product_id", "");
                    if (!TextUtils.isEmpty(productId)) {
                        productIds.add(productId);
                    }

                    for (Tour.ItemRef itemRef : tour.items) {
                        if (itemRef.type.equals("tour"))
                        {
                            Tour innerTour = (Tour) Datastore.getVersionById(itemRef.object_id, Tour.class);
                            if (innerTour != null)
                            {
                                productId = new TagParser().valueForTag(innerTour.tags, "product_id", "");
                                if (!TextUtils.isEmpty(productId)) {
                                    productIds.add(productId);
                                }
                            }
                        }
                    }
                }
            }
        }

        return productIds;
    }

    public static Map<Tour,String> allToursToProductIDMap() {

        // Only top-level home tours are included, unlike allProductIDs. HashMap matches the Tour
        // keys through Tour's equals and hashCode.
        HashMap<Tour,String> tourProdIDMap = new HashMap<Tour, String>();

        for (AMHomeModel.AMHomeItem item : AMHomeModel.get().allItems()) {
            if (item.getType().equals(AMHomeModel.Type.Tour))
            {
                Tour tour = item.getTour();
                if (tour != null) {
                    String productId = new TagParser().valueForTag(tour.tags, "product_id", "");
                    if (!TextUtils.isEmpty(productId)) {
                        tourProdIDMap.put(tour, productId);
                    }
                }
            }

        }
        return tourProdIDMap;
    }

    public static int getNumberOfItems(Long tourId) {

        QuizModel quiz = null;
        Stop stop = null;
        Tour tour = Datastore.getVersionById(tourId, Tour.class);
        int result = 0;

        // Counts stops and quizzes that have a non-empty title in the current language. A
        // non-empty items list is used alone, and other item types in it are ignored; the quizzes
        // list counts only when items is null or empty. Example: items [titled stop, untitled
        // quiz, nested tour] give 1.
        if (tour != null && (tour.quizzes != null || tour.items != null)) {

            if (tour.items != null && tour.items.size() > 0) {

                for (Tour.ItemRef item : tour.items) {
                    boolean isValid = false;
                    switch (item.type) {
                        case "quiz":
                            quiz = Datastore.getVersionById(item.object_id, QuizModel.class);
                            if (quiz != null && Util.byLanguage(quiz.i18n) != null
                                    && !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)) {
                                isValid = true;
                            }
                            break;
                        case "stop":
                            stop = Datastore.getVersionById(item.object_id, Stop.class);
                            if (stop != null && stop.hasLanguage()
                                    && !TextUtils.isEmpty(stop.byLanguage().title)) {
                                isValid = true;
                            }
                            break;
                        default:
                            isValid = false;
                            break;
                    }
                    if (isValid)
                        result++;
                }
            }
            else {

                if (tour.quizzes != null && tour.quizzes.size() > 0) {

                    for (Long quizId : tour.quizzes) {
                        quiz = Datastore.getVersionById(quizId, QuizModel.class);
                        if (quiz != null && Util.byLanguage(quiz.i18n) != null
                                && !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)) {
                            result++;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Fetch quiz id from tour item list and quiz list, if both list exist, use item list.
     * @return the uid of the first quiz if it is valid, otherwise 0
     */
    public static long getFirstQuizId(Long tourId) {
        QuizModel quiz = null;
        Tour tour = Datastore.getVersionById(tourId, Tour.class);
        long result = 0;
        if (tour != null && (tour.quizzes != null || tour.items != null)) {

            if (tour.items != null && tour.items.size() > 0) {

                // Non-quiz items before the first quiz are skipped, and the break after the first
                // quiz means no later quiz is examined.
                for (Tour.ItemRef item : tour.items) {
                    if (item.type.equals("quiz")) {
                        quiz = Datastore.getVersionById(item.object_id, QuizModel.class);
                        if (quiz != null && Util.byLanguage(quiz.i18n) != null
                                && !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)) {
                            result = quiz.uid;
                        }
                        break;
                    }
                }
            }
            else {

                if (tour.quizzes != null) {
                    // Only the first entry of quizzes is examined, because of the unconditional
                    // break.
                    for (Long quizId : tour.quizzes) {
                        quiz = Datastore.getVersionById(quizId, QuizModel.class);
                        if (quiz != null && Util.byLanguage(quiz.i18n) != null
                                && !TextUtils.isEmpty(Util.byLanguage(quiz.i18n).title)) {
                            result = quiz.uid;
                        }
                        break;
                    }
                }
            }
        }

        return result;
    }

    public static void setCurrentQuiz(long quizid) {
        currentQuizId = quizid;
    }

    public static long getCurrentQuizId() {
        return currentQuizId;
    }

    public static GeoUtil.Coordinate getMapTopLeftCoordinate(SiteMap m) {
        // Expects "latitude x longitude" written as "48.85x2.35", which gives latitude 48.85 and
        // longitude 2.35. A missing tag, a value without "x" or a part that is not a number logs a
        // warning and returns (0, 0).
        String tagValue = new TagParser().valueForTag(m.tags, "map_top_left_coordinate", null, null, null);
        if (tagValue ==  null || !tagValue.contains("x")) {
            Debug.print("WARNING: Invalid top-left map coordinate: " + tagValue);
            return new GeoUtil.Coordinate(0.0,0.0);
        }
        String[] values = tagValue.split("x");
        Double latitude, longitude;

        try {
            latitude = Double.valueOf(values[0]);
            longitude = Double.valueOf(values[1]);
            return new GeoUtil.Coordinate(latitude, longitude);
        } catch (NumberFormatException e)  {
            Debug.print("WARNING: Invalid top-left map coordinate: " + tagValue);
            return new GeoUtil.Coordinate(0.0,0.0);
        }
    }

    public static GeoUtil.Coordinate getMapBottomRightCoordinate(SiteMap m) {
        // Same format and fallbacks as getMapTopLeftCoordinate, read from
        // map_bottom_right_coordinate.
        String tagValue = new TagParser().valueForTag(m.tags, "map_bottom_right_coordinate", null, null, null);
        if (tagValue == null || !tagValue.contains("x")) {
            Debug.print("WARNING: Invalid bottom-right map coordinate: " + tagValue);
            return new GeoUtil.Coordinate(0.0,0.0);
        }
        String[] values = tagValue.split("x");
        Double latitude, longitude;

        try {
            latitude = Double.valueOf(values[0]);
            longitude = Double.valueOf(values[1]);
            return new GeoUtil.Coordinate(latitude, longitude);
        } catch (NumberFormatException e)  {
            Debug.print("WARNING: Invalid bottom-right map coordinate: " + tagValue);
            return new GeoUtil.Coordinate(0.0, 0.0);
        }
    }

    public static Tour mapTourForStopId(long stopId) {
        // Takes the first tour, in Datastore.toursFromStopId order, whose show_on_map flag is set.
        // The null default passed to Iterables.find makes an empty search return null instead of
        // throwing.
        return Iterables.find(Datastore.toursFromStopId(stopId), new Predicate<Tour>() {
            @Override
            public boolean apply(Tour tour) {
                return TourData.tourIsShowOnMap(tour);
            }
        }, null);
    }

    /**
     * Inverts the beacon-to-model references: each model a beacon refers to maps to the list of
     * beacons that point at it. A beacon with several refs appears in each of their lists, and
     * null beacons are skipped. Keys are matched through VersionedModel's equals and hashCode.
     */
    public static Map<VersionedModel, Collection<AutourBeacon>> createStopToBeaconMap() {
        Iterable<AutourBeacon> beacons = AutourBeacon.allBeacons();
        Map<VersionedModel, Collection<AutourBeacon>> stopBeaconMapping =
                new HashMap<VersionedModel, Collection<AutourBeacon>>();
        for (AutourBeacon b : beacons) {
            if (b == null)
                continue;
            for (VersionedModel r : b.getRefs()) {
                Collection<AutourBeacon> bInStop = stopBeaconMapping.get(r);
                if (bInStop == null) {
                    bInStop = new ArrayList<AutourBeacon>();
                    stopBeaconMapping.put(r, bInStop);
                }
                bInStop.add(b);
            }
        }
        return stopBeaconMapping;
    }

    /**
     * Returns the beacon only when its UUID has the 8-4-4-4-12 hex-digit form; an id of no
     * beacon, or a null or differently shaped UUID, gives null.
     */
    public static AutourBeacon getBeacon(long bid) {
        AutourBeacon beacon = Datastore.getVersionById(bid, AutourBeacon.class);
        if (beacon != null && beacon.getUUID() != null) {
            // The matcher keeps state from reset through matches, so concurrent callers must not
            // interleave on the shared instance.
            synchronized (uuidMatcher) {
                uuidMatcher.reset(beacon.getUUID());
                boolean isUUID = uuidMatcher.matches();
                uuidMatcher.reset();
                if (isUUID)
                    return beacon;
            }
        }
        return null;
    }

    /**
     * Implemented through Preferences.create in the static initializer. The first parameter of
     * each getter is the value returned when the key is absent, as the -1 check in
     * getLastVisitedStopPerTour relies on.
     */
    interface StopVisitStatePref {
        void setVisited(boolean visited, String key);
        boolean isVisited(boolean defaultVisited, String key);
        void setLastVisitedStopPerTour(long stopId, String key);
        long getLastVisitedStopPerTour(long defaultStopId, String key);
    }

    /**
     * Same pattern for auto-trigger flags, keyed by getAutoTriggerLocaleKey.
     */
    interface AutoTriggerStatePref {
        void setStopTriggered(boolean triggered, String key);
        boolean isStopTriggered(boolean triggered, String key);
    }

    /**
     * Called with the stop id from setStopVisitState, on the caller's thread, only the first time
     * that stop is visited in the current language.
     */
    public interface VisitedListener {
        public void onStopVisited(long stopId);
    }


    /**
     * Walks the view tree depth-first, theming each child before its descendants. The root group
     * itself is not themed.
     */
    public static void updateViewsTheme(ViewGroup vGroup)
    {
        for (int i = 0; i < vGroup.getChildCount(); i++)
        {
            View cv = vGroup.getChildAt(i);
            updateViewTheme (cv);
            if (cv instanceof ViewGroup) {
                updateViewsTheme ((ViewGroup)cv);
            }
        }
    }


    private static void updateViewTheme(View view)
    {
        // View tags must be null or Strings of the form theme-kind-name; e.g.
        // "theme-textcolor-title" sets the text color to AMConfig.getThemeColor("title"). The
        // "textcolor" kind needs a TextView and "image" an ImageView. The split cuts a name at its
        // first hyphen.
        String resourceId = (String)view.getTag();

        if (resourceId != null && resourceId.startsWith("theme-")) {
            String [] themeInfo = resourceId.split("-");
            if (themeInfo[1].equalsIgnoreCase("color")) {
                int color = AMConfig.getThemeColor(themeInfo[2]);
                view.setBackgroundColor(color);
            } else if (themeInfo[1].equalsIgnoreCase("textcolor")) {
                int color = AMConfig.getThemeColor(themeInfo[2]);
                ((TextView)view).setTextColor(color);
            } else if (themeInfo[1].equalsIgnoreCase("image")) {
                Debug.print("ImageResourcesID=" + AMConfig.getThemeImageId(themeInfo[2]));
                ((ImageView)view).setImageResource(AMConfig.getThemeImageId(themeInfo[2]));
            }
        }
    }

    public static void deleteVisitStatusPref(Context ctx) {
        String visitPrefKey = StopVisitStatePref.class.getCanonicalName();
        // Clears every visited flag and last-visited stop for all languages at once, using the
        // SharedPreferences file named by the interface's canonical name; commit writes
        // synchronously.
        SharedPreferences stopVisitStatePref = ctx.getSharedPreferences(visitPrefKey, Context.MODE_PRIVATE);
        stopVisitStatePref.edit().clear().commit();
    }

    public static void deleteAutoTriggerPref(Context ctx) {
        String autoTriggerPrefKey = AutoTriggerStatePref.class.getCanonicalName();
        // Clears every auto-trigger flag for all tours and languages in one synchronous commit.
        SharedPreferences autoTriggerPref = ctx.getSharedPreferences(autoTriggerPrefKey, Context.MODE_PRIVATE);
        autoTriggerPref.edit().clear().commit();
    }

    private static String getLocaleKey(long prefix) {
        // Example: stop 12 with language "en" gives "12_en". The same form is used for tour ids in
        // the last-visited record.
        String locale = Datastore.get_language();
        return  prefix + "_" + locale;
    }

    /**
     * Example key: stop 12 in tour 7 gives "7_12_en", so a trigger is recorded per tour, per stop
     * and per language.
     */
    private static String getAutoTriggerLocaleKey(long tourId, long stopId)
    {
        String locale = Datastore.get_language();
        return  String.valueOf(tourId) + "_" + String.valueOf(stopId)+ "_" + locale;
    }

    // Get list of Tours that have downloadable bundles in the current language
    public static List<Tour> getDownloadableTours() {
        String language = Datastore.get_language();
        List<Tour> downloadableTours = new ArrayList<Tour>();
        for (Tour t : Datastore.iterate(new TypeReference<Tour>() {})) {
            if (TourDownloader.bundlesForTour(t, language).size() > 0) {
                downloadableTours.add(t);
            }
        }
        // Sorting with TaggedOrdinalComparator gives the same ordering rule as sortedTours.
        Collections.sort(downloadableTours, new Datastore.TaggedOrdinalComparator());

        return downloadableTours;
    }

    public static List<Tour> sortedTours() {
        // Keeps only ids that resolve to a tour available in the current language, ordered by
        // TaggedOrdinalComparator.
        List<Tour> validTours = new ArrayList<Tour>();
        for (Long tourId : Datastore.getTourIds()) {
            Tour t = Datastore.getTour(tourId);
            if (t != null && t.hasLanguage()) {
                validTours.add(t);
            }
        }
        Collections.sort(validTours, new Datastore.TaggedOrdinalComparator());
        return validTours;
    }
}
