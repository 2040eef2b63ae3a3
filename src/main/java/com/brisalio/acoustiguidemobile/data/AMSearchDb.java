/*
 * Builds and reuses a SQLite FTS4 index of stops and ads in the app's private search.db.
 * ensureStopAndAdFts0 is the entry point. It opens the database once per path, compares a key made
 * of the language and the active pack's change id with the key of the last build, and on a
 * mismatch rebuilds the whole table through build() and add(). The static database and key are
 * only touched under that method's lock.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Stop;

import java.util.ArrayList;
import java.util.List;

/**
 * The full-text index that tour search runs on: FTS table "fts0" (uid, text) with one row per stop
 * and per ad, holding its texts in the current language; the row's docid is the uid as well.
 */
public class AMSearchDb {
	private static final String NAME = "search.db";

	private static SQLiteDatabase db;
	/**
	 * The language and pack change the index was built for; null until it is built.
	 */
	private static String indexedFor;

	/**
	 * The index database of the context, built when it is first asked for and again when the
	 * language or the installed pack changes.
	 */
	public static synchronized SQLiteDatabase ensureStopAndAdFts0(Context context) {
		// A context whose database path differs reopens the database and forgets the build key,
		// which forces a rebuild below.
		if (db == null || !db.getPath().equals(context.getDatabasePath(NAME).getPath())) {
			db = context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
			indexedFor = null;
		}
		Pack pack = Pack.activePack();
		// For example language en with change id 42 gives "en/42", and with no active pack "en/",
		// so installing or changing a pack changes the key.
		String content = Datastore.get_language() + "/" + (pack == null ? "" : pack.getChangeID());
		if (!content.equals(indexedFor)) {
			build();
			indexedFor = content;
		}
		return db;
	}

	private static void build() {
		db.beginTransaction();
		try {
			// The table is dropped and created anew rather than updated, so rows of removed stops
			// cannot remain; inside the transaction a failure rolls back to the previous index.
			db.execSQL("DROP TABLE IF EXISTS fts0");
			db.execSQL("CREATE VIRTUAL TABLE fts0 USING fts4(uid, text)");
			SQLiteStatement insert = db.compileStatement("INSERT INTO fts0 (docid, uid, text) VALUES (?, ?, ?)");
			for (Stop stop : Datastore.iterate(new TypeReference<Stop>() {})) {
				Stop.StopByLanguage text = stop.byLanguage();
				// Stops without text in the current language are left out of the index.
				if (text != null) {
					List<String> parts = new ArrayList<>();
					parts.add(stop.code);
					parts.add(text.title);
					parts.add(text.subtitle);
					parts.add(text.description);
					for (Stop.StopSectionByLanguage section : text.sections) {
						parts.add(section.title);
						parts.add(section.subtitle);
						parts.add(section.description);
					}
					add(insert, stop.uid, parts);
				}
			}
			for (AMAdModel ad : Datastore.iterate(new TypeReference<AMAdModel>() {})) {
				AMAdModel.ByLanguage text = ad.byLanguage();
				if (text != null) {
					List<String> parts = new ArrayList<>();
					parts.add(text.title);
					parts.add(text.subtitle);
					add(insert, ad.uid, parts);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static void add(SQLiteStatement insert, long uid, List<String> parts) {
		insert.bindLong(1, uid);
		insert.bindLong(2, uid);
		// Null texts are skipped and the rest joined with single spaces: code "12", title
		// "Harbour" and a null subtitle give "12 Harbour".
		insert.bindString(3, Joiner.on(' ').skipNulls().join(parts));
		insert.executeInsert();
	}
}
