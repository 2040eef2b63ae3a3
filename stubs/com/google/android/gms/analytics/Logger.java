// Stand-in for Google Analytics v4 (com.google.android.gms.analytics), which is not served here.
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);
}
