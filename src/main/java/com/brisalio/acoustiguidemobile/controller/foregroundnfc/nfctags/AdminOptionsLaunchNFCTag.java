/*
 * NFC tag with host "admin.options" and last path segment "launch" that, when received by
 * HomeActivity, opens the admin options screen.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.AdminOptionsActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

public class AdminOptionsLaunchNFCTag extends NFCTag {
    public AdminOptionsLaunchNFCTag() {
        super("admin.options", "launch", Collections.singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        // Always reports the request as accepted, so ForegroundNFCManager never logs a rejection
        // for this tag.
        AdminOptionsActivity.start(activity);
        return true;
    }
}
