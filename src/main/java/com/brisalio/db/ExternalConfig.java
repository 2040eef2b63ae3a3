/*
 * Lazily loaded singleton of settings that Jackson reads from a JSON file. The first get loads it
 * from the app's external files folder or, when that is unavailable, the internal one. Unknown
 * JSON keys are ignored. A missing or unparsable file gives an empty instance whose device_name is
 * null. The result is cached even when empty, so a file added later is not read in the same
 * process.
 */
package com.brisalio.db;

import android.content.Context;

import com.brisalio.autour.Autour;
import com.brisalio.util.TristanLogger;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Settings a device is given from outside the app: the file external_config.json in the app's
 * external files folder (the app's files folder when there is none), e.g.
 * {"device_name": "android-rental-07"}. Read once; a missing or unreadable file gives no settings.
 */
public class ExternalConfig {
    public static final String FILE_NAME = "external_config.json";

    /**
     * Accessed only inside the synchronized get, so two threads never load the file twice.
     */
    private static ExternalConfig instance;

    /** Overrides the device id; a name starting with "android-rental" marks a rental device. */
    @Nullable
    public String device_name;

    public static synchronized ExternalConfig get() {
        if (instance == null) {
            instance = load(Autour.getAndroidApplication());
        }
        return instance;
    }

    private static ExternalConfig load(Context context) {
        File dir = context.getExternalFilesDir(null);
        File file = new File(dir != null ? dir : context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try {
                // Jackson fills the public field device_name by name through the implicit
                // no-argument constructor.
                return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(file, ExternalConfig.class);
            } catch (Exception e) {
                TristanLogger.warn(e, "Unreadable " + file);
            }
        }
        return new ExternalConfig();
    }
}
