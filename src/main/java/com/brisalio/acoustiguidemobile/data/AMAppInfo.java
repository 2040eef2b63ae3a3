/*
 * Maps the app-info record of the Datastore. register() ties the stored type name to this class so
 * that Datastore.iterate can read such records, and get() hands back whatever record the iteration
 * yields first. The per-language texts are read as ByLanguage entries through the inherited
 * localized-model base.
 */
package com.brisalio.acoustiguidemobile.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.autour.db.Datastore;

import javax.annotation.Nullable;

/**
 * What the app tells about itself, stored as "am_app_info": its name, icon and web address, and
 * per language the texts that describe it.
 */
public class AMAppInfo extends AMVersionedModel<AMAppInfo.ByLanguage> {
	@JsonProperty
	public String application;
	/**
	 * The icon, a file uid.
	 */
	@JsonProperty("application_icon")
	public Long applicationIcon;
	@JsonProperty("application_url")
	public String applicationURL;

	public AMAppInfo() {
		super(ByLanguage.class);
	}

	public static void register() {
		Datastore.registerTypeNameOverride("am_app_info", new TypeReference<AMAppInfo>() {});
	}

	/**
	 * The first stored record, or null.
	 */
	@Nullable
	public static AMAppInfo get() {
		// The return sits inside the loop, so only the first record is read; with no records the
		// body never runs and null follows.
		for (AMAppInfo info : Datastore.iterate(new TypeReference<AMAppInfo>() {})) {
			return info;
		}
		return null;
	}

	public static class ByLanguage {
		public String title;
		public String description;
	}
}
