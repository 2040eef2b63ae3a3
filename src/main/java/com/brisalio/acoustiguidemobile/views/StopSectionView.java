/*
 * Shows one stop of a tour as a scrolling detail screen: title, description, a spinner or timed
 * slideshow of images, and playback controls for the section's audio or video. setTourAndStop
 * binds the stop and resets to section 0. onStopSectionChanged then rebuilds the media area for
 * that section, loading audio into the shared AudioController or creating a windowed ExoPlayer for
 * video. Audio events, audio position callbacks and a one-second poll of the video player all lead
 * into updatePlayerUI, which drives the play button, time labels, seekbar and slideshow frame. The
 * chosen section, image and loaded file are kept in fields, so getSection and the spinner delegate
 * methods always read the section last selected.
 */
package com.brisalio.acoustiguidemobile.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.AMExoPlayerActivity;
import com.brisalio.acoustiguidemobile.activity.CameraActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.controller.AMVideoSyncManager;
import com.brisalio.acoustiguidemobile.controller.HyperlinkAdapter;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AudioDownloader;
import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.acoustiguidemobile.data.TimedStopLauncher;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.data.analytics.MediaType;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.AudioController;
import com.brisalio.pointme.videosync.VideoSyncBeacon;
import com.brisalio.util.Animations;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.TristanImageView;
import com.brisalio.widget.TristanScrollView;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import static com.brisalio.util.ViewUtils.viewop;

/**
 * Serves as the spinner's delegate and accessibility delegate, as a listener for audio downloads
 * and AudioController playback, and as the footer's section listener; the sectionIndex field ties
 * all these callbacks to the section currently shown.
 */
public class StopSectionView extends TristanScrollView implements AudioDownloader.Listener, InfiniteSpinner.Delegate, StopFooterView.ISectionListener, AudioController.AudioPlayerPositionListener, InfiniteSpinner.SpinnerAccessibilityDelegate {

    /**
     * Delay between polls of the windowed video player while it plays.
     */
    private final static int POLL_INTERVAL_MS = 1000;

    /**
     * Duration captured when a playback record opens and reported when it closes; 0 means none was
     * captured.
     */
    private int lastAudioDuration = 0;
    /**
     * Last elapsed time shown in the controls, preferred over the controller's position when the
     * analytics event is sent.
     */
    private int lastAudioPosition = 0;
    /**
     * Media ID of the audio that loaded into AudioController for this view; 0 when none loaded.
     */
    private long loadedFileID = 0;
    private String loadedFileName = "";
    /**
     * Set once the user or the auto-play path has started playback, so a later PAUSED event does
     * not start it again.
     */
    private boolean isAudioAutoPlayed = false;
    /**
     * Cleared by onMeasure when a multi-item section's first image is not on disk yet; only that
     * line assigns it, so afterwards the spinner keeps the full box instead of fitting the image.
     */
    private boolean shouldResizeAfterDownload = true;
    /**
     * Target spinner height from the last onMeasure; onLayout animates the spinner toward it.
     */
    private int spinnerHeight = 0;
    private boolean isAudioListenerAdded = false;
    /**
     * True from the start of a playback record until the analytics event that closes it.
     */
    private boolean flurryStarted = false;
    /**
     * Set by disableControls; zoom, enableSeekbar and the audio seekbar wiring check it.
     */
    private boolean controlsDisabled = false;
    private Stop stop = null;
    private Tour tour = null;
    private int tourColor = 0;
    /**
     * Index of the shown section in the stop's language data; -1 means none, which makes
     * getSection return null.
     */
    private int sectionIndex = -1;
    /**
     * Index of the image whose credit is shown and which zoom opens; becomes -1 in a timed
     * slideshow before the first image's start time.
     */
    private int itemIndex = 0;
    /**
     * Background fetch of the video duration, kept so a section change or detach can cancel it.
     */
    private AsyncTask<Void, Void, Integer> getDurationBackgroundTask;
    /**
     * Whether the current image section has any thumbnail or description worth zooming into.
     */
    private boolean enableZoom = false;
    private StyledPlayerView videoView;
    /**
     * Player for windowed video; set only while a video section is shown with fullscreen playback
     * off.
     */
    private ExoPlayer exoPlayer;
    /**
     * Detach listener tied to the current section's pending audio download, kept so a section
     * change can drop it.
     */
    private OnAttachStateChangeListener audioDownloadListener;

    private LinearTourStopNavigatorOverlayView stopNavigatorOverlay;

    public StopSectionView(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout and wires the spinner config and the credit, transcript, zoom and play
     * controls; the seekbar starts out driving AudioController.
     */
    public StopSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFadingEdgeLength(0);

        // Inflate our layout and find our views
        inflate(context, R.layout.stop_section, this);

        ((InfiniteSpinner)findViewById(R.id.media_spinner)).setConfig(new InfiniteSpinner.Config() {
            // More than one item lets the user swipe; with a timed slideshow the audio position
            // picks the image instead, so swiping stays off.
            @Override
            public boolean shouldScroll(InfiniteSpinner spinner) {
                // Note that we don't enable the spinner if we have a timed slideshow
                return StopSectionView.this.getSpinnerItemCount(spinner) > 1 && !getSection().hasTimedSlideshow();
            }

            @Override
            public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int parentWidth, int parentHeight, View itemView) {
                // Each item takes exactly the spinner's width, so one image fills the visible area
                // at a time.
                return MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
            }

            @Override
            public boolean shouldRepeatItems(InfiniteSpinner spinner) {
                return false;
            }
        });

        findViewById(R.id.media_control_credit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credits that are GONE get shown; in any other state they are hidden.
                showHideCredits(findViewById(R.id.media_credits).getVisibility() == View.GONE);
            }
        });

        findViewById(R.id.media_control_transcript).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the transcript using its current visibility.
                viewop(StopSectionView.this, R.id.media_transcript).setVisible(findViewById(R.id.media_transcript).getVisibility() == View.GONE);
                // Read after the toggle, so only opening is logged; a missing tour is sent as a
                // null uid.
                if (findViewById(R.id.media_transcript).getVisibility() == View.VISIBLE) {
                    Analytics.transcriptOpenedEvent(stop.uid, tour != null ? tour.uid : null);
                }
            }
        });

        findViewById(R.id.media_control_zoom).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoom();
            }
        });

        if (!AMConfig.isImageZoomEnabled()) {
            // If zoom is disabled, when we show the credit text we want to go ahead and show all the text, not just the first line.
            TextView credit = ((TextView) findViewById(R.id.media_credits));
            credit.setMaxLines(Integer.MAX_VALUE);
            credit.setEllipsize(null);
        }

        // The play button toggles the current section's audio or video.
        findViewById(R.id.player_playpause).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playPause();
            }
        });

        ((SeekBar) findViewById(R.id.player_seekbar)).setOnSeekBarChangeListener(AudioController.get());

        // Kept in fields for the windowed player and the stop navigator, which later calls reach
        // without another lookup.
        videoView = findViewById(R.id.media_video);
        stopNavigatorOverlay = (LinearTourStopNavigatorOverlayView) findViewById(R.id.stop_navigator_overlay);
    }

    /**
     * Adds paragraph directional marks, trims, then formats through AMConfig; a null description
     * stays null. The two helpers below take the same steps, the link variant coloring links with
     * the tour color and routing taps through HyperlinkAdapter.
     */
    private CharSequence htmlRegular(CharSequence description) {
        if (description == null) {
            return null;
        }
        String text = StringUtils.stringWithParagraphDirectionalMarks(description).toString();
        return AMConfig.htmlRegular(text.trim());
    }

    private CharSequence htmlRegularWithLink(CharSequence description) {
        if (description == null) {
            return null;
        }
        String text = StringUtils.stringWithParagraphDirectionalMarks(description).toString();
        return AMConfig.htmlRegularWithLink(text.trim(), tourColor, new HyperlinkAdapter(getContext()));
    }

    private CharSequence htmlLight(CharSequence description) {
        if (description == null) {
            return null;
        }

        String text = StringUtils.stringWithParagraphDirectionalMarks(description).toString();

        return AMConfig.htmlLight(text.trim());
    }

    /**
     * Binds a stop and resets the view to its first section; startingMediaID is passed on so a
     * first section whose audio matches it keeps the player already loaded. Synchronized like
     * onStopSectionChanged, getSection and updateImageIndex, which all read stop and sectionIndex.
     */
    public synchronized void setTourAndStop(Tour tour, Stop stop, long startingMediaID) {
        this.stop = stop;
        this.tour = tour;
        this.tourColor = TourData.tourColorByTour(tour);

        // Title and subtitle are cleared first, so a stop without language data shows no text left
        // from the previous stop.
        viewop(this, R.id.stop_title).setTextOrHide("");
        viewop(this, R.id.stop_subtitle).setTextOrHide("");

        if(stop != null) {
            stopNavigatorOverlay.setTourAndStop(tour, stop);

            int tourColor = TourData.tourColorByTour(tour);
            // Zoom, credit and transcript labels and the play icon take the tour color.
            viewop(this, R.id.media_control_zoom).colorText(tourColor);
            viewop(this, R.id.media_control_credit).colorText(tourColor);
            viewop(this, R.id.media_control_transcript).colorText(tourColor);
            viewop(this, R.id.player_playpause).colorImage(tourColor);

            // The seekbar progress is a tour-colored fill clipped from the left edge in proportion
            // to the progress level.
            ClipDrawable progressDrawable = new ClipDrawable(new ColorDrawable(tourColor), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            ((SeekBar) findViewById(R.id.player_seekbar)).setProgressDrawable(progressDrawable);

            Stop.StopByLanguage stopByLang = stop.byLanguage();
            if (stopByLang != null) {
                // Photo point stops get an extra heading and, further down, a camera button.
                if (this.isPhotoPointStop()) {
                    findViewById(R.id.photo_point_title).setVisibility(View.VISIBLE);
                    ((ThemedTextView) findViewById(R.id.photo_point_title)).setText(S.LABEL_PHOTO_POINT());
                }

                ((ThemedTextView) findViewById(R.id.stop_title)).setHtml(stopByLang.title);
                ((ThemedTextView) findViewById(R.id.stop_subtitle)).setHtml(stopByLang.subtitle);
                viewop(this, R.id.stop_title).setVisible(!TextUtils.isEmpty(stopByLang.title));
                viewop(this, R.id.stop_subtitle).setVisible(!TextUtils.isEmpty(stopByLang.subtitle));
                ((ThemedTextView) findViewById(R.id.section_description)).setHtml(stopByLang.description, tourColor, new HyperlinkAdapter(getContext()));
                // The rule under the description shows only when the description has
                // non-whitespace text; "  " hides it.
                viewop(this, R.id.bottom_rule).setVisible(stopByLang.description != null && stopByLang.description.trim().length() > 0);
                TristanTextView descriptionText = (TristanTextView) findViewById(R.id.section_description);
                descriptionText.setLinksClickable(true);
                descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

                if (this.isPhotoPointStop()) {
                    ThemedTextView launchCameraBtn = (ThemedTextView) findViewById(R.id.launchCameraButton);
                    launchCameraBtn.setVisibility(VISIBLE);
                    // The stop's own button title wins; an empty one falls back to the default
                    // label.
                    launchCameraBtn.setText(TextUtils.isEmpty(stopByLang.button_title) ? S.LABEL_LAUNCH_CAMERA() : stopByLang.button_title);
                    launchCameraBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the camera and finishes the current activity, so going back
                            // does not return to this stop.
                            CameraActivity.start((Activity) getContext());
                            ((Activity) getContext()).finish();
                        }
                    });

                    // On tablets the button gets a fixed width from resources instead of its
                    // layout width.
                    if (Platform.isTabletDevice(this.getContext())) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) launchCameraBtn.getLayoutParams();
                        lp.width = getContext().getResources().getDimensionPixelSize(R.dimen.stop_detail_launch_camera_button_width);
                        launchCameraBtn.setLayoutParams(lp);
                    }
                }
            }

            // Photo point stops always show the media spinner with this view as delegate, and
            // pagination dots of a previous stop are removed.
            if (this.isPhotoPointStop()) {
                viewop(this, R.id.media_spinner).setVisible(true);
                Theme.Themable background = AMTheme.getCurrentTheme().getThemable("stop_detail", "stop_image_background");
                if (background != null && background.image.get("background") != null) {
                    findViewById(R.id.media_spinner).setBackgroundResource(background.image.get("background"));
                }
                ((InfiniteSpinner) findViewById(R.id.media_spinner)).setDelegate(this);
                ((InfiniteSpinner) findViewById(R.id.media_spinner)).setSpinnerAccessibilityDelegate(this);

                final ViewGroup vgPagination = (ViewGroup) findViewById(R.id.media_control_pagination);
                vgPagination.removeAllViews();
            }
        }

        // Reset to -1 so the call below is not skipped by the same-index check when the previous
        // stop was also at section 0.
        this.sectionIndex = -1;
        onStopSectionChanged(0, startingMediaID);
    }

    public long getLoadedAudioID() {
        return loadedFileID;
    }

    @Override
    public void onStopSectionChanged(int index) {
        onStopSectionChanged(index, 0);
    }

    /**
     * Rebuilds the media area for the section at index; extantMediaID is audio already loaded by
     * the caller, 0 for none. Steps run in order: drop the previous section's work, refresh texts
     * and controls, build dots or slideshow, load audio or video, and finally unload the shared
     * audio player unless this is an audio section.
     */
    public synchronized void onStopSectionChanged(int index, long extantMediaID) {
        // Selecting the section already shown does nothing, leaving playback untouched.
        if(this.sectionIndex == index) {
            return;
        }

        this.sectionIndex = index;

        // A duration fetch for the previous video would otherwise write its length into this
        // section's time label.
        if (null != getDurationBackgroundTask) {
            getDurationBackgroundTask.cancel(true);
            getDurationBackgroundTask = null;
        }

        // Stops listening to an audio download still running for the previous section, so its
        // file is not loaded into this one.
        if (null != audioDownloadListener) {
            removeOnAttachStateChangeListener(audioDownloadListener);
            // Called directly because the listener was just removed and would not fire; it unhooks
            // this view from the old downloader.
            audioDownloadListener.onViewDetachedFromWindow(this);
            audioDownloadListener = null;
        }

        // Releases the windowed player of the previous section, so its video does not play on.
        if (null != exoPlayer) {
            exoPlayer.release();
            exoPlayer = null;
        }

        final Stop.StopByLanguage stopByLang = stop.byLanguage();
        // Stays true for every section but audio, so the shared audio player is unloaded at the
        // end.
        boolean doUnloadPlayer = true;

        // The media background returns only for a video without a poster, set further down.
        viewop(this, R.id.media_background).setVisible(false);

        viewop(this, R.id.bottom_rule).setVisible(stopByLang != null && stopByLang.description != null && stopByLang.description.trim().length() > 0);

        // Player controls start hidden and show again once audio or video is ready.
        viewop(this, R.id.player_controls).setVisible(false);
        viewop(this, R.id.player_playpause).setVisible(false);

        final Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            // A section title replaces the stop title only when the config allows it and the title
            // is non-empty; otherwise the title from setTourAndStop stays.
            if (AMConfig.isShowSectionTitleEnabled()) {
                if (section.title != null && section.title.length() > 0) {
                    ((ThemedTextView) findViewById(R.id.stop_title)).setHtml(section.title);
                    ((ThemedTextView) findViewById(R.id.stop_subtitle)).setHtml(section.subtitle);
                    viewop(this, R.id.stop_title).setVisible(!TextUtils.isEmpty(section.title));
                    viewop(this, R.id.stop_subtitle).setVisible(!TextUtils.isEmpty(section.subtitle));
                }
            }

            // A section description wins; without one the stop description is set again, since a
            // previous section may have replaced it.
            if (section.description != null && section.description.trim().length() > 0) {
                ((ThemedTextView) findViewById(R.id.section_description)).setHtml(section.description, tourColor, new HyperlinkAdapter(getContext()));
                viewop(this, R.id.bottom_rule).setVisible(section.description != null && section.description.trim().length() > 0);
            } else if (stopByLang != null) {
                ((ThemedTextView) findViewById(R.id.section_description)).setHtml(stopByLang.description, tourColor, new HyperlinkAdapter(getContext()));
                viewop(this, R.id.bottom_rule).setVisible(stopByLang.description != null && stopByLang.description.trim().length() > 0);
            }

            // Section type 2 is video, type 1 is audio
            final String zoomString = section.type == 2 ? S.LABEL_FULLSCREEN() : S.LABEL_ZOOM();
            // The same control reads as zoom for images and fullscreen for video.
            final TextView zoom = ((TextView) findViewById(R.id.media_control_zoom));
            zoom.setText(zoomString);
            zoom.setContentDescription(zoomString);

            // Video sections keep their transcript in text1, audio sections in text2; without
            // fields there is no transcript.
            final String transcript = section.fields != null ? (section.type == 2 ? section.fields.text1 : section.fields.text2) : null;
            ((ThemedTextView) findViewById(R.id.media_transcript)).setHtml(transcript);

            final boolean showTranscriptButton = transcript != null && transcript.length() > 0;
            findViewById(R.id.media_control_transcript).setVisibility(showTranscriptButton ? View.VISIBLE : View.GONE);
            // Hiding the panel too keeps a transcript opened in the previous section from staying
            // visible behind a hidden button.
            if (!showTranscriptButton) {
                findViewById(R.id.media_transcript).setVisibility(View.GONE);
            }

            // A timed slideshow replaces the swipeable spinner, so only one of the two is visible.
            viewop(this, R.id.media_spinner).setVisible(!getSection().hasTimedSlideshow());

            Theme.Themable background = AMTheme.getCurrentTheme().getThemable("stop_detail", "stop_image_background");
            if (background != null && background.image.get("background") != null) {
                findViewById(R.id.media_spinner).setBackgroundResource(background.image.get("background"));
            }
            ((InfiniteSpinner) findViewById(R.id.media_spinner)).setDelegate(this);
            ((InfiniteSpinner) findViewById(R.id.media_spinner)).setSpinnerAccessibilityDelegate(this);

            final ViewGroup vgPagination = (ViewGroup) findViewById(R.id.media_control_pagination);
            vgPagination.removeAllViews();

            // Video sections hide the dots and show zoom only for fullscreen playback.
            if (section.type == 2) {
                // The zoom button is only shown when videos play fullscreen
                if (AMConfig.isStopVideoPlayFullscreen()) {
                    viewop(this, R.id.media_control_zoom).setVisible(true);
                } else { viewop(this, R.id.media_control_zoom).setVisible(false); }
                // For video the credit still comes from item 0 of the images list, if any.
                viewop(this, R.id.media_control_credit).setVisible(!TextUtils.isEmpty(getImageCredit(0)));
                viewop(this, R.id.media_control_pagination).setVisible(false);
            } else {
                int images = 0;
                int descriptions = 0;
                // Counts images with a thumbnail and images with a description; two images, one
                // with a thumbnail and neither described, give 1 and 0, so zoom can show but
                // credit hides.
                for (Stop.StopSectionByLanguage_Images image : section.images) {
                    images += image.thumbnail_id == 0 ? 0 : 1;
                    descriptions += TextUtils.isEmpty(image.description) ? 0 : 1;
                }

                // Show the zoom and credit buttons
                viewop(this, R.id.media_control_zoom).setVisible((images > 0 || descriptions > 0) && AMConfig.isImageZoomEnabled());
                viewop(this, R.id.media_control_credit).setVisible(descriptions > 0);
                enableZoom = images > 0 || descriptions > 0;
                // One dot per image, built only for more than one image; the selector drawable
                // marks the selected dot.
                if (section.images.size() > 1) {
                    viewop(this, R.id.timed_slide).setVisible(true);
                    final int paddingFlat = getResources().getDimensionPixelSize(R.dimen.pagination_padding);
                    for (int i = 0; i < section.images.size(); ++i) {
                        // Note we pass in a padding of 0 since we'll set it below.
                        ThemedImageView dot = new ThemedImageView(getContext(), "stop_detail", "paging_dot", false);
                        dot.setImageResource(R.drawable.selector_stop_pagination);
                        // The first dot gets no start padding, so spacing sits only between dots.
                        dot.setPaddingRelative(i == 0 ? 0 : paddingFlat, 0, 0, 0);
                        dot.getThemer().updateTheme();
                        vgPagination.addView(dot);
                    }
                }
            }

            // If there's only one item, the pagination dots won't be visible
            vgPagination.setVisibility(vgPagination.getChildCount() > 1 && !getSection().hasTimedSlideshow() ? View.VISIBLE : View.GONE);

            // If there's a slideshow configured, fill it
            viewop(this, R.id.timed_slide).setVisible(getSection().hasTimedSlideshow());
            // The slideshow is rebuilt from scratch for each section.
            if (getSection().hasTimedSlideshow()) {
                final ViewAnimator vaSlideshow = (ViewAnimator) findViewById(R.id.timed_slide);
                vaSlideshow.removeAllViews();
                // Children follow the order updatePlayerUI expects: an optional placeholder, then
                // one frame per image in list order.
                for (int i = 0; i < section.images.size(); ++i) {
                    // The placeholder is added when image 0 starts after 0 seconds, covering the
                    // time before it.
                    if (i == 0 && hasSlideshowPlaceholder()) {
                        vaSlideshow.addView(new PlaceholderView(getContext()));
                    }

                    FrameLayout flSlideImage = new FrameLayout(getContext());
                    flSlideImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    // Tapping a slide opens zoom for the image currently tracked in itemIndex.
                    flSlideImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            zoom();
                        }
                    });

                    FileImageView imgvSlide = new FileImageView(getContext());
                    imgvSlide.setSkipLoadAnimation(true);
                    imgvSlide.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imgvSlide.setContentDescription(getImageContentDescription(i));
                    long fileId = getImageFileId(i);
                    File f = Datastore.getFile(fileId);
                    // A file on disk is shown at once; a missing one is fetched by ImageDownloader
                    // into the view; with no file record the slide stays empty.
                    if (f != null) {
                        if (f.exists()) {
                            imgvSlide.setFile(f);
                        } else {
                            new ImageDownloader(fileId, imgvSlide).start();
                        }
                    }

                    flSlideImage.addView(imgvSlide);
                    vaSlideshow.addView(flSlideImage);
                }
            }

            viewop(this, R.id.player_controls).setVisible(false);
            viewop(this, R.id.player_playpause).setVisible(false);

            // Audio section: keep the matching loaded player, or load the file from disk, or
            // download it.
            if (section.type == 1) {
                doUnloadPlayer = false;
                // The seekbar moves the audio again after a windowed video section took it over.
                if (!controlsDisabled) {
                    ((SeekBar) findViewById(R.id.player_seekbar)).setOnSeekBarChangeListener(AudioController.get());
                }
                // When the caller's loaded audio is this section's media, playback is left as is
                // and only fields and controls are set; extantMediaID 42 with media 42 keeps it
                // playing.
                boolean loaded = extantMediaID > 0 && section.media == extantMediaID;
                if (loaded) {
                    viewop(this, R.id.player_controls).setVisible(true);
                    viewop(this, R.id.player_playpause).setVisible(true);

                    final VersionedModel file = Datastore.get_file(section.media);
                    String filename = "";
                    if (file != null) {
                        filename = file.name;
                        // Keeps the part after the last slash: "audio/intro.mp3" gives
                        // "intro.mp3", and a name without a slash stays whole.
                        filename = filename.substring(filename.lastIndexOf("/") + 1);
                        this.loadedFileName = filename;
                    } else {
                        this.loadedFileName = "";
                    }
                    this.loadedFileID = section.media;
                } else {
                    // Other audio is unloaded before the new file loads or downloads.
                    AudioController.get().unloadPlayer();
                    final File file = Datastore.getFile(section.media);
                    if (file != null && file.exists()) {
                        loadAudioFile(section.media, file);
                    } else {
                        // The loading spinner stays until loadAudioFile hides it after the
                        // download.
                        viewop(this, R.id.player_loading_spinner).setVisible(true);
                        final AudioDownloader downloader = new AudioDownloader(section.media);
                        // On detach, or when another section is shown, the view stops listening to
                        // the download, so a late finish does not load audio into a view that has
                        // left the window or into another section.
                        audioDownloadListener = new OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View v) {
                            }

                            @Override
                            public void onViewDetachedFromWindow(View v) {
                                downloader.removeListener(StopSectionView.this);
                            }
                        };
                        // Registered before the download starts, so a detach always unhooks this
                        // view from the downloader.
                        addOnAttachStateChangeListener(audioDownloadListener);
                        downloader.addListener(this);
                        downloader.start();
                    }
                }
            } else if (section.type == 2) {
                // The media background shows only when the video has no poster image.
                viewop(this, R.id.media_background).setVisible(section.secondary_media == 0);
                // Hidden until the duration fetch fills it in.
                viewop(this, R.id.player_time_remaining).setVisible(false);
                final FileVersion file = Datastore.get_file(section.media);
                if (null != file) {
                    viewop(this, R.id.player_controls).setVisible(true);
                    viewop(this, R.id.player_playpause).setVisible(true);

                    File localFile = Platform.getFile(file.get_path());
                    // A local copy is played from disk; otherwise the stream address comes from
                    // Hosts.
                    final String finalUrl = (localFile != null && localFile.exists()) ? localFile.getAbsolutePath() : Hosts.address_for_video_stream(file).toString();

                    // Fullscreen mode plays in a separate activity, so no player is made here.
                    if (!AMConfig.isStopVideoPlayFullscreen()) {
                        initializeWindowedExoPlayer(finalUrl);
                    }

                    // Fetch the video duration off the UI thread
                    getDurationBackgroundTask = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            int length = 0;
                            try {
                                // Any failure, such as an unreachable stream, leaves the length at
                                // 0, shown as 0:00.
                                length = getVideoDuration(finalUrl);
                            } catch (Exception e) { /* noop */ }

                            return length;
                        }

                        @Override
                        protected void onPostExecute(Integer length) {
                            // Runs on the UI thread and, by AsyncTask's rules, not for a task
                            // cancelled before it finished.
                            viewop(StopSectionView.this, R.id.player_time_remaining).setVisible(true);
                            viewop(StopSectionView.this, R.id.player_time_remaining).setTextOrHide(timeString(length));
                            getDurationBackgroundTask = null;
                            super.onPostExecute(length);
                        }
                    };
                    getDurationBackgroundTask.execute();
                }
            }
        }

        // Non-audio sections release the shared audio so the previous section's sound stops.
        if (doUnloadPlayer) {
            AudioController.get().unloadPlayer();
        }

        // New content starts scrolled to the top with the credit of image 0.
        scrollTo(0, 0);

        updateImageIndex(0);

        // The spinner size depends on the section's first image, so layout runs again for
        // onMeasure to recompute it.
        requestLayout();
    }

    @Override
    public void onAudioFileDownloaded(long mediaID, File localURL, boolean loadOnlyIfVisible) {
        loadAudioFile(mediaID, localURL);
    }

    /**
     * Loads audio into AudioController with the stop's first image as artwork and the shown title
     * as label, then shows controls and records the file only on success. On failure loadedFileID
     * becomes 0 and loadedFileName empty, so analytics never names a file that did not load.
     */
    private void loadAudioFile(long mediaID, File localURL) {
        getSection();
        File f = Datastore.getFile(StopGridView.getFirstAvailableImageIdForStop(stop));
        Bitmap bmp = null;
        if (f != null) {
            // Artwork is decoded through loadUncached, bounded by the screen width and height.
            bmp = BitmapCache.get().loadUncached(f, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, true);
        }

        // The label is the stop title text as currently shown, or null when there is none.
        boolean success = AudioController.get().loadPlayer(localURL, ((TextView) findViewById(R.id.stop_title)) != null && ((TextView) findViewById(R.id.stop_title)).getText() != null ? ((TextView) findViewById(R.id.stop_title)).getText().toString() : null, bmp);
        // The loading spinner hides whether or not loading worked.
        viewop(this, R.id.player_loading_spinner).setVisible(false);
        if (success) {
            viewop(this, R.id.player_controls).setVisible(true);
            viewop(this, R.id.player_playpause).setVisible(true);
        }

        final VersionedModel file = success ? Datastore.get_file(mediaID) : null;
        String filename = "";
        if (file != null) {
            filename = file.name;
            filename = filename.substring(filename.lastIndexOf("/") + 1);
            this.loadedFileName = filename;
        } else {
            this.loadedFileName = "";
        }
        this.loadedFileID = success ? mediaID : 0;
    }

    @SuppressLint("NewApi")
    private int getVideoDuration(String finalUrl) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(finalUrl, new HashMap<String, String>());
        // extract duration from metadata
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The retriever is released before parsing, so a parse error does not leave it open.
        retriever.release();
        return duration != null ? Integer.parseInt(duration) : -1;
    }

    /**
     * Records the current item index and shows the credit of that item.
     *
     * @param index changed index
     */
    protected synchronized void updateImageIndex(int index) {
        itemIndex = index;
        ((ThemedTextView) findViewById(R.id.media_credits)).setHtml(getImageCredit(index), tourColor, new HyperlinkAdapter(getContext()));
        // Links in the credit become tappable, as in the description.
        TextView credits = (TristanTextView) findViewById(R.id.media_credits);
        credits.setLinksClickable(true);
        credits.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows or hides the credit text and colors the control bar behind it with the theme's credit
     * color or, failing that, a resource color; hiding sets 0, which is fully transparent.
     */
    protected void showHideCredits(boolean show) {
        viewop(this, R.id.media_credits).setVisible(show);
        int background = 0;
        if (show) {
            final Theme.Themable credits = AMTheme.getCurrentTheme().getThemable("stop_detail", "stop_credit_expand");
            if (credits != null && credits.color.get("background") != null) {
                background = credits.color.get("background");
            } else {
                background = getResources().getColor(R.color.stop_media_credit_background);
            }
        }
        findViewById(R.id.media_controls).setBackgroundColor(background);
    }

    /**
     * Video sections open fullscreen playback or toggle the windowed player; image sections open
     * the zoom screen at the current section and item. Nothing happens after disableControls, or
     * for images when config disables zoom or the section has nothing to zoom.
     */
    protected void zoom() {
        if(controlsDisabled) {
            return;
        }

        final Stop.StopSectionByLanguage section = getSection();
        if (section != null && section.type == 2) {
            if (AMConfig.isStopVideoPlayFullscreen()) {
                tryLaunchFullscreenVideo();
            } else {
                playPause();
            }
        } else if (section != null && AMConfig.isImageZoomEnabled()) {
            if (enableZoom) {
                StopActivity.startZooming(getContext(), stop, sectionIndex, itemIndex);
            }
        }
    }

    /**
     * Returns the section at sectionIndex, or null without a stop, without language data, or with
     * an index out of range, including the -1 set before the first section loads.
     */
    protected synchronized Stop.StopSectionByLanguage getSection() {
        if (stop == null) {
            return null;
        }

        Stop.StopByLanguage byLanguage = stop.byLanguage();

        if (byLanguage != null && sectionIndex >= 0 && sectionIndex < byLanguage.sections.size()) {
            return byLanguage.sections.get(sectionIndex);
        } else {
            return null;
        }
    }

    public Stop.StopByLanguage getStopByLanguage() {
        if (stop != null) {
            return stop.byLanguage();
        }
        return null;
    }

    public boolean isPhotoPointStop() {
        return stop != null && !TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("photo_point");
    }

    /**
     * A photo point stop counts as having an image only with a positive image_id.
     */
    public boolean isPhotoPointStopImageAvailable() {
        final Stop.StopByLanguage stopByLang = getStopByLanguage();
        return isPhotoPointStop() && stopByLang != null && stopByLang.image_id > 0;
    }

    /**
     * The credit is the image's description; null for indexes outside 0 to size-1.
     */
    protected String getImageCredit(int index) {
        final Stop.StopSectionByLanguage section = getSection();
        if (section != null && index >= 0 && index < section.images.size()) {
            return section.images.get(index).description;
        } else {
            return null;
        }
    }

    /**
     * Spinner item count: 1 for video, one per image plus a leading placeholder when the slideshow
     * starts late, or 1 for a photo point image when no section exists. Three images in a timed
     * slideshow, the first at 5 s, give 4.
     */
    private int getItemCount() {
        final Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            if (section.type == 2) {
                return 1;
            } else if (section.images == null) {
                return 0;
            } else {
                return section.images.size() + (hasSlideshowPlaceholder() ? 1 : 0);
            }
        } else if (isPhotoPointStopImageAvailable()) {
            return 1;
        }
        return 0;
    }

    @Override
    public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int position) {
        return getImageContentDescription(position);
    }

    @Override
    public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
        // The empty string gives the spinner no position label.
        return "";
    }

    @Override
    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        return getItemCount();
    }

    /**
     * Falls back to the plain image label; with a title it becomes "label, title", formatted with
     * the US locale.
     */
    private String getImageContentDescription(int index) {
        String description = getResources().getString(R.string.ACCESSIBILITY_IMAGE);
        final Stop.StopSectionByLanguage section = getSection();
        if (section != null && index >= 0 && index < section.images.size() && !TextUtils.isEmpty(section.images.get(index).title)) {
            description = String.format(Locale.US, "%s, %s", getResources().getString(R.string.ACCESSIBILITY_IMAGE), section.images.get(index).title);
        }
        return description;
    }

    /**
     * File ID for an item: the poster for video sections whatever the index, the image for image
     * sections, 0 out of range, else the photo point image.
     */
    private long getImageFileId(int index) {
        final Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            if (section.type == 2) {
                return section.secondary_media;
            } else if (index < 0 || index >= section.images.size()) {
                return 0;
            }
            return section.images.get(index).image_id;
        } else if (isPhotoPointStopImageAvailable()) {
            Stop.StopByLanguage stopByLang = getStopByLanguage();
            return stopByLang.image_id;
        }
        return 0;
    }

    /**
     * Makes the same choice as getImageFileId but returns the local file; a video without a
     * poster, or an index out of range, gives null.
     */
    private File getImageFile(int index) {
        final Stop.StopSectionByLanguage section = getSection();
        if (section != null) {
            if (section.type == 2) {
                return section.secondary_media != 0 ? Datastore.getFile(section.secondary_media) : null;
            } else if (index < 0 || index >= section.images.size()) {
                return null;
            }
            return Datastore.getFile(section.images.get(index).image_id);
        } else if (isPhotoPointStopImageAvailable()) {
            Stop.StopByLanguage stopByLang = getStopByLanguage();
            return Datastore.getFile(stopByLang.image_id);
        }
        return null;
    }

    /**
     * True only for a timed slideshow whose first image starts after 0 seconds, which needs a
     * blank lead-in slide.
     */
    private boolean hasSlideshowPlaceholder() {
        final Stop.StopSectionByLanguage section = getSection();
        return section != null
                && section.hasTimedSlideshow()
                && section.images != null
                && section.images.size() > 0
                && section.images.get(0).getTime() > 0;
    }

    /**
     * Detaches the play, zoom and seekbar handlers and disables play; the flag then keeps
     * enableSeekbar and onStopSectionChanged from turning the seekbar back on.
     */
    public void disableControls() {
        findViewById(R.id.player_playpause).setOnClickListener(null);
        findViewById(R.id.player_playpause).setEnabled(false);
        findViewById(R.id.media_control_zoom).setOnClickListener(null);
        ((SeekBar) findViewById(R.id.player_seekbar)).setOnSeekBarChangeListener(null);
        controlsDisabled = true;
    }

    @Override
    public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
        final Stop.StopSectionByLanguage section = getSection();
        if (section == null && !isPhotoPointStopImageAvailable()) {
            return new View(getContext());
        }
        long position = 0;
        if (section != null) {
            if (section.type == 2) {
                position = section.secondary_media;
                if (position == 0) {
                    return new PlaceholderView(getContext());
                }
            } else {
                position = index;
                if (hasSlideshowPlaceholder()) {
                    if (index == 0) {
                        return new PlaceholderView(getContext());
                    }
                    // Render (position - 1)th image for position Xth item ...
                    // I.e.: 0th item is the placeholder, 1st item is the 0th image,...
                    --position;
                }
            }
        } else if (!isPhotoPointStopImageAvailable()) {
            position = -1L;
        }

        if (position == -1) {
            return new View(getContext());
        } else {
            // For video sections getImageFile ignores the index and returns the poster.
            File imgFile = getImageFile((int) position);
            if (imgFile == null) {
                return new View(getContext());
            }
            FileImageView imgvSlide = new FileImageView(getContext());
            imgvSlide.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A file record whose file is not on disk yet is downloaded straight into the view.
            if (imgFile.exists()) {
                imgvSlide.setFile(imgFile);
            } else {
                new ImageDownloader(getImageFileId((int) position), imgvSlide).start();
            }
            imgvSlide.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    zoom();
                }
            });

            return imgvSlide;
        }
    }

    /**
     * Dots exist only in multi-image sections, so indexes with no dot are ignored.
     */
    private void setPageSelected(int index, boolean selected) {
        final ViewGroup vgPagination = (ViewGroup) findViewById(R.id.media_control_pagination);
        if (vgPagination.getChildCount() > index) {
            vgPagination.getChildAt(index).setSelected(selected);
        }
    }

    @Override
    public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View item) {
        setPageSelected(index, false);
    }

    @Override
    public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View item) {
        // The selected index becomes the credit and zoom target and its dot is highlighted.
        updateImageIndex(index);
        setPageSelected(index, true);
    }

    /**
     * When onMeasure changed the target height, slides the spinner by the difference over 200 ms
     * and sets the height only when the animation ends; a running animation blocks a second one.
     * Height 500 with a target of 600 slides down 100 pixels, then becomes 600.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final ViewGroup spinner = (ViewGroup) findViewById(R.id.media_spinner);
        final ViewGroup.LayoutParams lp = spinner.getLayoutParams();
        if (!(lp.height == spinnerHeight || spinner.getAnimation() != null)) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, spinnerHeight - lp.height);
            animation.setDuration(200);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lp.height = spinnerHeight;
                    spinner.setLayoutParams(lp);
                    spinner.clearAnimation();
                }
            });
            spinner.startAnimation(animation);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 is unspecified mode with size 0, which gives no box to fit the image into,
        // so the spinner height is left alone.
        if (0 != widthMeasureSpec && 0 != heightMeasureSpec) {
            int measuredHeight = 0;
            final ViewGroup.LayoutParams spinnerLayout = ((ViewGroup) findViewById(R.id.media_spinner)).getLayoutParams();
            File imgFile = getImageFile(0);
            if (imgFile != null) {
                // Read only the image bounds to size the spinner
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgFile.getAbsolutePath(), opts);

                int edgeWeight = getResources().getInteger(R.integer.stop_section_view_edge_weight);
                int middleWeight = getResources().getInteger(R.integer.stop_section_view_middle_weight);
                // Image width is the middle share of the width: width 1080 with edge weight 1 and
                // middle weight 4 gives 1080*4/6 = 720.
                int imgMaxWidth = (MeasureSpec.getSize(widthMeasureSpec) * middleWeight / (edgeWeight * 2 + middleWeight));
                // Image height is capped at half the height inside the padding, so 1920 with no
                // padding gives 960.
                int imgMaxHeight = (int) ((MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) * 0.5);
                // A file on disk is stretched to fit the box; a missing file, or resizing switched
                // off, takes the whole box.
                Point pt = imgFile.exists() && shouldResizeAfterDownload ? TristanImageView.getStretchedSize(opts.outWidth, opts.outHeight, imgMaxWidth, imgMaxHeight, 1, true) : new Point(imgMaxWidth, imgMaxHeight);

                if (getItemCount() > 1 && !imgFile.exists()) {
                    shouldResizeAfterDownload = false;
                }

                // A non-positive stretched height leaves the target at 0.
                measuredHeight = pt.y > 0 ? pt.y : measuredHeight;
            }

            // Only an unset or negative height, as MATCH_PARENT and WRAP_CONTENT are, is replaced
            // directly; later changes go through the animation in onLayout.
            if (spinnerLayout.height <= 0) {
                spinnerLayout.height = measuredHeight;
            }
            spinnerHeight = measuredHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Receives audio events and positions only while attached; isAudioAutoPlayed and play rely
        // on this flag.
        AudioController.get().addListener(this);
        isAudioListenerAdded = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // On detach, stops listening to audio, cancels the duration fetch and releases the
        // windowed player so no video plays on offscreen.
        super.onDetachedFromWindow();
        AudioController.get().removeListener(this);
        isAudioListenerAdded = false;
        if (null != getDurationBackgroundTask) {
            getDurationBackgroundTask.cancel(true);
        }
        getDurationBackgroundTask = null;

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    public void setAudioAutoPlayed(boolean value) {
        isAudioAutoPlayed = value;
    }

    public void setFlurryStarted(boolean started) {
        flurryStarted = started;
    }

    public void seekTo(int milliseconds) {
        AudioController.get().seekTo(milliseconds);
    }

    /**
     * Used for auto-start: tries fullscreen video first, then, when playPressed, starts audio that
     * is not already playing. The seekbar is enabled unless config or disableControls forbids it,
     * and locked again when a video sync beacon set the position.
     */
    public void play(boolean playPressed) {
        tryLaunchFullscreenVideo();

        if (!playPressed) {
            return;
        }

        final AudioController controller = AudioController.get();
        if (controller.isPlaying()) {
            return;
        }

        enableSeekbar();
        if (applySyncWithVideoSync()) {
            disableSeekbar();
        }
        controller.startPlayer();
        findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PAUSE));
        // Opens the playback record here when the view is not registered with AudioController.
        if (controller.isLoaded() && !isAudioListenerAdded) {
            flurryLogEvent();
        }
    }

    /**
     * Handles the play button. isAudioAutoPlayed is set first so the auto-play branch of
     * onAudioEvent does not restart playback the user controls.
     */
    public void playPause() {

        isAudioAutoPlayed = true;
        if (isVideoStopSection()) {
            if (AMConfig.isStopVideoPlayFullscreen()) {
                tryLaunchFullscreenVideo();
            } else {
                // Windowed video toggles the player and fades the video view in on play and out on
                // pause.
                if (exoPlayer.isPlaying()) {
                    exoPlayer.pause();
                    Animations.fadeOut().start(videoView);
                    findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PLAY));
                } else {
                    exoPlayer.play();
                    Animations.fadeIn().start(videoView);
                    findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PAUSE));
                }

                // Refreshes the controls; while playing this starts the one-second poll.
                updatePlayerUIFromVideo();
            }
        } else {
            final AudioController controller = AudioController.get();


            if (controller.isPlaying()) {
                controller.pause();
                findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PLAY));
            }
            else {
                enableSeekbar();

                // A synced video position wins and the seekbar is locked so the user cannot move
                // away from it.
                if (applySyncWithVideoSync()) {
                    disableSeekbar();
                }

                // Runs after the video sync, so a timed stop position, when present, is the last
                // seek before playback.
                applySyncWithTimedStopLauncher();

                controller.startPlayer();
                findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PAUSE));
            }
        }
    }

    private void enableSeekbar() {
        final SeekBar seekbar = (SeekBar) findViewById(R.id.player_seekbar);
        if (seekbar != null) {
            // Enabled only when neither the config nor disableControls forbids seeking.
            if ((!AMConfig.isStopSeekbarForceDisable()) && (!controlsDisabled)) {
                seekbar.setEnabled(true);
            } else {
                seekbar.setEnabled(false);
            }
        }
    }

    private void disableSeekbar() {
        final SeekBar seekbar = (SeekBar) findViewById(R.id.player_seekbar);
        if (seekbar != null) {
            seekbar.setEnabled(false);
        }
    }

    /**
     * Seeks the audio to a video sync beacon's playback position for this stop and returns true
     * when one was found; false when sync is off or no beacon is known.
     */
    public boolean applySyncWithVideoSync() {
        if (AMVideoSyncManager.get().isEnabled()) {
            VideoSyncBeacon beacon = AMVideoSyncManager.get().tryToGetSyncFor(stop.uid);
            if (beacon != null) {
                seekTo((int) beacon.getPlaybackMillis());
                return true;
            }
        }
        return false;
    }

    private void applySyncWithTimedStopLauncher() {
        if (TimedStopLauncher.get().enabled) {
            long timedStopSync = TimedStopLauncher.get().requestSync(stop.uid);
            // requestSync returns -1 when there is no position to seek to.
            if (timedStopSync != -1) {
                seekTo((int) timedStopSync);
            }
        }
    }

    public void tryLaunchFullscreenVideo() {
        // Conditional:
        //   * The fullscreen video param is set.
        //   * The current section is a video section.
        //   * The section has a cloud media id.
        boolean readyToLaunch = (AMConfig.isStopVideoPlayFullscreen() &&
                    isVideoStopSection()  &&
                    getSection().media > 0);

        // Opens the fullscreen player for this stop and section only when all three conditions
        // hold; otherwise nothing happens.
        if (readyToLaunch) {
            AMExoPlayerActivity.start(this.getContext(), stop.uid, sectionIndex);
        }
    }

    /**
     * Creates the windowed player for the URL, binds it to the view without next or previous
     * buttons, takes over the seekbar, and prepares the media without starting it.
     */
    private void initializeWindowedExoPlayer(final String urlString) {
        exoPlayer = new ExoPlayer.Builder(getContext()).build();
        videoView.setPlayer(exoPlayer);
        videoView.setShowNextButton(false);
        videoView.setShowPreviousButton(false);

        ((SeekBar) findViewById(R.id.player_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps progress to a position: progress 25 with a max of 100 on a 120000 ms
                    // video seeks to 30000.
                    exoPlayer.seekTo(progress * exoPlayer.getDuration() / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        MediaItem mediaItem = MediaItem.fromUri(urlString);
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    // Posted so the poll begins on the view's thread once playback has started.
                    videoView.post(() -> StopSectionView.this.updatePlayerUIFromVideo());
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_READY:
                        // The screen stays on while a video is ready.
                        videoView.setKeepScreenOn(true);
                        break;
                    case Player.STATE_ENDED:
                        // At the end the video rewinds to 0 and pauses, so the next tap plays it
                        // from the start.
                        exoPlayer.pause();
                        exoPlayer.seekTo(0);
                        Animations.fadeOut().start(videoView);
                        updatePlayerUIFromVideo();
                        videoView.setKeepScreenOn(false);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * True only when the current section exists and has type 2.
     */
    public boolean isVideoStopSection() {
        boolean isVideoStop = false;
        if(stop != null) {
            Stop.StopByLanguage byLanguage = stop.byLanguage();
            if (sectionIndex >= 0 && sectionIndex < byLanguage.sections.size()
                    &&(byLanguage.sections.get(sectionIndex).type == 2)){
                isVideoStop = true;
            }
        }

        return isVideoStop;
    }

    @Override
    public void onAudioEvent(AudioController.Event event) {

        switch (event) {

            case STARTED:
                // Playback started: open a record with the current duration.
                flurryLogEvent();
                break;

            case PAUSED:
                // With auto-play enabled, the first PAUSED event before any play starts playback
                // once; later PAUSED events close the analytics record instead.
                if (AMConfig.isStopAudioAutoPlayEnabled() && !isAudioAutoPlayed) {
                    isAudioAutoPlayed = true;
                    play(true);
                } else {
                    launchAnalyticsPlayMediaFileEvent();
                }
                break;

            // Any end of playback closes the record; falling into default has no effect.
            case UNLOADED:
            case STOPPED:
            case FINISHED:
                launchAnalyticsPlayMediaFileEvent();

            default:
                // Do nothing.

        }

        // The controls are refreshed after every event.
        postUpdatePlayerUIFromAudio();
    }

    /**
     * Opens a playback record once by capturing the duration and setting the flag; calls before
     * the record closes do nothing.
     */
    private void flurryLogEvent() {
        if (!flurryStarted) {
            final AudioController controller = AudioController.get();
            lastAudioDuration = controller.getDuration();
            flurryStarted = true;
        }
    }

    /**
     * Sends one play event for the open record and closes it. Position is the last one shown if
     * above 0, else the controller's; duration is the captured one unless 0. With no record open
     * it only resets the flag, so STOPPED then UNLOADED send one event.
     */
    private void launchAnalyticsPlayMediaFileEvent() {
        if (flurryStarted) {
            final AudioController controller = AudioController.get();
            int position = lastAudioPosition <= 0 ? controller.getCurrentPosition() : lastAudioPosition;
            int duration = lastAudioDuration == 0 ? controller.getDuration() : lastAudioDuration;

            Analytics.playMediaFileEvent(loadedFileID, loadedFileName, MediaType.Audio, position, duration);
        }

        flurryStarted = false;
    }

    @Override
    public void onAudioPositionUpdate(int currentPosition, int duration) {
        postUpdatePlayerUIFromAudio();
    }

    /**
     * Events and position callbacks go through the view's message queue, so updatePlayerUI runs on
     * the UI thread with the controller's state at that moment.
     */
    protected void postUpdatePlayerUIFromAudio() {
        post(new Runnable() {
            @Override
            public void run() {
                AudioController controller = AudioController.get();
                updatePlayerUI(controller.isPlaying(), controller.getCurrentPosition(), controller.getDuration());
            }
        });
    }

    /**
     * Refreshes the controls from the windowed player and posts itself again every
     * POLL_INTERVAL_MS while playing; a pause or end breaks the chain.
     */
    protected void updatePlayerUIFromVideo() {
        // A poll still queued when the player was released finds no player and stops.
        if (exoPlayer == null) {
            return;
        }
        updatePlayerUI(exoPlayer.isPlaying(), (int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
        if (exoPlayer.isPlaying()) {
            videoView.postDelayed(this::updatePlayerUIFromVideo, POLL_INTERVAL_MS);
        }
    }

    /**
     * Used for both audio and video: sets the play button, times and seekbar percentage, and in a
     * timed slideshow shows the image for the elapsed time.
     */
    protected void updatePlayerUI(boolean playing, int elapsedMS, final int totalMS) {
        final CheckableImageView play = (CheckableImageView) this.findViewById(R.id.player_playpause);
        if (null == play) { return; }
        play.setChecked(playing);
        play.setContentDescription(getResources().getString(playing ? R.string.LABEL_PAUSE : R.string.LABEL_PLAY));

        // Also kept as the analytics fallback position.
        lastAudioPosition = elapsedMS;
        viewop(this, R.id.player_time_elapsed).setTextOrHide(timeString(elapsedMS));
        // At 0 the total is shown, later the remaining time with a minus: elapsed 30000 of 125000
        // shows 0:30 and -1:35, and the seekbar gets 30000*100/125000 = 24.
        viewop(this, R.id.player_time_remaining).setTextOrHide(elapsedMS == 0 ? timeString(totalMS) : "-" + timeString(totalMS - elapsedMS));
        ((SeekBar) this.findViewById(R.id.player_seekbar)).setProgress(totalMS > 0 ? elapsedMS * 100 / totalMS : 0);

        final Stop.StopSectionByLanguage section = getSection();
        if (section != null && section.hasTimedSlideshow()) {
            // Picks the image with the latest start time not after the elapsed whole seconds;
            // among equal times the earlier one wins. Start times 0, 10 and 25 at 17500 ms, which
            // is 17 s, pick index 1.
            int index = -1;
            Stop.StopSectionByLanguage_Images best = null;
            final int elapsedSeconds = elapsedMS / 1000;
            for (int i = 0; i < section.images.size(); ++i) {
                final Stop.StopSectionByLanguage_Images image = section.images.get(i);
                if (image.getTime() <= elapsedSeconds && (best == null || best.getTime() < image.getTime())) {
                    index = i;
                    best = image;
                }
            }

            // Only the child is shifted by one, to match the child order built in
            // onStopSectionChanged, where the placeholder sits before image 0; credits and zoom
            // keep the image index. Before the first image's time, index is -1, so the child is
            // the placeholder at 0.
            if (index != itemIndex) {
                updateImageIndex(index);
                ((ViewAnimator) findViewById(R.id.timed_slide)).setDisplayedChild(index + (hasSlideshowPlaceholder() ? 1 : 0));
            }
        }
    }

    /**
     * Formats milliseconds as minutes and zero-padded seconds, dropping the fraction: 125000 gives
     * "2:05", and minutes are not carried into hours, so 3725000 gives "62:05".
     */
    public static String timeString(int milliseconds) {
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        int subSeconds = seconds % 60;
        return String.format(Locale.US, "%d:%02d", minutes, subSeconds);
    }

    public static String formatReachedString(int milliseconds, boolean audio) {
        // Uses buckets of 10.
        return formatReachedString(milliseconds, audio, 10);
    }

    /**
     * Names the bucket a value falls in. For audio the value is taken as a percentage with a "%"
     * suffix; otherwise milliseconds become whole seconds with "s". A positive exact multiple
     * closes its bucket: 30 and 25 both give "20-30%", 0 gives "0-10%", and 45000 ms gives
     * "40-50s".
     */
    public static String formatReachedString(int milliseconds, boolean audio, int interval) {
        int seconds = audio ? milliseconds : milliseconds / 1000;
        int rangeStart = (seconds % interval == 0) && seconds > 0 ? (seconds / interval - 1) : (seconds / interval);
        int rangeEnd = (seconds % interval == 0) && seconds > 0 ? (seconds / interval) : (seconds / interval + 1);
        return String.format(Locale.US, "%d-%d%s", rangeStart * interval, rangeEnd * interval, audio ? "%" : "s");
    }

    /**
     * Blank slide taking the full given width, or 0 when unspecified, and a fixed height from
     * resources; used before the first timed image and for video without a poster.
     */
    private class PlaceholderView extends View {

        public PlaceholderView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
                    0 : MeasureSpec.getSize(widthMeasureSpec),
                    getResources().getDimensionPixelSize(R.dimen.stop_section_placeholder_height));
        }
    }
}
