// Stand-in for Google Play services common API (com.google.android.gms.common.api), part of the closed Play services.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * A failure the user can resolve on a settings screen: the resolution opens that screen for a
 * result.
 */
public class ResolvableApiException extends ApiException {
    private final Intent resolution;

    public ResolvableApiException(String message, Intent resolution) {
        super(message);
        this.resolution = resolution;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            // This starts an activity from a plain Intent, while the library sends the resolution
            // PendingIntent held in its Status.
            activity.startActivityForResult(resolution, requestCode);
        } catch (RuntimeException e) {
            throw new IntentSender.SendIntentException(e.getMessage());
        }
    }
}
