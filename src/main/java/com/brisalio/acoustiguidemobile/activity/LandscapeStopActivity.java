/*
 * Plays a stop's first section in landscape: audio loaded into the shared AudioController, with an
 * optional still image or timed slideshow, under an overlay of controls that a MotionLayout shows
 * and hides. onCreate resolves the stop, its section and its tour from the intent and finishes if
 * any of them is missing. init then wires analytics, the tour's stop list, the buttons, the seek
 * bar and the media. When the transition reaches its start state the controls are unlocked and a
 * hide is posted after 3 seconds; starting playback hides them at once, and finished, unloaded or
 * stopped audio shows them again. Between onResume and onPause, position updates from the
 * controller drive the times, the seek bar and the current slide.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AudioController;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LandscapeStopActivity extends AudioActivityBase implements AudioController.AudioPlayerPositionListener {
    /**
     * A missing stop id reads as 0, which matches no stop, so the activity finishes.
     */
    public static final String EXTRA_STOPID = "StopId";
    /**
     * A value of 0 makes onCreate find the tour from the stop instead.
     */
    public static final String EXTRA_TOURID = "TourId";

    /**
     * Delay in milliseconds before the overlay hides itself after it has been shown.
     */
    private static final int OVERLAY_SHOWN_FOR_MS = 3000;

    //Do not allow changing section index on landscape stop view
    int sectionIndex = 0;

    Stop stop;
    Tour tour;
    int tourColor;

    /**
     * Stop ids of the tour in order; previous/next and their enabled state are worked out from the
     * current stop's position in this list.
     */
    List<Long> tourStopIds = new ArrayList<>();
    /**
     * Set only when the section has a timed slideshow; only then does updatePlayerUI switch
     * slides.
     */
    private boolean hasTimedSlideshow = false;

    MotionLayout container;
    ImageView backButton;
    ImageView previousButton;
    CheckableImageView playPauseButton;
    ImageView nextButton;
    TextView titleText;
    TextView subtitleText;
    ViewAnimator mediaSlide;
    SeekBar mediaSeekbar;
    TextView mediaTimeElapsed;
    TextView mediaTimeRemaining;

    /**
     * The overlay is hidden only while audio plays, so a paused or stopped player keeps the
     * controls on screen.
     */
    private final Runnable hideOverlayRunnable = () -> {
       if(AudioController.get().isPlaying()) {
           hideOverlay();
       }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_stop_landscape);

        container = findViewById(R.id.motionLayoutContainer);
        backButton = findViewById(R.id.back_button);
        previousButton = findViewById(R.id.button_previous);
        playPauseButton = findViewById(R.id.button_play_pause);
        nextButton = findViewById(R.id.button_next);
        titleText = findViewById(R.id.title_text);
        subtitleText = findViewById(R.id.subtitle_text);
        mediaSlide = findViewById(R.id.media_slide);
        mediaSeekbar = findViewById(R.id.media_seekbar);
        mediaTimeElapsed = findViewById(R.id.media_time_elapsed);
        mediaTimeRemaining = findViewById(R.id.media_time_remaining);

        stop = Datastore.getStopById(getIntent().getLongExtra(LandscapeStopActivity.EXTRA_STOPID, 0));
        if (stop == null) {
            finish();
            return;
        }
        // getSection returns null when the stop has no section at sectionIndex, e.g. a stop with
        // no sections at all.
        if (getSection() == null) {
            finish();
            return;
        }

        long tourId = getIntent().getLongExtra(LandscapeStopActivity.EXTRA_TOURID, 0);
        if (tourId != 0) {
            tour = Datastore.getTour(tourId);
        } else {
            tour = TourData.tourByStop(stop);
        }
        if (tour == null) {
            finish();
            return;
        }

        init();
    }

    @Override
    protected void onResume(){
        super.onResume();
        AudioController.get().addListener(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        AudioController.get().removeListener(this);
        // A pending auto-hide is dropped so it cannot run while the activity is paused.
        container.removeCallbacks(hideOverlayRunnable);
    }

    private void init()
    {
        // This view event is ended by the back, previous and next buttons before they leave.
        Analytics.stopViewedEventStart(
            stop.uid,
            stop.byLanguage().title,
            tour == null ? null : tour.uid
        );

        tourColor = TourData.tourColorByTour(tour);
        tourStopIds = TourData.getTourStopID(tour);
        // Records this stop as visited within this tour.
        TourData.setStopVisitState(stop.uid, tour.uid);


        if(TourData.getQuickNavigationType(tour) == TourData.NavigationType.LANDSCAPE) {
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
        }

        backButton.setOnClickListener((View v) -> {
            Analytics.stopViewedEventEnd();
            onBackPressed();
        });

        //Lock the controls while the overlay animates and restart the auto-hide once it is shown
        container.addTransitionListener(new MotionLayout.TransitionListener() {
            @Override
            public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
                // During a transition the controls cannot be clicked, and any pending hide is
                // cancelled so it cannot fire partway through.
                previousButton.setClickable(false);
                playPauseButton.setClickable(false);
                nextButton.setClickable(false);
                container.removeCallbacks(hideOverlayRunnable);
            }

            @Override
            public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {}

            @Override
            public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
                // Controls are unlocked and the 3-second hide is scheduled only when the start
                // state (controls shown) is reached; reaching the other state leaves them
                // unclickable.
                if(currentId == R.id.start) {
                    previousButton.setClickable(true);
                    playPauseButton.setClickable(true);
                    nextButton.setClickable(true);
                    container.postDelayed(hideOverlayRunnable, OVERLAY_SHOWN_FOR_MS);
                }
            }

            @Override
            public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {}
        });

        // With an empty stop list both arrows stay disabled and get no click listeners.
        if (tourStopIds.size() == 0) {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
        } else {
            if (!hasPreviousStop()) {
                previousButton.setEnabled(false);
            }
            if (!hasNextStop()) {
                nextButton.setEnabled(false);
            }
            previousButton.setOnClickListener((View v) -> {
                Analytics.stopViewedEventEnd();
                skipToStop(false);
            });
            nextButton.setOnClickListener((View v) -> {
                Analytics.stopViewedEventEnd();
                skipToStop(true);
            });
        }
        playPauseButton.setOnClickListener((View v) -> playPause());

        titleText.setText(stop.byLanguage().title);
        subtitleText.setText(stop.byLanguage().subtitle);
        mediaSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The product is taken before the division to keep precision: with a max of
                    // 100, progress 25 on a 200000 ms track seeks to 50000 ms.
                    int position = AudioController.get().getDuration() * progress / seekBar.getMax();
                    AudioController.get().seekTo(position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The auto-hide is held off while the user drags, and restarted on release.
                container.removeCallbacks(hideOverlayRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                container.postDelayed(hideOverlayRunnable, OVERLAY_SHOWN_FOR_MS);
            }
        });

        // Only section type 1 sets up audio and images; the previous track is unloaded first. If
        // the file is missing, the player stays unloaded.
        if (getSection().type == 1) {
            AudioController.get().unloadPlayer();
            File audioFile = Datastore.getFile(getSection().media);
            if (audioFile != null && audioFile.exists()) {
                AudioController.get().loadPlayer(audioFile);
            }
            if (getSection().hasTimedSlideshow()) {
                hasTimedSlideshow = true;
                mediaSlide.setVisibility(View.VISIBLE);
                mediaSlide.removeAllViews();
                // One slide per image, in section order, so a child index equals the image index
                // that getSlideImageIndex returns.
                for (Stop.StopSectionByLanguage_Images image : getSection().images) {
                    mediaSlide.addView(createMediaSlideViewFromImageId(image.image_id));
                }
            } else if(getSection().images.size() > 0) {
                View imageView = createMediaSlideViewFromImageId(getSection().images.get(0).image_id);
                mediaSlide.addView(imageView);
                mediaSlide.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null when sectionIndex is past the last section.
     */
    private Stop.StopSectionByLanguage getSection() { return sectionIndex < stop.byLanguage().sections.size() ? stop.byLanguage().sections.get(sectionIndex) : null; }

    /**
     * False when the current stop is not in the list or is its first entry.
     */
    public boolean hasPreviousStop() {
        if (tourStopIds.contains(stop.uid)) {
            int stopPos = tourStopIds.indexOf(stop.uid);
            if (stopPos > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNextStop() {
        if (tourStopIds.contains(stop.uid)) {
            int stopPos = tourStopIds.indexOf(stop.uid);
            if (stopPos < tourStopIds.size() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if the current stop is not in the tour list. Otherwise it opens the neighbour
     * stop without history, or the tour screen after the last stop. For example, with 5 stops,
     * forward from index 4 gives 5, which is at least 5, so the tour opens; the step back is
     * clamped at 0. This activity then finishes.
     */
    public void skipToStop(boolean forward) {
        if (tourStopIds.contains(stop.uid)) {
            int stopPos = tourStopIds.indexOf(stop.uid);
            final int stopCount = tourStopIds.size();
            stopPos = Math.max(0, stopPos + (forward ? 1 : -1));

            if (stopPos >= stopCount) {
                if (tourStopIds.size() != 0) {
                    HomeActivity.goToTourActivity(LandscapeStopActivity.this, tour.uid, true);
                } else {
                    HomeActivity.goToTourIntroActivity(LandscapeStopActivity.this, tour.uid, true);
                }
            } else {
                HomeActivity.goToStopWithoutHistory(LandscapeStopActivity.this, tourStopIds.get(stopPos), tour.uid, true);
            }
            finish();
        }
    }

    private void playPause() {
        AudioController audioController = AudioController.get();

        // Starting playback hides the overlay at once; pausing leaves it as it is, so the controls
        // stay reachable.
        if(audioController.isPlaying()) {
            audioController.pause();
        } else {
            audioController.startPlayer();
            hideOverlay();
        }
    }

    @Override
    public void onAudioEvent(AudioController.Event event) {
        // Only these three events bring the overlay back; other events are ignored.
        switch(event) {
            case FINISHED:
            case UNLOADED:
            case STOPPED:
                showOverlay();
                break;
        }
    }

    @Override
    public void onAudioPositionUpdate(int p, int d){
        // The reported values are not used; the update is posted to the container and reads fresh
        // state from the controller when it runs.
        container.post(() -> {
            AudioController ac = AudioController.get();
            updatePlayerUI(ac.isPlaying(), ac.getCurrentPosition(), ac.getDuration());
        });
    }

    protected void updatePlayerUI(boolean playing, int ms, int duration){
        playPauseButton.setChecked(playing);
        mediaTimeElapsed.setText(timeString(ms));
        // At position 0 the full length shows; otherwise the negative remainder shows. For
        // example, 65000 of 200000 ms gives "1:05" and "-2:15".
        mediaTimeRemaining.setText(ms == 0 ? timeString(duration) : ("-" + timeString(duration - ms)));
        // Percent of the track, with integer division: 65000 of 200000 ms gives 32. A duration of
        // 0 gives 0 instead of dividing by zero.
        int progress = duration > 0 ? (100 * ms / duration) : 0;
        mediaSeekbar.setProgress(progress);

        //Slide the image
        if (hasTimedSlideshow) {
            int index = getSlideImageIndex(ms / 1000);
            if (index != mediaSlide.getDisplayedChild()) {
                mediaSlide.setDisplayedChild(index);
            }
        }
    }

    /**
     * Whole seconds as minutes:seconds with no hours, e.g. 125400 gives "2:05" and 3725000 gives
     * "62:05".
     */
    public static String timeString(int ms) {
        int seconds = ms/1000;
        int s = seconds % 60;
        int m = seconds / 60;
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    private View createMediaSlideViewFromImageId(long imageId) {

        FrameLayout layout = new FrameLayout(this);
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        FileImageView image = new FileImageView(this);
        image.setSkipLoadAnimation(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        File imageFile = Datastore.getFile(imageId);
        // A missing file still yields an empty slide, which keeps the slide indices in line with
        // the image list.
        if (imageFile != null && imageFile.exists()) {
            image.setFile(imageFile);
        }

        layout.addView(image);

        return layout;
    }

    /**
     * Scans from the last image back and returns the first image whose time is at or below the
     * given second. With times 0, 10 and 30, second 15 gives index 1. Before every image's time,
     * it returns 0.
     */
    private int getSlideImageIndex(int seconds) {
        int numTimedImages = getSection().images.size();
        for (int i = numTimedImages - 1; i >= 0; i--) {
            if (getSection().images.get(i).getTime() <= seconds) {
                return i;
            }
        }
        return 0;
    }

    private void hideOverlay() {
        // The end state is the one in which onTransitionCompleted leaves the controls locked; the
        // start state shows them.
        container.transitionToEnd();

    }

    private void showOverlay() {
        container.transitionToStart();
    }
}
