/*
 * Answers a request by reading a Datastore file whole into the response body, with the content
 * type chosen from its lower-cased extension. The first path segment only serves routing in
 * TristanWebServer and is cut off here. A missing file or a read error gives null, which the
 * server answers with 404.
 */
package com.brisalio.network;

import com.brisalio.autour.db.Datastore;
import com.brisalio.util.TristanLogger;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the Datastore's files by name: "/&lt;first segment&gt;/html/page.html" answers the file
 * named "html/page.html", so a page's relative links resolve beside it.
 */
public class FileRequestServerDelegate implements TristanWebServer.Delegate {

	private static final Map<String, String> MIME_TYPES = ImmutableMap.<String, String>builder()
			.put("html", "text/html; charset=utf-8")
			.put("htm", "text/html; charset=utf-8")
			.put("css", "text/css")
			.put("js", "application/javascript")
			.put("json", "application/json")
			.put("txt", "text/plain; charset=utf-8")
			.put("png", "image/png")
			.put("jpg", "image/jpeg")
			.put("jpeg", "image/jpeg")
			.put("gif", "image/gif")
			.put("svg", "image/svg+xml")
			.put("mp3", "audio/mpeg")
			.put("mp4", "video/mp4")
			.build();

	@Override
	public TristanWebServer.Response handle(TristanWebServer.Request request) {
		// E.g. "/files/html/page.html": the second slash is at 6, so the name is "html/page.html";
		// with no second slash indexOf gives -1 and the whole path is used.
		String name = request.path.substring(request.path.indexOf('/', 1) + 1);
		File file = Datastore.getFile(name);
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			String extension = Files.getFileExtension(name).toLowerCase(Locale.US);
			// Unknown or missing extensions fall back to application/octet-stream.
			String type = MIME_TYPES.containsKey(extension) ? MIME_TYPES.get(extension) : "application/octet-stream";
			return new TristanWebServer.Response(200, type, Files.toByteArray(file));
		} catch (IOException e) {
			TristanLogger.error(e, "FileRequestServerDelegate - could not read " + name);
			return null;
		}
	}
}
