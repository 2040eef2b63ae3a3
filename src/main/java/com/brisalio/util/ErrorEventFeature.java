/*
 * Implemented by events; isError true raises them to error level in sinks.
 */
package com.brisalio.util;

/**
 * An event that may report an error; the sinks send such events as errors.
 */
public interface ErrorEventFeature {
    boolean isError();
}
