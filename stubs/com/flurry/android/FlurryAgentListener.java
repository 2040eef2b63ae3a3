// Stand-in for the Flurry Analytics SDK (com.flurry.android), which is not served and whose service is closed.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
