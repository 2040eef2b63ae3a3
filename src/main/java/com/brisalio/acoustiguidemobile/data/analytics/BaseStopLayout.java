/*
 * Maps each of the four stop layouts to the fixed label that getLayout returns; the label is set
 * once, when the constant is created.
 */
package com.brisalio.acoustiguidemobile.data.analytics;

/**
 * The layout a tour's stops are shown in, as reported under Stop_Layout.
 */
public enum BaseStopLayout {
    FLURRY_STOP_LAYOUT_GRID("Grid"),
    FLURRY_STOP_LAYOUT_NEAR_ME("Near Me"),
    FLURRY_STOP_LAYOUT_MAP("Map"),
    FLURRY_STOP_LAYOUT_LIST("List");

    private final String layout;

    BaseStopLayout(String layout) {
        this.layout = layout;
    }

    public String getLayout() {
        return layout;
    }
}
