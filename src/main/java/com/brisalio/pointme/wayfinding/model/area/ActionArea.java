/*
 * An area whose config also names an action and flags for the caller to read when the area is
 * reached; it adds only fields and getters to Area's scoring.
 */
package com.brisalio.pointme.wayfinding.model.area;

import com.brisalio.pointme.wayfinding.model.Area;
import com.brisalio.pointme.wayfinding.model.action.Action;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An area that launches an action (a tour, a stop, pages or an advert) when reached.
 */
public class ActionArea extends Area {
    /**
     * Its subclass comes from the nested object's "type", as declared on Action.
     */
    @JsonProperty
    private Action action;
    /**
     * These flags are false when the config omits them.
     */
    @JsonProperty
    private boolean launchJustOnce;
    @JsonProperty
    private boolean launchingThisActionEndsWayfinding;
    @JsonProperty
    private String actionDescription;
    @JsonProperty
    private String actionImageFilePath;

    public Action getAction() {
        return action;
    }

    public boolean isLaunchJustOnce() {
        return launchJustOnce;
    }

    public boolean isLaunchingThisActionEndsWayfinding() {
        return launchingThisActionEndsWayfinding;
    }

    public String getActionDescription() {
        return actionDescription;
    }

    /** A path in the pack, for Datastore.get_file. */
    public String getActionImageFilePath() {
        return actionImageFilePath;
    }
}
