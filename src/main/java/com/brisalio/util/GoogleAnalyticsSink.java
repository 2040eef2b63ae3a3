package com.brisalio.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Wrapper around Google analytics. This class is tailored to work with
 * logged {@link com.brisalio.util.TristanLogger.Event Events}, so use this class if it
 * can be made part of pipeline in which Events are logged. Otherwise, it may be
 * more appropriate to log straight to the {@link com.google.android.gms.analytics.Tracker Tracker}.
 */
@TargetApi(16)
public class GoogleAnalyticsSink extends HitBuilders implements TristanLogger.Sink {

    /**
     * Keys starting with one digit and a dot, e.g. "0.action", go to that slot. Only slots 0–9 can
     * be addressed this way.
     */
    private final static Pattern OFFSET_PATTERN = Pattern.compile("^([0-9])\\.");
    /**
     * Static and shared by all instances; changes apply to every hit built afterwards.
     */
    private final static Config config = new Config();

    /**
     * Keyed by event name, so a second STARTED with the same name replaces the first start time
     * and parameters.
     */
    private final Map<String, Date> timingStarts = Maps.newHashMap();
    private final Map<String, ImmutableMap<String, String>> timingParameters = Maps.newHashMap();
    /**
     * Maps each session key to its offset from indexForSessionParameters.
     */
    private final Map<String, Integer> sessionDimensionOffsets = Maps.newHashMap();
    private final Map<String, String> sessionDimensionValues = Maps.newHashMap();
    private final TristanLogger.ScreenStack screenStack = new TristanLogger.ScreenStack();
    private final GoogleAnalytics ga;
    private final Tracker tracker;

    public GoogleAnalyticsSink(Context context, @Nullable String tag) {
        ga = GoogleAnalytics.getInstance(context);
        ga.getLogger().setLogLevel(0);
        tracker = ga.newTracker(Preconditions.checkNotNull(tag, "Missing Google Analytics tracking ID."));
    }

    public static Config getConfig() {
        return config;
    }

    @Override
    public void set(String key, boolean value) {
        set(key, Boolean.toString(value));
    }

    @Override
    public void set(String key, int value) {
        set(key, Integer.toString(value));
    }

    @Override
    public void set(String key, String value) {
        if (key == null) {
            return;
        }

        // check for existing session dimension
        Integer index = sessionDimensionOffsets.get(key);
        if (index != null) {
            // A known key keeps its slot; the index is indexForSessionParameters plus the offset,
            // e.g. 1 + 2 gives "&cd3".
            tracker.set("&cd" + (config.indexForSessionParameters + index), value);
            sessionDimensionValues.put(key, value);
            return;
        }

        // start with a brand new index for the dimension
        for (index = 0; sessionDimensionOffsets.containsValue(index); index++);

        // check for available slots
        if (config.indexForEventParameters < config.indexForSessionParameters
                || index < config.indexForEventParameters - config.indexForSessionParameters) {
            // The offset is the lowest unused one. With the defaults 1 and 11, offsets 0–9 fill
            // &cd1–&cd10 and an eleventh key is dropped without notice. If the event index is
            // below the session index, there is no limit.
            tracker.set("&cd" + (config.indexForSessionParameters + index), value);
            sessionDimensionOffsets.put(key, index);
            sessionDimensionValues.put(key, value);
        }
    }

    @Override
    public boolean log(TristanLogger.Event event) {
        // remember start time and parameters of timed events
        ImmutableMap<String, String> params = event.getParameters();
        // STARTED sends nothing; it only records the start time and parameters for the matching
        // ENDED.
        if (event.getTiming() == TristanLogger.Timing.STARTED) {
            timingStarts.put(event.getName(), new Date());
            timingParameters.put(event.getName(), params);
            return true;
        }

        // if end matches previous start, concat parameters for Timing ended
        if (event.getTiming() == TristanLogger.Timing.ENDED && timingParameters.containsKey(event.getName())) {
            // Start and end parameters are merged; for a key in both, the end's value is kept.
            ImmutableMap<String, String> startParams = timingParameters.remove(event.getName());
            params = ImmutableMap.<String, String>builder().putAll(startParams).putAll(params).buildKeepingLast();
        }

        // turn parameters into parts
        final List<String> parts = parseEventParameterKeys(params);
        // parts always has at least three entries, used for action, label and value. When event
        // parameters are not custom dimensions, those three are skipped. E.g. parts
        // ["a","b","c","d"] with index 11 give &cd11–&cd14 when the flag is true, and only "d" at
        // &cd11 when it is false.
        List<String> otherParts = !config.eventParametersLoggedAsCustomDimensions ? parts.subList(3, parts.size()) : parts;

        // setup hit with dimensions
        SparseArray<String> dimensions = new SparseArray<>();
        int dimension = config.indexForEventParameters;
        for (String part: otherParts) {
            dimensions.put(dimension++, part);
        }

        // Mapped session values replace any event dimension at the same index.
        for (Map.Entry<String, Integer> dimensionMapping : config.sessionKeyToDimensionIndexMappings.entrySet()) {
            String key = dimensionMapping.getKey();
            dimension = dimensionMapping.getValue();
            String value = sessionDimensionValues.get(key);
            if (value != null) {
                dimensions.put(dimension, value);
            }
        }

        // check for screen events so that we can track screen views
        if (event instanceof ScreenEventFeature && screenStack.perform(((ScreenEventFeature)event).getScreenAction())) {
            tracker.setScreenName(screenStack.peek());
            this.send(new ScreenViewBuilder(), dimensions, null);
        }

        // check for null name, as it is mandatory
        if (event.getName() == null) {
            // A nameless event counts as handled once any screen view has been sent.
            return true;
        }

        // build hit based on timing and dimensions
        final HitBuilders.HitBuilder hit;
        if (event.getTiming() == TristanLogger.Timing.INSTANT) {
            if (event instanceof ErrorEventFeature && ((ErrorEventFeature)event).isError()) {
                hit = new ExceptionBuilder()
                        .setDescription(event.getName())
                        .setFatal(false);
            } else {
                // The event name becomes the category; parts 0, 1 and 2 become action, label and
                // the raw "&ev" value. Missing action or label become "n/a".
                hit = new EventBuilder(event.getName(), ObjectUtils.ifNotNullElse(parts.get(0), "n/a")) {{
                    setLabel(ObjectUtils.ifNotNullElse(parts.get(1), "n/a"))
                    .set("&ev", parts.get(2));
                }};
            }

        } else if (event.getTiming() == TristanLogger.Timing.ENDED) {
            // Removing the start allows one ENDED per STARTED. An ENDED without a start sends
            // nothing and returns false.
            final Date start = timingStarts.remove(event.getName());
            if (start == null) {
                // timer never started
                return false;
            }
            long milliseconds = System.currentTimeMillis() - start.getTime();
            // Duration in milliseconds since the matching STARTED; part 0 becomes the timing
            // variable and part 1 the label.
            hit = new TimingBuilder(event.getName(), ObjectUtils.ifNotNullElse(parts.get(0), "n/a"), milliseconds) {{
                setLabel(ObjectUtils.ifNotNullElse(parts.get(1), "n/a"));
            }};

        } else {
            return false;
        }

        // The raw parameters are also set as hit fields under their own keys.
        this.send(hit, dimensions, params);

        return true;
    }

    @Override
    public boolean log(String message) {
        return false;
    }

    @Override
    public boolean log(Throwable error, @Nullable String message, boolean nonfatal) {
        String log = (message == null ? "" : message + "\n") + Throwables.getStackTraceAsString(error);
        // Nonfatal errors become exception hits. Fatal ones go to log(String), which returns
        // false, so nothing is sent.
        return nonfatal ? log(BasicEvent.error(log)) : log(log);
    }

    /**
     * Setup a hit and then send it.
     * @param hit hit to send
     * @param dimensions dimensions to send
     * @param params parameters to add to the hit
     */
    private void send(HitBuilder<?> hit, SparseArray<String> dimensions, @Nullable ImmutableMap<String, String> params) {
        // add all dimensions
        for (int i = 0; i < dimensions.size(); i++) {
            hit.setCustomDimension(dimensions.keyAt(i), dimensions.valueAt(i));
        }

        // add all params
        if (params != null) {
            hit.setAll(params);
        }

        // finalize hit
        final Map<String, String> map = hit.build();

        // send the hit
        tracker.send(map);

        // log what was sent, if possible
        if (Debug.DEBUG) {
            Log.v(getClass().getSimpleName(), "Tracking " + map.get("&t") + ", "
                            + "screen: " + tracker.get("&cd") + ", "
                            + "category: " + ObjectUtils.ifNotNullElseNullable(map.get("&ec"), map.get("&utc"))
                            + ", action: " + ObjectUtils.ifNotNullElseNullable(map.get("&ea"), map.get("&utv"))
                            + ", label: " + ObjectUtils.ifNotNullElseNullable(map.get("&el"), map.get("&utl"))
                            + ", value: " + ObjectUtils.ifNotNullElseNullable(map.get("&ev"), map.get("&utt"))
            );
        }
    }

    /**
     * Parse the parameters into the 3 main event parameters, plus possible extras.
     *
     * @param params parameters for an event to parse
     * @return list of event parameters
     */
    private ArrayList<String> parseEventParameterKeys(ImmutableMap<String, String> params) {
        // Three leading nulls reserve slots 0–2 even when no parameter addresses them.
        ArrayList<String> list = Lists.newArrayList(null, null, null);

        // Sorting by key fixes the order of unnumbered parameters, and for two keys with the same
        // digit the later key wins. E.g. {"b":"B","1.x":"L","a":"A"} gives [null, "L", null, "A",
        // "B"].
        for (Map.Entry<String, String> param : FluentIterable.from(params.entrySet()).toSortedSet(new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> lhs, Map.Entry<String, String> rhs) {
                return lhs.getKey().compareTo(rhs.getKey());
            }
        }))
        {
            // read and parse key
            String key = param.getKey();
            String value = param.getValue();

            // find where to put the param
            int index = list.size();
            Matcher matcher = OFFSET_PATTERN.matcher(key);
            if (matcher.find()) {
                index = Integer.parseInt(matcher.group(1));
            }

            // fill gaps as needed
            while (index >= list.size()) {
                list.add(null);
            }
            list.set(index, value);
        }

        // return list
        return list;
    }

    @Override
    public void startSession() {
        tracker.send(new EventBuilder().setNewSession().build());
    }

    @Override
    public void endSession() {
        // "&sc" = "end" marks this hit as ending the session.
        tracker.send(new EventBuilder().set("&sc", "end").build());
    }

    @Override
    public void flush() {
        ga.dispatchLocalHits();
    }

    @Override
    public void onStartActivity(Activity activity) {
        ga.reportActivityStart(activity);
    }

    @Override
    public void onEndActivity(Activity activity) {
        ga.reportActivityStop(activity);
    }

    @Override
    public String getMixpanelDistinctId() {
        return null;
    }

    public static class Config {

        private final Map<String, Integer> sessionKeyToDimensionIndexMappings = Maps.newHashMap();
        private boolean eventParametersLoggedAsCustomDimensions = true;
        private int indexForSessionParameters = 1;
        private int indexForEventParameters = 11;

        public void setEventParametersLoggedAsCustomDimensions(boolean eventParametersLoggedAsCustomDimensions) {
            this.eventParametersLoggedAsCustomDimensions = eventParametersLoggedAsCustomDimensions;
        }

        public void setIndexForSessionParameters(int index) {
            this.indexForSessionParameters = index;
        }

        public void setIndexForEventParameters(int index) {
            this.indexForEventParameters = index;
        }

        public void mapSessionKeyToCustomDimensionIndex(String key, int dimensionIndex) {
            this.sessionKeyToDimensionIndexMappings.put(key, dimensionIndex);
        }
    }
}
