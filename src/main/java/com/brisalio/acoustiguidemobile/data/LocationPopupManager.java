/*
 * Decides which tour stops are close enough to trigger from the latest GPS coordinate or beacon
 * readings, then either opens each newly triggered stop directly (trigger type "launch") or shows
 * popup alerts in the alerts view. In popup mode it slides the alerts view in once and sends
 * delegates a fresh Triggered snapshot after each update. Triggerable stops are chosen once in the
 * constructor. A single static audio helper, shared by every instance, lets popup audio resume
 * where it stopped. Static helpers compute distances and trigger radii and format distances for
 * display.
 */
package com.brisalio.acoustiguidemobile.data;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.google.common.collect.Sets;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.controller.LocationTriggeredStopDelegate;
import com.brisalio.acoustiguidemobile.views.LocationAlertsView;
import com.brisalio.acoustiguidemobile.views.LocationAudioPopupView;
import com.brisalio.acoustiguidemobile.views.LocationPopupView;
import com.brisalio.acoustiguidemobile.views.LocationVideoPopupView;
import com.brisalio.acoustiguidemobile.views.MapPinView;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.AutourBeacon;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.AudioController;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TagParser;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class LocationPopupManager implements LocationTriggeredStopDelegate {

    /**
     * Last coordinate passed to setLocation. While it is null, GPS distances come out as
     * Double.MAX_VALUE, so no GPS stop triggers.
     */
    GeoUtil.Coordinate location = null;

    /**
     * Last non-null beacon map; a null argument to setLocation keeps the previous readings.
     */
    Map<String, TourActivity.BeaconDistance> beacons = null;

    LocationAlertsView alertsView;
    Tour tour;
    /**
     * Cached at construction and used by updateDistance to choose beacon or GPS distance;
     * isStopTriggered checks the tour again on each call.
     */
    boolean isBeaconTour;

    List<Delegate> delegates;
    Triggered triggered;
    /**
     * Keyed by stop; beaconDistance looks up a stop's beacons here.
     */
    private Map<VersionedModel, Collection<AutourBeacon>> stopsToBeaconMap;

    public interface Delegate {
        void onTriggerChange(Triggered oldTriggered, Triggered newTriggered);
    }

    /**
     * Snapshot of the stop shown in front plus the other triggered stop IDs; a front ID of 0 means
     * nothing is in front. The constructor copies the IDs into its own set, and null gives an
     * empty set.
     */
    public static class Triggered {
        public final long frontTriggeredID;
        public final HashSet<Long> triggeredIDs;

        public Triggered(long frontTriggeredID, Collection<Long> ids) {
            this.frontTriggeredID = frontTriggeredID;
            this.triggeredIDs = ids != null ? new HashSet<Long>(ids) : new HashSet<Long>();
        }

        /**
         * Example: this has front 1 and IDs {2,3}, other has front 5 and IDs {3,4}. The symmetric
         * difference is {2,4}; the fronts differ and are positive, so 1 and 5 are added, giving
         * {1,2,4,5}.
         */
        public Set<Long> getChangedIDs(Triggered other) {
            Set<Long> changed_ids = new HashSet<Long>(Sets.symmetricDifference(triggeredIDs, other.triggeredIDs));
            if(frontTriggeredID != other.frontTriggeredID) {
                if(frontTriggeredID > 0)
                    changed_ids.add(frontTriggeredID);
                if(other.frontTriggeredID > 0)
                    changed_ids.add(other.frontTriggeredID);
            }
            return changed_ids;
        }

        /**
         * With no front stop, every stop reports NOT_TRIGGERED even if its ID is in the set.
         */
        public MapPinView.TriggerState getTriggerState(long stop_id) {
            if(frontTriggeredID > 0) {
                if (stop_id == frontTriggeredID)
                    return MapPinView.TriggerState.FRONT_TRIGGERED;
                else if (triggeredIDs.contains(stop_id))
                    return MapPinView.TriggerState.TRIGGERED;
            }
            return MapPinView.TriggerState.NOT_TRIGGERED;
        }

        /**
         * A front match returns at once; otherwise any member of the set gives TRIGGERED. Example:
         * front 1, set {4}, IDs [4,1]: 4 sets TRIGGERED, then 1 returns FRONT_TRIGGERED.
         */
        public MapPinView.TriggerState getTriggerState(Collection<Long> stop_ids) {
            MapPinView.TriggerState state = MapPinView.TriggerState.NOT_TRIGGERED;
            if(frontTriggeredID > 0) {
                for (long stop_id : stop_ids) {
                    if (stop_id == frontTriggeredID)
                        return MapPinView.TriggerState.FRONT_TRIGGERED;
                    else if (triggeredIDs.contains(stop_id))
                        state = MapPinView.TriggerState.TRIGGERED;
                }
            }
            return state;
        }
    }
    /**
     * Filled only in the constructor, so stops added to the tour later are never checked.
     */
    List<Stop> triggerableStops;

    public LocationPopupManager(LocationAlertsView alertsView, Tour tour, Map<VersionedModel,
            Collection<AutourBeacon>> stopToBeaconMap) {
        this.alertsView = alertsView;
        this.tour = tour;
        this.isBeaconTour = TourData.isBeaconifiedTour(tour);
        location = null;
        shouldHideBackground = false;
        slideOn = false;
        triggerableStops = new ArrayList<Stop>();
        delegates = new ArrayList<Delegate>();
        triggered = new Triggered(0, null);
        // isStopTriggerable returns false for a null stop, so IDs with no stored stop are skipped.
        for (Long stopId : TourData.getTourStopID(tour)) {
            Stop stop = Datastore.getStopById(stopId);
            if (isStopTriggerable(stop, tour)) {
                triggerableStops.add(stop);
            }
        }

        this.stopsToBeaconMap = stopToBeaconMap;
    }

    public void addDelegate(Delegate d) {
        delegates.add(d);
    }

    public void removeDelegate(Delegate d) {
        delegates.remove(d);
    }

    public Triggered getTriggered() {
        return triggered;
    }

    public void setLocation(GeoUtil.Coordinate new_location, Map<String, TourActivity.BeaconDistance>beacons) {
        this.location = new_location;

        if (beacons != null) {
            this.beacons = beacons;
        }
        // Launch mode opens each stop in range and records it as triggered, so it opens once per
        // tour. With no foreground activity nothing is recorded, and the stop is retried on the
        // next update.
        if (AMConfig.getStopTriggerType().equals("launch")) {
            Activity activity = AutourApplication.getInstance().getForegroundActivity();
            if (activity != null) {
                for(Stop stop: triggerableStops) {
                    if(isStopTriggered(tour, stop, location, this.beacons)) {
                        if (!TourData.wasStopTriggered(tour.uid, stop.uid)) {
                            TourData.setStopTriggerState(tour.uid, stop.uid);
                            HomeActivity.goToStop(activity, stop.uid, Long.valueOf(tour.uid), true);
                        }
                    }
                }
            }
        } else {

            // The first popup already shown stays in front; otherwise the first newly triggered stop
            VersionedModel frontTriggeredStop = null;
            // Refreshes the distance shown on every popup already displayed.
            for(LocationPopupView alert : alertsView.getLocationPopupViewsList()) {
                if (frontTriggeredStop == null) {
                    frontTriggeredStop = alert.getStop();
                }
                updateDistance(alert);
            }

            List<Long> triggered_stops_ids = new ArrayList<Long>();
            alertsView.recalculateAutotriggerPopups();
            for (Stop stop : triggerableStops) {
                // Only stops in range that this tour has not yet marked as triggered count.
                if (isStopTriggered(tour, stop, location, this.beacons) && !TourData.wasStopTriggered(tour.uid, stop.uid)) {
                    // The front stop is kept out of the ID list, so getTriggerState reports it as
                    // FRONT. Example: stop 7's popup is showing and stops 7 and 9 are in range,
                    // giving front 7 and IDs {9}.
                    if (stop != frontTriggeredStop) {
                        triggered_stops_ids.add(stop.uid);
                    }
                    if (frontTriggeredStop == null) {
                        frontTriggeredStop = stop;
                    }
                    // Prevents a second popup for a stop that is already displayed.
                    if (!alertsView.isAlertAlreadyDisplayed(stop)) {
                        addLocationAlert(stop);
                    }
                }
            }

            Triggered old = triggered;
            // A new snapshot is built on every call, so delegates are called even when nothing
            // changed; getChangedIDs tells them what differs.
            triggered = new Triggered(frontTriggeredStop == null ? 0 : frontTriggeredStop.uid, triggered_stops_ids);
            for (Delegate d : delegates) {
                d.onTriggerChange(old, triggered);
            }

            // slideOn is never cleared, so the slide-in runs once per manager.
            if (!slideOn) {
                slideOn = true;

                // The view starts with a negative right margin of the full popup width, which
                // pushes it off the right edge. It ends at the edge margin. Example: width 300 and
                // edge 16 animate the margin from -300 to 16.
                final int original = -alertsView.getContext().getResources().getDimensionPixelOffset(R.dimen.location_popup_view_max_width);
                final int margin = alertsView.getContext().getResources().getDimensionPixelSize(R.dimen.location_popup_view_edge_TD_margin) + alertsView.getContext().getResources().getDimensionPixelOffset(R.dimen.location_popup_view_max_width);

                Animation a = new Animation()
                {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) alertsView.getLayoutParams();
                        params.rightMargin = original + (int) (margin * interpolatedTime);
                        alertsView.setLayoutParams(params);
                    }
                };
                a.setDuration(500); // in ms
                alertsView.startAnimation(a);
            }

            // Reapplied because popups may have just been added or removed.
            toggleAlertBlurBackground(shouldHideBackground);
        }
    }

    /**
     * When true and alerts exist, the background view is made visible. It is stored so that
     * toggleAlertView and setLocation can reapply it.
     */
    boolean shouldHideBackground;

    public void toggleAlertView(boolean show) {
        alertsView.setVisibility(show ? View.VISIBLE : View.GONE);
        toggleAlertBlurBackground(shouldHideBackground);
    }

    public void toggleAlertBlurBackground(boolean hide) {

        shouldHideBackground = hide;

        // The background is only shown while there are alerts to cover
        alertsView.findViewById(R.id.views_background)
                .setVisibility(hide && !alertsView.isAlertsListEmpty() ? View.VISIBLE : View.GONE);
    }

    public void onPause() {
        alertsView.onPause();
    }

    public void onResume() {
        // Cleared so the flag reports only launches made since the last resume.
        didLaunchStop = false;
        alertsView.onResume();
    }

    boolean slideOn = false;

    /**
     * Created when the class is first initialized; its constructor registers it as an
     * AudioController listener for the life of the process.
     */
    private static final LocationPopupAudioManager audioManager = new LocationPopupAudioManager();

    /**
     * Remembers which stop's audio is loaded, in which language, at what position and whether it
     * was paused, so reloading the same stop resumes instead of restarting.
     */
    private static class LocationPopupAudioManager implements AudioController.AudioPlayerPositionListener {

        public LocationPopupAudioManager() {
            AudioController.get().addListener(this);
        }

        /**
         * 0 means no stop's audio is loaded.
         */
        private long loadedStopID = 0;
        private boolean isPaused = false;

        private String language = null;
        private int currentPosition = 0;
        private boolean loaded = false;

        /**
         * Position is tracked only while popup audio is loaded, so other audio played through the
         * controller does not overwrite it.
         */
        @Override
        public void onAudioPositionUpdate(int currentPosition, int duration) {
            if(loaded) {
                this.currentPosition = currentPosition;
            }
        }

        /**
         * On LOADED it seeks to the saved position and plays unless paused. UNLOADED clears only
         * the loaded flag and keeps the stop ID and position, which lets ensureLoaded resume the
         * same stop.
         */
        @Override
        public void onAudioEvent(AudioController.Event event) {
            if(loaded) {
                if (event == AudioController.Event.LOADED) {
                    AudioController.get().seekTo(currentPosition);
                    if (!isPaused) {
                        AudioController.get().startPlayer();
                    }
                } else if (event == AudioController.Event.UNLOADED) {
                    loaded = false;
                } else if (event == AudioController.Event.PAUSED) {
                    isPaused = true;
                } else if (event == AudioController.Event.STARTED) {
                    isPaused = false;
                }
            }
        }

        /**
         * Leaves loaded and language as they are; reset unloads the player before calling this.
         */
        protected void clear() {
            loadedStopID = 0;
            isPaused = false;
            currentPosition = 0;
        }

        public boolean ensureLoaded(long stopID, File localFile, boolean start_now, String titleText, Bitmap artwork) {
            // If we're all ready loaded just return
            if(loaded && stopID == loadedStopID && Datastore.get_language().equals(language)) {
                if (start_now)
                    AudioController.get().startPlayer();

                return true;
            }
            AudioController.get().unloadPlayer();

            // Keep the current position only when reloading the same stop in the same language
            if(this.loadedStopID == stopID && Datastore.get_language().equals(language)) {
                // start_now clears the pause so the LOADED event starts playback; otherwise the
                // previous pause state is kept.
                if (start_now) {
                    isPaused = false;
                }
            } else {
                isPaused = false;
                currentPosition = 0;
            }

            language = Datastore.get_language();
            this.loadedStopID = stopID;
            // Set before loadPlayer so that a LOADED event raised during the call still passes the
            // loaded check in onAudioEvent.
            loaded = true;
            if(!AudioController.get().loadPlayer(localFile, titleText, artwork)) {
                loaded = false;
            }
            return loaded;
        }
    }
    /**
     * Unload the player and clear the shared popup audio state.
     */
    public static void reset() {
        AudioController.get().unloadPlayer();
        audioManager.clear();
    }

    /**
     * Writes the static helper's state, so it affects every manager.
     */
    public void audioManagerSetPause(boolean pause) {
        audioManager.isPaused = pause;
    }

    public void pauseAudio() {
        alertsView.pauseAudio();
    }

    /**
     * Set by willLaunchStop and cleared by onResume.
     */
    boolean didLaunchStop = false;
    public boolean didLaunchStop() {
        return didLaunchStop;
    }

    /**
     * Beacon tours show the beacon distance; GPS tours show kilometres. A stop location that does
     * not parse gives a null coordinate and therefore MAX_VALUE.
     */
    private void updateDistance(LocationPopupView view) {
        view.updateDistance(isBeaconTour ? beaconDistance(view.getStop(), beacons) :
                                            LocationPopupManager.distanceInKilometers(
                                    LocationPopupManager.getCoordinateFromStopLocation(view.getStopLocation()),
                                    location));
    }

    /**
     * Starts at MAX_VALUE and takes shorter readings from the stop's beacons that appear in the
     * map. The result stays MAX_VALUE when no beacons were heard or the stop has none mapped.
     */
    public double beaconDistance(VersionedModel model, Map<String, TourActivity.BeaconDistance> beacons) {
        double distance = Double.MAX_VALUE;
        int beaconCount = beacons.keySet().size();
        if(beaconCount > 0) {
            Collection<AutourBeacon> autourBeaconCollection = stopsToBeaconMap.get(model);

            if (autourBeaconCollection != null) {
                for (AutourBeacon b : autourBeaconCollection) {
                    TourActivity.BeaconDistance beaconDistance = beacons.get(TourActivity.beaconIdentifier(b));
                    if (beaconDistance != null && (distance == 0 || beaconDistance.distance < distance)) {
                        distance = beaconDistance.distance;
                    }
                }
            }
        }
        return distance;
    }

    /**
     * The first section's type picks the popup class: audio needs media, and video does not. A
     * stop with no language layout gets no popup and no sound.
     */
    private void addLocationAlert(Stop stop) {
        Stop.StopByLanguage layout = stop.byLanguage();
        LocationPopupView view = null;
        if (layout != null) {
            if (layout.sections != null && layout.sections.size() > 0) {

                Stop.StopSectionByLanguage section = stop.byLanguage().sections.get(0);
                // Section type 1 is audio, 2 is video
                if (section.type == 1 && section.media != 0) {
                    Datastore.getFile(section.media);
                    view = new LocationAudioPopupView(alertsView.getContext(), tour, stop);
                } else if (section.type == 2) {
                    view = new LocationVideoPopupView(alertsView.getContext(), tour, stop);
                }
            }
            if(view == null)
                view = new LocationPopupView(alertsView.getContext(), tour, stop);
        }

        if(view != null) {
            // The trigger sound plays only when a popup is actually added.
            AMAudioManager.get().playStopAutoTriggered();
            view.setTriggeredStopDelegate(this);
            updateDistance(view);

            alertsView.addAlert(view);
        }
    }

    /**
     * Records the trigger first, so that the posted setLocation rerun leaves this stop out. The
     * popup is removed, and the front stop and snapshot are recomputed later on the view's message
     * queue, using the last known location and beacons.
     */
    @Override
    public void addTriggeredStop(final LocationPopupView alertView) {
        if(alertView != null) {
            if (!TourData.wasStopTriggered(tour.uid, alertView.getStop().uid)) {
                TourData.setStopTriggerState(tour.uid, alertView.getStop().uid);
            }
            alertsView.post(new Runnable() {
                @Override
                public void run() {
                    alertsView.onStopFinished(alertView);

                    setLocation(location, beacons);
                }
            });
        }
    }

    /**
     * Only records the trigger; the popup stays and nothing is recomputed.
     */
    @Override
    public void addMilestoneTriggeredStop(LocationPopupView alertView) {
        if(alertView != null) {
            if (!TourData.wasStopTriggered(tour.uid, alertView.getStop().uid)) {
                TourData.setStopTriggerState(tour.uid, alertView.getStop().uid);
            }
        }
    }

    @Override
    public void willLaunchStop(LocationPopupView alertView) {
        didLaunchStop = true;
    }

    /**
     * Ensure that the popup audio is loaded with the given parameters.
     *
     * @return whether the loaded item was loaded successfully
     */
    public static boolean ensureLoaded(long stopID, File localFile, boolean start_now, String titleText, Bitmap artwork) {
        return audioManager.ensureLoaded(stopID, localFile, start_now, titleText, artwork);
    }

    /**
     * GPS tours compare metres with the radius in metres. A null location gives MAX_VALUE, so the
     * stop does not trigger.
     */
    public boolean isStopTriggered(Tour tour, Stop stop, GeoUtil.Coordinate location, Map<String, TourActivity.BeaconDistance> beacons) {
        if (TourData.isBeaconifiedTour(tour)) {
            return TourActivity.distanceValid(beaconDistance(stop, beacons));
        } else {
            return distanceInMeters(location, getCoordinateFromStopLocation(stop.location)) <= getStopAutoTriggerRadius(tour, stop);
        }
    }

    /**
     * Regex groups 2 and 3 are read as latitude and longitude; returns null when the string does
     * not match.
     */
    public static GeoUtil.Coordinate getCoordinateFromStopLocation(String stopLocation) {
        Matcher m = MapUtil.reLocation.matcher(stopLocation);
        return m.matches() ? new GeoUtil.Coordinate(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))) : null;
    }

    /**
     * Uses Android's Location.distanceTo, which gives metres. MAX_VALUE is a marker for a missing
     * coordinate.
     */
    public static double distanceInMeters(GeoUtil.Coordinate loc1, GeoUtil.Coordinate loc2) {
        if(loc1 != null && loc2 != null) {
            Location location = new Location("user location");
            location.setLatitude(loc1.latitude);
            location.setLongitude(loc1.longitude);

            Location destLocation = new Location("stop");
            destLocation.setLatitude(loc2.latitude);
            destLocation.setLongitude(loc2.longitude);

            return location.distanceTo(destLocation);
        } else {
            return Double.MAX_VALUE;
        }
    }

    /**
     * The MAX_VALUE marker passes through unchanged so callers can still test for it. Example:
     * 1500 m gives 1.5.
     */
    public static double distanceInKilometers(GeoUtil.Coordinate loc1, GeoUtil.Coordinate loc2) {
        double meters = distanceInMeters(loc1, loc2);
        return meters < Double.MAX_VALUE ? meters / 1000.0 : meters;
    }

    /**
     * @return is this stop a triggerable stop which has a
     * section that is able to be prioritized and
     * has all the elements necessary in order for it to be played automatically
     */
    public static boolean isStopTriggerable(Stop stop) {
        return isStopTriggerable(stop, null);
    }

    /**
     * A beacon tour reads the beacon_trigger tag; a null tour falls back to gps_trigger. Section
     * types 0 and 5 need no media, while 1 and 2 need a media ID. A stop with no sections
     * qualifies only as a quiz or question stop.
     */
    public static boolean isStopTriggerable(Stop stop, Tour tour) {
        if (stop != null) {
            TagParser tags = new TagParser();
            boolean isBeaconTour =  tour != null && TourData.isBeaconifiedTour(tour);
            if (tags.boolValueForTag(stop.tags, isBeaconTour ? "beacon_trigger" : "gps_trigger", true, true)) {
                Stop.StopByLanguage layout = stop.byLanguage();
                if (layout != null) {
                    if (layout.sections != null && layout.sections.size() > 0) {
                        Stop.StopSectionByLanguage section = stop.byLanguage().sections.get(0);
                        int sectionType = section.type;
                        // Audio (1) and video (2) sections need media to be triggerable
                        if (sectionType == 0 ||
                                sectionType == 5 ||
                                (sectionType == 1 && section.media != 0) ||
                                (sectionType == 2 && section.media != 0)) {
                            return true;
                        }
                    } else if (TourData.isQuizStop(stop) || TourData.isQuestionStop(stop)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A per-stop gps_trigger_radius tag, read as an int, overrides the tour or config default. In
     * imperial mode the value is taken as feet and converted to metres: 100 becomes 30.48.
     */
    public static double getStopAutoTriggerRadius(Tour tour, Stop stop) {
        int defaultStopAutoTriggerRadius;
        if (tour == null) {
            defaultStopAutoTriggerRadius = AMConfig.getTourTriggerRadiusInDistanceUnit();
        } else {
            defaultStopAutoTriggerRadius = TourData.getTourAutoTriggerRadiusInDistanceUnit(tour);
        }
        double stopAutoTriggerRadius = defaultStopAutoTriggerRadius;
        if (stop != null && stop.tags != null) {
            TagParser tags = new TagParser();
            stopAutoTriggerRadius = tags.intValueForTag(stop.tags, "gps_trigger_radius", defaultStopAutoTriggerRadius, defaultStopAutoTriggerRadius);
        }
        if (AMConfig.getDistanceUnit() == AMConfig.DistanceUnit.IMPERIAL) {
            stopAutoTriggerRadius *= 0.3048; // Meters in 1 Foot.
        }
        return stopAutoTriggerRadius;
    }

    /**
     * Metric shows kilometres with up to two decimals from 0.25 km, and metres with one decimal
     * below that; for example 0.1234 km becomes "123.4" and the meter word. Imperial switches from
     * miles to feet below 0.15 miles; for example 1 km is 0.621371 miles and shows "0.62".
     * Abbreviate removes the space, and in metric it also picks the short unit word.
     */
    public static String formatStopDistance(double kilometers, boolean abbreviate) {
        // Construct our return value based upon the distance.
        String format = "";
        String text = "String Not Set (Stop Distance)";

        // We must ensure the correct use of . and , based upon the user's
        // selected language.
        Locale locale = StringUtils.getNumberDisplayLocale();
        DecimalFormat df = new DecimalFormat();
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));

        // Get the distance unit.
        AMConfig.DistanceUnit distanceUnit = AMConfig.getDistanceUnit();
        if (distanceUnit == AMConfig.DistanceUnit.METRIC) {
            if (kilometers >= 0.25) {
                df.applyPattern("#.##");
                format = "%s%s%s";
                text = String.format(locale, format, df.format(kilometers), abbreviate ? "" : " ", abbreviate ? S.AUTOTRIGGER_POPUP_KILOMETERS():S.KILOMETER());
            } else {
                df.applyPattern("#.#");
                format = "%s%s%s";
                text = String.format(locale, format, df.format(kilometers * 1000), abbreviate ? "" : " ", abbreviate ? S.AUTOTRIGGER_POPUP_METERS() : S.METER());
            }
        } else {
            // Convert kilometers to miles.
            double miles = kilometers * 0.621371;
            if (miles >= 0.15f) {
                df.applyPattern("#.##");
                format = "%s%s%s";
                text = String.format(locale, format, df.format(miles), abbreviate ? "" : " ", S.MILE());
            } else {
                df.applyPattern("#.#");
                format = "%s%s%s";
                text = String.format(locale, format, df.format(miles * 5280), abbreviate ? "" : " ", S.FOOT());
            }
        }

        // Return our final value.
        return text;
    }
}
