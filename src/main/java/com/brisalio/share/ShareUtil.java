/*
 * Builds the system share chooser intent, turning a file uri into a FileProvider content uri,
 * obtained through the application instance, so the receiving app can open it.
 */
package com.brisalio.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.brisalio.autour.AutourApplication;

import java.io.File;

import javax.annotation.Nullable;

public final class ShareUtil {

	/**
	 * The app's FileProvider (manifest), through which shared files are handed to other apps.
	 */
	private static String fileProviderAuthority(Context context) {
		// Must match the provider authority declared in the manifest, or getUriForFile throws.
		return context.getPackageName() + ".fileprovider";
	}

	/**
	 * The system share sheet for a text and an optional image. A file uri becomes a content uri
	 * of the app's FileProvider, which the receiving app may read.
	 */
	public static Intent intentSend(String text, @Nullable Uri image) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (image != null) {
			if ("file".equals(image.getScheme())) {
				Context context = AutourApplication.getInstance();
				image = FileProvider.getUriForFile(context, fileProviderAuthority(context), new File(image.getPath()));
			}
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, image);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return Intent.createChooser(intent, null);
	}
}
