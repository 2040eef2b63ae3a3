/*
 * One-method contract: an implementer supplies only the event's name string.
 */
package com.brisalio.acoustiguidemobile.data.analytics;

/**
 * An event reported by its name alone.
 */
public interface SimpleEvent {
    String getEventName();
}
