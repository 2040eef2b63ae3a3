/*
 * Static helpers that turn Android lock task mode on and off for the app and report whether it is
 * on. enableSingleAppMode checks device ownership through DevicePolicyManager, puts the app's
 * package on the lock task list, then starts lock task on the foreground activity or on the next
 * one to come forward. disableSingleAppMode stops lock task only when ActivityManager reports the
 * fully locked state, which isSingleAppModeEnabled tests.
 */
package com.brisalio.acoustiguidemobile.receivers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.brisalio.autour.AutourApplication;
import com.brisalio.util.TristanLogger;

import javax.annotation.Nullable;

/**
 * The app's device admin. Single-app mode is lock task mode, which a rental device enters without
 * asking the user when the app is the device owner.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    /**
     * Allows the app to lock itself in and locks its task: through the activity in front, or the
     * next one to come to the front when the caller's own activity is still being created. False
     * when the app is not the device owner.
     */
    public static boolean enableSingleAppMode() {
        Context context = AutourApplication.getInstance();
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only a device owner may set the lock task list, so anything else returns false before
        // touching the policy manager.
        if (!manager.isDeviceOwnerApp(context.getPackageName())) {
            TristanLogger.log("AdminReceiver - the app is not the device owner, single app mode is not available");
            return false;
        }
        // The package must be on the list before startLockTask; a package that is not listed falls
        // back to screen pinning, which asks the user.
        manager.setLockTaskPackages(new ComponentName(context, AdminReceiver.class), new String[] { context.getPackageName() });
        Activity foregroundActivity = AutourApplication.getInstance().getForegroundActivity();
        if (foregroundActivity != null) {
            foregroundActivity.startLockTask();
        }
        else {
            // The listener runs once, for the next foreground activity; true is returned at once,
            // before lock task has actually started.
            AutourApplication.getInstance().registerOneTimeForegroundActivityListener(activity -> ((Activity) activity).startLockTask());
        }
        return true;
    }

    public static void disableSingleAppMode(@Nullable Activity activity) {
        // A null activity, or a mode other than fully locked, does nothing, so stopLockTask runs
        // only while the task is locked.
        if (activity != null && isSingleAppModeEnabled(activity)) {
            activity.stopLockTask();
        }
    }

    public static boolean isSingleAppModeEnabled(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Screen pinning reports LOCK_TASK_MODE_PINNED, so it counts as not enabled here.
        return manager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED;
    }
}
