/*
 * Opens the museum tour's stops and checks that they use the landscape stop screen: its title, its
 * previous and next buttons, the elapsed playback time, and the overlay that hides while audio
 * plays. A second case empties a stop's sections in the pack before the app starts and expects
 * that stop's screen to close itself at once.
 */
package com.brisalio.acoustiguidemobile.jobs.media;

import android.app.Activity;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.LandscapeStopActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.component.AudioController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * AV3: the museum's stops play in the landscape player, whose controls step along the tour and
 * get out of the way while the audio plays. The overlay's MotionLayout times its animations on the
 * test's clock, as the rest of the app does, not in real time (each frame drawn moves that clock on).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.constraintlayout.motion")
public class LandscapeJobTest {

	/**
	 * Leaves the app after each test so that the landscape screen and the player do not carry
	 * over.
	 */
	@After
	public void leave() {
		Visitor.leave();
	}

	@Test
	public void theMuseumsStopsPlayInTheLandscapePlayer() throws Exception {
		Activity tour = Visitor.tap(Visitor.start(), "Museum Beacons");
		Activity gallery = Visitor.tap(tour, "Gallery");
		assertTrue(gallery instanceof LandscapeStopActivity);
		assertEquals("Gallery", Visitor.text(gallery, R.id.title_text));
		// Gallery is the tour's first stop here, so previous starts disabled.
		assertFalse(gallery.findViewById(R.id.button_previous).isEnabled());

		Visitor.tap(gallery, R.id.button_play_pause);
		// Two seconds pass on the test clock, then tick runs whatever became due, so the elapsed
		// label has moved on.
		Visitor.wait(2);
		Visitor.tick();
		assertTrue(AudioController.get().isPlaying());
		// The shown screen's animated frames take time too: at least 2 s have played.
		assertTrue(Visitor.text(gallery, R.id.media_time_elapsed).compareTo("0:02") >= 0);
		// The controls hide while it plays; a tap on the picture brings them back for 3 s.
		MotionLayout overlay = gallery.findViewById(R.id.motionLayoutContainer);
		// Waits until the overlay reaches its end state, the one with the controls hidden; the
		// assertion after it fails the test if the wait ended without that state.
		Visitor.watch(() -> overlay.getCurrentState() == R.id.end);
		assertEquals(R.id.end, overlay.getCurrentState());
		// A tap on the picture returns the overlay to its start state, and the next wait sees the
		// controls hide again once their time is up.
		Visitor.tap(gallery, R.id.media_slide);
		Visitor.watch(() -> overlay.getCurrentState() == R.id.start);
		assertEquals(R.id.start, overlay.getCurrentState());
		Visitor.watch(() -> overlay.getCurrentState() == R.id.end);
		assertEquals(R.id.end, overlay.getCurrentState());

		// Next finishes the current landscape screen rather than stacking the next stop on top of
		// it.
		Activity sculpture = Visitor.tap(gallery, R.id.button_next);
		assertTrue(gallery.isFinishing());
		assertEquals("Sculpture", Visitor.text(sculpture, R.id.title_text));
		// Next on Sculpture, the last stop, goes back to the tour screen.
		assertTrue(Visitor.tap(sculpture, R.id.button_next) instanceof TourActivity);
	}

	@Test
	public void aStopWithoutSectionsClosesItsLandscapeScreen() throws Exception {
		// Stop 402's sections become an empty array in every language before the app starts.
		Pack.sections(402, "[]");
		Activity sculpture = Visitor.tap(Visitor.tap(Visitor.start(), "Museum Beacons"), "Sculpture");
		assertTrue(sculpture instanceof LandscapeStopActivity);
		// With nothing to show, the screen is already finishing as soon as it opens.
		assertTrue(sculpture.isFinishing());
	}
}
