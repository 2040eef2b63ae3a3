/*
 * Subclasses must supply the config and onStart. The other hooks default to doing nothing, to a
 * plain LoaderMediator and to an unchanged configuration.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The app delegate that AutourApplication creates and the launcher drives: onInit when the
 * application is created, onStart once the content is loaded, onStop when the launcher ends.
 */
public abstract class IAutourApp {

    public abstract AutourConfig getConfig();

    public void onInit(Context context) {
    }

    /**
     * Called by the launcher once the content is loaded; starts the first screen.
     */
    public abstract boolean onStart(Autour autour);

    public void onStop(Autour autour) {
    }

    public LoaderMediator createLoaderMediator() {
        // LoaderMediator.get calls this once and keeps the result, so a subclass can return its
        // own mediator.
        return new LoaderMediator();
    }

    /**
     * Adjusts cfg before the activity uses it.
     * @return true if cfg was changed
     */
    public boolean resetConfiguration(Activity activity, Configuration cfg) {
        return false;
    }
}
