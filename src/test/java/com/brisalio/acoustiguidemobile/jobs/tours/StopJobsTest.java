/*
 * Robolectric tests of the stop screen. It is opened by tapping Cathedral in the Old Town Walk, or
 * by launching StopActivity with a StopId extra for stops loaded through Records. Tests switch
 * AMConfig flags for the header's collapsible mode, favourites and the tour map through
 * Visit.config, and leave resets all three to null afterwards. Elements are found and pressed by
 * their shown text through Visit, dialogs are read with ShadowDialog.getLatestDialog, and outgoing
 * intents are taken from the activity's shadow.
 */
package com.brisalio.acoustiguidemobile.jobs.tours;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.CameraActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.autour.db.Datastore;
import com.brisalio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stop screen (TS9, TS10) with its favourite (SF2) and share (QS3) buttons, opened from the
 * Old Town Walk of the sample pack.
 */
@RunWith(RobolectricTestRunner.class)
public class StopJobsTest {

	@After
	public void leave() {
		// Runs even when an assertion fails, so a flag set to false never carries into the next
		// test.
		Visit.config(AMConfig.STOP_NAVBAR_EXPANDED_MODE_ENABLED, null);
		Visit.config(AMConfig.FAVOURITES_ENABLED, null);
		Visit.config(AMConfig.TOUR_MAP_ENABLED, null);
	}

	private static Activity cathedral() {
		// Cathedral is stop 101, as the favourite test's Datastore lookup shows.
		return Visit.tap(Visit.tour("Old Town Walk"), "Cathedral");
	}

	@Test
	public void theStopShowsItsTextsTranscriptCreditsAndZoomedImages() { // TS9
		Activity stop = cathedral();
		assertEquals("Cathedral", Visit.text(stop, R.id.stop_title));
		assertEquals("Gothic, 14th century", Visit.text(stop, R.id.stop_subtitle));
		assertEquals("Listen while the pictures change.", Visit.text(stop, R.id.section_description));

		// The transcript starts hidden and one press shows it. Credits toggles, so its second
		// press hides it again.
		assertFalse(stop.findViewById(R.id.media_transcript).isShown());
		Visit.press(stop, "Transcript");
		assertEquals("A short tone stands in for the commentary.", Visit.text(stop, R.id.media_transcript));
		assertTrue(stop.findViewById(R.id.media_transcript).isShown());
		Visit.press(stop, "Credits");
		assertEquals("Photo: the sample pack", Visit.text(stop, R.id.media_credits));
		assertTrue(stop.findViewById(R.id.media_credits).isShown());
		Visit.press(stop, "Credits");
		assertFalse(stop.findViewById(R.id.media_credits).isShown());

		// The zoom dialog counts images from 1. On the last of two images, zoom_next is disabled.
		Visit.press(stop, "Zoom");
		Dialog zoom = ShadowDialog.getLatestDialog();
		assertEquals("1 / 2", ((TextView) zoom.findViewById(R.id.zoom_position)).getText().toString());
		assertEquals("Photo: the sample pack", ((TextView) zoom.findViewById(R.id.zoom_credit)).getText().toString());
		zoom.findViewById(R.id.zoom_next).performClick();
		assertEquals("2 / 2", ((TextView) zoom.findViewById(R.id.zoom_position)).getText().toString());
		assertFalse(zoom.findViewById(R.id.zoom_next).isEnabled());
	}

	@Test
	public void aPhotoPointStopOffersTheCameraInsteadOfTheHeaderButtons() throws Exception { // TS9, TS10 rules
		// The pack holds only this photo_point stop, uid 720, which is then launched directly by
		// id.
		Records.load(Records.PACK, Records.stop(720, "Viewpoint", ", 'stop_type': 'photo_point'"));
		Activity stop = Host.launch(new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("StopId", 720L));

		assertEquals("Photo point", Visit.text(stop, R.id.photo_point_title));
		assertFalse(stop.findViewById(R.id.favourite).isShown());
		assertFalse(stop.findViewById(R.id.share).isShown());
		// Take a photo finishes the stop. Host.follow gives the screen the stop started, which
		// must be the camera.
		Visit.press(stop, "Take a photo");
		assertTrue(stop.isFinishing());
		Activity camera = Host.follow(stop);
		assertTrue(camera instanceof CameraActivity);
		// The photo taken there is shared with the stop's title.
		Visit.takePhoto(camera);
		Visit.press(camera, "Save");
		Visit.press(camera, "Share");
		// The shared text puts the stop's title, here Viewpoint, into its sentence.
		assertEquals("My photo at Viewpoint", Visit.shared(camera));
	}

	@Test
	public void theHeaderShowsTheStopsButtonsAndBackLeavesTheStop() { // TS10
		// The online map shows a GPS tour's stop once the visitor allows the location.
		Visit.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Activity stop = cathedral();
		assertTrue(stop.findViewById(R.id.share).isShown());
		assertTrue(stop.findViewById(R.id.show_on_map).isShown());
		assertTrue(stop.findViewById(R.id.favourite).isShown());
		// In the default expanded mode, the buttons show and the x is hidden.
		assertFalse(stop.findViewById(R.id.header_x).isShown());

		stop.findViewById(R.id.back).performClick();
		assertTrue(stop.isFinishing());
	}

	@Test
	public void inCollapsibleModeTheXOpensTheButtonsAndBackFirstClosesThem() { // TS10 rules
		Visit.config(AMConfig.STOP_NAVBAR_EXPANDED_MODE_ENABLED, false);
		Activity stop = cathedral();
		assertFalse(stop.findViewById(R.id.header_buttons).isShown());

		// The x opens the buttons. The first back only closes them; the second finishes the stop.
		stop.findViewById(R.id.header_x).performClick();
		assertTrue(stop.findViewById(R.id.header_buttons).isShown());
		stop.onBackPressed();
		assertFalse(stop.isFinishing());
		stop.onBackPressed();
		assertTrue(stop.isFinishing());

		// A stop opened with its controls disabled (by the group guide) has no back button.
		Activity guided = Host.launch(new Intent(RuntimeEnvironment.getApplication(), StopActivity.class)
				.putExtra("StopId", 101L).putExtra("DisableControls", true));
		assertEquals(View.GONE, guided.findViewById(R.id.back).getVisibility());
	}

	@Test
	public void inCollapsibleModeASingleButtonStaysAfterSharing() { // TS10 rules
		Visit.config(AMConfig.STOP_NAVBAR_EXPANDED_MODE_ENABLED, false);
		Visit.config(AMConfig.FAVOURITES_ENABLED, false);
		Visit.config(AMConfig.TOUR_MAP_ENABLED, false);
		Activity stop = cathedral();
		// With favourites and the map off, only share is left, so no x is shown. After sharing
		// through Twitter, share is still shown.
		assertFalse(stop.findViewById(R.id.header_x).isShown());

		stop.findViewById(R.id.share).performClick();
		Visit.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Twitter");
		assertTrue(stop.findViewById(R.id.share).isShown());
	}

	@Test
	public void theHeartKeepsTheStopAmongTheFavourites() { // SF2
		Activity stop = cathedral();
		// The button's label follows the stop's favourite state, and each press flips both the
		// label and the Favorites entry for stop 101.
		assertEquals("Add to favourites", Visit.text(stop, R.id.favourite_text));

		Visit.press(stop, "Add to favourites");
		assertEquals("Remove from favourites", Visit.text(stop, R.id.favourite_text));
		assertTrue(Favorites.isFavorite(Datastore.getStopById(101)));
		Visit.press(stop, "Remove from favourites");
		assertFalse(Favorites.isFavorite(Datastore.getStopById(101)));
	}

	@Test
	public void aStopIsSharedWithTheTextOfTheService() { // QS3
		Activity stop = cathedral();
		Visit.press(stop, "Share");
		Dialog share = ShadowDialog.getLatestDialog();
		// The sample's share dialog shows no warning; the staging pack at the end of the next test
		// does.
		assertEquals(View.GONE, share.findViewById(R.id.sharingWarningTitle).getVisibility());

		Visit.press(share.getWindow().getDecorView(), "Twitter");
		Uri tweet = shadowOf(stop).getNextStartedActivity().getData();
		// The Twitter intent carries its text as the text query parameter of its data URI.
		assertEquals("At Cathedral https://example.org/guide", tweet.getQueryParameter("text"));
		assertFalse(share.isShowing());
	}

	@Test
	public void theShareSheetAndMailGetTheirOwnTextsAndTestPacksWarn() throws Exception { // QS3 rules
		Activity stop = cathedral();
		Visit.press(stop, "Share");
		Visit.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "More");
		// More opens the system chooser. Its wrapped intent carries a longer text than the Twitter
		// one.
		Intent chooser = shadowOf(stop).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("I visited Cathedral with the sample guide. https://example.org/guide",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		Visit.press(stop, "Share");
		Visit.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Email");
		// Email gets a subject of its own.
		assertEquals("A stop I liked", shadowOf(stop).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));

		// Renaming the pack from production to staging is enough for the share dialog of a stop,
		// here uid 721, to show the warning.
		Records.load(Records.PACK.replace("production", "staging"), Records.stop(721, "Bridge", ""));
		Activity staging = Host.launch(new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("StopId", 721L));
		Visit.press(staging, "Share");
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sharingWarningTitle).isShown());
	}
}
