/*
 * Each subclass fixes a host, a path and its allowed activities in its constructor and implements
 * handleRequest. The getters and inActivityClasses let a caller match a scanned uri and the
 * current activity to a tag before handing it the request.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc;

import android.app.Activity;
import android.net.Uri;

import java.util.List;

/**
 * A tag the app reacts to while in the foreground: its uri is
 * &lt;foreground NFC scheme&gt;://&lt;uriHost&gt;/&lt;uriPath&gt;, read in one of the listed activities.
 */
public abstract class NFCTag {
    private final String uriHost;
    private final String uriPath;
    private final List<Class<? extends Activity>> activityClasses;

    protected NFCTag(String uriHost, String uriPath, List<Class<? extends Activity>> activityClasses) {
        this.uriHost = uriHost;
        this.uriPath = uriPath;
        this.activityClasses = activityClasses;
    }

    public String getUriHost() {
        return uriHost;
    }

    public String getUriPath() {
        return uriPath;
    }

    /**
     * Exact class match through List.contains: a subclass of a listed activity does not match.
     */
    public boolean inActivityClasses(Class<? extends Activity> activityClass) {
        return activityClasses.contains(activityClass);
    }

    /**
     * @return false when the tag rejects the request
     */
    public abstract boolean handleRequest(Uri uri, Activity activity);
}
