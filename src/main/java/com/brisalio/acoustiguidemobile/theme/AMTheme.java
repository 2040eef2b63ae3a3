/*
 * Caches one Theme built from the datastore's theme file and keys the cache on which file it was
 * and its modification time. getCurrentTheme rebuilds only when the file appears, disappears, is a
 * different file or has changed. The method is synchronized because the three static fields form
 * one cache entry and must change together.
 */
package com.brisalio.acoustiguidemobile.theme;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.TristanLogger;

import org.json.JSONObject;

import java.io.File;

/**
 * The app's theme, read from the pack's assets/json/theme.json (see Theme for its format) and read
 * again when that file changes, for example after a pack update. Without the file the theme is
 * empty and the views keep their layouts' look.
 */
public class AMTheme {
    private static final String THEME_FILE = "assets/json/theme.json";

    private static Theme currentTheme;
    private static File currentFile;
    private static long currentModified;

    public static synchronized Theme getCurrentTheme() {
        File file = Datastore.getFile(THEME_FILE);
        boolean exists = file != null && file.exists();
        // Rebuilds when no theme exists yet; when the file exists but differs from the cached file
        // or its time; or when it is gone but a file was cached. Example: cached time 1000,
        // current time 2000, so the theme is rebuilt.
        if (currentTheme == null || !(exists ? file.equals(currentFile) && file.lastModified() == currentModified : currentFile == null)) {
            JSONObject json = new JSONObject();
            if (exists) {
                try {
                    // A read or parse failure is logged and leaves json empty, so the theme
                    // becomes empty rather than the call failing.
                    json = new JSONObject(Files.asCharSource(file, Charsets.UTF_8).read());
                } catch (Exception e) {
                    TristanLogger.error(e, "AMTheme: could not read " + THEME_FILE);
                }
            }
            currentTheme = new Theme(Autour.getAndroidApplication(), json);
            currentFile = exists ? file : null;
            // Zero stands for no file; the check above tests currentFile == null in that case
            // instead.
            currentModified = exists ? file.lastModified() : 0;
        }
        return currentTheme;
    }
}
