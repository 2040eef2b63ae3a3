/*
 * Common lifecycle for the app's screens: screens that implement AGMLoaderMediatorDelegate join
 * the AMLoaderMediator's delegates in onCreate and leave in onDestroy, and every screen reports
 * resume and pause to BackgroundMediaHandler.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;

import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.loader.AMLoaderMediator;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.component.BackgroundMediaHandler;

/**
 * Base of the app's screens: audio playing when the app leaves the foreground gets its background
 * controls (BackgroundMediaHandler), and a screen that is an AGMLoaderMediatorDelegate hears from
 * the loader while it lives.
 */
public abstract class ActivityBase extends AutourActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the LoaderMediator singleton to be an AMLoaderMediator; the
        // registration lasts until onDestroy removes it.
        if (this instanceof AGMLoaderMediatorDelegate) {
            ((AMLoaderMediator) LoaderMediator.get()).addDelegate((AGMLoaderMediatorDelegate) this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BackgroundMediaHandler.onResume();
    }

    @Override
    protected void onPause() {
        // Reported before super.onPause, mirroring onResume, which reports after super.
        BackgroundMediaHandler.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (this instanceof AGMLoaderMediatorDelegate) {
            ((AMLoaderMediator) LoaderMediator.get()).removeDelegate((AGMLoaderMediatorDelegate) this);
        }
        super.onDestroy();
    }
}
