/*
 * Keeps a set of delegates that callers add and remove, and passes the base loader's
 * contentWasLoaded hook on to each of them in turn.
 */
package com.brisalio.acoustiguidemobile.loader;

import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.autour.LoaderMediator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's loader: after each load it tells the registered activities that the Application record
 * was read again.
 */
public class AMLoaderMediator extends LoaderMediator {

    /**
     * Copy-on-write set: adding a delegate twice keeps one entry, and the loop walks a snapshot,
     * so a delegate may remove itself during its callback without breaking the loop.
     */
    private final Set<AGMLoaderMediatorDelegate> delegates = new CopyOnWriteArraySet<>();

    public void addDelegate(AGMLoaderMediatorDelegate delegate) {
        delegates.add(delegate);
    }

    public void removeDelegate(AGMLoaderMediatorDelegate delegate) {
        delegates.remove(delegate);
    }

    @Override
    protected void contentWasLoaded() {
        for (AGMLoaderMediatorDelegate delegate : delegates) {
            delegate.applicationRecordWasUpdated();
        }
    }
}
