/*
 * Static cache of asset typefaces, keyed by the asset path that a string resource holds.
 */
package com.brisalio.component;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces of font files shipped in the app's assets, each loaded once.
 */
public class AssetTypeface {
	private static final Map<String, Typeface> typefaces = new HashMap<>();

	/**
	 * The typeface of the asset whose path the string resource holds (e.g. "fonts/x.otf").
	 */
	public static synchronized Typeface getTypeface(Context context, int pathStringResId) {
		String path = context.getString(pathStringResId);
		Typeface typeface = typefaces.get(path);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), path);
			typefaces.put(path, typeface);
		}
		return typeface;
	}
}
