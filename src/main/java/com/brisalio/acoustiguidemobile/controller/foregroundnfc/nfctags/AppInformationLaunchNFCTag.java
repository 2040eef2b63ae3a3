/*
 * Handles app.information/launch in HomeActivity by starting AppInfoActivity from the scanning
 * activity; the uri's query is never read.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.AppInfoActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * Opens the app information screen.
 */
public class AppInformationLaunchNFCTag extends NFCTag {
    public AppInformationLaunchNFCTag() {
        super("app.information", "launch", Collections.singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        activity.startActivity(new Intent(activity, AppInfoActivity.class));
        // Always accepted; nothing in this handler can refuse the tag.
        return true;
    }
}
