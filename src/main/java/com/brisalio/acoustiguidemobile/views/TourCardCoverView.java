/*
 * Builds one tappable home card from either an ad or a home item. Both constructors reduce their
 * source to a title, a subtitle and an image id. They hand these to show, which picks the card or
 * row layout from the configured card type and fills it, and then they set a click listener. A tap
 * on an ad goes to AdView; a tap on a home item goes through open, which starts the screen for the
 * item's type.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.HtmlActivity;
import com.brisalio.acoustiguidemobile.activity.InAppBrowser;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.widget.FileImageView;

/**
 * One home item (a tour, a stop, a page or an ad) as a card of the configured type, or as a row of
 * the home list when the config asks for no cards. Tapping it opens the item.
 */
public class TourCardCoverView extends FrameLayout {

	/**
	 * Request code used when a tour that is not yet available opens on its intro screen.
	 */
	private static final int REQUEST_TOUR_INTRO = 1;

	public TourCardCoverView(Context context, final AMAdModel ad) {
		super(context);
		AMAdModel.ByLanguage byLanguage = ad.byLanguage();
		// Without a text for the current language, the card shows no title, no subtitle and image
		// id 0.
		show(byLanguage != null ? byLanguage.title : null, byLanguage != null ? byLanguage.subtitle : null, byLanguage != null ? byLanguage.image_id : 0);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdView.onClick(getContext(), ad, 0);
			}
		});
	}

	public TourCardCoverView(Context context, final AMHomeModel.AMHomeItem item) {
		super(context);
		AMHomeModel.AMHomeItem.ByLanguage byLanguage = item.byLanguage();
		String title = byLanguage != null ? byLanguage.getTitle() : null;
		String subtitle = byLanguage != null ? byLanguage.getSubtitle() : null;
		// getImageId may be null, so a missing language entry and a missing image both give 0, the
		// value the tour fallback below tests for.
		long imageId = byLanguage != null && byLanguage.getImageId() != null ? byLanguage.getImageId() : 0;

		// A tour card without texts or picture of its own shows the tour's.
		Tour tour = item.getTour();
		Tour.TourByLanguage tourByLanguage = tour != null ? tour.byLanguage() : null;
		if (item.getType() == AMHomeModel.Type.Tour && tourByLanguage != null) {
			// TextUtils.isEmpty treats null and an empty title alike, so either one takes the
			// tour's title; the subtitle is never filled from the tour.
			if (TextUtils.isEmpty(title)) {
				title = tourByLanguage.title;
			}
			if (imageId == 0) {
				imageId = tourByLanguage.image_id;
			}
		}
		show(title, subtitle, imageId);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open(item);
			}
		});
	}

	private void show(String title, String subtitle, long imageId) {
		// The card type is read from the config each time a card is built. NO_CARD selects the row
		// layout, and every other type selects the cover layout.
		AMConfig.TourCardTypes type = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());
		inflate(getContext(), type == AMConfig.TourCardTypes.NO_CARD ? R.layout.tour_card_row : R.layout.tour_card_cover, this);

		TextView titleView = (TextView) findViewById(R.id.tour_card_title);
		TextView subtitleView = (TextView) findViewById(R.id.tour_card_subtitle);
		titleView.setText(title != null ? AMConfig.htmlRegular(title) : null);
		subtitleView.setText(subtitle != null ? AMConfig.htmlLight(subtitle) : null);
		subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
		// The accessibility label is the plain title, not the HTML-styled text set on the view.
		setContentDescription(title);

		// Only the banner types (and the list rows) show the texts over or beside the picture.
		boolean banner = type == AMConfig.TourCardTypes.FULL_SCREEN_WITH_BANNER || type == AMConfig.TourCardTypes.POSTER_WITH_BANNER || type == AMConfig.TourCardTypes.NO_CARD;
		findViewById(R.id.tour_card_banner).setVisibility(banner ? VISIBLE : GONE);

		StopGridView.loadImage((FileImageView) findViewById(R.id.tour_card_image), imageId);
	}

	private void open(AMHomeModel.AMHomeItem item) {
		Context context = getContext();
		AMHomeModel.AMHomeItem.ByLanguage byLanguage = item.byLanguage();
		// An item whose tour, stop, page or URL is missing is ignored, and the tap does nothing.
		switch (item.getType()) {
			case Tour: {
				Tour tour = item.getTour();
				if (tour == null) {
					return;
				}
				// A tour still to be bought, downloaded or unlocked opens on its intro.
				if (TourData.isTourAvailable(tour)) {
					HomeActivity.goToTourActivity(context, tour.uid);
				} else {
					HomeActivity.goToTourIntroActivity(context, tour.uid, REQUEST_TOUR_INTRO);
				}
				break;
			}
			case Stop: {
				Stop stop = item.getStop();
				if (stop != null) {
					Tour tour = TourData.tourByStop(stop);
					// When tourByStop gives null, the stop still opens, with a null tour uid.
					HomeActivity.goToStop(context, stop.uid, tour != null ? tour.uid : null);
				}
				break;
			}
			case InternalLink: {
				FileVersion page = byLanguage != null ? byLanguage.getInternalHtml() : null;
				if (page != null) {
					Tour tour = item.getTour();
					Stop stop = item.getStop();
					// A page with no title gets an empty string; the tour and stop uids are passed
					// as null when the item has none.
					HtmlActivity.start(context, byLanguage.getTitle() != null ? byLanguage.getTitle() : "", page.name, item.getStyle(),
							tour != null ? tour.uid : null, stop != null ? stop.uid : null);
				}
				break;
			}
			// Both link types open the item's external URL in the in-app browser; nothing happens
			// when the URL is null or empty.
			case ExternalLink:
			case Advertisement:
				if (byLanguage != null && !TextUtils.isEmpty(byLanguage.getExternalUrl())) {
					InAppBrowser.start(context, byLanguage.getExternalUrl());
				}
				break;
		}
	}
}
