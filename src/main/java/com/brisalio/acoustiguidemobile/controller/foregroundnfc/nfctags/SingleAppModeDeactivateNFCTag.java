/*
 * Handles single.app.mode/deactivate in HomeActivity by handing the scanning activity to
 * AdminReceiver.disableSingleAppMode.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.receivers.AdminReceiver;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * Leaves single-app mode.
 */
public class SingleAppModeDeactivateNFCTag extends NFCTag {
    public SingleAppModeDeactivateNFCTag() {
        super("single.app.mode", "deactivate", Collections.singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        AdminReceiver.disableSingleAppMode(activity);
        // Accepted whether or not single-app mode was on; the uri's query is never read.
        return true;
    }
}
