/*
 * Forwards the app's logging calls to the Flurry agent: key/value settings become instant "Global"
 * events, logged events are mapped by their timing onto Flurry's instant, timed and error calls,
 * and activity start and end open and close Flurry sessions. Every public entry point first calls
 * flurryServersHaveShutdown and returns early once the current UTC time passes a fixed cutoff.
 * Where a boolean is expected, that early return reports true.
 */
package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.util.Objects;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Wrapper for Flurry logging.
 */
public class FlurrySink implements TristanLogger.Sink {
    private final String apiKey;

    public FlurrySink(Context context, @Nullable String tag) {
        // The tag is the Flurry API key; a null tag fails fast with a NullPointerException before
        // any agent is built.
        this.apiKey = Preconditions.checkNotNull(tag, "Missing Flurry API key.");

        // Flurry servers have shutdown, stop creating a Flurry agent.
        if (flurryServersHaveShutdown()) {
            // Past the cutoff no agent is built, though the key is still stored.
            return;
        }

        new FlurryAgent.Builder()
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        Log.d("FlurrySink", "FlurryAgent session started");
                    }
                })
                .build(context, tag);
        // Location reporting is turned off right after the build and again at each session start
        // in onStartActivity.
        FlurryAgent.setReportLocation(false);
    }

    @Override
    public void set(String key, boolean value) {
        if (flurryServersHaveShutdown()) {
            return;
        }
        set(key, Boolean.toString(value));
    }

    @Override
    public void set(String key, int value) {
        if (flurryServersHaveShutdown()) {
            return;
        }
        set(key, Integer.toString(value));
    }

    @Override
    public void set(String key, String value) {
        if (flurryServersHaveShutdown()) {
            return;
        }
        // Routed through log(Event), so settings pass the same cutoff check and name mapping as
        // ordinary events.
        log(BasicEvent.instant("Global", key, value));
    }

    @Override
    public boolean log(TristanLogger.Event event) {
        if (flurryServersHaveShutdown()) {
            return true;
        }
        String name = fixEventName(event.getName());
        // fixEventName returns null only when the event's own name is null, so nameless events are
        // rejected with false.
        if (name == null) {
            return false;
        }

        Log.d("FlurrySink", event.getTiming() + " EVENT - N:" + name + ", P:" + event.getParameters());

        switch (event.getTiming()) {
            case INSTANT:
                // Instant events that flag themselves as errors go to onError with the parameter
                // map's text as the message and no throwable; other instant events are logged
                // untimed.
                if (event instanceof ErrorEventFeature && ((ErrorEventFeature) event).isError()) {
                    FlurryAgent.onError(name, event.getParameters().toString(), (Throwable) null);
                } else {
                    FlurryAgent.logEvent(name, event.getParameters(), false);
                }
                break;

            case STARTED:
                // STARTED opens a timed Flurry event and ENDED closes the one with the same mapped
                // name, so the two halves of a pair must share a name.
                FlurryAgent.logEvent(name, event.getParameters(), true);
                break;

            case ENDED:
                FlurryAgent.endTimedEvent(name, event.getParameters());
                break;
        }

        return true;
    }

    /**
     * Map old events to new ones.
     */
    private String fixEventName(String name) {
        if (Objects.equals(name, "Rental_Session_Start")) {
            return "Real_Session";
        }

        return name;
    }

    @Override
    public boolean log(String message) {
        return false;
    }

    @Override
    public boolean log(Throwable error, @Nullable String message, boolean nonfatal) {
        if (flurryServersHaveShutdown()) {
            return true;
        }
        if (!nonfatal) {
            // Fatal errors are flattened into the message plus the full stack trace and handed to
            // log(String).
            return log((message == null ? "" : message + "\n") + Throwables.getStackTraceAsString(error));
        }

        // Non-fatal errors build a compact signature of caller message, error message and the root
        // cause's top frame, one per line; its hash becomes the Flurry error id, so the same
        // failure reached through different outer call paths shares one id.
        StringBuilder builder = new StringBuilder();
        if (!Strings.isNullOrEmpty(message)) {
            builder.append(message).append('\n');
        }

        if (!Strings.isNullOrEmpty(error.getMessage())) {
            builder.append(error.getMessage()).append('\n');
        }

        // Find the root cause of the error.
        Throwable root = error;

        // Walks the cause chain to the innermost throwable; for a wrapper around an IOException,
        // the IOException's top frame is used.
        while (root.getCause() != null) {
            root = root.getCause();
        }

        // Log the first and only the first stack trace element.
        if (root.getStackTrace().length > 0) {
            builder.append(root.getStackTrace()[0]);
        }

        // The hash of the collected text identifies the error.
        FlurryAgent.onError(String.valueOf(builder.toString().hashCode()), message == null ? error.getMessage() : message, error);

        return true;
    }

    @Override
    public void onStartActivity(Activity activity) {
        if (flurryServersHaveShutdown()) {
            return;
        }
        // Don't report user location.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onStartSession(activity);
    }

    @Override
    public void onEndActivity(Activity activity) {
        if (flurryServersHaveShutdown()) {
            return;
        }
        FlurryAgent.onEndSession(activity);
    }

    @Override
    public void startSession() {
    }

    @Override
    public void endSession() {

    }

    @Override
    public void flush() {

    }

    @Override
    public String getMixpanelDistinctId() {
        return null;
    }

    /**
     * Flurry servers no longer exist, return true in that case.
     *
     * @return true if time is past Flurry's shutdown date.
     */
    private boolean flurryServersHaveShutdown() {
        // The cutoff is compared with the current time on every call, so the result can turn from
        // false to true while the app is running.
        DateTime flurryShutdown = new DateTime(2024, 3, 14, 0, 0, DateTimeZone.UTC);
        return DateTime.now(DateTimeZone.UTC).isAfter(flurryShutdown);
    }
}
