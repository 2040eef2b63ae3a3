/*
 * The app's own record, found by the configured application id; its tags switch features on. Each
 * flag parses the tags again with a new TagParser.
 */
package com.brisalio.autour.db;

import com.brisalio.util.Platform;
import com.brisalio.util.TagParser;

import javax.annotation.Nullable;

/**
 * The application's record (not android.app.Application). Tags: ads, scrapbook.
 */
public class Application extends VersionedModel {

    /**
     * The record whose uid is the configured application id, or null.
     */
    @Nullable
    public static Application getCurrent() {
        // Also null when that uid belongs to a record of another type.
        return Datastore.getVersionById(Platform.getApplicationID(), Application.class);
    }

    public boolean enableAds() {
        return new TagParser().boolValueForTag(tags, "ads");
    }

    public boolean enableScrapbook() {
        return new TagParser().boolValueForTag(tags, "scrapbook");
    }
}
