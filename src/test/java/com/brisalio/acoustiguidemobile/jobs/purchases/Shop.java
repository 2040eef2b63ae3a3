/*
 * Shared helpers for the purchase and web-page job tests. newProcess resets the app's static state
 * by reflection before each test. cleanUp runs after it: it stops the content server, clears a
 * config override, empties the billing store, drops in-app products and user data, and resets the
 * tour downloader. Between the two, tests build store products and signed purchases, edit the
 * records pack, start the home screen, tap its cards, launch activities and wait on the main
 * looper. Both reset paths end in newTourDownloader, so the downloader never carries sets or a
 * purchase object from an earlier test.
 */
package com.brisalio.acoustiguidemobile.jobs.purchases;

import com.brisalio.acoustiguidemobile.jobs.home.JobsBase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.host.Host;
import com.brisalio.util.InAppProduct;
import com.brisalio.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device and the outside world of the purchase and web-page jobs: a new process for each test,
 * the content server stand-in taken down after it, the Play store stand-in's answers (set only here, by the test's own
 * call), and the sample pack changed the way a content update would change it.
 */
final class Shop {
	/**
	 * Only static helpers: the class is never instantiated.
	 */
	private Shop() {}


	/**
	 * Robolectric keeps the app's statics between tests, while each test has a new Application: the
	 * per-process state is made again for it, as a new process would.
	 */
	static void newProcess() throws Exception {
		// Every test's Application is passed into the new Preferences objects below, so no static
		// keeps one made with an earlier test's Application.
		Application app = RuntimeEnvironment.getApplication();
		set(com.brisalio.db.ExternalConfig.class, "instance", null);
		set(com.brisalio.autour.AutourApp.class, "isRestarted", false);
		// Each pair is a class name and one of its static fields. The field gets a fresh
		// Preferences object of its declared type. getDeclaredField throws if a name no longer
		// exists, which fails the setup before any test runs.
		for (String[] at : new String[][] {
				{"com.brisalio.acoustiguidemobile.activity.HomeActivity", "autoplay"},
				{"com.brisalio.acoustiguidemobile.activity.RentalActivity", "rentalSplash"},
				{"com.brisalio.acoustiguidemobile.data.TourData", "pref"},
				{"com.brisalio.acoustiguidemobile.data.TourData", "autoTriggerStatePref"}}) {
			Field field = Class.forName(at[0]).getDeclaredField(at[1]);
			field.setAccessible(true);
			field.set(null, Preferences.create(field.getType(), app));
		}
		InAppProduct.cleanup();
		newTourDownloader();
	}

	/** AutourApp's TourDownloader is made once per process: its sets and purchases are a new process's. */
	private static void newTourDownloader() throws Exception {
		// getTourDownloader returns the process-wide instance. Its private downloadSets map is
		// cleared in place rather than replaced, and its iap field is set to null.
		Object downloader = com.brisalio.autour.AutourApp.getTourDownloader();
		Field sets = downloader.getClass().getDeclaredField("downloadSets");
		sets.setAccessible(true);
		((java.util.Map<?, ?>) sets.get(downloader)).clear();
		Field iap = downloader.getClass().getDeclaredField("iap");
		iap.setAccessible(true);
		iap.set(downloader, null);
	}

	/**
	 * Order matters only at the end: user data is cleared before newTourDownloader empties the
	 * downloader's sets, the same way newProcess ends.
	 */
	static void cleanUp() throws Exception {
		Host.stopContentServer();
		AMConfig.overrideProperty(AMConfig.UNLOCK_ALL_TOURS_ONLY, null);
		// Both lists are empty, so a later test sees no products or purchases until it calls
		// setStore itself.
		BillingClient.setStore(Collections.<SkuDetails>emptyList(), Collections.<Purchase>emptyList());
		InAppProduct.cleanup();
		com.brisalio.autour.AutourApp.clearUserData(RuntimeEnvironment.getApplication());
		newTourDownloader();
	}

	/**
	 * Sets a static field, private or not. A null value on a primitive field would throw
	 * IllegalArgumentException.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The disk of the device has room (Robolectric's StatFs reports none by default). */
	static void freeDisk() {
		// All three counts, total, free and available blocks, are registered as 100000 for the
		// files directory.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
	}

	static SkuDetails product(String id, String price) {
		// id and price are pasted into the JSON as they are, so they must hold no quote or
		// backslash. The id doubles as the title and the description is empty; for example,
		// product("tour_harbour", "€2.99") gives productId and title tour_harbour.
		return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"" + price + "\",\"title\":\"" + id + "\",\"description\":\"\"}");
	}

	/**
	 * A purchase of the product as a store signs it, with the test's own key: the app does not
	 * have that key (its setting is empty), so the purchase must not verify.
	 */
	static Purchase signedPurchase(String id) throws Exception {
		// The purchase token is token- plus the id, for example token-tour_harbour, so each
		// product's purchase has its own token.
		String json = "{\"orderId\":\"GPA.0001\",\"packageName\":\"com.brisalio.acoustiguidemobile\",\"productId\":\"" + id
				+ "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"token-" + id + "\"}";
		// A new 2048-bit RSA pair is made on every call and its public key is dropped, so nothing
		// outside this method can check the signature.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(generator.generateKeyPair().getPrivate());
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		// The signature covers exactly the UTF-8 bytes of this JSON string, the same string
		// Purchase receives, and is passed as Base64.
		return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
	}

	/** The harbour tour (the one to download) is sold as the tag tour_harbour. */
	static void harbourSoldAsATag(String parcelTags) throws IOException {
		// Record 300's tags are rewritten to carry product_id=tour_harbour. A parcel record, uid
		// 291, is appended whose Play product id and product tag are that same tag; parcelTags
		// becomes its tags field as given.
		JobsBase.editRecords(all -> {
			JobsBase.record(all, 300).put("tags", "color=F4511E, ordinal=3, product_id=tour_harbour");
			all.addObject().put("type", "parcel").put("uid", 291).put("name", "harbour")
					.put("google_play_product_id", "tour_harbour").put("product_tag", "tour_harbour").put("tags", parcelTags);
		});
	}

	static HomeActivity start() {
		// The cast throws ClassCastException if Host.start opens anything other than a
		// HomeActivity.
		return (HomeActivity) Host.start();
	}

	/** Taps the home card at this index and returns the intent it started (for a result or not). */
	static Intent tapCard(HomeActivity home, int index) {
		// getNextStartedActivity consumes the intent it returns, so a second call gives the
		// following one, or null.
		home.getSpinnerItemView(home.findViewById(R.id.spinner), index).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		return next;
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		// setup drives the activity through create, start, post-create, resume and visible, so its
		// views are ready on return.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Lets the main looper and the app's threads work until the condition holds (10 s at most). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, and each round idles the main looper and
		// then sleeps 10 ms so background threads can run. Past the deadline the loop just ends
		// without failing, so callers must assert the condition themselves. The final idle runs
		// work posted during the last check.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
	 * has it. The same holds for the row version.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
