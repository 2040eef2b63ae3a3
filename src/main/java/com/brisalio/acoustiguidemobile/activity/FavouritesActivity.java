/*
 * Lists the visitor's favourite stops, each as a title with its first available image, and a tap
 * opens that stop in its tour. The list is rebuilt in onResume, not onCreate, so changes made
 * elsewhere show on return. The layout's empty view appears when there are no favourites.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.List;

/**
 * The visitor's favourite stops; a tap opens the stop.
 */
public class FavouritesActivity extends ActivityBase {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_favourites);

        listView = (ListView) findViewById(R.id.favourites_list);
        // The ListView shows this view in place of rows whenever the adapter is empty.
        listView.setEmptyView(findViewById(R.id.favourites_empty));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Stop stop = (Stop) parent.getItemAtPosition(position);
            // tourByStop may find no tour; goToStop is then given a null tour uid.
            Tour tour = TourData.tourByStop(stop);
            HomeActivity.goToStop(this, stop.uid, tour != null ? tour.uid : null);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return: a stop may have left the favourites on its own screen.
        List<Stop> favourites = Favorites.getFavorites();
        // A fresh adapter on each resume replaces the old one, so removed favourites disappear
        // without tracking individual changes.
        listView.setAdapter(new ArrayAdapter<Stop>(this, R.layout.favourites_item, favourites) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every field below is set on each call; a row reused from a
                // stop with an image must not keep it.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.favourites_item, parent, false);
                Stop stop = getItem(position);
                ((TextView) row.findViewById(R.id.favourite_title)).setText(stop.hasLanguage() ? stop.byLanguage().title : "");
                // A missing or absent image file gives setFile null, which clears the image a
                // recycled row may still hold.
                File image = Datastore.getFile(StopGridView.getFirstAvailableImageIdForStop(stop));
                ((FileImageView) row.findViewById(R.id.favourite_image)).setFile(image != null && image.exists() ? image : null);
                return row;
            }
        });
    }
}
