/*
 * Plays one video full screen with ExoPlayer. The two start methods pack either a stop id and
 * section index or a uri string into the intent, and onCreate resolves them through videoUri,
 * which prefers the uri and otherwise looks up the section's media file in Datastore, filling
 * mediaId and mediaName for analytics. Stop audio is paused first, the screen is kept on while the
 * player is ready, and an autoplay video closes the screen when it ends. onPause only pauses,
 * while onDestroy reports progress and releases the player.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.data.analytics.MediaType;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.AudioController;
import com.brisalio.util.TristanLogger;

/**
 * Full-screen video player. It plays either a stop section's video (the local copy when it has
 * been downloaded, else the stream from the content host) or any uri it is given.
 */
public class AMExoPlayerActivity extends ActivityBase {
    /**
     * Intent extra keys, written by the start methods and read back by onCreate and videoUri; both
     * sides must use the same constants.
     */
    private static final String EXTRA_STOPID = "StopId";
    private static final String EXTRA_SECTION = "SectionIndex";
    private static final String EXTRA_URI = "Uri";
    private static final String EXTRA_AUTOPLAY = "Autoplay";

    private StyledPlayerView playerView;
    private ExoPlayer player;
    /**
     * Analytics identity of the video: mediaId stays 0 for a plain uri, and mediaName is filled by
     * videoUri from the file name or, failing that, by onCreate from the uri.
     */
    private long mediaId = 0;
    private String mediaName = "";
    /**
     * Read once in onCreate; it decides both whether playback starts on prepare and whether the
     * ended state closes the screen.
     */
    private boolean autoplay;

    /**
     * Plays the video of the given section of a stop, at once.
     */
    public static void start(Context context, long stopUid, int sectionIndex) {
        Intent intent = new Intent(context, AMExoPlayerActivity.class);
        intent.putExtra(EXTRA_STOPID, stopUid);
        intent.putExtra(EXTRA_SECTION, sectionIndex);
        intent.putExtra(EXTRA_AUTOPLAY, true);
        context.startActivity(intent);
    }

    /**
     * Plays a video uri. With isAutoplay the video starts at once and the player closes at its
     * end; otherwise it waits for the play button.
     */
    public static void start(Context context, Uri uri, boolean isAutoplay) {
        Intent intent = new Intent(context, AMExoPlayerActivity.class);
        intent.putExtra(EXTRA_URI, uri.toString());
        intent.putExtra(EXTRA_AUTOPLAY, isAutoplay);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PORTRAIT in the config gives sensor portrait and any other value gives sensor landscape;
        // either way the video still turns with the device within that orientation.
        setRequestedOrientation(AMConfig.getStopVideoFullscreenOrientation() == AMConfig.StopVideoFullscreenOrientation.PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.layout_exo_player);

        // videoUri must run before the name fallback below because it sets mediaName for section
        // videos; null means no stop, no language data or an out-of-range section, and the screen
        // closes at once.
        Uri uri = videoUri();
        if (uri == null) {
            TristanLogger.log("AMExoPlayerActivity: no video to play");
            finish();
            return;
        }
        if (mediaName.isEmpty()) {
            // Fallback name from the uri, e.g. a uri ending in /media/intro.mp4 gives intro.mp4; a
            // uri with no path segment gives its whole text.
            mediaName = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
        }
        autoplay = getIntent().getBooleanExtra(EXTRA_AUTOPLAY, false);

        // The stop's audio must not play over the video.
        AudioController.get().pause();

        playerView = findViewById(R.id.video_player);
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);

        // The controls stay up longer when the player first shows, then hide after the usual time.
        final int showTimeout = AMConfig.getStopVideoControlsShowTimeoutMillis();
        final int initialTimeout = AMConfig.getStopVideoControlsInitialShowTimeoutMillis();
        playerView.setControllerShowTimeoutMs(initialTimeout);
        playerView.showController();
        // Once initialTimeout ms have passed, showTimeout replaces it for every later display of
        // the controls.
        playerView.postDelayed(() -> playerView.setControllerShowTimeoutMs(showTimeout), initialTimeout);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    playerView.setKeepScreenOn(true);
                } else if (state == Player.STATE_ENDED) {
                    playerView.setKeepScreenOn(false);
                    // Only autoplay videos close themselves; a video started by hand leaves the
                    // screen open when it ends.
                    if (autoplay) {
                        finish();
                    }
                }
            }
        });

        // The media and play-when-ready are set before prepare, so an autoplay video starts as
        // soon as it can.
        player.setMediaItem(MediaItem.fromUri(uri));
        player.setPlayWhenReady(autoplay);
        player.prepare();
    }

    /**
     * The uri given to start, or the video of the stop section: null when there is none.
     */
    private Uri videoUri() {
        String uri = getIntent().getStringExtra(EXTRA_URI);
        if (uri != null) {
            return Uri.parse(uri);
        }

        Stop stop = Datastore.getStopById(getIntent().getLongExtra(EXTRA_STOPID, 0));
        int sectionIndex = getIntent().getIntExtra(EXTRA_SECTION, 0);
        // A missing stop id reads as 0; the index is checked against the current language's
        // section list, so a stop without data in that language, or an index past the end, gives
        // no video.
        if (stop == null || stop.byLanguage() == null
                || sectionIndex < 0 || sectionIndex >= stop.byLanguage().sections.size()) {
            return null;
        }

        Stop.StopSectionByLanguage section = stop.byLanguage().sections.get(sectionIndex);
        mediaId = section.media;
        FileVersion file = Datastore.get_file(section.media);
        if (file != null) {
            // Keeps what follows the last slash, e.g. videos/intro.mp4 gives intro.mp4; a name
            // without a slash is kept whole, since lastIndexOf gives -1 and the substring starts
            // at 0.
            mediaName = file.name.substring(file.name.lastIndexOf("/") + 1);
        }
        return StopActivity.getVideoUri(file);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // player is still null when onCreate closed the screen before building it.
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // Position and duration must be read before release below; ExoPlayer reports an
            // unknown duration as a negative value, so a video whose length never became known is
            // not reported.
            long duration = player.getDuration();
            if (duration > 0) {
                Analytics.playMediaFileEvent(mediaId, mediaName, MediaType.Video, (int) player.getCurrentPosition(), (int) duration);
            }
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
