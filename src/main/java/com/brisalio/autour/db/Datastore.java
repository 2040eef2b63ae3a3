/*
 * Keeps the loaded records in a volatile map from uid to raw JSON and reads each into its
 * registered class on first use. load swaps in a whole new map, so readers always see one complete
 * load. The lookups scan that map, filtering by the class each type name is bound to in a static
 * table of Jackson types. Tag states and values live in two SharedPreferences files.
 */
package com.brisalio.autour.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.google.common.io.ByteStreams;
import com.brisalio.autour.Autour;
import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The content of the guide: the records and files of the installed pack.
 *
 * <p>A pack is one records file, "records.json", plus files. The records file is a JSON list of
 * records, each an object with its type name and its fields, e.g.
 * {"type": "stop", "uid": 101, "code": "1", "i18n": {"en": {"title": "..."}}}. Uids are unique
 * over the whole pack. Core type names: tour, stop, file, site_map, beacon, device, application,
 * pack, parcel; other names are bound to classes with registerTypeNameOverride. Every file of the
 * pack has a "file" record whose name is its pack path ("assets/json/config.json"); it is stored in
 * the files dir under that path (Platform.getFile: "/" becomes "__"). A file record whose file is
 * not in the pack stands for content that is downloaded later (same path, from the content host).
 *
 * <p>Loading: call {@link #load(Context)} once at start, before the app reads content. At the first
 * start it installs the pack the app ships, src/main/assets/pack/ (records.json and the files at
 * their pack paths), into the files dir; then it reads the installed records.
 *
 * <p>Tag states and key/values persist in SharedPreferences.
 */
public class Datastore {
    /**
     * The records file, a pack path like any file of the pack.
     */
    private static final String RECORDS = "records.json";
    /**
     * Where the shipped pack is in the app's assets.
     */
    private static final String SHIPPED_PACK = "pack/";

    /**
     * The purchase and download state of a tag's content.
     */
    public enum TagState {
        DISABLED,
        PURCHASED,
        FULLY_DOWNLOADED
    }

    /**
     * Ascending by the "ordinal" tag (absent counts as 0).
     */
    public static class TaggedOrdinalComparator implements Comparator<VersionedModel> {
        @Override
        public int compare(VersionedModel a, VersionedModel b) {
            // Integer.compare rather than a subtraction, so large ordinals cannot overflow the
            // result; ordinals 2 and 5 give a negative value, and 2 sorts first.
            TagParser parser = new TagParser();
            return Integer.compare(parser.intValueForTag(a.tags, "ordinal"), parser.intValueForTag(b.tags, "ordinal"));
        }
    }

    /**
     * One entry of the records file: its type name and its remaining JSON fields, with the parsed
     * object cached in model.
     */
    private static class Record {
        final String type;
        final JsonNode fields;
        /**
         * Read from fields on first use.
         */
        Object model;

        Record(String type, JsonNode fields) {
            this.type = type;
            this.fields = fields;
        }
    }

    /**
     * Type name to Jackson type. The static block fills it before any lookup, and
     * registerTypeNameOverride adds or replaces entries.
     */
    private static final Map<String, JavaType> types = new HashMap<>();
    /**
     * By uid, in records file order.
     */
    private static volatile Map<Long, Record> records = Collections.emptyMap();

    static {
        // The core type names of the pack. A record whose type name is neither here nor registered
        // later is kept but never read as a model.
        register("tour", Tour.class);
        register("stop", Stop.class);
        register("file", FileVersion.class);
        register("site_map", SiteMap.class);
        register("beacon", AutourBeacon.class);
        register("device", Device.class);
        register("application", Application.class);
        register("pack", Pack.class);
        register("parcel", Parcel.class);
    }

    private static void register(String typeName, Class<?> type) {
        types.put(typeName, Model.objectmapper.getTypeFactory().constructType(type));
    }

    /**
     * Installs the shipped pack at the first start, then reads the installed records.
     */
    public static synchronized void load(Context context) throws IOException {
        // install copies the records file last, so its presence means a completed install; without
        // it, the shipped pack is installed again.
        if (!Platform.fileExists(RECORDS)) {
            install(context.getAssets());
        }
        Map<Long, Record> loaded = new LinkedHashMap<>();
        for (JsonNode fields : Model.objectmapper.readTree(Platform.getFile(RECORDS))) {
            // type is taken out before the fields are stored, so the record's class is read from
            // the remaining fields only; each entry must be a JSON object for the cast.
            String type = fields.path("type").asText();
            ((ObjectNode) fields).remove("type");
            // A missing uid reads as 0. A repeated uid replaces the earlier record's value but
            // keeps its place in the order.
            loaded.put(fields.path("uid").asLong(), new Record(type, fields));
        }
        // Swapped in only after the whole file was read, so a failing read leaves the previous
        // records in place.
        records = loaded;
    }

    /**
     * Copies the files of the shipped pack, then its records file: an install cut short is done
     * again at the next start.
     */
    private static void install(AssetManager assets) throws IOException {
        JsonNode pack;
        try (InputStream in = assets.open(SHIPPED_PACK + RECORDS)) {
            pack = Model.objectmapper.readTree(in);
        }
        for (JsonNode fields : pack) {
            if ("file".equals(fields.path("type").asText())) {
                String name = fields.path("name").asText();
                try {
                    // A file record without a matching asset is skipped; any other read or write
                    // error ends the install and is thrown to the caller.
                    copy(assets.open(SHIPPED_PACK + name), name);
                } catch (FileNotFoundException e) {
                    TristanLogger.log("Not in the shipped pack, to be downloaded: " + name);
                }
            }
        }
        copy(assets.open(SHIPPED_PACK + RECORDS), RECORDS);
    }

    private static void copy(InputStream in, String name) throws IOException {
        // Both streams are closed even when the copy fails; from this call on, this method owns
        // the stream passed in.
        try (InputStream from = in; OutputStream to = Platform.openFileOutput(name)) {
            ByteStreams.copy(from, to);
        }
    }

    /**
     * Records whose type name is typeName are read as that type.
     */
    public static <T> void registerTypeNameOverride(String typeName, TypeReference<T> type) {
        // A later call for the same name replaces the earlier binding, core names included.
        types.put(typeName, Model.objectmapper.getTypeFactory().constructType(type));
    }

    /**
     * Lets LookupHandler find stops by the map they are on: "map" is the map name of the stop's
     * location ("<map name>:<lat>,<lon>").
     */
    public static void registerStopMapLookup() {
        LookupHandler.register(Stop.class, "map", new Function<Stop, String>() {
            @Override
            public String apply(Stop stop) {
                // The map name is the text before the first colon, trimmed: "Hall A:48.85,2.35"
                // gives "Hall A". No colon, or a colon at the start, gives null.
                int end = stop.location == null ? -1 : stop.location.indexOf(':');
                return end > 0 ? stop.location.substring(0, end).trim() : null;
            }
        });
    }

    /**
     * The record read as its type; null when its type name is bound to no class or it does not
     * read.
     */
    @Nullable
    private static Object model(Record record) {
        // Locked on the record so that parallel first reads parse it only once. A record that
        // failed to parse stays null and is parsed again on the next call.
        synchronized (record) {
            JavaType type = types.get(record.type);
            if (record.model == null && type != null) {
                try {
                    record.model = Model.objectmapper.treeToValue(record.fields, type);
                } catch (IOException e) {
                    TristanLogger.error(e, "record " + record.fields.path("uid").asText());
                }
            }
            return record.model;
        }
    }

    /**
     * All records of that type (or a subtype), in records file order.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> iterate(TypeReference<T> type) {
        // Only the raw class is used, so generic parameters of the reference are ignored.
        return iterate((Class<T>) Model.objectmapper.getTypeFactory().constructType(type).getRawClass());
    }

    static <T> List<T> iterate(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Record record : records.values()) {
            JavaType recordType = types.get(record.type);
            // Records are filtered by the class bound to their type name before parsing, so
            // records of other types are never read here.
            if (recordType != null && type.isAssignableFrom(recordType.getRawClass())) {
                Object model = model(record);
                if (model != null) {
                    result.add(type.cast(model));
                }
            }
        }
        return result;
    }

    /**
     * The record with that uid if it is of that type, else null.
     */
    @Nullable
    public static <T> T getVersionById(long id, Class<T> type) {
        Record record = records.get(id);
        Object model = record == null ? null : model(record);
        // isInstance is false for null, so a missing uid, an unreadable record and a record of
        // another class all give null.
        return type.isInstance(model) ? type.cast(model) : null;
    }

    /**
     * The first record of that type with that name, or null.
     */
    @Nullable
    public static <T> T getVersionByName(String name, Class<T> type) {
        // iterate parses every record of the type before the scan starts, and records without a
        // name never match.
        for (T model : iterate(type)) {
            if (model instanceof VersionedModel && name.equals(((VersionedModel) model).name)) {
                return model;
            }
        }
        return null;
    }

    /**
     * The class of the record with that uid, or null.
     */
    @Nullable
    public static Class<?> typeFor(long id) {
        Record record = records.get(id);
        JavaType type = record == null ? null : types.get(record.type);
        // Answers from the type table alone, without parsing the record.
        return type == null ? null : type.getRawClass();
    }

    @Nullable
    public static Stop getStopById(long id) {
        return getVersionById(id, Stop.class);
    }

    @Nullable
    public static Tour getTour(long id) {
        return getVersionById(id, Tour.class);
    }

    public static List<Long> getTourIds() {
        List<Long> ids = new ArrayList<>();
        for (Tour tour : iterate(Tour.class)) {
            ids.add(tour.uid);
        }
        return ids;
    }

    /**
     * The tours that list the stop.
     */
    public static List<Tour> toursFromStopId(long stopId) {
        List<Tour> tours = new ArrayList<>();
        for (Tour tour : iterate(Tour.class)) {
            // stops holds stop uids, so this checks membership in each tour's list; a tour that
            // lists the stop twice is still added once.
            if (tour.stops.contains(stopId)) {
                tours.add(tour);
            }
        }
        return tours;
    }

    public static List<Stop> lookupStopsByCode(String code) {
        List<Stop> stops = new ArrayList<>();
        for (Stop stop : iterate(Stop.class)) {
            // code.equals, so stops with no code never match; several stops can share a code, and
            // all of them are returned.
            if (code.equals(stop.code)) {
                stops.add(stop);
            }
        }
        return stops;
    }

    /**
     * Uids of the stops and ads whose text (the "fts0" table that AMSearchDb builds: uid, text)
     * holds every word of filter, each word also as the start of a longer one: "gar" finds
     * "Garden". Only letters and digits are searched for.
     */
    public static List<Long> lazyTextQuery(String filter, SQLiteDatabase fts) {
        StringBuilder query = new StringBuilder();
        // Words are lower-cased, then split on any run of characters that are neither letters nor
        // digits: "Rose-Garden, 2!" gives rose* garden* 2*. An empty first piece, left by leading
        // punctuation, is skipped.
        for (String word : filter.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                query.append(query.length() > 0 ? " " : "").append(word).append('*');
            }
        }
        List<Long> uids = new ArrayList<>();
        // With no word left, e.g. a filter of only spaces, the table is not queried and the list
        // is empty.
        if (query.length() == 0) {
            return uids;
        }
        // The query is bound as a parameter, so the filter text reaches MATCH as a value. DISTINCT
        // returns each uid once, even when several rows for it match.
        try (Cursor cursor = fts.rawQuery("SELECT DISTINCT uid FROM fts0 WHERE text MATCH ?", new String[]{query.toString()})) {
            while (cursor.moveToNext()) {
                uids.add(cursor.getLong(0));
            }
        }
        return uids;
    }

    /**
     * The file record with that uid, or null.
     */
    @Nullable
    public static FileVersion get_file(long id) {
        return getVersionById(id, FileVersion.class);
    }

    /**
     * The file record with that pack path, or null.
     */
    @Nullable
    public static FileVersion get_file(String name) {
        return getVersionByName(name, FileVersion.class);
    }

    /**
     * Where the file is kept, whether it is there yet or still to be downloaded; null when the pack
     * has no such file.
     */
    @Nullable
    public static File getFile(String name) {
        return file(get_file(name));
    }

    @Nullable
    public static File getFile(long id) {
        return file(get_file(id));
    }

    @Nullable
    private static File file(@Nullable FileVersion file) {
        return file == null ? null : Platform.getFile(file.get_path());
    }

    /**
     * The language of the content: the one the user chose ("ActiveLanguage"), when the pack has it;
     * else the device's, the configured default or the pack's first (Platform.findPreferredLanguage);
     * with no pack, the device's.
     */
    public static String get_language() {
        Pack pack = Pack.activePack();
        String language = pack == null ? null : Platform.findPreferredLanguage(pack.availableLanguages());
        return language != null ? language : Platform.getDeviceLanguage();
    }

    /**
     * The device record named by this device's id, else the one named "default", else a device with
     * no tags.
     */
    public static Device get_active_device() {
        // An exact device-id match returns at once. When no record matches the id, the last record
        // named "default" becomes the fallback.
        String id = Platform.getDeviceID();
        Device fallback = null;
        for (Device device : iterate(Device.class)) {
            if (id.equals(device.name)) {
                return device;
            }
            if ("default".equals(device.name)) {
                fallback = device;
            }
        }
        // A new Device with no tags when neither exists; it is not added to the records.
        return fallback != null ? fallback : new Device();
    }

    private static SharedPreferences preferences(String name) {
        // The file name is Datastore's class name plus the given suffix, so values and tag states
        // live in two separate private files.
        return Autour.getAndroidApplication().getSharedPreferences(Datastore.class.getName() + "." + name, Context.MODE_PRIVATE);
    }

    /**
     * null when not set.
     */
    @Nullable
    public static String get_value(String key) {
        return preferences("values").getString(key, null);
    }

    public static void put_value(String key, String value) {
        preferences("values").edit().putString(key, value).apply();
    }

    /**
     * DISABLED when not set.
     */
    public static TagState get_tag_state(String tag) {
        // valueOf accepts a stored name only if it matches a TagState constant, so renaming a
        // constant affects states saved under the old name.
        return TagState.valueOf(preferences("tag_states").getString(tag, TagState.DISABLED.name()));
    }

    public static void set_tag_state(String tag, TagState state) {
        // apply writes to disk in the background, but the new state is visible to get_tag_state at
        // once through the shared preferences object.
        preferences("tag_states").edit().putString(tag, state.name()).apply();
    }
}
