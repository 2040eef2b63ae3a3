/*
 * Acts as a visitor on Robolectric screens. It finds a view by its shown text or content
 * description, clicks the nearest ancestor that has a click listener and, through Host.follow,
 * returns the activity that click led to. Reading helpers turn a tour tab's scroller rows into
 * titles or views, with directional marks stripped so text compares plainly. Other helpers grant
 * permissions on the shadow application, feed the camera a fake photo, unwrap a share chooser and
 * override AMConfig properties.
 */
package com.brisalio.acoustiguidemobile.jobs.tours;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A visitor on the screen in front: opens tours from the home carousel, taps what shows a text and
 * reads the stops a tour tab lists.
 */
final class Visit {
	private Visit() {
	}

	/** Starts the app and opens the tour whose card has this title. */
	static Activity tour(String title) {
		return tap(Host.start(), title);
	}

	/** Taps the shown view that says the text (its text or description, or a child's) and follows where it leads. */
	static Activity tap(Activity screen, String text) {
		press(screen, text);
		return Host.follow(screen);
	}

	/** Taps without following: what the tap started stays to be seen. */
	static void press(Activity screen, String text) {
		press(screen.getWindow().getDecorView(), text);
	}

	/** Taps what says the text in this window (a dialog's, say). */
	static void press(View window, String text) {
		View view = find(window, text);
		if (view == null) throw new AssertionError("nothing shows " + text);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		view.performClick();
	}

	/**
	 * Searches depth-first in child order and skips views that are not shown, so a title also
	 * present on a hidden card is not picked. The first view whose content description or TextView
	 * text matches is returned.
	 */
	static View find(View view, String text) {
		if (!view.isShown()) return null;
		if (text.contentEquals(String.valueOf(view.getContentDescription()))
				|| view instanceof TextView && text.equals(plain(((TextView) view).getText()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static String plain(CharSequence text) {
		// Removes left-to-right and right-to-left marks and trims the result; null becomes the
		// empty string.
		return text == null ? "" : text.toString().replaceAll("[\\u200e\\u200f]", "").trim();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View within, int id) {
		return plain(((TextView) within.findViewById(id)).getText());
	}

	/** The titles a tour tab (a stop list or grid) shows, in order. */
	static List<String> rows(Activity tour, int tabId) {
		List<String> titles = new ArrayList<>();
		for (View row : entries(tour, tabId)) titles.add(plain(((TextView) row.findViewById(R.id.stop_item_title)).getText()));
		return titles;
	}

	static List<View> entries(Activity tour, int tabId) {
		// Each tab holds a stop_scroller, whose first child contains one row view per stop, in
		// display order.
		ViewGroup rows = (ViewGroup) ((ViewGroup) tour.findViewById(tabId).findViewById(R.id.stop_scroller)).getChildAt(0);
		List<View> entries = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) entries.add(rows.getChildAt(i));
		return entries;
	}

	/** The user allows what the app asks for. */
	static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** On the camera screen the visitor allows the camera and takes a photo. */
	static void takePhoto(Activity camera) {
		// The last permission request is answered as granted, after the shadow also grants the
		// camera. The camera app's intent must then have been started for a result, and a white 90
		// by 90 bitmap comes back under the data extra.
		ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
		grant(Manifest.permission.CAMERA);
		camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) throw new AssertionError("no camera app asked but " + capture.intent);
		Bitmap taken = Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
		taken.eraseColor(Color.WHITE);
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", taken));
	}

	/** The text of what the screen shared last, through the share chooser. */
	static String shared(Activity screen) {
		// The share is started wrapped in a chooser. The real intent is its EXTRA_INTENT, and the
		// shared text is that intent's EXTRA_TEXT.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * VisitorToolsJobsTest's leave() calls this with null for every key its tests set.
	 */
	static void config(String key, Object value) {
		AMConfig.overrideProperty(key, value);
	}
}
