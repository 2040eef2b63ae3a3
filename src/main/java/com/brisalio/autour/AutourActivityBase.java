/*
 * Gives every app activity the same hooks around the framework calls. The delegate may adjust the
 * configuration before creation, and the logger hears start and stop. AutourApplication hears of a
 * resume after super and of a pause before super.
 */
package com.brisalio.autour;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brisalio.util.TristanLogger;

/**
 * Base of every activity of the app: applies the app's configuration hook, reports the activity
 * to the logger and tells AutourApplication which activity is in the foreground.
 */
public abstract class AutourActivityBase extends AppCompatActivity {

    public static AutourConfig getConfig() {
        return AutourApplication.getInstance().getApp().getConfig();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the activity is created with the adjusted configuration;
        // the resources are updated only when the delegate reports a change.
        Configuration cfg = getResources().getConfiguration();
        if (AutourApplication.getInstance().getApp().resetConfiguration(this, cfg)) {
            getResources().updateConfiguration(cfg, getResources().getDisplayMetrics());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TristanLogger.onStartActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AutourApplication.getInstance().activityResumed(this);
    }

    @Override
    protected void onPause() {
        // Reported before super.onPause, so this activity stops counting as foreground before it
        // pauses.
        AutourApplication.getInstance().activityPaused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        TristanLogger.onStopActivity(this);
        super.onStop();
    }
}
