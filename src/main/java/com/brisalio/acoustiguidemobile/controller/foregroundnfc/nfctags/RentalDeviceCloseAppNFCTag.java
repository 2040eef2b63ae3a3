/*
 * Handles rental.device/close in HomeActivity by calling AutourApp.resetRentalApp; neither the uri
 * nor the activity is used.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.autour.AutourApp;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * Ends the rental session: the app is reset for the next visitor.
 */
public class RentalDeviceCloseAppNFCTag extends NFCTag {
    public RentalDeviceCloseAppNFCTag() {
        super("rental.device", "close", Collections.singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        AutourApp.resetRentalApp();
        // Always accepted; nothing in this handler checks the device's state first.
        return true;
    }
}
