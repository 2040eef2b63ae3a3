/*
 * Loads two tours and backdates the stored first check of one of them by 31 minutes. It compares
 * ContentLock's answer with no expiration setting and with a 30 minute one. The override is
 * cleared after the test.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentLockTest {

	@After
	public void clearOverride() {
		AMConfig.overrideProperty(AMConfig.CONTENT_LOCK_EXPIRATION_MINUTES, null);
	}

	@Test
	public void aTourLocksWhenItsMinutesAreUpAndNeverWithoutExpiration() throws Exception {
		TestRecords.load("{\"type\": \"tour\", \"uid\": 100}", "{\"type\": \"tour\", \"uid\": 200}");
		// The stored time is keyed by the tour uid as text, in the preference file named after
		// ContentLock's canonical class name.
		Tour tour = Datastore.getTour(100), other = Datastore.getTour(200);
		// The other tour was first checked 31 minutes ago.
		RuntimeEnvironment.getApplication().getSharedPreferences(ContentLock.class.getCanonicalName(), Context.MODE_PRIVATE)
				.edit().putLong("200", System.currentTimeMillis() - 31 * 60000L).commit();

		// With no expiration configured, even a tour first checked 31 minutes ago stays unlocked.
		assertTrue(ContentLock.get().isUnlocked(other));

		AMConfig.overrideProperty(AMConfig.CONTENT_LOCK_EXPIRATION_MINUTES, 30);
		// Tour 100 has no stored time, so it counts from now and is inside its 30 minutes; 200 is
		// at 31, one minute past.
		assertTrue(ContentLock.get().isUnlocked(tour));
		assertFalse(ContentLock.get().isUnlocked(other));
	}
}
