/*
 * Builds a dynamic proxy whose handler turns each call on the interface into a SharedPreferences
 * read or write. The handler checks Object methods first, then a method returning
 * SharedPreferences, then the set prefix, and reads every other call as a getter. Keys are built
 * from the method name with its prefix stripped and lowercased, followed by any extra arguments.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Backs an interface of getters and setters with the SharedPreferences file named by the
 * interface's canonical name.
 * <p>
 * A method named set&lt;Name&gt; stores its first argument; get&lt;Name&gt;, is&lt;Name&gt; and has&lt;Name&gt;
 * read it back (a setter's own Is/Has prefix is dropped too, so setHasSeenX pairs with hasSeenX).
 * A getter's first argument, if any, is the default. Further String arguments are appended to the
 * key ("Name_arg"); with no Name (get/set) the key is the argument alone. A getter returning
 * SharedPreferences with no argument returns the file itself. Values: boolean, int, long, float,
 * String.
 */
public final class Preferences {
    private Preferences() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> iface, Context context) {
        // One file per interface, shared by every proxy made for it.
        final SharedPreferences prefs = context.getSharedPreferences(iface.getCanonicalName(), Context.MODE_PRIVATE);
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Keeps equals, hashCode and toString on the proxy itself instead of reading
                // preferences.
                if (method.getDeclaringClass() == Object.class) {
                    return invokeObjectMethod(proxy, method, args);
                }
                // Proxy passes null for a method called without arguments.
                Object[] arguments = args == null ? new Object[0] : args;
                String name = method.getName();
                if (method.getReturnType() == SharedPreferences.class && arguments.length == 0) {
                    return prefs;
                }
                if (name.startsWith("set")) {
                    String property = stripPrefix(name, "set");
                    // Example: setHasSeenIntro gives HasSeenIntro, then hasSeenIntro, then
                    // SeenIntro, so the key is seenintro, the same key hasSeenIntro() builds. A
                    // bare set keeps an empty name, so the key is made of the extra arguments
                    // alone.
                    String key = key(property.isEmpty() ? property : strip(Character.toLowerCase(property.charAt(0)) + property.substring(1)), arguments);
                    // A setter needs at least one argument; the declared type of that argument
                    // picks the put method, and apply commits without waiting.
                    write(prefs.edit(), key, method.getParameterTypes()[0], arguments[0]).apply();
                    return null;
                }
                // A name without a prefix is used whole, so volume() reads the key volume;
                // getName(null, "id") reads the key name_id.
                String key = key(strip(name), arguments);
                Object defaultValue = arguments.length > 0 ? arguments[0] : null;
                return read(prefs, key, method.getReturnType(), defaultValue);
            }
        });
    }

    private static Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                // Equality is identity, matching the identity hash below.
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "Preferences proxy";
        }
    }

    /** Drops a leading get, is or has. */
    private static String strip(String name) {
        for (String prefix : new String[]{"get", "is", "has"}) {
            String stripped = stripPrefix(name, prefix);
            // A reference test, which works because stripPrefix returns name itself when it strips
            // nothing.
            if (stripped != name) {
                return stripped;
            }
        }
        return name;
    }

    /** Drops the prefix when a capital letter (or nothing) follows it; returns name itself otherwise. */
    private static String stripPrefix(String name, String prefix) {
        // A capital letter must follow, so issue and getaway are left whole.
        if (name.startsWith(prefix) && (name.length() == prefix.length() || Character.isUpperCase(name.charAt(prefix.length())))) {
            return name.substring(prefix.length());
        }
        return name;
    }

    private static String key(String property, Object[] arguments) {
        StringBuilder key = new StringBuilder(property.toLowerCase());
        // Arguments from the second on are appended as text; a null argument appends "null".
        for (int i = 1; i < arguments.length; i++) {
            if (key.length() > 0) {
                key.append('_');
            }
            key.append(arguments[i]);
        }
        return key.toString();
    }

    private static SharedPreferences.Editor write(SharedPreferences.Editor editor, String key, Class<?> type, Object value) {
        if (type == boolean.class || type == Boolean.class) {
            // The casts unbox, so a null or mismatched value throws; any type other than the four
            // listed is written as a String.
            return editor.putBoolean(key, (Boolean) value);
        } else if (type == int.class || type == Integer.class) {
            return editor.putInt(key, (Integer) value);
        } else if (type == long.class || type == Long.class) {
            return editor.putLong(key, (Long) value);
        } else if (type == float.class || type == Float.class) {
            return editor.putFloat(key, (Float) value);
        }
        return editor.putString(key, (String) value);
    }

    private static Object read(SharedPreferences prefs, String key, Class<?> type, Object defaultValue) {
        if (type == boolean.class || type == Boolean.class) {
            // A missing default reads as false, zero or null.
            return prefs.getBoolean(key, defaultValue != null && (Boolean) defaultValue);
        } else if (type == int.class || type == Integer.class) {
            return prefs.getInt(key, defaultValue != null ? (Integer) defaultValue : 0);
        } else if (type == long.class || type == Long.class) {
            return prefs.getLong(key, defaultValue != null ? (Long) defaultValue : 0L);
        } else if (type == float.class || type == Float.class) {
            return prefs.getFloat(key, defaultValue != null ? (Float) defaultValue : 0f);
        }
        return prefs.getString(key, (String) defaultValue);
    }
}
