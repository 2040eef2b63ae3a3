/*
 * Stores favourites in their own SharedPreferences file, one long per stop-uid key, where the
 * value is an insertion counter used only for ordering. toggleFavorite adds or removes a key.
 * getFavorites sorts the entries by counter and resolves each uid through the Datastore.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The user's favourite stops, kept in preferences as stop uid to its place in the order of adding.
 */
public class Favorites {

	private static SharedPreferences prefs() {
		return Autour.getAndroidApplication().getSharedPreferences(Favorites.class.getCanonicalName(), Context.MODE_PRIVATE);
	}

	public static boolean isFavorite(Stop stop) {
		return prefs().contains(String.valueOf(stop.uid));
	}

	/**
	 * Adds the stop, or removes it when it is already a favourite.
	 */
	public static void toggleFavorite(Stop stop) {
		String key = String.valueOf(stop.uid);
		if (isFavorite(stop)) {
			prefs().edit().remove(key).apply();
		} else {
			long last = 0;
			// The next place is one past the highest stored: places 1, 2 and 5 give 6, and an
			// empty file gives 1. Removals leave gaps, which the sort does not mind.
			for (Object place : prefs().getAll().values()) {
				last = Math.max(last, (Long) place);
			}
			prefs().edit().putLong(key, last + 1).apply();
		}
	}

	public static void clearFavorites() {
		// commit writes synchronously, unlike the apply used by the toggle.
		prefs().edit().clear().commit();
	}

	/**
	 * The favourite stops still in the Datastore, in the order they were added.
	 */
	public static List<Stop> getFavorites() {
		List<Map.Entry<String, ?>> entries = new ArrayList<>(prefs().getAll().entrySet());
		// Ascending counters put the earliest added stop first.
		Collections.sort(entries, (a, b) -> Long.compare((Long) a.getValue(), (Long) b.getValue()));
		List<Stop> result = new ArrayList<>();
		for (Map.Entry<String, ?> entry : entries) {
			// Uids whose stop no longer exists are skipped here, but their entries stay stored.
			Stop stop = Datastore.getStopById(Long.parseLong(entry.getKey()));
			if (stop != null) {
				result.add(stop);
			}
		}
		return result;
	}
}
