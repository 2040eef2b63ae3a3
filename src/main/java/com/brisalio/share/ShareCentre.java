/*
 * Static access point for share providers: getProvider delegates to the current factory, and
 * setProviderFactory replaces it for every later call.
 */
package com.brisalio.share;

import android.app.Activity;

import javax.annotation.Nullable;

public final class ShareCentre {

	private static ProviderFactory providerFactory = new ProviderFactory();

	public static void setProviderFactory(ProviderFactory factory) {
		providerFactory = factory;
	}

	/**
	 * Null when no provider knows the service.
	 */
	@Nullable
	public static IShareProvider getProvider(Activity activity, String name) {
		return providerFactory.createProviderFromName(activity, name);
	}
}
