package com.brisalio.autour;

/**
 * Build properties that TristanLogger reads by name (reflection); a missing field reads as "" or
 * false. Only the device log target is enabled.
 */
public final class Project {
    public static final boolean ENABLE_DEVICE_LOG = true;
}
