/*
 * Keeps photos as files in one folder under the app's files directory, reached through the lazily
 * made singleton currentScrapbook(). savePhoto writes the bytes under a millisecond-stamped name.
 * getPhotos lists the folder sorted by path, so the stamps decide the order. lastSavedPhoto takes
 * the end of that list.
 */
package com.brisalio.acoustiguidemobile.data;

import com.brisalio.autour.Autour;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The user's photo scrapbook: the photos taken with the camera or saved by pages, kept in the
 * app's files under scrapbook/, named by the time they were saved.
 */
public class AMScrapbook {
	private static AMScrapbook current;

	private final File folder;

	private AMScrapbook(File folder) {
		this.folder = folder;
	}

	public static AMScrapbook currentScrapbook() {
		if (current == null) {
			current = new AMScrapbook(new File(Autour.getAndroidApplication().getFilesDir(), "scrapbook"));
		}
		return current;
	}

	/**
	 * Saves a JPEG photo and returns its file.
	 */
	public File savePhoto(byte[] jpeg) throws IOException {
		// Run on every save because the folder may not exist yet; when it already exists the call
		// changes nothing.
		folder.mkdirs();
		long time = System.currentTimeMillis();
		File file = new File(folder, "photo_" + time + ".jpg");
		// Two saves in the same millisecond would share a name, so the stamp is raised until a
		// name is free: if photo_1000.jpg exists, photo_1001.jpg is tried next.
		while (file.exists()) {
			file = new File(folder, "photo_" + (++time) + ".jpg");
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg);
		}
		return file;
	}

	/**
	 * The photos, oldest first.
	 */
	public List<File> getPhotos() {
		File[] files = folder.listFiles();
		// listFiles gives null when the folder is missing, as before the first save, and that
		// becomes an empty list.
		if (files == null) {
			return new ArrayList<>();
		}
		List<File> photos = new ArrayList<>(Arrays.asList(files));
		Collections.sort(photos);
		return photos;
	}

	@Nullable
	public File lastSavedPhoto() {
		List<File> photos = getPhotos();
		// The sorted list ends with the highest stamp, which is the newest save.
		return photos.isEmpty() ? null : photos.get(photos.size() - 1);
	}

	/**
	 * The scrapbook is kept on the device only, so it has no web address to share.
	 */
	@Nullable
	public String getShareUrl() {
		return null;
	}
}
