/*
 * Builds the home screen as one vertical column inside the scroll view. loadItems clears
 * everything and sets the background from the home model's background file. It then adds a header
 * picture row when there is one, and a cover card for each home item with each home ad inserted at
 * its own position. Calling loadItems again discards the earlier rows and builds them anew.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.autour.db.Datastore;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.TristanScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The home items as a scrolled list, used instead of the card carousel: the home screen's header
 * picture on top, the screen's background picture behind, and one row per item with the home ads
 * at their places.
 */
public class HomeScrollView extends TristanScrollView {

	public HomeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadItems() {
		// Clearing first means a reload replaces the previous column rather than adding a second
		// one.
		removeAllViews();
		LinearLayout rows = new LinearLayout(getContext());
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows);

		AMHomeModel.ByLanguage home = AMHomeModel.get().byLanguage();
		if (home != null) {
			File background = Datastore.getFile(home.getBackgroundImageId());
			// A background file that has no record or is missing on the device clears any
			// background left by an earlier load.
			setBackground(background != null && background.exists() ? Drawable.createFromPath(background.getAbsolutePath()) : null);
			// A head image id of 0 or less means the column starts directly with the items.
			if (home.getHeadImageId() > 0) {
				FileImageView header = new FileImageView(getContext());
				header.setAdjustViewBounds(true);
				rows.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				StopGridView.loadImage(header, home.getHeadImageId());
			}
		}

		List<Object> items = new ArrayList<Object>(AMHomeModel.get().allItems());
		for (AMAdModel ad : AMAdModel.findAds(AMAdModel.Place.HOME, 0)) {
			// Ads are inserted one at a time into the growing list, so each index counts the items
			// and ads already placed. For example, items A, B with ad indexes 1 then 0 give ad2,
			// A, ad1, B.
			items.add(((AMAdModel.HomeItem) ad.getItem(AMAdModel.Place.HOME)).index, ad);
		}
		for (Object item : items) {
			// Both kinds of entry become the same card view; the constructor overload chosen by
			// the cast decides which data it shows.
			rows.addView(item instanceof AMAdModel
					? new TourCardCoverView(getContext(), (AMAdModel) item)
					: new TourCardCoverView(getContext(), (AMHomeModel.AMHomeItem) item));
		}
	}
}
