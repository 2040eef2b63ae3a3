/*
 * Reads options fixed at build time from string resources and turns them into typed values.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import com.brisalio.acoustiguidemobile.R;

import java.util.Locale;

/**
 * Choices made when the app is built, read from its resources.
 */
public class BuildConfigUtil {
	/**
	 * The store in-app products are bought from: Google Play Billing, or the payment web page.
	 */
	public enum InAppProductProvider {
		GOOGLE,
		WEB
	}

	/**
	 * The value of R.string.in_app_product_provider, "google" or "web".
	 */
	public static InAppProductProvider getInAppProductProvider(Context context) {
		// Upper-casing with Locale.US turns "web" into WEB whatever the device locale is; a value
		// matching no constant makes valueOf throw IllegalArgumentException.
		return InAppProductProvider.valueOf(context.getString(R.string.in_app_product_provider).toUpperCase(Locale.US));
	}
}
