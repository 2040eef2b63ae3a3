package com.brisalio.pointme.wayfinding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brisalio.pointme.core.PointMeSensor;
import com.brisalio.pointme.model.CalculatedBeaconData;
import com.brisalio.pointme.sensors.CompassSensor;
import com.brisalio.pointme.sensors.UpwardOrientationSensor;
import com.brisalio.pointme.wayfinding.model.Area;
import com.brisalio.pointme.wayfinding.model.WayfindingConfig;
import com.brisalio.pointme.wayfinding.model.action.LaunchAdvertAction;
import com.brisalio.pointme.wayfinding.model.area.ActionArea;
import com.brisalio.pointme.wayfinding.model.satisfactionresult.SatisfactionResult;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue", "FieldCanBeLocal", "RedundantSuppression"})
public class WayfindingManager implements PointMeSensor.Listener, CompassSensor.Listener, UpwardOrientationSensor.Listener {

    private static final Level logLevel = Level.ALL;
    // Measured from managerStartedMillis in start(), not from the last launch.
    private static final int AREA_TYPE_ACTION_COOLDOWN_MILLIS = 5000;

    private enum State {
        IDLE, LOOKING_FOR_AN_AREA_TO_START, IN_AREA
    }

    public interface Listener {
        //UpwardOrientationSensor
        default void onDeviceOrientationChanged(boolean deviceFacingUp){ }
        //CompassSensor
        default void onNewCompassAzimuth(float compassAzimuth){ }
        default void onCompassAccuracyChanged(int newAccuracy){ }
        //WayfindingManager
        default void checkingWhetherPotentialAreaReached(Area area, SatisfactionResult satisfactionResult){ }
        default void onAreaReached(Area area, boolean shouldLaunch, Area previousArea) { }
        default void onAreaLeft(Area area){ }
    }

    private WayfindingConfig config;

    private State state = State.IDLE;
    private final List<Listener> listeners = new ArrayList<>();

    private CompassSensor compassSensor;
    private UpwardOrientationSensor upwardOrientationSensor;

    private PointMeSensor pointMeSensor;

    //CompassSensor, UpwardOrientationSensor & other outside influences
    private boolean reportPotentialAreaReachedChecks = false;
    private boolean orientationFacingUp;
    private float compassAzimuth;
    private int compassAccuracy;

    private int currentAreaIndex = -1;
    private long currentAreaFirstSeen;
    private long currentAreaLastSeen;

    //Area timeouts
    private long managerStartedMillis = 0;

    //The list of Areas will always be in the same order, so we just store their int ID
    private List<Integer> disabledAreaIDs = new ArrayList<>();

    //Mocked Beacon Data
    private List<CalculatedBeaconData> mockedBeaconData = new ArrayList<>();

    /**
     * To start, call this and pass in an active context.
     */
    public void start(Context context, String pointMeKey, WayfindingConfig config) throws InvalidParameterException {
        log("Start called", Level.INFO);

        if (isRunning()) return;
        log("Starting", Level.INFO);

        // The config is assigned before the Area check because getAreas() reads it.
        this.config = config;

        //FIXME: Here is where we should verify the contents of the config
        //If anything doesn't check out, throw an InvalidParameterException
        if(getAreas() == null || getAreas().size() == 0) {
            log("No Areas, not starting", Level.WARNING);
            throw new InvalidParameterException("There are no Areas in the config");
        }

        // This is the base time for the launch cooldown in reachedArea.
        managerStartedMillis = System.currentTimeMillis();

        //Setup the sensors
        upwardOrientationSensor = new UpwardOrientationSensor(context);
        upwardOrientationSensor.setListener(this);
        upwardOrientationSensor.start();

        compassSensor = new CompassSensor(context);
        compassSensor.setListener(this);
        compassSensor.start();

        pointMeSensor = new PointMeSensor();
        pointMeSensor.addListener(this);
        pointMeSensor.start(context, pointMeKey, this.config.getBeaconLifetimeInMillis(), this.config.getBeaconDetectionMinRSSI());

        // The state changes only after all sensors are started. Until then isRunning() is false
        // and callbacks return early.
        postAreaTimeoutChecker();
        changeState(State.LOOKING_FOR_AN_AREA_TO_START);
    }

    /**
     * Manually stops PointMe.
     */
    public void stop() {
        log("Stop called", Level.INFO);
        if (!isRunning()) return;
        log("Stopping", Level.INFO);

        // Listeners are cleared before changeState(IDLE), so the onAreaLeft posted there reaches
        // none of them.
        listeners.clear();

        //Stop PointMeSensor
        if (pointMeSensor != null && pointMeSensor.isRunning()) {
            pointMeSensor.stop();
            pointMeSensor.removeListener(this);
        }
        compassSensor.stop();
        upwardOrientationSensor.stop();

        changeState(State.IDLE);
    }
    public void onPause() {
        log("onPause", Level.INFO);
        //The PointMeSensor keeps running while paused
        compassSensor.stop();
        upwardOrientationSensor.stop();
    }
    public void onResume() {
        log("onResume", Level.INFO);
        compassSensor.start();
        upwardOrientationSensor.start();
    }

    public void setReportCheckingWhetherPotentialAreaReached(boolean report) {
        reportPotentialAreaReachedChecks = report;
    }

    public boolean isRunning(){
        return state != State.IDLE;
    }

    /**
     * Add a {@link Listener}! Your class must implement the Listener interface.
     *
     * @param listener Your class.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Removes your {@link Listener}, if it is registered.
     *
     * @param listener Your class that implements the interface. Same object as you passed to addListener().
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * If you're looking for the {@link PointMeSensor}, use this to register your own {@link PointMeSensor.Listener}.
     * When stopping Wayfinding Manager, you will need to manually call {@link PointMeSensor#removeListener(PointMeSensor.Listener)}
     */
    public PointMeSensor getPointMeSensor() {
        return pointMeSensor;
    }

    /**
     * @return The list of all Areas in the config.
     */
    public List<Area> getAreas() {
        return config.getAreas();
    }

    /**
     * @return The current Area the user is in, or null if they're in no Area
     */
    public Area getCurrentArea(){
        if(!isRunning()) return null;

        if(state == State.IN_AREA){
            return getAreas().get(currentAreaIndex);
        }
        else {
            return null;
        }
    }

    /**
     * Disables an Area from being launched by being seen, or transfered to manually.
     * @param areaId The ID of the Area to disable
     */
    public void disableArea(int areaId) {
        // Duplicates are kept. See enableArea.
        disabledAreaIDs.add(areaId);
    }

    /**
     * Enables a previously disabled Area, so it can be launched and transferred to.
     * @param areaId The ID of the Area to enable
     */
    @SuppressWarnings("unused")
    public void enableArea(int areaId) {
        // Integer.valueOf makes this call remove(Object) rather than remove(int index). Only the
        // first occurrence is removed, so an ID disabled twice must be enabled twice.
        disabledAreaIDs.remove(Integer.valueOf(areaId));
    }

    @SuppressWarnings("unused")
    public void clearDisabledAreas() {
        disabledAreaIDs.clear();
    }

    /**
     * @return All Areas if the user is looking for an Area to start. If they're in an Area,
     * all Areas except the current one and the current Area's invalid next Areas.
     */
    public List<Area> getAllAreasExceptForCurrentOrInvalidAreas(){
        List<Area> nextAreas = new ArrayList<>();
        if(!isRunning()) return nextAreas;

        if(state == State.LOOKING_FOR_AN_AREA_TO_START){
            nextAreas.addAll(getAreas());
        }
        else if(state == State.IN_AREA){
            Area currentArea = getCurrentArea();
            List<Integer> invalidNextAreaIDs = new ArrayList<>();
            if(currentArea != null && currentArea.getInvalidNextAreaIDs() != null){
                invalidNextAreaIDs = currentArea.getInvalidNextAreaIDs();
            }

            for(int i = 0; i < getAreas().size(); i++){
                Area area = getAreas().get(i);
                // The current Area is skipped by index, while invalid next Areas are skipped by
                // ID.
                if(i == currentAreaIndex) continue;
                if(invalidNextAreaIDs.contains(area.getId())) continue;

                nextAreas.add(area);
            }
        }

        return nextAreas;
    }

    /**
     * List of Mocked Beacon Data.
     * @return List of Mocked Beacon Data. May be modified externally.
     */
    public List<CalculatedBeaconData> getMockedBeaconData() {
        // This returns the live list, so entries added here are merged into every beacon update.
        return mockedBeaconData;
    }

    public void launchAreaByID(int areaId) {
        if(!isRunning()) return;
        for(int i = 0; i < getAreas().size(); i++){
            Area area = getAreas().get(i);
            // If no Area has this ID, nothing happens.
            if(area.getId() == areaId) {
                reachedArea(area, i);
                return;
            }
        }
    }

    public void launchAreaByIndex(int index) {
        if(!isRunning()) return;
        // An index outside the list makes List.get throw.
        reachedArea(getAreas().get(index), index);
    }

    public void forceLeaveCurrentArea() {
        if(!isRunning()) return;

        if(state != State.IN_AREA) return;
        changeState(State.LOOKING_FOR_AN_AREA_TO_START);
    }

    /**
     * @return If the user is looking for an Area to start, the forced start Area (if any).
     * If the user is in an Area, the Area after it in the list. Otherwise null.
     */
    public Area getNextArea(){
        if(!isRunning()) return null;

        List<Area> areas = getAreas();
        //If we are looking for an area to start, return the forced start Area
        if (state ==  State.LOOKING_FOR_AN_AREA_TO_START) {
            int forceStartAreaId = config.getForceStartAreaId();
            // If the forced ID matches no Area, this falls through and returns null.
            if (forceStartAreaId != -1 && areas != null && areas.size() > 0) {
                for (Area area : areas) {
                    if (area.getId() == forceStartAreaId) {
                        return area;
                    }
                }
            }
        }
        if(state == State.IN_AREA && currentAreaIndex < getAreas().size() - 1) {
            return getAreas().get(currentAreaIndex + 1); //Return the Area after the current area
        } else {
            return null; //Outside of any area
        }
    }

    /**
     * @return The Area before the current Area in the list of Areas. If the user is in
     * no area, or in the first one, this will be null.
     */
    public Area getPreviousArea(){
        if(!isRunning()) return null;

        if(state == State.LOOKING_FOR_AN_AREA_TO_START){
            return null;
        } else {
            // Also covers the -1 index set when an Area is left.
            if(currentAreaIndex <= 0) return null;
            return getAreas().get(currentAreaIndex - 1);
        }
    }

    /**
     * @return If the user is looking for an area to start, this will be the forced start Area,
     * or all Areas if there is none. If they're in an Area, this will be all Areas except for
     * the current Area and its invalid next Areas. Disabled Areas are never included.
     */
    private List<Area> getValidNextAreas(){
        if(!isRunning()) return new ArrayList<>();

        List<Area> nextAreas = new ArrayList<>();

        // The forced start Area is used only if its ID exists in the list. Otherwise every Area is
        // a candidate.
        if(state ==  State.LOOKING_FOR_AN_AREA_TO_START) {
            int forceStartAreaID = config.getForceStartAreaId();
            if(forceStartAreaID != -1) {
                for(Area area : getAreas()) {
                    if(area.getId() == forceStartAreaID) {
                        nextAreas.add(area);
                        break;
                    }
                }
            }
            if(nextAreas.size() == 0) {
                nextAreas.addAll(getAreas());
            }
        }
        else if(state == State.IN_AREA) {
            nextAreas.addAll(getAllAreasExceptForCurrentOrInvalidAreas());
        }

        //Remove disabled Areas
        if(disabledAreaIDs.size() > 0) {
            Iterator<Area> iterator = nextAreas.iterator();
            while(iterator.hasNext()) {
                Area area = iterator.next();
                if(disabledAreaIDs.contains(area.getId())) {
                    iterator.remove();
                }
            }
        }

        return nextAreas;
    }

    /**
     * Launches the Area requested, even if the requirements are not met.
     * Will just transfer you to the next area, if you're in IN_AREA.
     * If you're in {@link State#LOOKING_FOR_AN_AREA_TO_START} state,
     * this will transfer you to the Area at index 0.
     */
    public void triggerNextArea(){
        if(!isRunning()) return;

        switch(state){
            case IN_AREA:
                // Nothing happens on the last Area. There is no wrap while in an Area.
                if(currentAreaIndex < getAreas().size() - 1) {
                    reachedArea(getAreas().get(currentAreaIndex + 1), currentAreaIndex + 1);
                }
                break;
            case LOOKING_FOR_AN_AREA_TO_START:
                // With no current Area, forward goes to the first Area. Disabled Areas are not
                // skipped here.
                reachedArea(getAreas().get(0), 0);
                break;
        }
    }

    /**
     * Launches the Area requested, even if the requirements are not met.
     * Will transfer you back to the previous Area, if you're in IN_AREA.
     * If you're in {@link State#LOOKING_FOR_AN_AREA_TO_START} state,
     * this will transfer you to the Area at <code>areas.size() - 1</code>.
     */
    public void triggerPreviousArea(){
        if(!isRunning()) return;

        switch(state){
            case IN_AREA:
                if(currentAreaIndex > 0) {
                    reachedArea(getAreas().get(currentAreaIndex - 1), currentAreaIndex - 1);
                }
                break;
            case LOOKING_FOR_AN_AREA_TO_START:
                // With no current Area, backward wraps to the last Area.
                reachedArea(getAreas().get(getAreas().size() - 1), getAreas().size() - 1);
                break;
        }
    }

    //!!!Private Methods Below!!!

    private void log(String message, Level level) {
        // Level.ALL is the lowest level, so every message passes. All messages go to Log.d
        // whatever their level.
        if(level.intValue() >= logLevel.intValue()) {
            Log.d("WayfindingManager", message);
        }
    }

    private void changeState(State newState){
        log("Changed state to " + newState.name(), Level.INFO);
        switch(newState) {
            case LOOKING_FOR_AN_AREA_TO_START:
            case IDLE:
                Area leftArea = null;
                if(currentAreaIndex != -1) {
                    leftArea = getAreas().get(currentAreaIndex);
                    currentAreaIndex = -1;
                }

                notifyLeftArea(leftArea);
                break;

            default:
        }

        this.state = newState;
    }

    // Order matters here: changeState(IN_AREA) leaves currentAreaIndex untouched, so the previous
    // Area is still read from the old index before it is overwritten below. The log line reads the
    // first beacon constraint, so every Area reached must have at least one.
    private void reachedArea(Area area, int newCurrentAreaIndex){
        int areaID = area.getId();
        log("Reached area " + areaID + ". 1st Angle " + area.getBeaconConstraints().get(0).getAngleCondition().toString() + ". 1st RSSI " + area.getBeaconConstraints().get(0).getRSSICondition().toString(), Level.INFO);

        changeState(State.IN_AREA);

        Area previousArea = null;
        if(currentAreaIndex != -1) {
            previousArea = getAreas().get(currentAreaIndex);
        }

        currentAreaIndex = newCurrentAreaIndex;
        currentAreaFirstSeen = System.currentTimeMillis();
        currentAreaLastSeen = currentAreaFirstSeen;

        //If we can't launch the AreaType because we've gone in an Area of type ActionsArea before
        // (an Area to launch just once launches the first time only; any other unless it was the
        // last launched within the cooldown)
        boolean shouldLaunch = area instanceof ActionArea &&
                (
                        ((ActionArea) area).isLaunchJustOnce()
                                ? !config.getAreaHasBeenLaunched(currentAreaIndex)
                                : config.getLastAreaLaunched() != currentAreaIndex
                                || System.currentTimeMillis() > managerStartedMillis + AREA_TYPE_ACTION_COOLDOWN_MILLIS
                );

        if(shouldLaunch) {
            config.areaHasBeenLaunched(currentAreaIndex);
        }

        for(Listener l : listeners) {
            l.onAreaReached(area, shouldLaunch, previousArea);
        }
    }

    private void checkAreas(List<CalculatedBeaconData> beaconData) {
        // Mocked entries are appended to the list passed in, so the caller's own list grows on
        // every call, even when the manager is not running.
        if (mockedBeaconData != null) {
            beaconData.addAll(mockedBeaconData);
        }

        if (!isRunning()) return;

        //Without Beacon Data we don't know where we are
        if (beaconData == null || beaconData.size() == 0) return;

        //Build a list of Areas to check against
        List<Area> areasToCheck;
        // While the current Area is younger than its lifetime, no other candidates are checked.
        // Only the current Area and its valid next Areas can change the state then.
        if(state == State.IN_AREA && currentAreaFirstSeen + config.getAreaLifetimeInMillis(getCurrentArea()) > System.currentTimeMillis()) {
            //We are still within the current Area's lifetime, so just check if we're still there
            areasToCheck = new ArrayList<>();
        }
        else {
            //Check against all Areas that we could move to next
            areasToCheck = getValidNextAreas();
        }

        log("checkAreas - PotentialAreas = " + areasToCheck.size(), Level.INFO);

        //Check the validity of the Areas we haven't been in
        if (reportPotentialAreaReachedChecks && state == State.IN_AREA) {
            for (Area areaToCheck : areasToCheck) {
                SatisfactionResult satisfactionResult;
                satisfactionResult = areaToCheck.evaluateConstraintSatisfactionWith(beaconData, orientationFacingUp, compassAzimuth, compassAccuracy);

                for (Listener l : listeners) {
                    l.checkingWhetherPotentialAreaReached(areaToCheck, satisfactionResult);
                }
            }
        }

        if(state ==  State.IN_AREA) {
            //Now also check against the Area we're currently in
            Area currentArea = getCurrentArea();
            int areaSatisfaction = currentArea.satisfiesConstraintsIn(beaconData, orientationFacingUp, compassAzimuth, compassAccuracy, true);
            log("checkAreas - IN_AREA " + currentArea.getId() + ". Still Satisfied? " + (areaSatisfaction < 0), Level.INFO);

            //If we're still in that current Area, do nothing, but report an area has been seen again
            if (areaSatisfaction < 0) {
                //If we see any Valid next Areas, we should switch to them
                if(checkValidNextAreasForCurrentArea(currentArea, beaconData)) {
                    return;
                }
                currentAreaLastSeen = System.currentTimeMillis();
                return;
            }
        }

        //Pick the best satisfied Area among the candidates and switch to it
        if (areasToCheck.size() > 0) {
            Area bestArea = null;
            int bestSatisfaction = Integer.MIN_VALUE;
            for (Area areaToCheck : areasToCheck) {
                int areaSatisfaction = areaToCheck.satisfiesConstraintsIn(beaconData, orientationFacingUp, compassAzimuth, compassAccuracy, false);
                if(areaSatisfaction < 0) {
                    if(areaToCheck instanceof ActionArea){
                        ActionArea actionArea = (ActionArea)areaToCheck;
                        if(actionArea.getAction() instanceof LaunchAdvertAction){
                            LaunchAdvertAction advertAction = (LaunchAdvertAction)actionArea.getAction();
                            for(CalculatedBeaconData data : beaconData) {
                                if(data.getBeaconUUID() == advertAction.getUuidOfBeaconWithVideoSyncData()) {
                                    advertAction.setVideoSyncPlaybackData(data.getVideoSyncPlaybackData());
                                }
                            }
                        }
                    }

                    // Among satisfied candidates the greatest value wins. For example, of -3 and
                    // -1 the Area scoring -1 is chosen. Ties keep the earlier Area in list order.
                    if (areaSatisfaction > bestSatisfaction) {
                        bestSatisfaction = areaSatisfaction;
                        bestArea = areaToCheck;
                    }
                }
            }

            if (bestArea != null) {
                //If we see any Valid next Areas, we should switch to them
                if(checkValidNextAreasForCurrentArea(bestArea, beaconData)) {
                    return;
                }

                //If there's no next area bypass...
                reachedArea(bestArea, getIndexForAreaID(bestArea.getId()));
            }
        }
    }

    /**
     * If we're in a certain area, we would obviously not be searching for that Area.  However, we
     * might be in that Area accidentally, or for a moment. If another valid Area in the list of
     * all Areas is seen, then we should automatically switch to that Area.
     * @param currentArea The current area we're in
     * @param beaconData The current calculated beacon data set
     * @return true if we've found another valid area to transition to
     */
    private boolean checkValidNextAreasForCurrentArea(Area currentArea, List<CalculatedBeaconData> beaconData) {
        // The first satisfied valid next Area in list order wins, not the best one. Disabled IDs
        // are skipped.
        for (int validNextAreaID : currentArea.getValidNextAreaIDs()) {
            if(disabledAreaIDs.contains(validNextAreaID)) continue;

            Area validNextArea = config.getAreaByAreaID(validNextAreaID);
            if (validNextArea.satisfiesConstraintsIn(beaconData, orientationFacingUp, compassAzimuth, compassAccuracy, false) < 0) {
                reachedArea(validNextArea, getIndexForAreaID(validNextArea.getId()));
                return true;
            }
        }
        return false;
    }

    // Reschedules itself every 1000 ms on the main thread. Once stopped, the next tick returns
    // before reposting, so the chain ends. Each start() begins a new chain.
    private void postAreaTimeoutChecker(){
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if(!isRunning()) return;

            if(state == State.IN_AREA){
                int maxTimeOut = config.getAreaTimeoutInMillis(getCurrentArea());
                // A timeout of -1 means the Area never times out. For example, with last seen at
                // 10000 and a 3000 ms timeout, the state changes at the first tick after 13000.
                if(maxTimeOut != -1 && System.currentTimeMillis() > currentAreaLastSeen + maxTimeOut){
                    log("Area " + getCurrentArea().getId() + " timed out, we left! Changing state to '" + State.LOOKING_FOR_AN_AREA_TO_START.name() + "'", Level.INFO);
                    changeState(State.LOOKING_FOR_AN_AREA_TO_START);
                }
            }
            postAreaTimeoutChecker();
        }, 1000);
    }

    private int getIndexForAreaID(int areaID) {
        for(int i = 0; i < getAreas().size(); i++) {
            Area area = getAreas().get(i);
            if(area.getId() == areaID) {
                return i;
            }
        }
        // -1 when no Area has this ID.
        return -1;
    }

    private void notifyLeftArea(Area area){
        log("Outside all areas!", Level.INFO);
        // Delivery is posted to the main looper, so listeners hear of the exit after changeState
        // has already set the new state.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener l : listeners) {
                l.onAreaLeft(area);
            }
        });
    }

    @Override
    public void onBeaconDataCalculated(List<CalculatedBeaconData> beaconData) {
        checkAreas(beaconData);
    }

    @Override
    public void onDeviceOrientationChanged(boolean deviceFacingUp) {
        orientationFacingUp = deviceFacingUp;
        for (Listener l : listeners) {
            l.onDeviceOrientationChanged(orientationFacingUp);
        }
    }

    @Override
    public void onNewAzimuth(float azimuth) {
        compassAzimuth = azimuth;
        for (Listener l : listeners) {
            l.onNewCompassAzimuth(compassAzimuth);
        }
    }

    @Override
    public void onAccuracyChanged(int accuracy) {
        compassAccuracy = accuracy;
        for (Listener l : listeners) {
            l.onCompassAccuracyChanged(compassAccuracy);
        }
    }
}
