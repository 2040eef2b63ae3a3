/*
 * Number pad that opens a stop from the code shown beside an exhibit. Digit and delete keys edit
 * the code buffer, and showCode redraws it and hides any earlier message or result list. Go runs
 * findStops, which matches either tour positions or stop codes depending on the numbering scheme.
 * Go then shows "no stop", opens the single match, or lists several matches to pick from. Opening
 * a stop records analytics, picks the tour to open it in, and finishes with a positive result. The
 * keypad's viewed event is started in onCreate and ended in onDestroy.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * Number pad: the visitor types the code shown beside an exhibit and the stop opens. When a stop
 * was opened the result carries "result" = true.
 */
public class KeypadActivity extends ActivityBase {

    /**
     * The digits typed so far; every key press edits this buffer and then showCode mirrors it on
     * screen.
     */
    private final StringBuilder code = new StringBuilder();
    private Tour tour;
    private TextView codeView;
    private TextView messageView;
    private ListView resultsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_keypad);

        // With no "tourid" extra the lookup uses 0; when no tour is found, tour stays null and
        // neither position matching nor tour filtering applies.
        tour = Datastore.getTour(getIntent().getLongExtra("tourid", 0));
        codeView = (TextView) findViewById(R.id.keypad_code);
        messageView = (TextView) findViewById(R.id.keypad_message);
        resultsView = (ListView) findViewById(R.id.keypad_results);

        Analytics.keypadViewedEventStart(tour != null ? tour.uid : null);
    }

    @Override
    protected void onDestroy() {
        Analytics.keypadViewedEventEnd();
        super.onDestroy();
    }

    /**
     * A digit key: its label is the digit. Digits past the longest code are ignored.
     */
    public void onDigit(View v) {
        // Caps the code at the configured length: with a maximum of 3, "12" then "5" gives "125",
        // and a fourth digit is dropped.
        if (code.length() < AMConfig.getKeypadMaxCodeLength()) {
            code.append(((TextView) v).getText());
            showCode();
        }
    }

    public void onDelete(View v) {
        if (code.length() > 0) {
            // Drops the last digit only; "125" becomes "12".
            code.setLength(code.length() - 1);
            showCode();
        }
    }

    public void onGo(View v) {
        final List<Stop> stops = findStops(code.toString());

        if (stops.isEmpty()) {
            messageView.setText(R.string.keypad_no_stop);
            messageView.setVisibility(View.VISIBLE);
        } else if (stops.size() == 1 || !AMConfig.isKeypadDisplayResultsAsList()) {
            openStop(stops.get(0));
        } else {
            List<String> titles = new ArrayList<>();
            for (Stop stop : stops) {
                titles.add(stop.byLanguage().title);
            }
            resultsView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
            // Titles were added in the order of stops, so the tapped row position indexes the same
            // stop.
            resultsView.setOnItemClickListener((parent, view, position, id) -> openStop(stops.get(position)));
            resultsView.setVisibility(View.VISIBLE);
        }
    }

    private void showCode() {
        codeView.setText(code);
        // Any edit hides the last message and result list, since they belong to a code that is no
        // longer typed.
        messageView.setVisibility(View.GONE);
        resultsView.setVisibility(View.GONE);
    }

    /**
     * The stops in the current language that the code names. When stops are numbered by their
     * position in the tour, the code is that position; otherwise it is the stop code. Results are
     * limited to the current tour when the config asks for it.
     */
    private List<Stop> findStops(String code) {
        List<Stop> found = new ArrayList<>();
        // An empty code finds nothing, so Go on an empty pad shows the "no stop" message.
        if (code.isEmpty()) {
            return found;
        }

        if (tour != null && AMConfig.getStopNumberingScheme() == AMConfig.StopNumberingScheme.TOUR_POSITION) {
            for (Long stopId : TourData.getTourStopID(tour)) {
                Stop stop = Datastore.getStopById(stopId);
                // Each tour stop's number is compared as text, so with position numbering a code
                // "07" never matches a stop numbered "7".
                if (stop != null && code.equals(AMConfig.stopNumberMap(tour, stop, false))) {
                    found.add(stop);
                }
            }
        } else {
            // Without a tour, or with code numbering, the code is looked up as a stop-code URI of
            // the site's own scheme, such as x-autour-<site>://stop-code/12.
            found.addAll(AutourApp.getStopsForUri("x-autour-" + AutourActivityBase.getConfig().getSiteIdentifier() + "://stop-code/" + code));
        }

        List<Stop> result = new ArrayList<>();
        for (Stop stop : found) {
            // Stops without text in the current language are always dropped; stops outside the
            // tour are dropped only when a tour is known and filtering is enabled.
            if (stop.hasLanguage() && (tour == null || !AMConfig.isFilterKeypadResultsEnabled() || TourData.getTourStopID(tour).contains(stop.uid))) {
                result.add(stop);
            }
        }
        return result;
    }

    private void openStop(Stop stop) {
        Analytics.keypadStopOpenedEvent(stop.uid);

        // The keypad's own tour is kept when it contains the stop; otherwise the stop opens in
        // whatever tour tourByStop returns, possibly none.
        Tour stopTour = tour != null && TourData.getTourStopID(tour).contains(stop.uid) ? tour : TourData.tourByStop(stop);
        HomeActivity.goToStop(this, stop.uid, stopTour != null ? stopTour.uid : null);

        // The extra tells the caller that a stop was opened, as distinct from the visitor just
        // leaving the keypad.
        setResult(Activity.RESULT_OK, new Intent().putExtra("result", true));
        finish();
    }
}
