/*
 * Handles enhanced.experience.guided.visitor/stop in HomeActivity. It shares its host with the
 * visitor launch tag and differs only by path.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * Ends the guided visit on a visitor's device.
 */
public class EnhancedExperienceStopGuidedVisitorNFCTag extends NFCTag {
    public EnhancedExperienceStopGuidedVisitorNFCTag() {
        super("enhanced.experience.guided.visitor", "stop", Collections.singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        // Refused on a guide's device or on one with no visit, because stopGuidedVisitor only ends
        // a visitor role.
        return EnhancedExperienceManager.get().stopGuidedVisitor();
    }
}
