/*
 * Fills a vertical list with one inflated row per cluster item each time setItems is called. The
 * title comes from the ad's current-language data when the item is an ad that has it, and from the
 * item itself otherwise. The snippet line hides when it is empty. A click on a row sends an ad to
 * AdView and a stop to GoogleInfoWindowAdapter, both with the item's tour id.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.GoogleInfoWindowAdapter;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;

import java.util.List;

/**
 * The list of what a tapped cluster of pins holds. Tapping a stop opens it; tapping an ad opens
 * the ad.
 */
public class MapClusterBubbleView extends LinearLayout {

	/**
	 * A pin of a cluster: a stop of a tour, or an ad.
	 */
	public interface IClusterItem {
		long getStopId();

		long getTourId();

		String getTitle();

		String getSnippet();

		/**
		 * The ad the pin stands for, null for a stop.
		 */
		AMAdModel getAd();
	}

	private final ViewGroup rows;

	public MapClusterBubbleView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.map_cluster_bubble, this);
		rows = (ViewGroup) findViewById(R.id.map_cluster_bubble_items);
	}

	public void setItems(List<? extends IClusterItem> items) {
		// Rows from an earlier call are dropped first, so calling again replaces the list.
		rows.removeAllViews();
		for (final IClusterItem item : items) {
			// Inflated without a parent and added at the end of the loop, so rows keep the order
			// of items.
			View row = inflate(getContext(), R.layout.map_cluster_bubble_item, null);
			String title = item.getTitle();
			// An ad with no data in the current language falls back to the item's own title.
			if (item.getAd() != null && item.getAd().hasLanguage()) {
				title = item.getAd().byLanguage().title;
			}
			((TextView) row.findViewById(R.id.map_cluster_bubble_item_title)).setText(title != null ? AMConfig.htmlRegular(title) : null);
			TextView snippet = (TextView) row.findViewById(R.id.map_cluster_bubble_item_snippet);
			snippet.setText(item.getSnippet());
			snippet.setVisibility(TextUtils.isEmpty(item.getSnippet()) ? GONE : VISIBLE);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same getAd test as for the title decides the action, so a row always
					// acts as the kind it displays.
					if (item.getAd() != null) {
						AdView.onClick(getContext(), item.getAd(), item.getTourId());
					} else {
						GoogleInfoWindowAdapter.visitStopByTappingBubble(getContext(), item.getTourId(), item.getStopId());
					}
				}
			});
			rows.addView(row);
		}
	}
}
