/*
 * Answers whether the purchase unlocking all tours is held, by looking up that product id through
 * InAppProduct.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.util.InAppProduct;

/**
 * The app's in-app products beyond single tours.
 */
public class AMInAppProduct {
	/**
	 * The product that unlocks every tour.
	 */
	public static String unlockAllProductID = "unlock_all_tours";

	/**
	 * True only when the unlock-all product was queried and is bought.
	 */
	public static boolean hasUnlockAll() {
		InAppProduct product = InAppProduct.fromID(unlockAllProductID);
		// A product that fromID cannot supply counts as not bought.
		return product != null && product.isPurchased();
	}
}
