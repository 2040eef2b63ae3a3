/*
 * Replaces the app's records with a pack built by the test. load writes the given record strings
 * as one JSON array into records.json, turning every ' into a double quote, then has the Datastore
 * load them. stop builds a stop record, and language sets the active language preference. Because
 * every ' is replaced, record text cannot hold an apostrophe.
 */
package com.brisalio.acoustiguidemobile.jobs.tours;

import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Platform;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A pack of the test's own records (JSON written with ' for "), installed as the app's records file in
 * place of the sample pack.
 */
final class Records {
	static final String PACK = "{'type': 'pack', 'uid': 1, 'name': 'production', 'languages': ['en', 'es']}";

	private Records() {
	}

	static void load(String... records) throws Exception {
		try (OutputStream out = Platform.openFileOutput("records.json")) {
			out.write(("[" + String.join(",", records).replace('\'', '"') + "]").getBytes(StandardCharsets.UTF_8));
		}
		Datastore.load(RuntimeEnvironment.getApplication());
	}

	/** A stop with an English title (and a Spanish one), plus the given fields (", ..."). */
	static String stop(long uid, String title, String fields) {
		return "{'type': 'stop', 'uid': " + uid + ", 'location': '', 'i18n': {'en': {'title': '" + title + "', 'sections': []}, "
				+ "'es': {'title': '" + title + "', 'sections': []}}" + fields + "}";
	}

	static void language(String language) {
		// commit writes synchronously, so the language is stored before the next screen reads it.
		Platform.getSharedPreferences().edit().putString("ActiveLanguage", language).commit();
	}
}
