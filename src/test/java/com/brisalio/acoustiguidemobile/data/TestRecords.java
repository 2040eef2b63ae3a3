/*
 * Wraps the given JSON records in one array, writes it to records.json and reloads Datastore. Each
 * call therefore replaces whatever an earlier test loaded.
 */
package com.brisalio.acoustiguidemobile.data;

import org.robolectric.RuntimeEnvironment;

import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Platform;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Installs the given records as the app's records file and loads them, in place of the shipped pack.
 */
final class TestRecords {
	private TestRecords() {
	}

	static void load(String... records) throws Exception {
		try (OutputStream out = Platform.openFileOutput("records.json")) {
			// Records are joined with commas, so each must be one complete JSON value; two records
			// a and b become [a,b].
			out.write(("[" + String.join(",", records) + "]").getBytes(StandardCharsets.UTF_8));
		}
		Datastore.load(RuntimeEnvironment.getApplication());
	}
}
