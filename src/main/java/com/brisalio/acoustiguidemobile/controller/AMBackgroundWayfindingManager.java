/*
 * Keeps one static instance, built by forceReload, whose config is read from the datastore file or
 * left null when the file is absent or unreadable. start registers the instance as listener on its
 * own WayfindingManager and starts it with the application context, the app's PointMe API key and
 * the config. onAreaReached then turns a launchable ActionArea into an activity launch over the
 * foreground activity through launchAction. forceReload stops the previous manager before
 * replacing it, so a replaced instance does not keep detecting.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.pointme.wayfinding.WayfindingManager;
import com.brisalio.pointme.wayfinding.model.Area;
import com.brisalio.pointme.wayfinding.model.WayfindingConfig;
import com.brisalio.pointme.wayfinding.model.action.Action;
import com.brisalio.pointme.wayfinding.model.action.LaunchAdvertAction;
import com.brisalio.pointme.wayfinding.model.action.LaunchStopAction;
import com.brisalio.pointme.wayfinding.model.action.LaunchTourAction;
import com.brisalio.pointme.wayfinding.model.action.LaunchWebAction;
import com.brisalio.pointme.wayfinding.model.area.ActionArea;
import com.brisalio.util.TristanLogger;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Wayfinding without its screen: the areas of the pack's
 * assets/json/background-wayfinding-config.json (the format of wayfinding-config.json) are
 * detected while the app is used, and the action of an action area that should launch is launched
 * over the activity in front, as the wayfinding screen does. An action that ends wayfinding stops
 * it. Without that file it is disabled.
 */
public class AMBackgroundWayfindingManager implements WayfindingManager.Listener {

    public static final String JSON_FILE = "assets/json/background-wayfinding-config.json";

    /**
     * Null until forceReload runs; this class sets it nowhere else.
     */
    private static AMBackgroundWayfindingManager instance;

    @Nullable
    private final WayfindingConfig config;
    /**
     * Each instance owns its manager, so a reload also replaces the manager.
     */
    private final WayfindingManager wayfindingManager = new WayfindingManager();

    private AMBackgroundWayfindingManager(@Nullable WayfindingConfig config) {
        this.config = config;
    }

    /**
     * Stops the current manager and reads the config again.
     */
    public static AMBackgroundWayfindingManager forceReload() {
        if (instance != null) {
            // The old manager is stopped before the reference to it is dropped.
            instance.wayfindingManager.stop();
        }
        instance = new AMBackgroundWayfindingManager(loadConfig());
        return instance;
    }

    @Nullable
    private static WayfindingConfig loadConfig() {
        File file = Datastore.getFile(JSON_FILE);
        // A null or missing file gives a null config, which makes isEnabled false.
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            // Any read or parse failure is logged and treated like a missing file.
            return WayfindingConfig.load(AutourApplication.getInstance(), file, "am-background-wayfinding");
        } catch (Exception e) {
            TristanLogger.warn(e, "AMBackgroundWayfindingManager - could not read " + JSON_FILE);
            return null;
        }
    }

    public boolean isEnabled() {
        // A config with an empty list of areas also counts as disabled.
        return config != null && !config.getAreas().isEmpty();
    }

    /**
     * Starts detecting areas; does nothing when disabled or already started.
     */
    public void start(Activity activity) {
        // The running check keeps a second start from adding this listener twice.
        if (!isEnabled() || wayfindingManager.isRunning()) {
            return;
        }
        TristanLogger.log("AMBackgroundWayfindingManager - started");
        wayfindingManager.addListener(this);
        // The application context is passed rather than the activity.
        wayfindingManager.start(activity.getApplicationContext(), AutourApplication.getInstance().getApp().getConfig().getVideoSyncPointMeAPIKey(), config);
    }

    @Override
    public void onAreaReached(Area area, boolean shouldLaunch, Area previousArea) {
        // Areas without an action, or not marked to launch, are ignored.
        if (!(area instanceof ActionArea) || !shouldLaunch) {
            return;
        }
        ActionArea actionArea = (ActionArea) area;
        Activity activity = AutourApplication.getInstance().getForegroundActivity();
        // With no activity in front the action is dropped, not queued for later.
        if (activity == null) {
            TristanLogger.log("AMBackgroundWayfindingManager - area " + area.getId() + " reached with no activity in front, not launched");
            return;
        }
        launchAction(activity, actionArea.getAction());
        if (actionArea.isLaunchingThisActionEndsWayfinding()) {
            // Posted: the manager is still telling its listeners, and stopping clears them.
            new Handler(Looper.getMainLooper()).post(wayfindingManager::stop);
        }
    }

    private static void launchAction(Context context, Action action) {
        // Failures are caught and logged, so a bad action never throws back into the manager's
        // listener call.
        try {
            if (action instanceof LaunchTourAction) {
                HomeActivity.goToTourActivity(context, ((LaunchTourAction) action).getTourId());
            } else if (action instanceof LaunchStopAction) {
                LaunchStopAction launchStopAction = (LaunchStopAction) action;
                HomeActivity.goToStop(context, launchStopAction.getStopId(), null, launchStopAction.isAutoplay());
            } else if (action instanceof LaunchWebAction) {
                // Each URL opens its own HtmlActivity, so several URLs stack several screens with
                // the last on top.
                for (String url : ((LaunchWebAction) action).getUrls()) {
                    HtmlActivity.start(context, "", url, HtmlActivity.Style.FullControls, null, null);
                }
            } else if (action instanceof LaunchAdvertAction) {
                // The advert shown is the one current at launch time; action types not matched
                // above launch nothing.
                HtmlActivity.start(context, "", ((LaunchAdvertAction) action).getCurrentAdvert().getUrl(), HtmlActivity.Style.FullControls, null, null);
            }
        } catch (Exception e) {
            TristanLogger.error(e, "AMBackgroundWayfindingManager - could not launch " + action);
        }
    }
}
