/*
 * Drives AudioController's playback through the notification that BackgroundMediaHandler posts
 * once the app is paused, by handing each button's saved intent to a newly built AudioService.
 * Setup loads a short file into a Robolectric media player, starts it and pauses the app, so every
 * test begins with audio playing and the notification shown. The create listener keeps the
 * player's shadow, which the fade test reads for volume. AudioController is reached through get(),
 * so teardown clears the handler, the loaded player and the listener to keep one test's state out
 * of the next.
 */
package com.brisalio.component;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The buttons of the background media notification go through AudioService to the playing audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private Context context;
	private ShadowMediaPlayer player;

	@Before
	public void playAudio() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// As the app does at its start, before any audio plays: init cleans up a handler left by an
		// earlier start (another test class in the same JVM), and that cleanup pauses the audio.
		BackgroundMediaHandler.init(context, BackgroundMediaHandler.HANDLER_NOTIFICATION_CONTROLS, "Guide");
		// Every data source reports a 60000 ms duration and no preparation delay, so the 64 bytes
		// written below are enough to load.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
		File track = new File(context.getCacheDir(), "track.wav");
		try (FileOutputStream out = new FileOutputStream(track)) {
			out.write(new byte[64]);
		}
		// loadPlayer returns false when the track cannot be loaded; asserting on it keeps the
		// tests from running with no player.
		assertTrue(AudioController.get().loadPlayer(track));
		AudioController.get().startPlayer();

		// The app leaves the foreground while the audio plays: the notification shows.
		BackgroundMediaHandler.onPause();
	}

	@After
	public void release() {
		BackgroundMediaHandler.cleanup();
		AudioController.get().unloadPlayer();
		ShadowMediaPlayer.setCreateListener(null);
	}

	@Test
	public void theNotificationButtonsPauseAndPlayAndDeletingItStops() {
		// The first action toggles: here it pauses the audio that plays.
		run(notification().actions[0].actionIntent);
		assertFalse(AudioController.get().isPlaying());

		// The paused notification's button plays again.
		run(notification().actions[0].actionIntent);
		assertTrue(AudioController.get().isPlaying());

		// Deleting the notification stops playback instead of only pausing it.
		run(notification().deleteIntent);
		assertTrue(AudioController.get().isStopped());
	}

	@Test
	public void theNotificationRedrawnInTheBackgroundKeepsItsMediaSession() {
		Object session = notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
		run(notification().actions[0].actionIntent);
		assertSame(session, notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
	}

	@Test
	public void deletingTheNotificationStopsWithoutLoadingTheTrackAgain() {
		PendingIntent delete = notification().deleteIntent;
		List<AudioController.Event> events = new ArrayList<>();
		AudioController.get().addListener(events::add);
		run(delete);
		// Idling delivers the events the controller posted to the main thread; the list must then
		// hold STOPPED alone, with no event from loading the track again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(AudioController.Event.STOPPED), events);
	}

	@Test
	public void aPauseDuringAFadeOutLeavesTheNextPlayAtFullVolume() throws Exception {
		// Paused once the fade has lowered the volume; the fade ends at its next step.
		AudioController.get().fadeOut(10000);
		// Polls up to 250 times at 20 ms, about five seconds, until the fade has taken the volume
		// strictly between 0 and 1.
		for (int i = 0; i < 250 && !(player.getLeftVolume() > 0 && player.getLeftVolume() < 1); i++) {
			Thread.sleep(20);
		}
		AudioController.get().pause();
		// Waits the same way for the volume to get back to 1 after the pause.
		for (int i = 0; i < 250 && player.getLeftVolume() != 1; i++) {
			Thread.sleep(20);
		}
		AudioController.get().startPlayer();
		assertEquals(1, player.getLeftVolume(), 0);
	}

	private Notification notification() {
		// Idling first lets queued notification updates post, so the last notification in the
		// manager's list is the current one.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return shown.get(shown.size() - 1);
	}

	private static void run(PendingIntent pendingIntent) {
		Intent intent = shadowOf(pendingIntent).getSavedIntent();
		// Each call builds a fresh service and gives it the intent with flags 0 and start id 1, as
		// startService would.
		Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1);
	}
}
