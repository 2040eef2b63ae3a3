/*
 * A lazily made singleton holds the role and the visit's tour uid. The NFC tags call startGuide or
 * startGuidedVisitor, which both go through begin and then start; start opens the tour unless the
 * registered tour screen already shows it. Tour screens register themselves with
 * setTourActivityDelegate, and for a guided visitor that call is where a screen of another tour is
 * closed. Only stopGuidedVisitor sets the role back to NONE, and only from GUIDED_VISITOR, so a
 * guide's role lasts until the process ends.
 */
package com.brisalio.acoustiguidemobile.controller.enhancedexperience;

import android.app.Activity;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.util.TristanLogger;

/**
 * Guided visits, set up on each device by an NFC tag that names the visit's tour. The guide's
 * device and a guided visitor's device open that tour; a guided visitor's device also keeps to it:
 * a tour screen of another tour is closed as soon as it comes to the front, until the guide ends
 * the guided visit with the stop tag. The role lasts as long as the app's process.
 */
public class EnhancedExperienceManager {

    /**
     * Implemented by a tour screen. Its Integer tourUID is unboxed and widened to long when
     * compared with the visit's tour.
     */
    public interface TourActivityDelegate {
        void close();

        Integer tourUID();
    }

    public enum Role {
        NONE,
        GUIDE,
        GUIDED_VISITOR
    }

    private static EnhancedExperienceManager instance;

    /**
     * NONE means no visit, and isEnabled follows it.
     */
    private Role role = Role.NONE;
    /**
     * Only meaningful while the role is not NONE; stopGuidedVisitor leaves it unchanged.
     */
    private long tourUID;
    /**
     * The tour screen that registered last, or null after clearTourActivityDelegate.
     */
    private TourActivityDelegate tourActivityDelegate;

    public static EnhancedExperienceManager get() {
        if (instance == null) {
            instance = new EnhancedExperienceManager();
        }
        return instance;
    }

    /**
     * The role is kept in memory only, so there is nothing to read again.
     */
    public static EnhancedExperienceManager forceReload() {
        return get();
    }

    public boolean isEnabled() {
        return role != Role.NONE;
    }

    /**
     * Brings the visit's tour to the front unless it is already there.
     */
    public void start(Activity activity) {
        // Example: for a visit of tour 12, a registered screen showing 12 means nothing happens,
        // while a screen showing 9, or none registered, leads to goToTourActivity with 12.
        if (isEnabled() && (tourActivityDelegate == null || tourActivityDelegate.tourUID() != tourUID)) {
            HomeActivity.goToTourActivity(activity, tourUID);
        }
    }

    public void startGuide(Activity activity, long tourUID) {
        begin(Role.GUIDE, activity, tourUID);
    }

    public void startGuidedVisitor(Activity activity, long tourUID) {
        begin(Role.GUIDED_VISITOR, activity, tourUID);
    }

    /**
     * @return false when this device is not on a guided visit
     */
    public boolean stopGuidedVisitor() {
        // A guide or a device on no visit gets false, so the stop tag is refused.
        if (role != Role.GUIDED_VISITOR) {
            return false;
        }
        TristanLogger.log("EnhancedExperienceManager - guided visit of tour " + tourUID + " ended");
        role = Role.NONE;
        return true;
    }

    public void setTourActivityDelegate(TourActivityDelegate tourActivityDelegate) {
        this.tourActivityDelegate = tourActivityDelegate;
        // Only a visitor is held to the tour; a guide's device may show other tours.
        if (role == Role.GUIDED_VISITOR && tourActivityDelegate.tourUID() != tourUID) {
            TristanLogger.log("EnhancedExperienceManager - closing tour " + tourActivityDelegate.tourUID() + " during the guided visit of tour " + tourUID);
            tourActivityDelegate.close();
        }
    }

    public void clearTourActivityDelegate() {
        tourActivityDelegate = null;
    }

    private void begin(Role role, Activity activity, long tourUID) {
        TristanLogger.log("EnhancedExperienceManager - " + role + " of tour " + tourUID);
        // A new tag replaces the role and tour of any earlier visit.
        this.role = role;
        this.tourUID = tourUID;
        // Called after both fields are set, so start compares against the new tour.
        start(activity);
    }
}
