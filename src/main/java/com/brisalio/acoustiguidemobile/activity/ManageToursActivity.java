/*
 * Lists every downloadable tour with its download state for the current language and one action
 * button per row. bind chooses the state from the tour's DownloadSet: downloaded offers delete,
 * queued or downloading shows progress and offers cancel, and anything else offers download. Every
 * action and every progress or completion event from a followed DownloadSet calls
 * notifyDataSetChanged, which re-runs bind on the visible rows. follow keeps a set so each
 * DownloadSet gets its listeners only once.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.S;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;

import java.util.HashSet;
import java.util.Set;

/**
 * The tours that can be downloaded in the current language, each with its state: download it,
 * follow or cancel its download, or delete it to free the space.
 */
public class ManageToursActivity extends ActivityBase {

    /**
     * Kept in a field so the button handlers and the download listeners can redraw the list.
     */
    private ArrayAdapter<Tour> adapter;
    /**
     * The DownloadSets already given listeners; bind runs on every redraw, so without this set the
     * listeners would pile up.
     */
    private final Set<DownloadSet> followed = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_manage_tours);

        // The tour list is read once; redraws update row states but do not add or remove tours.
        adapter = new ArrayAdapter<Tour>(this, R.layout.manage_tours_item, TourData.getDownloadableTours()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.manage_tours_item, parent, false);
                bind(row, getItem(position));
                return row;
            }
        };
        ((ListView) findViewById(R.id.manage_tours_list)).setAdapter(adapter);
    }

    private void bind(View row, final Tour tour) {
        // Looked up per tour and current language; null means nothing can be downloaded for this
        // pair, so the row shows no state or button.
        final DownloadSet download = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
        TextView title = (TextView) row.findViewById(R.id.manage_tour_title);
        TextView state = (TextView) row.findViewById(R.id.manage_tour_state);
        ProgressBar progress = (ProgressBar) row.findViewById(R.id.manage_tour_progress);
        Button action = (Button) row.findViewById(R.id.manage_tour_action);

        title.setText(tour.hasLanguage() ? tour.byLanguage().title : tour.name);
        // Hidden first because rows are recycled and only the downloading branch shows the bar
        // again.
        progress.setVisibility(View.GONE);
        if (download == null) {
            state.setText("");
            action.setVisibility(View.GONE);
            return;
        }
        follow(download);
        action.setVisibility(View.VISIBLE);

        DownloadSet.Status status = download.getDownloadState();
        // A finished download takes priority; after it, queued and downloading share the progress
        // display, and every other status offers a download.
        if (download.isDownloaded()) {
            state.setText(R.string.manage_tours_downloaded);
            action.setText(R.string.manage_tours_delete);
            action.setOnClickListener(v -> {
                download.deleteDownloads();
                adapter.notifyDataSetChanged();
            });
        } else if (status == DownloadSet.Status.QUEUED || status == DownloadSet.Status.DOWNLOADING) {
            state.setText(S.DOWNLOADING_DOTS());
            progress.setVisibility(View.VISIBLE);
            // The ratio is scaled to the bar's default 0–100 range: 0.42 becomes 42.
            progress.setProgress((int) (download.getDownloadRatio() * 100));
            action.setText(R.string.manage_tours_cancel);
            action.setOnClickListener(v -> {
                download.cancelDownloads();
                adapter.notifyDataSetChanged();
            });
        } else {
            // A failed download says it can be retried; any other idle state shows the size to be
            // downloaded.
            state.setText(status == DownloadSet.Status.FAILURE ? S.IAP_DOWNLOAD_RETRY() : LoaderMediator.formatDownloadSize("%s", download.getDownloadSize()));
            action.setText(S.IAP_BUTTON_DOWNLOAD());
            action.setOnClickListener(v -> {
                Analytics.downloadTourEvent(tour.uid, tour.hasLanguage() ? tour.byLanguage().title : tour.name);
                download.queueDownloads();
                adapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Redraws the list as the download goes; the set keeps its listeners, so they are added once.
     */
    private void follow(DownloadSet download) {
        // HashSet.add returns false for a set already followed, which skips adding the listeners
        // again.
        if (followed.add(download)) {
            // Progress and completion are both posted to the UI thread before the adapter is
            // notified.
            download.addOnDownloadProgressListener((downloaded, expected) -> runOnUiThread(adapter::notifyDataSetChanged));
            download.addOnDownloadCompleteListener(failed -> runOnUiThread(adapter::notifyDataSetChanged));
        }
    }
}
