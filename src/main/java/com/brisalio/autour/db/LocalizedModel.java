/*
 * Keeps one entry of type L per language code and picks the current language's entry through
 * Util.byLanguage. hasLanguage lets callers skip records that have no text for that language.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Util;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * A record whose texts are kept per language code in i18n.
 */
public abstract class LocalizedModel<L> extends VersionedModel {
    public Map<String, L> i18n;

    /**
     * The entry of the content language (Datastore.get_language()), or null.
     */
    @Nullable
    public L byLanguage() {
        return Util.byLanguage(i18n);
    }

    public boolean hasLanguage() {
        return byLanguage() != null;
    }
}
