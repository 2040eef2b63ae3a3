/*
 * Checks where films play. The home menu's welcome film and a stop's film open the full-screen
 * player screen. With stop_video_play_fullscreen overridden to false, a stop's film plays inside
 * the stop screen instead. Full-screen checks go through the player helper, which reads the
 * video_player view of an AMExoPlayerActivity; in-stop checks read the stop's media_video view.
 */
package com.brisalio.acoustiguidemobile.jobs.media;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.AMExoPlayerActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.views.StopSectionView;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AV2: the home menu's film waits for the play button, and a stop's film plays full screen from
 * the stop; when the guide keeps films in the stop screen, it plays there, with its length shown.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {
	/**
	 * The one film all tests look for. The full-screen player receives it as a file Uri, the
	 * in-stop player as its parsed absolute path.
	 */
	private final File film = Platform.getFile("video/fountain.mp4");

	@After
	public void leave() {
		Visitor.leave("stop_video_play_fullscreen");
	}

	@Test
	public void theFountainsFilmPlaysFullScreen() {
		Activity home = Visitor.start();
		Visitor.tap(home, "Menu");
		Activity welcome = Visitor.tap(home, "Welcome video");
		assertEquals(Uri.fromFile(film), player(welcome).getCurrentMediaItem().localConfiguration.uri);
		// The welcome film is loaded but waits for the play button.
		assertFalse(player(welcome).getPlayWhenReady());
		Visitor.back(welcome, home);

		Activity stop = Visitor.tap(Visitor.tap(home, "Old Town Walk"), "Fountain");
		assertEquals("Full screen", Visitor.text(stop, R.id.media_control_zoom));
		// Play on a stop with full-screen films leads to the player screen, which starts at once.
		Player player = player(Visitor.tap(stop, R.id.player_playpause));
		assertEquals(Uri.fromFile(film), player.getCurrentMediaItem().localConfiguration.uri);
		assertTrue(player.getPlayWhenReady());
	}

	@Test
	public void aFilmKeptInTheStopScreenPlaysThereWithItsLength() throws Exception {
		AMConfig.overrideProperty("stop_video_play_fullscreen", false);
		// The shadow retriever reports 5000 ms for the film's path, which the stop shows as 0:05
		// remaining.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(film.getAbsolutePath(), new HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		Activity stop = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Fountain");
		assertEquals(View.GONE, stop.findViewById(R.id.media_control_zoom).getVisibility());
		// The length appears asynchronously. This polls up to two seconds, 20 × 100 ms, running
		// the looper each time.
		for (int i = 0; i < 20 && !"0:05".equals(Visitor.text(stop, R.id.player_time_remaining)); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("0:05", Visitor.text(stop, R.id.player_time_remaining));

		// Play keeps the visitor on the stop screen rather than opening another one.
		assertSame(stop, Visitor.tap(stop, R.id.player_playpause));
		Player player = ((StyledPlayerView) stop.findViewById(R.id.media_video)).getPlayer();
		assertEquals(Uri.parse(film.getAbsolutePath()), player.getCurrentMediaItem().localConfiguration.uri);
		assertTrue(player.getPlayWhenReady());
	}

	@Test
	public void anotherSectionLetsTheFilmGoAndTheSeekbarMovesItsAudio() throws Exception {
		AMConfig.overrideProperty("stop_video_play_fullscreen", false);
		// Stop 102 becomes two film sections sharing media 1050, followed by an audio section with
		// media 1040.
		Pack.sections(102, "[{'type': 2, 'media': 1050, 'images': [], 'secondary_media': 1022}, "
				+ "{'type': 2, 'media': 1050, 'images': [], 'secondary_media': 1022}, {'type': 1, 'media': 1040, 'images': []}]");
		Activity stop = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Fountain");
		ViewGroup tabs = stop.findViewById(R.id.stop_footer);
		Player first = ((StyledPlayerView) stop.findViewById(R.id.media_video)).getPlayer();
		Visitor.tap(stop, R.id.player_playpause);
		assertTrue(first.isPlaying());

		// Moving to another section, even one holding the same film, pauses the first player.
		Visitor.tap(stop, tabs.getChildAt(1));
		assertFalse(first.isPlaying());
		Visitor.tap(stop, tabs.getChildAt(2));
		SeekBar seekBar = stop.findViewById(R.id.player_seekbar);
		// In the audio section the seek bar drives AudioController: 50 of the one-minute track
		// seeks to 30000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
		ShadowLooper.idleMainLooper();
		assertEquals(30000, AudioController.get().getCurrentPosition(), 100);
	}

	@Test
	public void aFilmPlayingWhenItsStopClosesLeavesNothingBehind() throws Exception {
		AMConfig.overrideProperty("stop_video_play_fullscreen", false);
		Activity tour = Visitor.tap(Visitor.start(), "Old Town Walk");
		Activity stop = Visitor.tap(tour, "Fountain");
		Visitor.tap(stop, R.id.player_playpause);
		Visitor.back(stop, tour);
		// The closed screen's window goes, as on a device.
		stop.getWindowManager().removeViewImmediate(stop.getWindow().getDecorView());
		// Two seconds for posted work after the window is removed; the film view must then be
		// detached, so nothing of the closed stop stays attached.
		Visitor.wait(2);
		assertFalse(stop.findViewById(R.id.media_video).isAttachedToWindow());
	}

	private static Player player(Activity screen) {
		// Fails the test instead of returning a player when the screen is not the full-screen
		// player.
		assertTrue(screen instanceof AMExoPlayerActivity);
		return ((StyledPlayerView) screen.findViewById(R.id.video_player)).getPlayer();
	}
}
