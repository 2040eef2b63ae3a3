/*
 * Stores the pack name, change id and language list. Getters expose the last two. The active pack
 * is the first Pack record the Datastore yields.
 */
package com.brisalio.autour.db;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The installed content snapshot: its name ("production" for the published one), change id and
 * the language codes it holds.
 */
public class Pack extends VersionedModel {
    public String change_id;
    public List<String> languages = new ArrayList<>();

    @Nullable
    public static Pack activePack() {
        // Gives null when no Pack record exists. If several exist, the one returned follows the
        // Datastore's iteration order. The anonymous TypeReference subclass carries the Pack type
        // into iterate.
        return Iterables.getFirst(Datastore.iterate(new TypeReference<Pack>() {}), null);
    }

    public String getChangeID() {
        return change_id;
    }

    public List<String> availableLanguages() {
        return languages;
    }
}
