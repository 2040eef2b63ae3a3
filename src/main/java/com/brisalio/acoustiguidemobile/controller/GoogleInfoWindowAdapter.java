/*
 * Builds Google Maps info-window bubbles for tour stops and ads, and turns taps on them into stop
 * navigation or ad handling. The adapter runs in one of two modes: with a marker-to-stop-id map,
 * or in cluster mode. In cluster mode the caller must call setClickedClusterItem before the map
 * asks for a window or reports a click, because getInfoWindow and onInfoWindowClick both read that
 * field. getInfoWindow picks a stop id and tour, then passes them to the static createInfoWindow
 * overloads. These inflate the shared bubble layout and fill its annotation_background with a
 * quiz, question, plain stop or ad view.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.ThemedLinearLayout;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.AdView;
import com.brisalio.acoustiguidemobile.views.QuestionInfoView;
import com.brisalio.acoustiguidemobile.views.QuizInfoView;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GoogleInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {
    private Context context;
    /**
     * Maps each marker to its stop id. The cluster constructor leaves this as the empty map, so
     * containsKey in onInfoWindowClick is simply false in that mode.
     */
    private Map<Marker, Long> data = new HashMap<>();
    private Tour tour;
    /**
     * Set from outside through setClickedClusterItem. In cluster mode it alone decides which stop
     * or ad the bubble shows.
     */
    private GoogleMapMyClusterController.GoogleClusterItem clickedClusterItem = null;
    private boolean isCluster = false;

    public GoogleInfoWindowAdapter(Context context, Map<Marker, Long> data, Tour tour)
    {
        this.data = data;
        this.context = context;
        this.tour = tour;
    }

    public GoogleInfoWindowAdapter(Context context, boolean isCluster, Tour tour)
    {
        this.isCluster = isCluster;
        this.context = context;
        this.tour = tour;
    }

    /**
     * Looks the stop up by id and picks one of three bubble bodies: quiz, question, or a plain
     * annotation built from title and stopCode. refreshOnImageDownload runs when a missing stop
     * image finishes downloading.
     */
    public static View createInfoWindow(Context context, Tour tour, long stopId, final String title, String stopCode, final Runnable refreshOnImageDownload) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.googlemap_info_window, null);
        Stop stop = Datastore.getStopById(stopId);
        FileImageView imageView = null;
        final ThemedLinearLayout background = (ThemedLinearLayout)view.findViewById(R.id.annotation_background);

        // Quiz stops are checked before question stops. The bubble is rethemed and the quiz view's
        // first child is fixed at 270dp wide. imageView stays null here, so the image step below
        // is skipped.
        if (TourData.isQuizStop(stop)) {
            background.getThemer().setId("map_bubble_quiz");
            QuizInfoView quizInfoView =
                    new QuizInfoView(context, tour, stop, "map");
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Platform.pxFromDp(270, context), ViewGroup.LayoutParams.MATCH_PARENT);
            quizInfoView.getChildAt(0).setLayoutParams(params);
            // The embedded view loses its own click listener, so taps on the bubble are handled
            // only by onInfoWindowClick.
            quizInfoView.setOnClickListener(null);
            background.addView(quizInfoView);
        }
        else if (TourData.isQuestionStop(stop)) {
            QuestionInfoView questionInfoView =
                    new QuestionInfoView(context, tour, stop, "map");
            imageView = (FileImageView) questionInfoView.findViewById(R.id.questionImage);
            // Caps the question image at 85dp in each direction.
            imageView.setMaxWidth(Platform.pxFromDp(85,context));
            imageView.setMaxHeight(Platform.pxFromDp(85,context));
            questionInfoView.setOnClickListener(null);
            background.addView(questionInfoView);
        }
        else {
            inflater.inflate(R.layout.googlemap_info_annotation, background);
            ThemedTextView titleText = (ThemedTextView) view.findViewById(R.id.title);
            TristanTextView subtitleText = (TristanTextView) view.findViewById(R.id.subtitle);
            imageView = (FileImageView) view.findViewById(R.id.image);
            ImageView visitImage = (ImageView) view.findViewById(R.id.visit_marker);

            titleText.setHtml(StringUtils.stringWithDirectionalMark(title).toString());

            // The subtitle shows the stop code only when it is non-empty and the config enables
            // stop codes in map bubbles; an empty marker snippet hides it.
            subtitleText.setVisibility(!TextUtils.isEmpty(stopCode) && AMConfig.isMapInfoWindowStopCodeEnabled() ? View.VISIBLE : View.GONE);

            subtitleText.setText(stopCode);

            // If no stop is found for the id, the visited indicator keeps what the layout defines.
            if (stop != null) {
                if (TourData.wasStopVisited(stop.uid)) {
                    visitImage.setImageResource(R.drawable.viewed);
                    visitImage.clearColorFilter();
                } else {
                    visitImage.setImageResource(R.drawable.unviewed);
                    // Unvisited stops tint the marker icon with the tour colour using MULTIPLY;
                    // visited stops clear any tint.
                    visitImage.setColorFilter(TourData.tourColorByTour(tour), PorterDuff.Mode.MULTIPLY);
                }
            }
        }
        if (imageView != null) {
            // Only question and plain stops reach here. A null file hides the image, and an
            // existing file is decoded on the spot. A file not yet on disk leaves the view visible
            // with no bitmap set here, and starts a download whose completion runs
            // refreshOnImageDownload.
            long imageId = StopGridView.getFirstAvailableImageIdForStop(stop);
            File file = Datastore.getFile(imageId);
            if (file == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                if (file.exists()) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                } else {
                    // Re-draw the info window after loading the image.
                    new ImageDownloader(imageView.getContext(),
                            imageId,
                            new ImageDownloader.OnDownloadCompletionListener() {
                                @Override
                                public void onDownloadComplete(File downloadedImage) {
                                    refreshOnImageDownload.run();
                                }
                            }).start();
                }
            }
        }

        return view;
    }

    /**
     * Wraps an AdView placed for the map in the same bubble layout, stretched to the bubble's full
     * width.
     */
    public static View createInfoWindow(Context context, AMAdModel ad, Long tourId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.googlemap_info_window, null);
        AdView adView = new AdView(context, ad, AMAdModel.Place.MAP, "map", tourId);
        ViewGroup background = (ViewGroup)view.findViewById(R.id.annotation_background);
        background.addView(adView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        return view;
    }

    public static void visitStopByTappingBubble(Context context, Long tourId, long stopId) {
        // When the context is a TourActivity, its auto-trigger is paused before navigating to the
        // tapped stop.
        if (context instanceof TourActivity) {
            ((TourActivity)context).pauseAutoTrigger();
        }

        Datastore.getStopById(stopId);

        HomeActivity.goToStop(context, stopId, tourId);
    }

    /**
     * Manually set the ClusterItem activated by a touch event.
     */
    public void setClickedClusterItem(GoogleMapMyClusterController.GoogleClusterItem clickedClusterItem) {
        this.clickedClusterItem = clickedClusterItem;
    }

    public GoogleMapMyClusterController.GoogleClusterItem getClickedClusterItem(){
        return this.clickedClusterItem;
    }


    @Override
    public View getInfoWindow(final Marker marker) {
        View result = null;
        Tour markerTour = tour;
        Long stopId = null;

        if (isCluster) {
            if (clickedClusterItem != null) {
                stopId = clickedClusterItem.getStopId();
                // The tour is loaded from the cluster item's own tour id rather than taken from
                // the adapter's tour.
                markerTour = Datastore.getTour(clickedClusterItem.getTourId());
            }
        } else {
            stopId = data.get(marker);
        }
        if (stopId != null && stopId > 0)
        {
            // Title and stop code come from the marker's title and snippet. The Runnable reshows
            // this marker's window once an image download completes, so getInfoWindow runs again.
            result = createInfoWindow(context, markerTour, stopId, marker.getTitle(), marker.getSnippet(), new Runnable() {
                @Override
                public void run() {
                    marker.showInfoWindow();
                }
            });
        }
        else if (isCluster && clickedClusterItem != null && clickedClusterItem.isAd()) {
            // Ad items reach this branch only when their stop id is null or not positive. The ad
            // is tagged with the uid of the tour loaded for the item.
            result = createInfoWindow(context, clickedClusterItem.getAd(), markerTour.uid);
        }
        return result;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Starts from the adapter's tour id, which is null when no tour was given.
        Long stopId = null;
        Long tourId = tour == null ? null : tour.uid;

        // The marker map takes precedence over the clicked cluster item. For a cluster item, the
        // tour id also switches to the item's own tour.
        if (data.containsKey(marker)) {
            stopId = data.get(marker);
        } else if (clickedClusterItem != null) {
            stopId = clickedClusterItem.getStopId();
            tourId = clickedClusterItem.getTourId();
        }

        if (stopId != null && stopId > 0) {
            visitStopByTappingBubble(context, tourId, stopId);
        }
        // This check is independent of the stop check above, so an ad item with a positive stop id
        // both navigates and runs the ad's click handling.
        if (clickedClusterItem != null && clickedClusterItem.isAd()) {
            AdView.onClick(context, clickedClusterItem.getAd(), clickedClusterItem.getTourId());
        }

    }
}
