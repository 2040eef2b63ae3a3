/*
 * Holds constants only, with no instances or methods. The logger looks each field up by its name,
 * so renaming a field makes it read as empty or false.
 */
package com.brisalio.autour;

/**
 * Build properties that TristanLogger reads by name (reflection); a missing field reads as "" or
 * false. The analytics keys of this build are those of the stand-ins in stubs/, which keep and log
 * what they are sent: nothing leaves the device.
 */
public final class Project {
    public static final boolean ENABLE_DEVICE_LOG = true;

    public static final boolean ENABLE_MIXPANEL = true;
    public static final String MIXPANEL_API_KEY = "stand-in-mixpanel";

    public static final boolean ENABLE_GOOGLE_ANALYTICS = true;
    public static final String GOOGLE_ANALYTICS_API_KEY = "UA-stand-in";

    public static final boolean ENABLE_FLURRY = true;
    public static final String FLURRY_API_KEY = "stand-in-flurry";
}
