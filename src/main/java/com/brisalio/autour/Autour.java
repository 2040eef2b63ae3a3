/*
 * The started flag drives the launcher's life. The first resume loads the content and lets the app
 * start its first screen, and any later resume finishes the launcher. The flag survives recreation
 * through the saved state and is cleared by a new intent, so only a relaunch, such as a language
 * change, loads the content again.
 */
package com.brisalio.autour;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: loads the content through the loader (installing the shipped pack at the first
 * start), then lets the app start its first screen. It stays under that screen; when the user comes
 * back to it the app ends, and it tells the app so (IAutourApp.onStop).
 *
 * <p>Started again with FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP (a new language), it
 * loads the content again and starts the first screen again.
 */
public class Autour extends AutourActivityBase {

    private boolean started;

    /**
     * Available from Application.onCreate on.
     */
    public static Application getAndroidApplication() {
        return AutourApplication.getInstance();
    }

    /**
     * Whether the app may start its screens now.
     */
    public boolean appStartedCallback() {
        // False once finish has been called, e.g. after the user came back to the launcher.
        return !isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again (e.g. after a rotation) after it started the first screen: back to it, the app ends.
        started = savedInstanceState != null && savedInstanceState.getBoolean("started");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("started", started);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Cleared so that the onResume following the new intent loads the content and starts the
        // first screen again, instead of finishing.
        started = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (started) {
            finish();
            return;
        }
        started = true;
        LoaderMediator.get().load(this);
        AutourApplication.getInstance().getApp().onStart(this);
    }

    @Override
    protected void onDestroy() {
        AutourApplication.getInstance().getApp().onStop(this);
        super.onDestroy();
    }
}
