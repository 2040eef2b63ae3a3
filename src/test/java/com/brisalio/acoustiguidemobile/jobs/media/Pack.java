/*
 * Rewrites the app's records.json, or adds files, before the app starts so that its load sees the
 * changes. tags and file read the whole array, change it in place and write it back, while
 * sections goes through JobsBase.editRecords instead.
 */
package com.brisalio.acoustiguidemobile.jobs.media;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brisalio.acoustiguidemobile.jobs.home.JobsBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Platform;

import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The sample pack as installed on the device, changed before the app starts: a record's tags, a
 * stop's sections, or a file added with its record.
 */
final class Pack {
	private Pack() {
	}

	/**
	 * Sets the tags string on every record whose uid matches, replacing any old tags; if none
	 * matches, the file is still rewritten unchanged. A record with no uid reads as 0, so uid 0
	 * matches those records.
	 */
	static void tags(long uid, String tags) throws Exception {
		ArrayNode records = installed();
		for (JsonNode record : records) {
			if (record.path("uid").asLong() == uid) ((ObjectNode) record).put("tags", tags);
		}
		save(records);
	}

	/** Gives a stop these sections (JSON written with ' for "), in each of its languages. */
	static void sections(long uid, String sections) throws Exception {
		// Every ' becomes " first, so the text cannot hold a literal apostrophe; the same parsed
		// node is then set into every language.
		JsonNode value = Model.objectmapper.readTree(sections.replace('\'', '"'));
		JobsBase.editRecords(all -> {
			for (JsonNode language : JobsBase.record(all, uid).path("i18n")) ((ObjectNode) language).set("sections", value);
		});
	}

	static void file(long uid, String name, String content) throws Exception {
		ArrayNode records = installed();
		// The file record is saved before its content is written, and both use the given name.
		records.addObject().put("type", "file").put("uid", uid).put("name", name);
		save(records);
		try (OutputStream out = Platform.openFileOutput(name)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Loads the datastore before reading records.json, then returns the whole array for editing in
	 * place.
	 */
	private static ArrayNode installed() throws Exception {
		Datastore.load(RuntimeEnvironment.getApplication());
		return (ArrayNode) Model.objectmapper.readTree(Platform.getFile("records.json"));
	}

	private static void save(ArrayNode records) throws Exception {
		try (OutputStream out = Platform.openFileOutput("records.json")) {
			out.write(Model.objectmapper.writeValueAsBytes(records));
		}
	}
}
