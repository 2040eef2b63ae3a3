/*
 * Toggles three stops into favorites and one of them back out. It then checks membership, the
 * order getFavorites returns and that clearFavorites empties the list.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Test
	public void aToggleAddsOrRemovesTheStopAndTheListKeepsTheOrderOfAdding() throws Exception {
		TestRecords.load(
				"{\"type\": \"stop\", \"uid\": 101}",
				"{\"type\": \"stop\", \"uid\": 102}",
				"{\"type\": \"stop\", \"uid\": 103}");
		Stop first = Datastore.getStopById(101), second = Datastore.getStopById(102), third = Datastore.getStopById(103);

		Favorites.toggleFavorite(third);
		Favorites.toggleFavorite(first);
		Favorites.toggleFavorite(second);
		// A second toggle removes first. The adds were third, first, second, so the list left is
		// third then second, in the order they were added.
		Favorites.toggleFavorite(first);

		assertFalse(Favorites.isFavorite(first));
		assertTrue(Favorites.isFavorite(second));
		assertEquals(Arrays.asList(third, second), Favorites.getFavorites());

		Favorites.clearFavorites();
		assertEquals(Collections.emptyList(), Favorites.getFavorites());
	}
}
