/*
 * Checks Preferences.create, which turns an interface into an object backed by SharedPreferences.
 * Setters and getters pair up by property name, a trailing String argument acts as the key, and a
 * getter's first argument is its default. A get with no arguments returns the file itself. The
 * file is named after the interface's canonical name, which the second test relies on to clear it
 * directly.
 */
package com.brisalio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * The pairs differ only by prefix (set/is and set/get); each method takes the value or default
     * first and the key string last.
     */
    interface VisitPref {
        void setVisited(boolean visited, String key);
        boolean isVisited(boolean defaultVisited, String key);
        void setLastStop(long stopId, String key);
        long getLastStop(long defaultStopId, String key);
    }

    /**
     * With no key argument the property name alone identifies the value, and an unset boolean
     * reads as false.
     */
    interface SeenPref {
        boolean hasSeenItem();
        void setHasSeenItem(boolean value);
    }

    interface KeyValuePref {
        void set(String value, String key);
        String get(String defaultValue, String key);
        /**
         * This get has no arguments, so it returns the underlying SharedPreferences instead of a
         * stored value.
         */
        SharedPreferences get();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settersAndGettersShareOneKeyPerArgument() {
        VisitPref pref = Preferences.create(VisitPref.class, context);
        pref.setVisited(true, "12_en");
        // Long values take a key as well: "7" and "8" are separate entries, so the unset "8"
        // yields the default -1.
        pref.setLastStop(42L, "7");
        assertTrue(pref.isVisited(false, "12_en"));
        // The same property under the key "12_fr" was never written, so the default false comes
        // back.
        assertFalse(pref.isVisited(false, "12_fr"));
        assertEquals(42L, pref.getLastStop(-1L, "7"));
        assertEquals(-1L, pref.getLastStop(-1L, "8"));

        SeenPref seen = Preferences.create(SeenPref.class, context);
        assertFalse(seen.hasSeenItem());
        seen.setHasSeenItem(true);
        assertTrue(seen.hasSeenItem());
    }

    @Test
    public void clearingTheFileOfTheCanonicalNameForgetsTheValues() {
        VisitPref pref = Preferences.create(VisitPref.class, context);
        pref.setVisited(true, "12_en");
        // Clearing the file named after VisitPref's canonical name removes the value the proxy
        // wrote, which shows that file is where the proxy stores it.
        context.getSharedPreferences(VisitPref.class.getCanonicalName(), Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(pref.isVisited(false, "12_en"));
    }

    @Test
    public void plainGetAndSetUseTheKeyAloneAndTheFileItself() {
        KeyValuePref pref = Preferences.create(KeyValuePref.class, context);
        pref.set("dark", "theme");
        assertEquals("dark", pref.get("", "theme"));
        assertEquals("dark", pref.get().getString("theme", null));
        // apply writes to disk later but updates the in-memory map at once, so the read on the
        // next line already sees the cleared value.
        pref.get().edit().clear().apply();
        assertEquals("", pref.get("", "theme"));
    }
}
