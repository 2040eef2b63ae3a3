package com.brisalio.acoustiguidemobile.controller;

/**
 * An activity whose content (a map) can take the whole screen.
 */
public interface AMActivityDelegate {
    /**
     * True hides the activity's header and footer, false shows them again.
     */
    void fullScreenMode(boolean fullScreen);
}
