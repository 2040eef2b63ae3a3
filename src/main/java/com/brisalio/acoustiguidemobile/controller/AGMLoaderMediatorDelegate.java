/*
 * One no-argument callback is the whole contract; each implementing activity decides what it
 * redraws.
 */
package com.brisalio.acoustiguidemobile.controller;

/**
 * An activity that redraws what depends on the Application record (nav buttons, camera button)
 * when the loader has read it again. ActivityBase registers such activities with AMLoaderMediator.
 */
public interface AGMLoaderMediatorDelegate {
    void applicationRecordWasUpdated();
}
