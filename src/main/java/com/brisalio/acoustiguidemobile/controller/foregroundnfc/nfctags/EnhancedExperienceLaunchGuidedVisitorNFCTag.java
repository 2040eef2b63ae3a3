/*
 * Handles enhanced.experience.guided.visitor/launch in HomeActivity. The tour query parameter is
 * parsed as a long, and this device becomes a guided visitor held to that tour until the stop tag
 * is read.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;

import java.util.Collections;

/**
 * Starts a guided visit of the tour the tag names (?tour=&lt;uid&gt;) on this device, as the
 * guided visitor.
 */
public class EnhancedExperienceLaunchGuidedVisitorNFCTag extends NFCTag {
    public EnhancedExperienceLaunchGuidedVisitorNFCTag() {
        super("enhanced.experience.guided.visitor", "launch", Collections.singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        String tour = uri.getQueryParameter("tour");
        // Without a tour parameter the tag is refused and the current role is left as it was.
        if (tour == null) {
            return false;
        }
        // Example: ?tour=42 makes this device a visitor of tour 42, replacing any visit already
        // set.
        EnhancedExperienceManager.get().startGuidedVisitor(activity, Long.parseLong(tour));
        return true;
    }
}
