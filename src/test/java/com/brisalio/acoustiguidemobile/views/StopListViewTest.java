/*
 * Opens TourActivity on tour 100 and drives its stop lists. sortList lays out rows from
 * StopDetails in the order asked. A StopNearMeListView drops stops without a distance when sorting
 * by distance. A search typed into the list view's bar also filters the salon grid. Rows are read
 * back as the titles under stop_scroller's first child, in display order, and setup makes async
 * work run inline and drains the main looper so the lists are filled before any test reads them.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.autour.db.Datastore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The tour screen's stop lists: rows in the order asked, near-me lists keeping only the stops near,
 * and a search typed in one list filtering every list.
 */
@RunWith(RobolectricTestRunner.class)
public class StopListViewTest {

	private TourActivity tourScreen;

	@Before
	public void openOldTown() throws Exception {
		Datastore.load(RuntimeEnvironment.getApplication());
		// AsyncTasks run on the calling thread, so list loading completes inside setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourActivity.class).putExtra(TourActivity.EXTRA_TOURID, 100L);
		tourScreen = Robolectric.buildActivity(TourActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void rowsFollowTheOrder() {
		StopListView list = (StopListView) tourScreen.findViewById(R.id.stop_list_view);
		List<TourActivity.StopDetails> details = Arrays.asList(
				stop(0, 101, 2.0, "Cathedral"), stop(1, 102, 0.5, "Fountain"), stop(2, 103, TourActivity.INVALID_DISTANCE, "City Hall"));

		// By distance the nearest comes first and INVALID_DISTANCE goes last: 0.5, then 2.0, then
		// City Hall.
		list.sortList(details, Collections.emptyList(), TourActivity.Order.ByDistance);
		assertEquals(Arrays.asList("Fountain", "Cathedral", "City Hall"), titles(list));

		// By stop the rows follow the ordinal, and a null second list is accepted like an empty
		// one.
		list.sortList(details, null, TourActivity.Order.ByStop);
		assertEquals(Arrays.asList("Cathedral", "Fountain", "City Hall"), titles(list));
	}

	@Test
	public void nearMeByDistanceShowsOnlyStopsInRange() {
		StopNearMeListView nearMe = new StopNearMeListView(tourScreen, null, Datastore.getTour(100), true, new StopBaseView.StopBaseDataCallbacks() {
			@Override
			public TourActivity.Order getCurrentOrderType() {
				return TourActivity.Order.ByDistance;
			}

			@Override
			public Map<String, TourActivity.BeaconDistance> getBeaconDistances() {
				return Collections.emptyMap();
			}
		});
		List<TourActivity.StopDetails> details = Arrays.asList(
				beaconStop(0, 101, TourActivity.INVALID_DISTANCE, "Cathedral"), beaconStop(1, 102, 0.0, "Fountain"));

		// Fountain at 0.0 is kept, while Cathedral, which has no distance, is dropped.
		nearMe.sortList(details, null, TourActivity.Order.ByDistance);
		assertEquals(Collections.singletonList("Fountain"), titles(nearMe));

		// Sorting by stop keeps every stop, with or without a distance.
		nearMe.sortList(details, null, TourActivity.Order.ByStop);
		assertEquals(Arrays.asList("Cathedral", "Fountain"), titles(nearMe));
	}

	@Test
	public void aSearchInOneListFiltersEveryList() {
		StopListView list = (StopListView) tourScreen.findViewById(R.id.stop_list_view);
		StopSalonView grid = (StopSalonView) tourScreen.findViewById(R.id.stop_salon_view);

		((EditText) list.findViewById(R.id.search_bar_text)).setText("foun");
		// The looper is drained before any rows are read, so queued updates are applied to both
		// lists.
		ShadowLooper.idleMainLooper();

		assertEquals(Collections.singletonList("Fountain"), titles(list));
		assertEquals(Collections.singletonList("Fountain"), titles(grid));
		assertEquals("foun", ((EditText) grid.findViewById(R.id.search_bar_text)).getText().toString());
	}

	private static TourActivity.StopDetails stop(int ordinal, long stopId, double distance, String name) {
		// The number label is ordinal + 1, so ordinal 0 shows "1".
		return new TourActivity.StopDetails(ordinal, stopId, distance, String.valueOf(ordinal + 1), name, true, "", Collections.emptyList());
	}

	private static TourActivity.StopDetails beaconStop(int ordinal, long stopId, double distance, String name) {
		// Same as stop, but passes false where stop passes true.
		return new TourActivity.StopDetails(ordinal, stopId, distance, String.valueOf(ordinal + 1), name, false, "", Collections.emptyList());
	}

	private static List<String> titles(StopBaseView view) {
		ViewGroup rows = (ViewGroup) ((ViewGroup) view.findViewById(R.id.stop_scroller)).getChildAt(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.stop_item_title)).getText().toString());
		}
		return titles;
	}
}
