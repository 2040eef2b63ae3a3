/*
 * Shows a tour's stops followed by its ads as inflated entries in a container that the subclass
 * supplies, and the subclass also picks the entry layout. The tour screen drives it through
 * sortList, which sorts the stops (and filters them for near-me views) and turns the ads into
 * entries numbered after them. updateGridView and onStopVisited redraw. Every redraw removes all
 * entry views and rebuilds them from the stops and ads lists, reading each stop from the Datastore
 * again, so visited marks and distances stay current. Tapping an entry opens the stop through
 * HomeActivity or the ad through AdView.
 */
package com.brisalio.acoustiguidemobile.views;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.QuestionModel;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.widget.FileImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A tour's stops (and ads) under a search bar, as rows or tiles. The tour screen hands it the
 * entries to show; tapping one opens its stop or its ad.
 */
public abstract class StopBaseView extends LinearLayout implements TourActivity.SortListener, TourData.VisitedListener {

	/**
	 * What the tour screen knows of the moment: its sort order and the beacons in range.
	 */
	public interface StopBaseDataCallbacks {
		TourActivity.Order getCurrentOrderType();

		Map<String, TourActivity.BeaconDistance> getBeaconDistances();
	}

	protected final Tour tour;
	/**
	 * Never null, because the constructor puts in an empty list, so isSeen can call contains
	 * without a check.
	 */
	private final List<Long> questionIDs;
	private final SearchBar searchBar;
	private final ViewGroup content;
	/**
	 * Read once from the tour at construction; every unvisited mark is tinted with it.
	 */
	private final int tourColor;

	/**
	 * Both lists are replaced, never edited in place, and showEntries draws every stop before any
	 * ad.
	 */
	private List<TourActivity.StopDetails> stops = new ArrayList<>();
	private List<TourActivity.StopDetails> ads = new ArrayList<>();

	/**
	 * @param details the stops to show at once; null shows none until the first sortList
	 * @param questionIDs the question ids of the tour's question stops, whose mark tells whether
	 *                    the question is answered; may be null
	 */
	protected StopBaseView(TourActivity activity, @Nullable List<TourActivity.StopDetails> details, Tour tour, boolean isBeaconTour, @Nullable List<Long> questionIDs, StopBaseDataCallbacks callbacks) {
		super(activity);
		setOrientation(VERTICAL);
		inflate(activity, R.layout.stop_base_view, this);
		this.tour = tour;
		this.questionIDs = questionIDs != null ? questionIDs : Collections.<Long>emptyList();
		this.tourColor = TourData.tourColorByTour(tour);

		searchBar = (SearchBar) findViewById(R.id.stop_search_bar);
		searchBar.setVisibility(AMConfig.isSearchEnabled() ? VISIBLE : GONE);
		// Called from this constructor before the subclass's fields are initialised, so
		// createContent must not depend on them.
		content = createContent();
		((ViewGroup) findViewById(R.id.stop_scroller)).addView(content);

		if (details != null) {
			// Through showEntries this also calls isNearMe and getItemLayout on the subclass
			// before its constructor body has run.
			sortList(details, null, callbacks.getCurrentOrderType());
		}
	}

	/**
	 * The group the entry views are added to.
	 */
	protected abstract ViewGroup createContent();

	/**
	 * The layout of one entry (stop_list_item or stop_grid_item).
	 */
	protected abstract int getItemLayout();

	/**
	 * The list and grid tabs show every stop, searched; the near-me tabs only those in range.
	 */
	@Override
	public boolean isNearMe() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return !isNearMe();
	}

	@Override
	public boolean isShowAll() {
		return !isNearMe();
	}

	public SearchBar getSearchBar() {
		return searchBar;
	}

	/**
	 * Padding inside the scrolled entries, so the last ones can scroll clear of what covers the
	 * bottom of the screen.
	 */
	public void setGridPaddingRelative(int start, int top, int end, int bottom) {
		content.setPaddingRelative(start, top, end, bottom);
	}

	/**
	 * Shows these stops instead; null draws the current ones again (their visited marks and
	 * distances may have changed).
	 */
	public void updateGridView(@Nullable List<TourActivity.StopDetails> details) {
		if (details != null) {
			// Copied, so later changes to the caller's list do not reach this view.
			stops = new ArrayList<>(details);
		}
		showEntries();
	}

	/**
	 * Shows the stops in this order, followed by the ads; null ads keep the ads shown. Near-me
	 * views show only the stops the order lets through (by distance: those near).
	 */
	@Override
	public void sortList(List<TourActivity.StopDetails> details, @Nullable List<AMAdModel> ads, TourActivity.Order order) {
		// The order serves both as the filter predicate and as the comparator. Copying first
		// leaves the caller's list unsorted.
		List<TourActivity.StopDetails> sorted = isNearMe() ? Lists.newArrayList(Iterables.filter(details, order)) : new ArrayList<>(details);
		Collections.sort(sorted, order);
		stops = sorted;
		// Null ads keep the previous ad entries, and those keep their old numbers even if the stop
		// count has changed.
		if (ads != null) {
			List<TourActivity.StopDetails> adEntries = new ArrayList<>();
			for (AMAdModel ad : ads) {
				// Ad numbers continue after the stops: with 4 stops and 2 ads, the ads get 4 and
				// 5.
				adEntries.add(new TourActivity.StopDetails(sorted.size() + adEntries.size(), ad));
			}
			this.ads = adEntries;
		}
		showEntries();
	}

	/**
	 * The ad entries among details that this view would show with these ads (null: with the ads
	 * it shows now).
	 */
	@Override
	public List<TourActivity.StopDetails> filterAds(List<TourActivity.StopDetails> details, @Nullable List<AMAdModel> ads) {
		List<TourActivity.StopDetails> result = new ArrayList<>();
		for (TourActivity.StopDetails entry : details) {
			// An entry counts when it holds an ad and, if ads is given, that ad is in the list;
			// contains relies on AMAdModel's equals.
			if (entry.ad != null && (ads == null || ads.contains(entry.ad))) {
				result.add(entry);
			}
		}
		return result;
	}

	@Override
	public List<TourActivity.StopDetails> getAds() {
		// A copy, so callers cannot change which ads are drawn.
		return new ArrayList<>(ads);
	}

	@Override
	public void onStopVisited(long stopId) {
		// Redraws every entry, whichever stop was visited.
		showEntries();
	}

	private void showEntries() {
		// Every call inflates every entry again from scratch.
		content.removeAllViews();
		for (TourActivity.StopDetails entry : stops) {
			content.addView(createEntryView(entry));
		}
		for (TourActivity.StopDetails entry : ads) {
			content.addView(createEntryView(entry));
		}
	}

	private View createEntryView(final TourActivity.StopDetails entry) {
		// Inflated without a parent, so the layout root's own layout params are not applied; the
		// content group gives the view its own params when it is added.
		View view = inflate(getContext(), getItemLayout(), null);
		FileImageView image = (FileImageView) view.findViewById(R.id.stop_item_image);
		TextView code = (TextView) view.findViewById(R.id.stop_item_code);
		TextView title = (TextView) view.findViewById(R.id.stop_item_title);
		TextView distance = (TextView) view.findViewById(R.id.stop_item_distance);
		ImageView visited = (ImageView) view.findViewById(R.id.stop_item_visited);

		// Ads show only a title and a picture. Their code, distance and visited views are hidden,
		// and the method returns early.
		if (entry.ad != null) {
			AMAdModel.ByLanguage ad = entry.ad.byLanguage();
			title.setText(ad != null ? ad.title : null);
			code.setVisibility(GONE);
			distance.setVisibility(GONE);
			visited.setVisibility(GONE);
			StopGridView.loadImage(image, ad != null ? ad.image_id : 0);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the summary views, this needs a non-null tour.
					AdView.onClick(getContext(), entry.ad, tour.uid);
				}
			});
			return view;
		}

		Stop stop = Datastore.getStopById(entry.stopId);
		// A stop missing from the Datastore gets an empty code, which hides the code view below.
		String stopCode = stop != null ? AMConfig.stopNumberMap(tour, stop, false) : "";
		code.setText(stopCode);
		code.setVisibility(TextUtils.isEmpty(stopCode) ? GONE : VISIBLE);
		title.setText(entry.name != null ? AMConfig.htmlRegular(entry.name) : null);

		// Distances are shown in kilometres or miles on GPS tours only; a beacon stop is near or not.
		boolean showDistance = entry.isGPSTour && entry.distance != TourActivity.INVALID_DISTANCE;
		distance.setVisibility(showDistance ? VISIBLE : GONE);
		if (showDistance) {
			distance.setText(LocationPopupManager.formatStopDistance(entry.distance, false));
		}

		// isSeen treats a null stop as unvisited.
		if (isSeen(stop)) {
			visited.setImageResource(R.drawable.viewed);
			visited.clearColorFilter();
		} else {
			visited.setImageResource(R.drawable.unviewed);
			visited.setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
		}
		// A null stop gives image id 0, and loadImage then empties the image.
		StopGridView.loadImage(image, StopGridView.getFirstAvailableImageIdForStop(stop));

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeActivity.goToStop(getContext(), entry.stopId, tour.uid);
			}
		});
		return view;
	}

	/**
	 * A question stop is done once its question is answered, any other once it is visited.
	 */
	private boolean isSeen(@Nullable Stop stop) {
		if (stop == null) {
			return false;
		}
		// A question stop whose id is not in questionIDs falls back to the visited record like any
		// other stop.
		if (TourData.isQuestionStop(stop) && questionIDs.contains(stop.quiz_question_id)) {
			QuestionModel question = Datastore.getVersionById(stop.quiz_question_id, QuestionModel.class);
			return question != null && question.isAnswered();
		}
		return TourData.wasStopVisited(stop.uid);
	}
}
