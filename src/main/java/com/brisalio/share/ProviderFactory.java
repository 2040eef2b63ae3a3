/*
 * Maps a service name to a provider built as a lambda over the activity; names other than Email
 * and MORE give null.
 */
package com.brisalio.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import javax.annotation.Nullable;

/**
 * Makes the share provider for a service name. The default knows "Email" (the mail app) and
 * "MORE" (the system share sheet); apps override it for the services they have keys for.
 */
public class ProviderFactory {

	@Nullable
	public IShareProvider createProviderFromName(final Activity activity, final String name) {
		if ("Email".equals(name)) {
			// ACTION_SENDTO with a bare mailto: leaves only mail apps to answer.
			return post -> activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
					.putExtra(Intent.EXTRA_SUBJECT, post.getPostTitle(name))
					.putExtra(Intent.EXTRA_TEXT, post.getPostText(name)));
		}
		if ("MORE".equals(name)) {
			// The image is passed only when the post allows it for this name.
			return post -> activity.startActivity(ShareUtil.intentSend(post.getPostText(name),
					post.isPostImageAllowed(name) ? post.getPostImage(name) : null));
		}
		return null;
	}
}
