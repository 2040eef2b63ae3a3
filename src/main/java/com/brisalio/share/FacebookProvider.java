/*
 * Opens Facebook's sharer page in whatever handles the view intent, passing the post link as "u"
 * when there is one and the post text as "quote"; Uri.Builder encodes both values.
 */
package com.brisalio.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares the post link through Facebook's web share page (no SDK), so the app id is not needed.
 */
public class FacebookProvider implements IShareProvider {

	private static final String NAME = "Facebook";

	private final Activity activity;

	public FacebookProvider(Activity activity, String appId) {
		this.activity = activity;
	}

	@Override
	public void share(Post post) {
		Uri.Builder page = Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon();
		Uri link = post.getPostLink(NAME);
		// A post without a link is shared by its text alone.
		if (link != null) {
			page.appendQueryParameter("u", link.toString());
		}
		page.appendQueryParameter("quote", post.getPostText(NAME));
		activity.startActivity(new Intent(Intent.ACTION_VIEW, page.build()));
	}
}
