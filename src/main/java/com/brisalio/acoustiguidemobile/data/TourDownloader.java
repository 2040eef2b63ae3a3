/*
 * Builds and caches DownloadSets for tour content and serves AutourIAP as both its data source and
 * its delegate. A tour's set gathers the FileVersions listed by its bundles in one language; a
 * tag's set does the same for every tour whose product_id tag equals the tag. Sets are cached in
 * downloadSets under keys like "tour/<uid>/<language>" and "tag/<tag>/<language>", so repeated
 * calls share one set. prime() creates the AutourIAP on its first call and queries prices on every
 * call.
 */
package com.brisalio.acoustiguidemobile.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.autour.AutourIAP;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.TagParser;
import com.brisalio.util.TristanLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Owns the downloads of tour content: a tour's files that the app does not ship are listed by
 * "bundle" records (one per tour and language) and fetched from the content host. Tag purchases
 * (Parcels) run through the AutourIAP this creates; the content of a tag is the bundles of the
 * tours whose product_id tag names it.
 */
public class TourDownloader implements AutourIAP.DataSource, AutourIAP.Delegate {

    /**
     * Record type "bundle": the files of a tour in one language.
     */
    public static class Bundle extends VersionedModel {
        public long tour_id;
        public String language;
        public List<Long> files = new ArrayList<>();
    }

    static {
        // Done in a static initializer, so bundle records become readable once this class is
        // loaded.
        Datastore.registerTypeNameOverride("bundle", new TypeReference<Bundle>() {});
    }

    private static final TagParser tagParser = new TagParser();

    /**
     * One set per tour (or tag) and language, so every screen follows the same download.
     */
    private final Map<String, DownloadSet> downloadSets = new HashMap<>();
    @Nullable
    private AutourIAP iap;

    public static List<Bundle> bundlesForTour(Tour tour, String language) {
        List<Bundle> bundles = new ArrayList<>();
        for (Bundle bundle : Datastore.iterate(new TypeReference<Bundle>() {})) {
            // Every bundle record is scanned on each call; an empty result means the tour has
            // nothing to fetch in that language.
            if (bundle.tour_id == tour.uid && language.equals(bundle.language)) {
                bundles.add(bundle);
            }
        }
        return bundles;
    }

    /**
     * Sets up the tag purchases at start: creates the AutourIAP once and queries its prices.
     */
    public void prime() {
        if (iap == null) {
            // Created once; later calls only query prices again.
            iap = new AutourIAP(this);
            iap.registerDelegate(this);
        }
        iap.queryPrices();
    }

    /**
     * null when the tour has nothing to download in that language.
     */
    @Nullable
    public DownloadSet getDownloadSet(long tourUid, String language) {
        Tour tour = Datastore.getTour(tourUid);
        return tour == null ? null : downloadSet("tour/" + tourUid + "/" + language, bundlesForTour(tour, language));
    }

    @Override
    public DownloadSet getDownloadSetForIAPTag(String tag) {
        String language = Datastore.get_language();
        List<Bundle> bundles = new ArrayList<>();
        for (Tour tour : Datastore.iterate(new TypeReference<Tour>() {})) {
            if (tag.equals(tagParser.valueForTag(tour.tags, "product_id", ""))) {
                bundles.addAll(bundlesForTour(tour, language));
            }
        }
        String key = "tag/" + tag + "/" + language;
        synchronized (this) {
            // A set that failed is not handed back, so that AutourIAP's retry fetches again.
            DownloadSet failed = downloadSets.get(key);
            if (failed != null && failed.getDownloadState() == DownloadSet.Status.FAILURE) {
                downloadSets.remove(key);
            }
        }
        // With no bundles for the tag, downloadSet gives null and a fresh empty set is returned
        // instead, so this data source never hands back null; that empty set is not cached.
        DownloadSet set = downloadSet(key, bundles);
        return set != null ? set : new DownloadSet(new ArrayList<FileVersion>());
    }

    @Nullable
    private synchronized DownloadSet downloadSet(String key, List<Bundle> bundles) {
        // Checked before the cache lookup, so an empty set is never stored.
        if (bundles.isEmpty()) {
            return null;
        }
        DownloadSet set = downloadSets.get(key);
        if (set == null) {
            List<FileVersion> files = new ArrayList<>();
            for (Bundle bundle : bundles) {
                for (long id : bundle.files) {
                    FileVersion file = Datastore.get_file(id);
                    // A file listed by several bundles is added once, and ids the Datastore does
                    // not know are left out.
                    if (file != null && !files.contains(file)) {
                        files.add(file);
                    }
                }
            }
            set = new DownloadSet(files);
            // Cached whatever its later state; only the tag path above drops failed sets.
            downloadSets.put(key, set);
        }
        return set;
    }

    /**
     * Completion and errors are only logged, and the progress and status callbacks below do
     * nothing.
     */
    @Override
    public void onDownloadComplete(String tag) {
        TristanLogger.log("Downloaded the content of " + tag);
    }

    @Override
    public void onDownloadError(String tag, Exception e) {
        TristanLogger.warn(e, "Download of " + tag);
    }

    @Override
    public void onDownloadProgress(String tag, int progress_percent) {
    }

    @Override
    public void onIAPStatusUpdate() {
    }
}
