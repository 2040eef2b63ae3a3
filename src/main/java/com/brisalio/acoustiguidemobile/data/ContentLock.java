/*
 * A lazily made singleton. isUnlocked records a start time per tour on its first check and
 * compares the time passed since then with the configured limit.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Tour;

/**
 * Locks a tour's content once its time is up: a tour stays open for
 * AMConfig.getContentLockExpirationMinutes() from the first time it is checked here (kept in
 * preferences by tour uid), and is locked after that. With 0 minutes no tour is ever locked.
 */
public class ContentLock {
	private static ContentLock instance;

	public static ContentLock get() {
		if (instance == null) {
			instance = new ContentLock();
		}
		return instance;
	}

	public boolean isUnlocked(Tour tour) {
		int minutes = AMConfig.getContentLockExpirationMinutes();
		if (minutes <= 0) {
			return true;
		}
		SharedPreferences prefs = Autour.getAndroidApplication().getSharedPreferences(ContentLock.class.getCanonicalName(), Context.MODE_PRIVATE);
		String key = String.valueOf(tour.uid);
		long now = System.currentTimeMillis();
		// Only the first check writes the stamp; later checks reuse it, so the window never starts
		// over.
		if (!prefs.contains(key)) {
			prefs.edit().putLong(key, now).apply();
		}
		// With 30 minutes, a tour first checked at t ms stays open until just before t + 1,800,000
		// ms; the long literal keeps the product in long arithmetic.
		return now - prefs.getLong(key, now) < minutes * 60000L;
	}
}
