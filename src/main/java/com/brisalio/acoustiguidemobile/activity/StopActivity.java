/*
 * Shows one stop from the datastore, chosen by the StopId extra, within the tour given by TourId
 * or else looked up from the stop. onCreate wires the header, section and footer views, with the
 * footer telling both others of section changes. It also records the visit and analytics and
 * registers this activity as an AudioController listener. onAudioEvent then applies a one-time
 * seek and auto-play when audio loads, and closes the screen on FINISHED when AutoClose is set.
 * onDestroy removes the listener and, only when truly finishing, ends the analytics and notifies
 * GroupGuideManager; the static helpers serve other screens too.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.controller.GroupGuideManager;
import com.brisalio.acoustiguidemobile.controller.PlaybackInstant;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.views.StopFooterView;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.acoustiguidemobile.views.StopSectionView;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.List;

/**
 * The stop screen: the header (back, favourite, map, share), the stop's sections with their media,
 * and the footer that switches sections. Opening it marks the stop visited.
 */
public class StopActivity extends AudioActivityBase implements AudioController.AudioPlayerListener {
    /**
     * Also put on the map intent in showOnMap, so the map screens receive the stop under the same
     * key.
     */
    private static final String EXTRA_STOPID = "StopId";
    private static final String EXTRA_TOURID = "TourId";

    private Stop stop;
    private Tour tour;
    private StopHeaderView headerView;
    private StopSectionView sectionView;
    /**
     * Set from the AutoClose extra; when true, the screen finishes once the audio reports
     * FINISHED.
     */
    private boolean autoClose;
    /**
     * Cleared on the first LOADED event so auto-play fires at most once per screen.
     */
    private boolean autoPlay;
    /**
     * Seek position from the AutoSeekTo extra, null when absent and cleared after its first use.
     */
    private PlaybackInstant autoSeekTo;
    /**
     * Held only between onResume and onPause; null whenever no lock is held.
     */
    private PowerManager.WakeLock proximityWakeLock;

    /**
     * The address a video file plays from: its downloaded copy, else its stream on the content
     * host. Null without a file.
     */
    public static Uri getVideoUri(VersionedModel video) {
        // instanceof is false for null too, so a null model also returns null.
        if (!(video instanceof FileVersion)) {
            return null;
        }
        FileVersion file = (FileVersion) video;
        // Platform.getFile may give null, in which case the stream address is used.
        File local = Platform.getFile(file.get_path());
        if (local != null && local.exists()) {
            return Uri.fromFile(local);
        }
        return Hosts.address_for_video_stream(file);
    }

    /**
     * Shows the images of a stop's section full screen, from the given one, each with its credit.
     */
    public static void startZooming(Context context, final Stop stop, final int sectionIndex, int itemIndex) {
        final List<Stop.StopSectionByLanguage_Images> images = stop.byLanguage().sections.get(sectionIndex).images;
        if (images.isEmpty()) {
            return;
        }
        // Audio keeps playing behind the zoom only when the config allows it.
        if (!AMConfig.isContinuePlayOnZoomEnabled()) {
            AudioController.get().pause();
        }

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_zoom);
        final FileImageView imageView = (FileImageView) dialog.findViewById(R.id.zoom_image);
        final TextView creditView = (TextView) dialog.findViewById(R.id.zoom_credit);
        final TextView positionView = (TextView) dialog.findViewById(R.id.zoom_position);
        // The start index is clamped into range (7 with 3 images gives 2; -1 gives 0). It sits in
        // a one-element array so the click lambdas can change it.
        final int[] index = {Math.max(0, Math.min(itemIndex, images.size() - 1))};

        final Runnable show = () -> {
            Stop.StopSectionByLanguage_Images image = images.get(index[0]);
            File file = Datastore.getFile(image.image_id);
            // An id with a known file that is not yet on disk is downloaded into the view;
            // otherwise the file is set directly.
            if (file != null && !file.exists()) {
                new ImageDownloader(image.image_id, imageView).start();
            } else {
                imageView.setFile(file);
            }
            creditView.setText(image.description);
            // Shown 1-based: index 0 of 3 images reads as position 1 of 3.
            positionView.setText(context.getString(R.string.zoom_position, index[0] + 1, images.size()));
            dialog.findViewById(R.id.zoom_previous).setEnabled(index[0] > 0);
            dialog.findViewById(R.id.zoom_next).setEnabled(index[0] < images.size() - 1);
        };
        dialog.findViewById(R.id.zoom_previous).setOnClickListener(v -> {
            index[0] = Math.max(0, index[0] - 1);
            show.run();
        });
        dialog.findViewById(R.id.zoom_next).setOnClickListener(v -> {
            index[0] = Math.min(images.size() - 1, index[0] + 1);
            show.run();
        });
        dialog.findViewById(R.id.zoom_close).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> Analytics.zoomViewedEventEnd());

        // The first image is drawn before the dialog appears.
        show.run();
        Analytics.zoomViewedEventStart(index[0], sectionIndex, stop.uid, stop.byLanguage().title);
        dialog.show();
    }

    /**
     * Opens the map that shows the stop: the online map for a GPS tour when online maps are on,
     * else the site map. Without a tour, the first tour shown on a map that has the stop.
     */
    public static void showOnMap(Context context, Tour tour, Stop stop) {
        if (tour == null) {
            // Without a tour, the map tour for the stop is used; it can still be null.
            tour = TourData.mapTourForStopId(stop.uid);
        }
        // Online map only when online maps are on and the tour, if any, has no offline map. An
        // online-enabled config with an offline-map tour still opens MapActivity.
        boolean online = AMConfig.isOnlineMapEnabled() && (tour == null || !TourData.isOfflineMapEnabled(tour));
        Intent intent = new Intent(context, online ? OnlineMapActivity.class : MapActivity.class);
        if (tour != null) {
            intent.putExtra("tourid", tour.uid);
        }
        intent.putExtra(EXTRA_STOPID, stop.uid);

        Analytics.locateViewedEventStart(stop.uid, stop.byLanguage().title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_stop);

        // A missing id reads as 0. If no stop is found, or the stop lacks the current language,
        // the screen closes before any view is wired.
        stop = Datastore.getStopById(getIntent().getLongExtra(EXTRA_STOPID, 0));
        if (stop == null || !stop.hasLanguage()) {
            finish();
            return;
        }
        long tourId = getIntent().getLongExtra(EXTRA_TOURID, 0);
        // A tour id of 0 means none was passed.
        tour = tourId != 0 ? Datastore.getTour(tourId) : TourData.tourByStop(stop);

        autoClose = getIntent().getBooleanExtra("AutoClose", false);
        autoSeekTo = (PlaybackInstant) getIntent().getSerializableExtra("AutoSeekTo");
        // A stop plays by itself on its first visit, or on every visit when asked to.
        boolean visited = TourData.wasStopVisited(stop.uid);
        // With the config on: ForceAutoPlay plays on every visit, otherwise only while the stop is
        // unvisited. With the config off it never auto-plays.
        autoPlay = AMConfig.isStopAudioAutoPlayEnabled() && (getIntent().getBooleanExtra("ForceAutoPlay", false) || !visited);

        headerView = (StopHeaderView) findViewById(R.id.stop_header);
        sectionView = (StopSectionView) findViewById(R.id.stop_section);
        StopFooterView footerView = (StopFooterView) findViewById(R.id.stop_footer);

        headerView.setTourAndStop(tour, stop);
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
        // The section view's own auto-play must not start a stop that is not to play by itself.
        sectionView.setAudioAutoPlayed(true);
        // Paired with removeListener in onDestroy.
        AudioController.get().addListener(this);
        // PlayingAudioID is passed through unchanged, as 0 when absent.
        sectionView.setTourAndStop(tour, stop, getIntent().getLongExtra("PlayingAudioID", 0));
        footerView.setTourAndStop(tour, stop);
        footerView.addSectionListener(headerView);
        footerView.addSectionListener(sectionView);

        if (getIntent().getBooleanExtra("DisableControls", false)) {
            sectionView.disableControls();
            headerView.disableBackButton();
        }

        TourData.setStopVisitState(stop.uid, tour != null ? tour.uid : null);
        Analytics.stopViewedEventStart(stop.uid, stop.byLanguage().title, tour != null ? tour.uid : null);
        GroupGuideManager.get().notifyStopLaunched(stop.uid);

        // The audio is ready at once when its file was there already.
        if (AudioController.get().isLoaded()) {
            // Calling the handler directly gives a preloaded file the same seek and auto-play a
            // later LOADED event would.
            onAudioEvent(AudioController.Event.LOADED);
        }

        if (AMConfig.isStopVideoAutoPlayOnLandscapeEnabled()
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sectionView.tryLaunchFullscreenVideo();
        }

        if (getIntent().getBooleanExtra("LaunchZoom", false)) {
            // Zoom opens on the first image of the first section.
            startZooming(this, stop, 0, 0);
        }
    }

    @Override
    public void onAudioEvent(AudioController.Event event) {
        if (event == AudioController.Event.LOADED) {
            // Only the first audio the stop loads is sought and played by itself.
            if (autoSeekTo != null) {
                sectionView.seekTo(autoSeekTo.getPositionMillis());
                autoSeekTo = null;
            }
            if (autoPlay) {
                autoPlay = false;
                sectionView.play(true);
            }
        } else if (event == AudioController.Event.FINISHED && autoClose) {
            // Finishing is posted to the UI thread, since the event's thread is not assumed.
            runOnUiThread(this::finish);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AMConfig.isStopTurnScreenOffOnProximityEnabled()) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The proximity lock is created only when the device supports that level.
            if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "StopActivity:proximity");
                proximityWakeLock.acquire();
            }
        }
    }

    @Override
    protected void onPause() {
        if (proximityWakeLock != null) {
            proximityWakeLock.release();
            // Cleared so a later pause does not release the same lock twice.
            proximityWakeLock = null;
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The first back only closes the header's opened buttons.
        if (headerView != null && headerView.onBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        AudioController.get().removeListener(this);
        // isFinishing is false on a configuration change such as rotation, so recreating the
        // screen does not end the stop view or report the stop closed.
        if (stop != null && stop.hasLanguage() && isFinishing()) {
            Analytics.stopViewedEventEnd();
            GroupGuideManager.get().notifyStopClosed(stop.uid);
        }
        super.onDestroy();
    }
}
