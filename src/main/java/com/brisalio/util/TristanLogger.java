package com.brisalio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.util.Deque;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Event logging dispatcher.  All input is given to {@link Sink}s configured
 * using {@link #enableLoggerTargets} or {@link #enableLoggerTarget}.
 * <p>
 * See also: {@link #startSession()},
 * {@link #endSession()}, {@link #logEvent(String, boolean)}, {@link #endTimedEvent(String, Map)}.
 */
@TargetApi(9)
public class TristanLogger {
    /** A backend receiving logged data. */
    public static interface Sink {
        /**
         * Receives the build properties set in enableLoggerTarget, and anything passed through
         * TristanLogger.set.
         */
        public void set(String key, String value);

        public void set(String key, int value);

        public void set(String key, boolean value);

        /** Log some vague inane details about this thing that happened. */
        public boolean log(String details);

        /** Log an exception. */
        public boolean log(Throwable throwable, @Nullable String message, boolean error);

        /** Log an {@link Event}.  {@link Timing#STARTED} and {@link Timing#ENDED} differentiated by
         * name's {@link Timing#eventSuffix()}. */
        public boolean log(Event event);

        /** Report the start of a session. */
        public void startSession();

        /** Return the mixpanel distinct ID. */
        public String getMixpanelDistinctId();

        /** Report the end of a session. */
        public void endSession();

        public void onStartActivity(Activity activity);

        public void onEndActivity(Activity activity);

        /** Hint to send all pending logs as soon as possible. */
        public void flush();
    }

    /**
     * The constructor string picks the project fields: Mixpanel reads MIXPANEL_API_KEY and
     * ENABLE_MIXPANEL. The constant name picks the sink class, so renaming a constant breaks
     * newSink.
     */
    public static enum Target {
        Crashlytics("CRASHLYTICS"),
        GoogleAnalytics("GOOGLE_ANALYTICS"),
        Flurry("FLURRY"),
        Mixpanel("MIXPANEL"),
        DeviceLog("DEVICE_LOG") {
            @Override public boolean isEnabled(Context context) {
                // Debug builds always enable device logging, whatever the project flag says.
                return Debug.isDebugBuild(context) || super.isEnabled(context);
            }
        };

        public String getAPIKey() {
            return apiKey;
        }

        public boolean isEnabled(Context context) {
            return enabled;
        }

        @Nullable public Sink newSink(Context context, @Nullable String apiKey) {
            try {
                // For example, Mixpanel loads com.brisalio.util.MixpanelSink, which must
                // have a public (Context, String) constructor.
                String className = StringUtils.strf("com.brisalio.util.%sSink", name());
                @SuppressWarnings("unchecked")
                Class<Sink> sinkClass = (Class<Sink>)Thread.currentThread().getContextClassLoader().loadClass(className);
                Constructor<Sink> ctor = sinkClass.getConstructor(Context.class, String.class);

                return ctor.newInstance(context, apiKey);
            } catch(Exception e) {
                // error() rethrows in debug builds, so null is returned only in non-debug builds.
                error(e);
            }

            return null;
        }

        private Target(String name) {
            // Runs during Target class initialisation and reads projectClass, so TristanLogger's
            // static block must already have completed. A missing field yields "" or false.
            this.apiKey = projectString(StringUtils.strf("%s_API_KEY", name));
            this.enabled = projectBoolean(StringUtils.strf("ENABLE_%s", name));
        }

        private final String apiKey;
        private final boolean enabled;
    }

    public static enum Timing {
        STARTED("Started"),
        ENDED("Ended"),
        INSTANT("");

        /** User-friendly version of the name (in comparison to the enum, e.g. {@link #name()}). */
        public String eventSuffix() {
            // STARTED gives "-Started", ENDED gives "-Ended", and INSTANT gives "".
            return Strings.isNullOrEmpty(state)
                    ? ""
                    : "-" + state;
        }

        private Timing(String state) {
            this.state = state;
        }

        final private String state;
    }

    // Utility.

    public static class ScreenStack {
        /**
         * Used as a stack: push, pop and peek all work on the head. peek() returns null when it is
         * empty.
         */
        private final Deque<String> screenStack = Lists.newLinkedList();

        /** Apply an action such that {@link #screenStack} remains consistent.  Returns whether the action
         * was somehow applied. */
        public boolean perform(@Nullable ScreenEventFeature.ScreenAction action) {
            if (action == null) {
                return false;
            }

            String screenName = action.getScreenName();

            switch(action.getType()) {
                case PUSH:
                    // A null name throws NullPointerException and leaves the stack unchanged.
                    screenStack.push(Preconditions.checkNotNull(screenName, "Can't push an empty screen."));

                    if (Debug.DEBUG) {
                        Log.v(getClass().getSimpleName(),
                                "Pushed screen (" + screenName + ") to stack: " + screenStack);
                    }

                    return true;

                case REPLACE:
                    // On an empty stack REPLACE acts as a push. A null name throws NullPointerException
                    // and leaves the stack unchanged.
                    Preconditions.checkNotNull(screenName, "Can't replace with an empty screen (did you want to pop the current screen?).");
                    String old = !screenStack.isEmpty()
                            ? screenStack.pop()
                            : "<none>";

                    screenStack.push(screenName);

                    if (Debug.DEBUG) {
                        Log.v(getClass().getSimpleName(),
                                "Replaced screen (" + old + " -> " + screenName + ") in stack: " + screenStack);
                    }

                    return true;

                case POP:
                    if (screenStack.isEmpty()) {
                        // Popping an empty stack is only logged and still reports the action as
                        // applied.
                        Log.e("GoogleAnalyticsSink",
                                "Screen stack is unexpectedly empty when trying to pop");
                    } else {
                        String popped = screenStack.pop();

                        if (Debug.DEBUG) {
                            Log.v(getClass().getSimpleName(),
                                    "Popped screen (" + popped + ") off stack: " + screenStack);
                        }
                    }

                    return true;

                case RESET:
                    screenStack.clear();

                    // A RESET with a null name leaves the stack empty.
                    if (screenName != null) {
                        screenStack.push(screenName);
                    }

                    if (Debug.DEBUG) {
                        Log.v(getClass().getSimpleName(),
                                "Reset screen stack to: " + screenStack);
                    }

                    return true;
            }

            // Reached only for an action type not handled above.
            return false;
        }

        public String peek() {
            return screenStack.peek();
        }
    }

    // Internal:

    private static final Map<Target, Sink> sinks;

    static private final Class<?> projectClass;

    // Static initializer.  The project class must be loaded before Target is initialized.

    static {
        try {
            // A missing Project class fails TristanLogger's initialisation, so every later use of
            // this class fails as well.
            projectClass = Thread.currentThread().getContextClassLoader().loadClass("com.brisalio.autour.Project");
            sinks = Maps.newEnumMap(Target.class);
        } catch(ClassNotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    // Static API.

    public static void set(String key, String value) {
        // Lock order is always the sinks map first, then the individual sink. Keep this order in
        // new code to avoid deadlock.
        synchronized(sinks) {
            for(Sink sink : sinks.values()) {
                synchronized(sink) {
                    sink.set(key, value);
                }
            }
        }
    }

    public static void enableLoggerTargets(Context context) {
        for(Target target : Target.values()) {
            if (target.isEnabled(context)) {
                enableLoggerTarget(target, context);
            }
        }
    }

    public static void enableLoggerTarget(Target target, Context context) {
        enableLoggerTarget(target, context, target.getAPIKey());
    }

    public static void enableLoggerTarget(Target target, Context context, @Nullable String apiKey) {
        Sink sink = target.newSink(context, apiKey);

        if (sink == null) {
            Log.w("TristanLogger", "Failed to enable: " + target);
            return;
        }

        // These properties are set before the sink is published to the map, so no other logging
        // call sees it without them.
        sink.set("TRISTAN_BUILD_REVISION", projectString("BUILD_REVISION"));
        sink.set("TRISTAN_BUILD_HAS_MODIFICATIONS", projectBoolean("BUILD_HAS_MODIFICATIONS") ? "1" : "0");
        sink.set("TRISTAN_KIOSK_MODE", projectBoolean("KIOSK_MODE") ? "1" : "0");
        sink.set("TRISTAN_SITE_IDENTIFIER", projectString("SITE_IDENTIFIER"));
        sink.set("TRISTAN_PLATFORM", "android");

        synchronized(sinks) {
            // Enabling a target again replaces its previous sink.
            sinks.put(target, sink);
            Log.i("TristanLogger", "Enabled " + target);
        }
    }

    /** Record some data, not necessarily as an discrete event, just details about a thing. */
    public static void log(String details) {
        synchronized(sinks) {
            boolean logged = false;

            for(Map.Entry<Target, Sink> entry : sinks.entrySet()) {
                Target target = entry.getKey();
                Sink sink = entry.getValue();

                synchronized(sink) {
                    boolean willLog = sink.log(details);

                    // True if at least one sink accepted the details. Otherwise they go to
                    // Debug.print.
                    logged |= willLog;
                }
            }

            if (!logged) {
                Debug.print(details);
            }
        }
    }

    public static void warn(Throwable t) {
        log(t, false);
    }

    public static void warn(Throwable t, @Nullable String message) {
        log(t, message, false);
    }

    public static void error(Throwable t) {
        log(t, true);
    }

    public static void error(Throwable t, @Nullable String message) {
        log(t, message, true);
    }

    public static void log(Throwable t, boolean promote) {
        log(t, null, promote);
    }

    public static void log(Throwable t, @Nullable String message, boolean promote) {
        boolean logged = false;

        synchronized(sinks) {
            for(Map.Entry<Target, Sink> entry : sinks.entrySet()) {
                Target target = entry.getKey();
                Sink sink = entry.getValue();

                synchronized(sink) {
                    boolean willLog = sink.log(t, message, promote);

                    logged |= willLog;
                }
            }

            if (!logged) {
                Debug.error(t, message);
            }
        }

        // Runs after the sinks lock is released. In debug builds a promoted throwable is rethrown:
        // wrapped with the message if there is one, otherwise unchecked ones as they are and
        // checked ones wrapped.
        if (promote && Debug.DEBUG) {
            if (!Strings.isNullOrEmpty(message)) {
                throw new RuntimeException(message, t);
            }

            throw Throwables.propagate(t);
        }
    }

    // Events.

    /**
     * Best utility method to log an {@link Event}.  Enables parameter manipulation by returning {@code event}.
     */
    public static <E extends Event> E log(E event) {
        return logEvent(event);
    }

    /**
     * Log a regular {@link Event}.
     * @see #log(Event)
     */
    public static <E extends Event> E logEvent(E event) {
        synchronized(sinks) {
            for(Map.Entry<Target, Sink> entry : sinks.entrySet()) {
                Target target = entry.getKey();
                Sink sink = entry.getValue();

                synchronized(sink) {
                    // Records on the event which targets accepted it, so callers can check
                    // isLogged afterwards.
                    if (sink.log(event)) {
                        event.setLogged(target);
                    }
                }
            }
        }

        return event;
    }

    // Deprecated Event API

    /** Record an event. */
    @Deprecated
    public static void logEvent(String name) {
        logEvent(name, false);
    }

    @Deprecated
    public static void logEvent(String name, Map<String, String> details) {
        logEvent(name, details, false);
    }

    @Deprecated
    public static void logEvent(String name, boolean timed) {
        logEvent(name, ImmutableMap.<String, String>of(), timed);
    }

    @Deprecated
    public static void logEvent(String name, Map<String, String> details, boolean timed) {
        // A timed event is logged as STARTED. endTimedEvent must use the same name, because sinks
        // pair the two by name and suffix.
        logEvent(new BasicEvent(name, details, timed
                ? Timing.STARTED
                : Timing.INSTANT));
    }

    @Deprecated
    public static void endTimedEvent(String name) {
        endTimedEvent(name, ImmutableMap.<String, String>of());
    }

    @Deprecated
    public static void endTimedEvent(String name, Map<String, String> details) {
        logEvent(new BasicEvent(name, details, Timing.ENDED));
    }
    // End: Deprecated Event API

    /** Notify all sinks that a session started. */
    public static void startSession() {
        synchronized(sinks) {
            for(Sink sink : sinks.values()) {
                synchronized(sink) {
                    sink.startSession();
                }
            }
        }
    }

    /** Retrieve the mixpanel distinct ID from the Mixpanel sink, or {@code null} if none is enabled. */
    public static String getMixpanelDistinctId() {
        synchronized(sinks) {
            for(Sink sink : sinks.values()) {
                // Returns the first Mixpanel sink's ID without taking that sink's lock.
                if(sink instanceof MixpanelSink) {
                    return sink.getMixpanelDistinctId();
                }
            }

            return null;
        }
    }

    /** @see #startSession() */
    public static void endSession() {
        synchronized(sinks) {
            for(Sink sink : sinks.values()) {
                synchronized(sink) {
                    sink.endSession();
                }
            }
        }
    }

    public static void flush() {
        synchronized(sinks) {
            for(Sink sink : sinks.values()) {
                synchronized(sink) {
                    sink.flush();
                }
            }
        }
    }

    /** Notify all sinks that an {@link Activity} started. */
    public static void onStartActivity(Activity activity) {
        synchronized(sinks) {
            for(Sink sink : sinks.values()) {
                synchronized(sink) {
                    sink.onStartActivity(activity);
                }
            }
        }
    }

    /** @see #onStartActivity(Activity) */
    public static void onStopActivity(Activity activity) {
        synchronized(sinks) {
            for(Sink sink : sinks.values()) {
                synchronized(sink) {
                    sink.onEndActivity(activity);
                }
            }
        }
    }

    /**
     * Generate a {@link Map} from a variety of inputs.
     * @param data  Either a single Map, or alternating keys and values.
     */
    public static ImmutableMap<String, String> map(Object... data) {
        // Convenience lead-in-able Map<String, String> -case:
        if (data.length == 1 && data[0] instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, String> map = (Map<String, String>)data[0];

            // Copied, so later changes to the caller's map do not show. Null keys or values throw.
            return ImmutableMap.copyOf(map);
        }

        ImmutableMap.Builder<String, String> builder    = ImmutableMap.builder();
        String                               key        = null;

        // Alternating pairs, each turned into a string: map("a", 1, "b", null) gives {a=1, b=null}
        // with "null" as text. A trailing key with no value is dropped, and a repeated key throws
        // at build().
        for(Object object : data) {
            if (key == null) {
                key = String.valueOf(object);
            } else {
                builder.put(key, String.valueOf(object));
                key = null;
            }
        }

        return builder.build();
    }

    // Internal utility.

    private static boolean projectBoolean(String name) {
        boolean out = false;

        try {
            Object object = projectClass.getField(name).get(null);

            if (object instanceof Number) {
                Number number = (Number)object;

                // Any non-zero number counts as true. Other values are true only if their text
                // equals "true", ignoring case.
                out = number.intValue() != 0;
            } else {
                out = object != null
                        ? Boolean.valueOf(object.toString())
                        : false;
            }
        } catch(NoSuchFieldException e) {
            // Okay.
            // Frequently this isn't going to exist at Project -scope.
        } catch(IllegalAccessException e) {
            Debug.throwIfDebug(e);
        }

        return out;
    }

    private static int projectInt(String name) {
        int out = 0;

        try {
            Object object = projectClass.getField(name).get(null);

            if (object instanceof Number) {
                Number number = (Number)object;

                out = number.intValue();
            } else {
                // Non-numeric text gives 0, or throws in debug builds through throwIfDebug.
                out = object != null
                        ? Integer.parseInt(object.toString())
                        : 0;
            }
        } catch(NoSuchFieldException e) {
            // Okay.
            // Frequently this isn't going to exist at Project -scope.
        } catch(IllegalAccessException e) {
            Debug.throwIfDebug(e);
        } catch(NumberFormatException e) {
            Debug.throwIfDebug(e);
        }

        return out;
    }

    private static String projectString(String name) {
        String out = "";

        try {
            // The field must be a public static String. Any other type throws ClassCastException,
            // which is not caught here.
            out = (String)projectClass.getField(name).get(null);

            if (out == null) {
                out = "";
            }
        } catch(NoSuchFieldException e) {
            // Okay.
            // Frequently this isn't going to exist at Project -scope.
        } catch(IllegalAccessException e) {
            Debug.throwIfDebug(e);
        }

        return out;
    }

    // Utility.

    /** Base representation for all events.  {@link Event}'s {@link Timing} has an {@link Event} name suffix. */
    public static abstract class Event {
        abstract public Timing getTiming();

        abstract public @Nullable String getName();

        abstract public ImmutableMap<String, String> getParameters();

        abstract public Event end(Object... data);

        /** Whether this event was logged by the given target. */
        public boolean isLogged(Target target) {
            return loggedTargets.contains(target);
        }

        void setLogged(Target target) {
            loggedTargets.add(target);
        }

        private final Set<Target> loggedTargets = Sets.newHashSet();
    }
}
