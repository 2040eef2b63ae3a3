/*
 * Checks which URI the video player is given for the shipped pack's stop with code 2. The @Before
 * step loads the pack and picks that stop. It then resolves the file record behind the stop's
 * first section, and the local path that file would be downloaded to. Each test changes only
 * whether that local file exists, and then reads the player's current media item back through
 * playing().
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.net.Uri;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Platform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A stop's video plays from its downloaded file when there is one, else from the content host.
 */
@RunWith(RobolectricTestRunner.class)
public class AMExoPlayerActivityTest {
	private Stop stop;
	private File local;
	private FileVersion video;

	@Before
	public void findTheVideoStop() throws Exception {
		Datastore.load(RuntimeEnvironment.getApplication());
		// If several stops share code 2, the loop keeps the last one. With none, stop stays null
		// and the next line throws.
		for (Stop each : Datastore.lookupStopsByCode("2")) {
			stop = each;
		}
		// The first section must have type 2, or this is not the stop these tests expect.
		assertEquals(2, stop.byLanguage().sections.get(0).type);
		video = Datastore.get_file(stop.byLanguage().sections.get(0).media);
		local = Platform.getFile(video.get_path());
	}

	@Test
	public void aDownloadedVideoPlaysFromItsFile() {
		assertTrue(local.exists());

		assertEquals(Uri.fromFile(local), playing());
	}

	@Test
	public void aVideoNotDownloadedPlaysFromTheStream() {
		// delete() returns false when the file was never there, so this also proves the shipped
		// pack contained it.
		assertTrue(local.delete());

		assertEquals(Hosts.address_for_video_stream(video), playing());
	}

	private Uri playing() {
		Activity stopScreen = Robolectric.buildActivity(Activity.class).setup().get();
		AMExoPlayerActivity.start(stopScreen, stop.uid, 0);
		// The player screen is built from the intent that start() queued on the stop screen, so it
		// gets exactly the extras start() put there.
		Activity player = Robolectric.buildActivity(AMExoPlayerActivity.class, shadowOf(stopScreen).getNextStartedActivity()).setup().get();
		StyledPlayerView view = player.findViewById(R.id.video_player);
		return view.getPlayer().getCurrentMediaItem().localConfiguration.uri;
	}
}
