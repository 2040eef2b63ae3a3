/*
 * Rebuilds its tabs from scratch on each setTourAndStop, one equally wide tab per section of the
 * stop's current-language part, and hides itself when there are fewer than two sections. The
 * selected index lives here and starts at 0. A tap on another tab updates it, recolours all the
 * tabs and notifies every registered listener in the order they were added.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab per section of a stop; picking one tells the listeners. A stop of one section shows no
 * tabs.
 */
public class StopFooterView extends LinearLayout {

	public interface ISectionListener {
		void onStopSectionChanged(int index);
	}

	/**
	 * Listeners are only ever added, never removed.
	 */
	private final List<ISectionListener> listeners = new ArrayList<>();
	private int tourColor;
	private int selectedIndex = 0;

	public StopFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void addSectionListener(ISectionListener listener) {
		listeners.add(listener);
	}

	public void setTourAndStop(Tour tour, Stop stop) {
		removeAllViews();
		tourColor = TourData.tourColorByTour(tour);
		// Reset without notifying the listeners, so after each setTourAndStop they must assume
		// section 0.
		selectedIndex = 0;
		Stop.StopByLanguage stopByLanguage = stop != null ? stop.byLanguage() : null;
		List<Stop.StopSectionByLanguage> sections = stopByLanguage != null ? stopByLanguage.sections : new ArrayList<Stop.StopSectionByLanguage>();
		setVisibility(sections.size() > 1 ? VISIBLE : GONE);
		// With zero or one section no tabs are built, so showSelection is never reached.
		if (sections.size() <= 1) {
			return;
		}
		for (int i = 0; i < sections.size(); i++) {
			final int index = i;
			TextView tab = (TextView) inflate(getContext(), R.layout.stop_footer_tab, null);
			String title = sections.get(i).title;
			// A section without a title is named by its number.
			tab.setText(TextUtils.isEmpty(title) ? String.valueOf(i + 1) : AMConfig.htmlRegular(title));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectSection(index);
				}
			});
			// Width 0 with weight 1 shares the row equally, so four tabs get a quarter each.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		showSelection();
	}

	private void selectSection(int index) {
		// A tap on the tab already selected does nothing and notifies no one.
		if (index == selectedIndex) {
			return;
		}
		selectedIndex = index;
		showSelection();
		for (ISectionListener listener : listeners) {
			listener.onStopSectionChanged(index);
		}
	}

	private void showSelection() {
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is a tab, since setTourAndStop adds nothing else.
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == selectedIndex);
			// The selected tab takes the tour colour and the others the secondary text colour.
			tab.setTextColor(i == selectedIndex ? tourColor : getResources().getColor(R.color.stop_item_secondary_text));
		}
	}
}
