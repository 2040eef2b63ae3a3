/*
 * Drives the stop screen's audio player as a visitor would and checks what is seen and heard. Each
 * test starts the sample guide fresh and taps into a stop. It then lets the player's position
 * thread and the main looper catch up through Visitor.tick or Visitor.wait before asserting on
 * AudioController, the player views and the logged analytics. Every track reports
 * Visitor.TRACK_MS, one minute, so all times and seek positions follow from that length.
 */
package com.brisalio.acoustiguidemobile.jobs.media;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ViewAnimator;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;
import com.brisalio.widget.CheckableImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AV1: a stop's audio plays on its screen, with its controls, its timed pictures and the play
 * reported to analytics; it plays by itself on a first visit when the guide says so; audio that is
 * not on the device and cannot be fetched gives no controls.
 */
@RunWith(RobolectricTestRunner.class)
public class StopAudioJobTest {

	@After
	public void leave() {
		// Runs after every test, failed ones too, so the auto-play override and the loaded track
		// never carry into the next test.
		Visitor.leave("stop_audio_auto_play_enabled");
	}

	@Test
	public void theCathedralPlaysWithItsControls() throws Exception {
		Activity stop = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Cathedral");
		CheckableImageView play = stop.findViewById(R.id.player_playpause);
		// The remaining time shows only once the position thread has reported; with the one-minute
		// track it reads 1:00 before play.
		Visitor.tick();
		assertEquals("1:00", Visitor.text(stop, R.id.player_time_remaining));

		play.performClick();
		// Two seconds of looper time, then tick for a fresh position report, so elapsed reads
		// 0:02.
		Visitor.wait(2);
		Visitor.tick();
		assertTrue(AudioController.get().isPlaying());
		assertTrue(play.isChecked());
		assertEquals("0:02", Visitor.text(stop, R.id.player_time_elapsed));
		// The second picture shows from its time on.
		assertEquals(1, ((ViewAnimator) stop.findViewById(R.id.timed_slide)).getDisplayedChild());

		SeekBar seekBar = stop.findViewById(R.id.player_seekbar);
		// Progress is a share of the track: 50 of the one-minute track lands at 30000 ms, allowed
		// 100 ms either way.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
		ShadowLooper.idleMainLooper();
		assertEquals(30000, AudioController.get().getCurrentPosition(), 100);

		// The analytics event is checked after this pause and carries the 0:30 position the seek
		// reached.
		play.performClick();
		Visitor.tick();
		assertFalse(AudioController.get().isPlaying());
		assertFalse(play.isChecked());
		assertTrue(Visitor.events().toString(), Visitor.events().contains(
				"Event Play_Media_File {Media_File_ID=1040, Media_File_Name=tone_a.wav, Media_File_Language=en, Media_File_Type=Audio, "
						+ "Media_File_Play_Time=0:30, Media_File_Duration=1:00, Media_File_Reached_Increment=20-30s, "
						+ "Media_File_Reached_Percentage=40-50%, Media_File_ID_and_Reached_Percentage=1040_25-50%}"));
	}

	@Test
	public void aStopPlaysByItselfOnlyOnItsFirstVisitWhenTheGuideSaysSo() throws Exception {
		AMConfig.overrideProperty("stop_audio_auto_play_enabled", true);
		Activity tour = Visitor.tap(Visitor.start(), "Old Town Walk");
		Activity stop = Visitor.tap(tour, "Cathedral");
		// The first visit starts playback without any tap.
		assertTrue(AudioController.get().isPlaying());

		Visitor.back(stop, tour);
		// Going back unloads the track, so the second visit has to load it again.
		assertFalse(AudioController.get().isLoaded());
		Visitor.tap(tour, "Cathedral");
		assertTrue(AudioController.get().isLoaded());
		// On the second visit the track is loaded but stays paused, since the stop was already
		// visited.
		assertFalse(AudioController.get().isPlaying());
	}

	@Test
	public void aSlideshowStartingLaterShowsEachPicturesOwnCredit() throws Exception {
		// Replaces stop 101's sections with one audio section. Its first picture has a description
		// and starts at second 1; the second picture starts at second 2.
		Pack.sections(101, "[{'type': 1, 'media': 1040, 'images': [{'image_id': 1020, 'thumbnail_id': 1020, 'description': 'Photo: the nave', 'time': 1}, "
				+ "{'image_id': 1021, 'thumbnail_id': 1021, 'time': 2}]}]");
		Activity stop = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Cathedral");
		stop.findViewById(R.id.player_playpause).performClick();
		// One second in, the first timed picture is due.
		Visitor.wait(1);
		Visitor.tick();
		// The first picture shows after the placeholder, with its own credit.
		assertEquals(1, ((ViewAnimator) stop.findViewById(R.id.timed_slide)).getDisplayedChild());
		// Direction marks are stripped so the credit compares as plain text.
		assertEquals("Photo: the nave", Visitor.text(stop, R.id.media_credits).replaceAll("[\\u200e\\u200f]", "").trim());
	}

	@Test
	public void audioFetchedForASectionLeftIsNotPlayedInTheNext() throws Exception {
		// Three sections where only the middle one has audio, media 1042, which the device does
		// not yet hold.
		Pack.sections(101, "[{'type': 0, 'images': []}, {'type': 1, 'media': 1042, 'images': []}, {'type': 0, 'images': []}]");
		Activity stop = Visitor.tap(Visitor.tap(Visitor.start(), "Old Town Walk"), "Cathedral");
		ViewGroup tabs = stop.findViewById(R.id.stop_footer);
		// Opening the audio section starts fetching harbour.wav. Leaving at once for the third
		// section must keep the finished fetch from loading the track.
		tabs.getChildAt(1).performClick();
		tabs.getChildAt(2).performClick();
		File fetched = Platform.getFile("audio/harbour.wav");
		// Polls up to five seconds of real time, 50 × 100 ms, because the fetch runs on another
		// thread.
		for (int i = 0; i < 50 && !fetched.exists(); i++) Thread.sleep(100);
		Visitor.tick();

		assertTrue(fetched.exists());
		assertFalse(AudioController.get().isLoaded());
	}

	@Test
	public void audioThatCannotBeFetchedGivesNoControls() throws Exception {
		Activity tour = Visitor.tap(Visitor.start(), "Old Town Walk");
		// Deleted after the tour opens, so the stop finds its audio missing and has to try
		// fetching it.
		assertTrue(Platform.getFile("audio/tone_a.wav").delete());

		Activity stop = Visitor.tap(tour, "Cathedral");
		// Real time for the fetch attempt on its own thread, then the looper runs what it posted.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();

		assertFalse(AudioController.get().isLoaded());
		// With no track loaded, the controls stay hidden and the spinner stays shown.
		assertEquals(View.GONE, stop.findViewById(R.id.player_controls).getVisibility());
		assertEquals(View.VISIBLE, stop.findViewById(R.id.player_loading_spinner).getVisibility());
	}
}
