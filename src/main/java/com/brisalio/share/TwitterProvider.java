/*
 * Opens Twitter's tweet intent page in whatever handles the view intent, with the post text as the
 * only parameter, encoded by Uri.Builder.
 */
package com.brisalio.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares through Twitter's web share page (no SDK), so the app's key and secret are not needed.
 */
public class TwitterProvider implements IShareProvider {

	private static final String NAME = "Twitter";

	private final Activity activity;

	public TwitterProvider(Activity activity, String key, String secret) {
		this.activity = activity;
	}

	/**
	 * The post text already ends with the post link.
	 */
	@Override
	public void share(Post post) {
		Uri page = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
				.appendQueryParameter("text", post.getPostText(NAME))
				.build();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
	}
}
