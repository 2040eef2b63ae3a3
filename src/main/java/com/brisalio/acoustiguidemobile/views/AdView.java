/*
 * Inflates the ad layout into a horizontal row and fills it from the ad's text and image for the
 * current language. Taps go to the static onClick, which can also be called without a view. The
 * title's colour comes from the "annotation_title" themable of the given section, with the ""
 * section as fallback.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.widget.FileImageView;

/**
 * An ad as a bubble: its picture, title and subtitle. Tapping it opens the ad's address.
 */
public class AdView extends LinearLayout {

	/**
	 * @param themeSection the theme section whose "annotation_title" colours the title
	 * @param tourId the tour the ad is shown with, or null
	 */
	public AdView(final Context context, final AMAdModel ad, AMAdModel.Place place, String themeSection, final Long tourId) {
		super(context);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.ad_view, this);

		// byLanguage may be null; every read below checks it, leaving the texts empty and passing
		// image id 0.
		AMAdModel.ByLanguage byLanguage = ad.byLanguage();
		TextView title = (TextView) findViewById(R.id.ad_title);
		TextView subtitle = (TextView) findViewById(R.id.ad_subtitle);
		title.setText(byLanguage != null && byLanguage.title != null ? AMConfig.htmlRegular(byLanguage.title) : null);
		subtitle.setText(byLanguage != null && byLanguage.subtitle != null ? AMConfig.htmlLight(byLanguage.subtitle) : null);
		// Hidden both when the subtitle is missing and when it is empty, so it takes no room.
		subtitle.setVisibility(byLanguage == null || TextUtils.isEmpty(byLanguage.subtitle) ? GONE : VISIBLE);
		Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(themeSection, "annotation_title");
		// Without a normal colour, the title keeps the layout's colour.
		if (themable.color.get() != null) {
			title.setTextColor(themable.color.get());
		}
		StopGridView.loadImage((FileImageView) findViewById(R.id.ad_image), byLanguage != null ? byLanguage.image_id : 0);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null tour id is passed as 0, which onClick turns back into null for the
				// browser, so 0 and null both mean no tour.
				AdView.onClick(context, ad, tourId != null ? tourId : 0);
			}
		});
	}

	/**
	 * Opens the ad's address in the in-app browser; an ad without one opens nothing.
	 *
	 * @param tourId the tour the ad was shown with, 0 for none
	 */
	public static void onClick(Context context, AMAdModel ad, long tourId) {
		AMAdModel.ByLanguage byLanguage = ad.byLanguage();
		if (byLanguage != null && !TextUtils.isEmpty(byLanguage.url)) {
			// Any id of zero or less, not only 0, is passed as no tour.
			InAppBrowser.start(context, byLanguage.url, tourId > 0 ? tourId : null, null);
		}
	}
}
