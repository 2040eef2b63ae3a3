/*
 * Gives each Robolectric job test a fresh simulated device. Before each test, the app's
 * once-per-process statics are rebuilt on the new Application. After it, config overrides are
 * undone and user data is cleared. Static helpers then shape the device (rental settings file,
 * edited pack records and files, permissions, camera) and drive or inspect the UI: taps, started
 * intents, the bottom sheet, and views found by their text. editRecords loads the pack before it
 * edits records.json, so record edits must come before the code under test reads the pack.
 */
package com.brisalio.acoustiguidemobile.jobs.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Platform;
import com.brisalio.util.Preferences;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device each job test starts from: a new process, the shipped pack installed and, where a test
 * needs it, changed as a content update would change it, config values overridden (AMConfig), or
 * the device's own settings file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsBase {
	private static final List<String> overridden = new ArrayList<>();

	/**
	 * Robolectric keeps the app's classes (and their statics) from test to test, while each test
	 * has a new Application with its own files and preferences. These statics are made once per
	 * process on a device: they are made again for this test's Application, as a new process would.
	 */
	@Before
	public void newProcess() throws Exception {
		Context app = app();
		set(com.brisalio.db.ExternalConfig.class, "instance", null);
		// The last test's background wayfinding listens on that test's Application, gone with it.
		set(com.brisalio.acoustiguidemobile.controller.AMBackgroundWayfindingManager.class, "instance", null);
		set(com.brisalio.autour.AutourApp.class, "isRestarted", false);
		// Each pair is a class name and a static field holding a preference store. The field gets
		// a new store of its own declared type, built on this test's Application by
		// Preferences.create.
		for (String[] at : new String[][] {
				{"com.brisalio.acoustiguidemobile.activity.HomeActivity", "autoplay"},
				{"com.brisalio.acoustiguidemobile.activity.RentalActivity", "rentalSplash"},
				{"com.brisalio.acoustiguidemobile.data.TourData", "pref"},
				{"com.brisalio.acoustiguidemobile.data.TourData", "autoTriggerStatePref"}}) {
			Field field = Class.forName(at[0]).getDeclaredField(at[1]);
			field.setAccessible(true);
			// Passing null as the target works only because these fields are static; an instance
			// field would make set throw.
			field.set(null, Preferences.create(field.getType(), app));
		}
		com.brisalio.util.InAppProduct.cleanup();
	}

	@After
	public void cleanUp() throws Exception {
		// Every key overridden in the test is set back to null, so the next test sees AMConfig's
		// own values. A key overridden twice is listed twice and simply reset twice.
		for (String key : overridden) {
			AMConfig.overrideProperty(key, null);
		}
		// The list is static, so without clearing it, keys would be reset again after every later
		// test.
		overridden.clear();
		set(com.brisalio.db.ExternalConfig.class, "instance", null);
		// The statics above keep this test's stores: left as a new device has them.
		com.brisalio.autour.AutourApp.clearUserData(RuntimeEnvironment.getApplication());
		// Clears the splash-shown flag, so the next test starts as a device that has not yet shown
		// the rental splash.
		com.brisalio.acoustiguidemobile.activity.RentalActivity.resetRentalSplash();
	}

	/**
	 * Writes a static field by reflection, private ones included. null or false puts it back to
	 * the value a new process starts with.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * The key is recorded before the override, so cleanUp resets it even when the override call
	 * throws.
	 */
	static void override(String key, Object value) {
		overridden.add(key);
		AMConfig.overrideProperty(key, value);
	}

	/** This device is a rental device of the sample pack (its own settings file names it). */
	static void rentalDevice() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		// getExternalFilesDir returns null when no external storage is available; the internal
		// files dir is used then.
		File dir = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
		// Subclasses call this from their own @Before, which JUnit runs after newProcess has
		// cleared ExternalConfig's instance, so the next config read finds this file.
		try (OutputStream out = new FileOutputStream(new File(dir, "external_config.json"))) {
			out.write("{\"device_name\": \"android-rental-01\"}".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Installs the shipped pack as the first start does, then changes its records. */
	public static void editRecords(Consumer<ArrayNode> edit) throws IOException {
		// Loading first installs the pack, so records.json exists at Platform.getFile's path. The
		// edited array is then written back over it in place.
		Datastore.load(RuntimeEnvironment.getApplication());
		File records = Platform.getFile("records.json");
		// The file's top level must be a JSON array; anything else fails this cast with
		// ClassCastException.
		ArrayNode all = (ArrayNode) Model.objectmapper.readTree(records);
		edit.accept(all);
		Model.objectmapper.writeValue(records, all);
	}

	/**
	 * Linear search on the uid field. A record without uid reads as 0 through path().asLong(). A
	 * miss throws AssertionError instead of returning null, so the test fails where the record was
	 * asked for.
	 */
	public static ObjectNode record(ArrayNode all, long uid) {
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).path("uid").asLong() == uid) return (ObjectNode) all.get(i);
		}
		throw new AssertionError("no record " + uid);
	}

	/** Removes the record with that uid or name. */
	static void remove(ArrayNode all, Object uidOrName) {
		// Walks backwards so that removing index i does not shift entries still to be checked, and
		// every match is removed. A Long can only equal a uid and a String only a name:
		// remove(all, 1080L) drops uid 1080, while an int 1080 boxes to Integer and matches
		// nothing.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (uidOrName.equals(all.get(i).path("uid").asLong()) || uidOrName.equals(all.get(i).path("name").asText())) all.remove(i);
		}
	}

	/** Writes a file of the pack (' stands for "), adding its file record when the pack has none. */
	static void putFile(final String name, String text, final long uid) throws IOException {
		editRecords(all -> {
			for (int i = 0; i < all.size(); i++) {
				// The return leaves only the lambda, not putFile, so the file is still written
				// below. A record is added only when no file record has this name.
				if (name.equals(all.get(i).path("name").asText()) && "file".equals(all.get(i).path("type").asText())) return;
			}
			all.addObject().put("type", "file").put("uid", uid).put("name", name);
		});
		// Every ' becomes ", which lets JSON sit inside Java strings but also turns any real
		// apostrophe in the text into a quote.
		try (OutputStream out = Platform.openFileOutput(name)) {
			out.write(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void grant(String... permissions) {
		// Granted on the Application's shadow, so activities started afterwards see them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** The device has a camera. */
	static void camera() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
	}

	static Intent next(Activity activity) {
		// Each call pops one intent from the shadow's queue; null means none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The activity started next, which must be of that type. */
	static Intent started(Activity activity, Class<?> type) {
		Intent intent = next(activity);
		// Consumes the next started intent, so a following call checks the one after it.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) throw new AssertionError(type + " not started but " + intent);
		return intent;
	}

	static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static void tap(View view, int id) {
		view.findViewById(id).performClick();
	}

	/** The activity started for a result, the plain list of started ones emptied. */
	static ShadowActivity.IntentForResult forResult(Activity activity) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Drains the plain started list, so later next() or started() calls see only activities
		// started after this point.
		while (next(activity) != null) {
		}
		return started;
	}

	/** The bottom sheet dialog on the activity. */
	static View sheet(FragmentActivity activity) {
		// Idling first lets a dialog shown through a fragment transaction attach before the tag
		// lookup. With no such fragment, getView is called on null and fails.
		idle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog")).getView();
	}

	static void idle() {
		// Runs the tasks on the main looper that are due now; delayed ones stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view showing exactly this text, the first found. */
	static View text(Activity activity, String text) {
		return text(activity.getWindow().getDecorView(), text);
	}

	static View text(View root, String text) {
		View found = find(root, text);
		if (found == null) throw new AssertionError("no view shows " + text);
		return found;
	}

	private static View find(View view, String text) {
		// Depth-first in child order, so the first match in layout order wins. A TextView matches
		// on its exact text.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		// String.valueOf turns a missing description into "null", so searching for the text "null"
		// matches any view without a description.
		if (text.equals(String.valueOf(view.getContentDescription()))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The row of the home menu list (menu.json) that shows this label. */
	static View menuRow(Activity home, String label) {
		ViewGroup list = home.findViewById(com.brisalio.acoustiguidemobile.R.id.menu_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only direct children of menu_list are compared. The returned view is the whole row
			// that contains the label, not the label's own view.
			if (find(list.getChildAt(i), label) != null) return list.getChildAt(i);
		}
		throw new AssertionError("no menu row " + label);
	}
}
