/*
 * Immutable event record for TristanLogger. The static factories build the parameter map through
 * TristanLogger.map and stamp the timing; error makes a parameterless instant event flagged as an
 * error; and end derives the closing event of a started one. Parameters are copied into an
 * ImmutableMap, so later changes to the caller's map are not seen.
 */
package com.brisalio.util;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A named event with string parameters, built from alternating keys and values.
 */
public class BasicEvent extends TristanLogger.Event implements ErrorEventFeature {
    private final String name;
    private final ImmutableMap<String, String> parameters;
    private final TristanLogger.Timing timing;
    private final boolean error;

    public BasicEvent(String name, Map<String, String> details, TristanLogger.Timing timing) {
        this(name, details, timing, false);
    }

    private BasicEvent(String name, Map<String, String> details, TristanLogger.Timing timing, boolean error) {
        this.name = name;
        // ImmutableMap.copyOf rejects null keys and values, throwing NullPointerException.
        this.parameters = ImmutableMap.copyOf(details);
        this.timing = timing;
        this.error = error;
    }

    public static BasicEvent start(String name, Object... keyValues) {
        return new BasicEvent(name, TristanLogger.map(keyValues), TristanLogger.Timing.STARTED);
    }

    public static BasicEvent end(String name, Object... keyValues) {
        return new BasicEvent(name, TristanLogger.map(keyValues), TristanLogger.Timing.ENDED);
    }

    public static BasicEvent instant(String name, Object... keyValues) {
        return new BasicEvent(name, TristanLogger.map(keyValues), TristanLogger.Timing.INSTANT);
    }

    /**
     * An instant event named by the message, marked as an error.
     */
    public static BasicEvent error(String message) {
        return new BasicEvent(message, ImmutableMap.<String, String>of(), TristanLogger.Timing.INSTANT, true);
    }

    @Override
    public TristanLogger.Timing getTiming() {
        return timing;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ImmutableMap<String, String> getParameters() {
        return parameters;
    }

    @Override
    public TristanLogger.Event end(Object... data) {
        // Keeps the name but takes only the new data as parameters, with ENDED timing and the
        // error flag false.
        return new BasicEvent(name, TristanLogger.map(data), TristanLogger.Timing.ENDED);
    }

    @Override
    public boolean isError() {
        return error;
    }
}
