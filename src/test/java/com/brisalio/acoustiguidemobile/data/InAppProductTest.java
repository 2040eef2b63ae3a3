/*
 * Loads a tour tagged with a product id and queries prices for that product and for unlock-all.
 * Everything is expected to come back unpaid. cleanup resets InAppProduct after the test.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.db.Datastore;
import com.brisalio.util.InAppProduct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InAppProductTest {

	@After
	public void cleanup() {
		InAppProduct.cleanup();
	}

	@Test
	public void aTourForSaleNeedsPurchaseWhileThePlayStoreAnswersUnpaid() throws Exception {
		TestRecords.load("{\"type\": \"tour\", \"uid\": 100, \"tags\": \"product_id=tour_a\"}");

		// The id list is wrapped in a new ArrayList, so the call gets a list it may change.
		InAppProduct.queryPrices(new ArrayList<>(Arrays.asList("tour_a", AMInAppProduct.unlockAllProductID)));

		assertFalse(InAppProduct.fromID("tour_a").isPurchased());
		assertNull(InAppProduct.fromID("tour_a").getPrice());
		assertFalse(AMInAppProduct.hasUnlockAll());
		// Neither the tour's own product nor unlock-all is bought, so the tour needs purchase.
		assertTrue(TourData.isTourNeedPurchase(Datastore.getTour(100)));
		// fromID returns null for an id that was never queried.
		assertNull(InAppProduct.fromID("never_asked"));
	}
}
