/*
 * A beacon record: uuid, major and minor identify the beacon, and refs lists the uids it triggers.
 * allBeacons reads every beacon record from the Datastore, and getRefs turns refs into records.
 */
package com.brisalio.autour.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

/**
 * An iBeacon placed at the records (stops) it triggers.
 */
public class AutourBeacon extends VersionedModel {
    public String uuid;
    public int major;
    public int minor;
    /**
     * Uids of the records the beacon triggers.
     */
    public List<Long> refs = new ArrayList<>();

    public static Iterable<AutourBeacon> allBeacons() {
        return Datastore.iterate(new TypeReference<AutourBeacon>() {});
    }

    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * The records of refs that are in the Datastore.
     */
    public Iterable<? extends VersionedModel> getRefs() {
        // A new list on each call. Refs with no record, or whose record does not read, are
        // skipped, so the result can be shorter than refs.
        List<VersionedModel> models = new ArrayList<>();
        for (long ref : refs) {
            VersionedModel model = Datastore.getVersionById(ref, VersionedModel.class);
            if (model != null) {
                models.add(model);
            }
        }
        return models;
    }
}
