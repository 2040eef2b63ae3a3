/*
 * Loads the shipped sample pack into Datastore before each test and queries it: records by uid and
 * type, stops by code, map and tour, tours by ordinal tag, text by language, installed and pending
 * files, the active device, persistent tag states and values, and full-text search. The device
 * test writes records.json and loads again to see the new records.
 */
package com.brisalio.autour.db;

import android.content.Context;

import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMSearchDb;
import com.brisalio.acoustiguidemobile.data.QuizModel;
import com.brisalio.util.Platform;
import com.fasterxml.jackson.core.type.TypeReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The content layer on the shipped sample pack, installed as at a first start.
 */
@RunWith(RobolectricTestRunner.class)
public class DatastoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installShippedPack() throws Exception {
        Datastore.load(context);
    }

    @Test
    public void recordsAreFoundByUidAndType() {
        assertEquals("Cathedral", Datastore.getStopById(101).byLanguage().title);
        assertSame(Stop.class, Datastore.typeFor(101));
        // Uid 101 is a Stop, so asking for it as a Tour gives null: the type must match.
        assertNull(Datastore.getVersionById(101, Tour.class));
        // A tour lists its stops as uids in order.
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L), Datastore.getTour(100).stops);
        // type names the app registers at start
        assertEquals(2, Datastore.getVersionById(250, QuizModel.class).questions.size());
        assertEquals(600, Datastore.iterate(new TypeReference<AMAdModel>() {}).get(0).uid);
    }

    @Test
    public void stopsAreFoundByCodeMapAndTour() {
        assertEquals(102, Datastore.lookupStopsByCode("2").get(0).uid);
        List<Long> onMap = new ArrayList<>();
        // Stop 401 belongs to the beacon tour 400 and is not on the "oldtown" map.
        for (Stop stop : LookupHandler.fetch_field("map", "oldtown", Stop.class)) {
            onMap.add(stop.uid);
        }
        assertTrue(onMap.contains(101L));
        assertFalse(onMap.contains(401L));
        // A tour's "stops" field is matched against a stop uid given as text.
        assertEquals(200, LookupHandler.fetch_field("stops", "201", Tour.class).get(0).uid);
        assertEquals(200, Datastore.toursFromStopId(201).get(0).uid);
    }

    @Test
    public void toursAreOrderedByTheirOrdinalTag() {
        List<Tour> tours = Datastore.iterate(new TypeReference<Tour>() {});
        // Reversing first keeps the test from passing just because iterate already returns the
        // tours in order.
        Collections.reverse(tours);
        Collections.sort(tours, new Datastore.TaggedOrdinalComparator());
        assertEquals(100, tours.get(0).uid);
        assertEquals(400, tours.get(3).uid);
    }

    @Test
    public void textFollowsTheChosenLanguageWhenThePackHasIt() {
        assertEquals("en", Datastore.get_language());
        Platform.getSharedPreferences().edit().putString("ActiveLanguage", "es").commit();
        // The saved choice is read on lookup, without reloading the pack.
        assertEquals("Catedral", Datastore.getStopById(101).byLanguage().title);
        Platform.getSharedPreferences().edit().putString("ActiveLanguage", "fr").commit();
        // A language the pack lacks falls back to "en".
        assertEquals("en", Datastore.get_language());
    }

    @Test
    public void filesAreInstalledAndThoseToDownloadListed() {
        assertTrue(Datastore.getFile("assets/json/config.json").exists());
        // A path resolves to a file record, and that record's uid finds the same file again.
        assertEquals(1050, Datastore.get_file("video/fountain.mp4").uid);
        assertTrue(Datastore.getFile(1050).exists());
        // the downloadable tour's audio: known, not there yet
        assertFalse(Datastore.getFile(1042).exists());
        // An unknown path gives null, not a File that does not exist.
        assertNull(Datastore.getFile("assets/json/missing.json"));
    }

    @Test
    public void activeDeviceIsTheOneNamedByTheDeviceIdElseDefault() throws Exception {
        // With no device record for this device, the default device is active and is not a rental.
        assertFalse(Datastore.get_active_device().is_rental());
        String records = "[{\"type\": \"device\", \"uid\": 1, \"name\": \"default\"},"
                + " {\"type\": \"device\", \"uid\": 2, \"name\": \"" + Platform.getDeviceID() + "\", \"tags\": \"rental\"}]";
        try (OutputStream out = Platform.openFileOutput("records.json")) {
            out.write(records.getBytes(StandardCharsets.UTF_8));
        }
        Datastore.load(context);
        assertTrue(Datastore.get_active_device().is_rental());
        try (OutputStream out = Platform.openFileOutput("records.json")) {
            out.write("[]".getBytes(StandardCharsets.UTF_8));
        }
        Datastore.load(context);
        assertNotNull(Datastore.get_active_device());
    }

    @Test
    public void tagStatesAndValuesPersist() {
        // A tag that was never set reads as DISABLED.
        assertEquals(Datastore.TagState.DISABLED, Datastore.get_tag_state("tour_gardens"));
        Datastore.set_tag_state("tour_gardens", Datastore.TagState.PURCHASED);
        assertEquals(Datastore.TagState.PURCHASED, Datastore.get_tag_state("tour_gardens"));
        assertNull(Datastore.get_value("iap_price_tour_gardens"));
        Datastore.put_value("iap_price_tour_gardens", "1,99 €");
        assertEquals("1,99 €", Datastore.get_value("iap_price_tour_gardens"));
    }

    @Test
    public void searchMatchesTheStartOfWordsAndIgnoresQuerySyntax() {
        // The leading quote is not taken as query syntax, and "cath" matches the start of
        // "Cathedral", while stop 201 is not found.
        List<Long> found = Datastore.lazyTextQuery("\"cath", AMSearchDb.ensureStopAndAdFts0(context));
        assertTrue(found.contains(101L));
        assertFalse(found.contains(201L));
        // Of the stops and ads, only ad 600 matches "café square".
        assertEquals(Collections.singletonList(600L), Datastore.lazyTextQuery("café square", AMSearchDb.ensureStopAndAdFts0(context)));
    }
}
