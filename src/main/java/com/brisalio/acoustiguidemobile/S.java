/*
 * Gives the app's code its translated labels: each static accessor looks up the string resource of
 * the same name through the Android application object from Autour.getAndroidApplication(). The
 * text therefore comes from the resources of the configuration in force at the moment of the call.
 * Nothing is cached, so a label read after a language change is in the new language, while a label
 * a caller stored earlier keeps the old text. The class holds no state and needs nothing beyond
 * that application object being available.
 */
package com.brisalio.acoustiguidemobile;

import com.brisalio.autour.Autour;

/**
 * The app's labels, one accessor per string resource of the same name, read in the current locale.
 */
public final class S {
	/**
	 * Private and empty, so the class is never instantiated; it only holds static accessors.
	 */
	private S() {
	}

	/**
	 * Every accessor has this shape: a fresh getString lookup on each call, so a caller that needs
	 * the text often may keep the result, at the cost of missing a later locale change.
	 */
	public static String APPLICATION_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.APPLICATION_TITLE);
	}

	/**
	 * The kilometres and metres texts of the auto-trigger popup are separate resources; choosing
	 * between them is up to the caller, as nothing here converts or compares distances.
	 */
	public static String AUTOTRIGGER_POPUP_KILOMETERS() {
		return Autour.getAndroidApplication().getString(R.string.AUTOTRIGGER_POPUP_KILOMETERS);
	}

	public static String AUTOTRIGGER_POPUP_METERS() {
		return Autour.getAndroidApplication().getString(R.string.AUTOTRIGGER_POPUP_METERS);
	}

	public static String DIALOG_BLUETOOTH_MESSAGE() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_MESSAGE);
	}

	public static String DIALOG_BLUETOOTH_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_TITLE);
	}

	public static String FOOT() {
		return Autour.getAndroidApplication().getString(R.string.FOOT);
	}

	public static String GROUP_GUIDE_DIALOG_MESSAGE_FROM_GUIDE() {
		return Autour.getAndroidApplication().getString(R.string.GROUP_GUIDE_DIALOG_MESSAGE_FROM_GUIDE);
	}

	public static String KILOMETER() {
		return Autour.getAndroidApplication().getString(R.string.KILOMETER);
	}

	public static String LABEL_ALL() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ALL);
	}

	public static String LABEL_CLOSE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_CLOSE);
	}

	public static String LABEL_ENABLE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ENABLE);
	}

	public static String LABEL_FILTER_NEAR_ME() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_NEAR_ME);
	}

	public static String LABEL_FILTER_SHOW_ALL() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_SHOW_ALL);
	}

	public static String LABEL_FULLSCREEN() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_FULLSCREEN);
	}

	public static String LABEL_KEYCODE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_KEYCODE);
	}

	public static String LABEL_LAUNCH_CAMERA() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_LAUNCH_CAMERA);
	}

	public static String LABEL_MENU() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_MENU);
	}

	public static String LABEL_MORE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_MORE);
	}

	public static String LABEL_NEAR() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_NEAR);
	}

	public static String LABEL_NO() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_NO);
	}

	public static String LABEL_PHOTO_POINT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_PHOTO_POINT);
	}

	public static String LABEL_SORT() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SORT);
	}

	public static String LABEL_SORT_BY_DISTANCE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_DISTANCE);
	}

	public static String LABEL_SORT_BY_STOP() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_STOP);
	}

	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE);
	}

	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED);
	}

	/**
	 * Returned exactly as stored: getString with only an id inserts no arguments, so any
	 * placeholders in this label stay in the text until the caller formats it.
	 */
	public static String LABEL_X_OF_Y() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_X_OF_Y);
	}

	public static String LABEL_ZOOM() {
		return Autour.getAndroidApplication().getString(R.string.LABEL_ZOOM);
	}

	public static String MAP_LABEL_SELECT_MAP() {
		return Autour.getAndroidApplication().getString(R.string.MAP_LABEL_SELECT_MAP);
	}

	/**
	 * METER, KILOMETER, MILE and FOOT are plain labels; no unit conversion happens in this class.
	 */
	public static String METER() {
		return Autour.getAndroidApplication().getString(R.string.METER);
	}

	public static String MILE() {
		return Autour.getAndroidApplication().getString(R.string.MILE);
	}

	public static String RENTAL_RESET_DIALOG() {
		return Autour.getAndroidApplication().getString(R.string.RENTAL_RESET_DIALOG);
	}

	public static String RENTAL_RESET_DIALOG_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.RENTAL_RESET_DIALOG_TITLE);
	}

	public static String SEARCH_LOADING_RESULTS() {
		return Autour.getAndroidApplication().getString(R.string.SEARCH_LOADING_RESULTS);
	}

	public static String SEARCH_SORRY_NO_RESULTS_TITLE() {
		return Autour.getAndroidApplication().getString(R.string.SEARCH_SORRY_NO_RESULTS_TITLE);
	}

	public static String SHARING_DEFAULT_TEXT() {
		return Autour.getAndroidApplication().getString(R.string.SHARING_DEFAULT_TEXT);
	}
}
