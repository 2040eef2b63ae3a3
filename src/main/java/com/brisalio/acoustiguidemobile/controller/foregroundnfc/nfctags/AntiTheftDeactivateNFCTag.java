/*
 * Handles anti.theft/deactivate in HomeActivity by stopping the singleton guard, which ends
 * location updates, forgets home and silences a ringing alarm.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * Switches the anti-theft guard off.
 */
public class AntiTheftDeactivateNFCTag extends NFCTag {
    public AntiTheftDeactivateNFCTag() {
        super("anti.theft", "deactivate", Collections.singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        AntiTheftManager.get().stop();
        // Always accepted, even when the guard was not running.
        return true;
    }
}
