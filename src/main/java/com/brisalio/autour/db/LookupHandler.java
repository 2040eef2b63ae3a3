/*
 * Matches records of one class against a text value. For each record it first looks for a key
 * function registered under "<class name>.<field>". If there is none, it reads the public field by
 * reflection. Keys must be registered before fetch_field runs, or the lookup falls back to a field
 * that may not exist.
 */
package com.brisalio.autour.db;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds records by the value of a field. A field is a public field of the record class, or a key
 * registered for the class (a value worked out from the record, e.g. the map a stop is on).
 */
public class LookupHandler {
    /**
     * A single static registry shared by all callers. It is keyed by the full class name, a dot
     * and the field name, so the same field name on two classes keeps two separate keys.
     */
    private static final Map<String, Function<Object, ?>> keys = new HashMap<>();

    @SuppressWarnings("unchecked")
    static <T> void register(Class<T> type, String field, Function<? super T, ?> key) {
        // The unchecked cast holds only because fetch_field looks the key up under the same class
        // name and passes only records of that class.
        keys.put(type.getName() + "." + field, (Function<Object, ?>) key);
    }

    /**
     * The records of that class whose field has the value, compared as text; a list field matches
     * when it holds the value. For example ("stops", "101", Tour.class) gives the tours that list
     * stop 101. A field the class has not got throws IllegalArgumentException.
     */
    public static <T extends VersionedModel> List<T> fetch_field(String field, String value, Class<T> type) {
        Function<Object, ?> key = keys.get(type.getName() + "." + field);
        List<T> result = new ArrayList<>();
        // A missing field is found only while reading a record. With no records of the type, the
        // result is an empty list and nothing is thrown.
        for (T model : Datastore.iterate(type)) {
            Object fieldValue;
            if (key != null) {
                fieldValue = key.apply(model);
            } else {
                try {
                    // getField sees public fields only, including inherited ones such as uid, name
                    // and tags.
                    fieldValue = type.getField(field).get(model);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(field, e);
                }
            }
            if (fieldValue instanceof Collection) {
                for (Object element : (Collection<?>) fieldValue) {
                    // Elements are compared by their text, so a Long 101 matches "101". The break
                    // adds a record once even when its list holds the value twice.
                    if (value.equals(String.valueOf(element))) {
                        result.add(model);
                        break;
                    }
                }
            } else if (fieldValue != null && value.equals(String.valueOf(fieldValue))) {
                result.add(model);
            }
        }
        return result;
    }
}
