/*
 * Shows the site maps in NavMapView, limited to one tour when "tourid" is given. With a "StopId"
 * it opens on the map that holds that stop and later ends the locate-viewed analytics event.
 * Resume and pause are passed to the map view in mirror order, with its analytics event logged at
 * each.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;

import java.util.List;

/**
 * The site maps, optionally limited to one tour ("tourid"), on the map of one stop when "StopId"
 * is given.
 */
public class MapActivity extends ActivityBase {

    private NavMapView mapView;
    private boolean locatingStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_map);

        // Without "tourid" the map shows every tour.
        long tourId = getIntent().getLongExtra("tourid", NavMapView.NO_TOUR_FILTER);
        ImageView backButton = (ImageView) findViewById(R.id.map_back);
        backButton.setOnClickListener(v -> finish());

        // Inserted at index 0 so it sits under the container's other children, such as the back
        // button.
        mapView = new NavMapView(this, tourId, backButton, true);
        ((ViewGroup) findViewById(R.id.map_container)).addView(mapView, 0);

        // A missing "StopId" gives 0; no stop is then found and the map opens normally.
        Stop stop = Datastore.getStopById(getIntent().getLongExtra("StopId", 0));
        if (stop != null) {
            // Set before the map search, so the locate event ends in onDestroy even when no map
            // matches.
            locatingStop = true;
            String mapName = MapUtil.mapNameFromStop(stop);
            List<SiteMap> maps = NavMapView.getMaps(tourId);
            // Searches the same tour-filtered list the map view uses, so the index is valid there;
            // the first map whose name matches wins.
            for (int i = 0; i < maps.size(); i++) {
                if (maps.get(i).name.equals(mapName)) {
                    mapView.loadMap(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume(true);
        mapView.logFlurryEvent(true);
    }

    @Override
    protected void onPause() {
        // The reverse of onResume: the event is logged before the map view pauses.
        mapView.logFlurryEvent(false);
        mapView.onPause(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only a stop-locating visit ended the locate event.
        if (locatingStop) {
            Analytics.locateViewedEventEnd();
        }
        super.onDestroy();
    }
}
