/*
 * Base type for what an area launches; it has no members, and Jackson maps the "type" name to the
 * subclass, failing to read the config on an unknown name.
 */
package com.brisalio.pointme.wayfinding.model.action;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * What an ActionArea launches. In the config it is an object named by its "type": "tour", "stop",
 * "web" or "advert".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = LaunchTourAction.class, name = "tour"),
        @JsonSubTypes.Type(value = LaunchStopAction.class, name = "stop"),
        @JsonSubTypes.Type(value = LaunchWebAction.class, name = "web"),
        @JsonSubTypes.Type(value = LaunchAdvertAction.class, name = "advert")
})
public abstract class Action {
}
