/*
 * Each accessor fetches its string through the Android application on every call, so the text
 * follows the current locale. Calls need the application to be created, because
 * getAndroidApplication is null before that; the private constructor keeps the class from being
 * instantiated.
 */
package com.brisalio.autour;

/**
 * The app's labels, one accessor per string resource of the same name, read in the current locale.
 */
public final class S {
	private S() {
	}

	public static String CANCEL() {
		// Resource and accessor share a name, so a new label needs both a string resource and a
		// method here.
		return Autour.getAndroidApplication().getString(R.string.CANCEL);
	}

	public static String DOWNLOADING_DOTS() {
		return Autour.getAndroidApplication().getString(R.string.DOWNLOADING_DOTS);
	}

	public static String IAP_BUTTON_DOWNLOAD() {
		return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_DOWNLOAD);
	}

	public static String IAP_BUTTON_UNAVAILABLE() {
		return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_UNAVAILABLE);
	}

	public static String IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE() {
		return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE);
	}

	public static String IAP_DOWNLOAD_RETRY() {
		return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_RETRY);
	}

	public static String IAP_PRICE_FREE() {
		return Autour.getAndroidApplication().getString(R.string.IAP_PRICE_FREE);
	}

	public static String IAP_UNAVAILABLE() {
		return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE);
	}

	public static String NO() {
		return Autour.getAndroidApplication().getString(R.string.NO);
	}

	public static String OK() {
		return Autour.getAndroidApplication().getString(R.string.OK);
	}

	public static String YES() {
		return Autour.getAndroidApplication().getString(R.string.YES);
	}
}
