/*
 * Contract between posts and share services: each Post method takes the provider's name, so one
 * post can give different content to each service.
 */
package com.brisalio.share;

import android.net.Uri;

/**
 * Shares a post on one service. The post answers per provider name ("Twitter", "Facebook",
 * "Email", "MORE"...).
 */
public interface IShareProvider {

	interface Post {
		String getPostTitle(String provider);

		Uri getPostLink(String provider);

		boolean isPostImageAllowed(String provider);

		Uri getPostImage(String provider);

		String getPostText(String provider);
	}

	void share(Post post);
}
