/*
 * Builds one row of the share dialog. Its icon comes from the theme's header section or, when the
 * theme has no image, from the StopHeaderView.SharingType whose providerName matches. A tap either
 * starts CameraActivity for the TAKE_PHOTO name or looks the provider up in ShareCentre and passes
 * it the post. It then always calls listener.onShare, even when no provider was found.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.CameraActivity;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareCentre;

/**
 * One service of the share dialog. Tapping it shares the post there ("TAKE_PHOTO" opens the
 * camera, which shares the photo taken) and tells the listener.
 */
public class ShareButton extends LinearLayout {

	private static final String TAKE_PHOTO = "TAKE_PHOTO";

	public interface ShareButtonEventListener {
		void onShare();
	}

	/**
	 * @param themableId the theme entry of the icon; without a theme image the service's own icon
	 *                   is shown
	 * @param tintColor the colour the icon is tinted with, 0 for its own colours
	 */
	public ShareButton(final Activity activity, String themableId, int tintColor, String title, final String providerName,
					   final IShareProvider.Post post, final ShareButtonEventListener listener, StopHeaderView stopHeaderView) {
		super(activity);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.map_menu_item_height));
		inflate(activity, R.layout.share_button, this);

		ImageView icon = (ImageView) findViewById(R.id.share_button_icon);
		Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("header", themableId);
		if (themable.image.get() != null) {
			icon.setImageResource(themable.image.get());
		} else {
			for (StopHeaderView.SharingType type : StopHeaderView.SharingType.values()) {
				// There is no break, so if several types share a name the last one's icon is set;
				// with no match the icon stays as the layout gives it.
				if (type.providerName.equals(providerName)) {
					icon.setImageResource(type.iconResId);
				}
			}
		}
		// With 0 no filter is set at all, and the icon keeps its own colours.
		if (tintColor != 0) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		((TextView) findViewById(R.id.share_button_title)).setText(title);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TAKE_PHOTO.equals(providerName)) {
					CameraActivity.start(activity);
				} else {
					// A name that ShareCentre does not know gives null, and nothing is shared.
					IShareProvider provider = ShareCentre.getProvider(activity, providerName);
					if (provider != null) {
						provider.share(post);
					}
				}
				// Called whether or not a provider existed, so the listener must be non-null.
				listener.onShare();
			}
		});
	}
}
