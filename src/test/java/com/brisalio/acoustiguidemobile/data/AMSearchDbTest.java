/*
 * Builds a small pack of stops and one advert in English and Spanish. It runs full-text queries
 * against the index that AMSearchDb.ensureStopAndAdFts0 returns, comparing matched uids as sets so
 * that order does not matter. The index is requested again before every query. After the active
 * language changes, the index must hold that language's texts.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableSet;
import com.brisalio.autour.db.Datastore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AMSearchDbTest {

	@Test
	public void findsStopsAndAdsByTheirTextsInTheCurrentLanguage() throws Exception {
		// The override is registered before loading, so am_advert records are read as AMAdModel
		// and their titles can be found.
		Datastore.registerTypeNameOverride("am_advert", new TypeReference<AMAdModel>() {});
		TestRecords.load(
				"{\"type\": \"pack\", \"uid\": 1, \"change_id\": \"1\", \"languages\": [\"en\", \"es\"]}",
				"{\"type\": \"stop\", \"uid\": 101, \"code\": \"7\", \"i18n\": {\"en\": {\"title\": \"The rose garden\"}, \"es\": {\"title\": \"La rosaleda\"}}}",
				"{\"type\": \"stop\", \"uid\": 102, \"i18n\": {\"en\": {\"title\": \"Harbour\", \"sections\": [{\"description\": \"Boats by the gardens\"}]}}}",
				"{\"type\": \"stop\", \"uid\": 103, \"i18n\": {\"en\": {\"title\": \"Museum\"}}}",
				"{\"type\": \"am_advert\", \"uid\": 600, \"i18n\": {\"en\": {\"title\": \"Garden café\"}}}");
		Context context = RuntimeEnvironment.getApplication();

		// "gard" works as a prefix. It matches the English title of 101, a section description of
		// 102 and the advert's title, but not "Museum" (103).
		assertEquals(ImmutableSet.of(101L, 102L, 600L),
				ImmutableSet.copyOf(Datastore.lazyTextQuery("gard", AMSearchDb.ensureStopAndAdFts0(context))));
		// "7" matches stop 101 by its code, not by any title.
		assertEquals(ImmutableSet.of(101L), ImmutableSet.copyOf(Datastore.lazyTextQuery("7", AMSearchDb.ensureStopAndAdFts0(context))));

		// Choosing another language indexes that language's texts instead.
		context.getSharedPreferences("com.brisalio.autour", Context.MODE_PRIVATE).edit().putString("ActiveLanguage", "es").commit();
		assertEquals(ImmutableSet.of(101L), ImmutableSet.copyOf(Datastore.lazyTextQuery("rosal", AMSearchDb.ensureStopAndAdFts0(context))));
		// With Spanish active, English words are no longer found; 102 and 600 have no Spanish text
		// at all.
		assertEquals(ImmutableSet.of(), ImmutableSet.copyOf(Datastore.lazyTextQuery("garden", AMSearchDb.ensureStopAndAdFts0(context))));
	}
}
