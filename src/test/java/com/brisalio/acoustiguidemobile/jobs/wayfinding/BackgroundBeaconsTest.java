/*
 * Checks the two beacon-driven managers that HomeActivity starts once its permission request is
 * answered. Background wayfinding opens a tour when its beacon is heard. Video sync starts a
 * stop's audio at the timecode a beacon sends. Beacon packets go in through PNMScanner.receive,
 * whose PNMBleResultAudioSync takes the uuid, beam angle and RSSI, then the frame, second, minute
 * and hour of the timecode. Between tests, both managers are reloaded and the audio players are
 * released.
 */
package com.brisalio.acoustiguidemobile.jobs.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.SeekBar;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.controller.AMBackgroundWayfindingManager;
import com.brisalio.acoustiguidemobile.controller.AMVideoSyncManager;
import com.brisalio.component.AudioController;
import com.brisalio.component.BackgroundMediaHandler;
import com.brisalio.host.Host;
import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultAudioSync;
import com.dorletro.pointme.sdk.scanner.PNMScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

/**
 * The managers HomeActivity starts once the wayfinding permission is answered, with the sample
 * pack's background-wayfinding-config.json (beacon 21 opens the museum tour 400) and
 * video-sync-config.json (stop 402 follows the timecode of beacon 13).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundBeaconsTest {
    private Activity home;

    @Before
    public void startWithTheManagers() {
        // Every media source reports a 60000 ms duration with no preparation delay, so the stop's
        // audio can prepare and seek past 20 s at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Granting at the application level lets the permission checks pass as well as the request
        // that home makes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        home = Host.start();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // The result array needs one entry per requested permission, all of them
        // PERMISSION_GRANTED.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    @After
    public void stopTheManagers() throws InterruptedException {
        AMVideoSyncManager.forceReload();
        AMBackgroundWayfindingManager.forceReload();
        BackgroundMediaHandler.cleanup();
        AudioController.get().unloadPlayer();
        Thread.sleep(100);
    }

    @Test
    public void atTheMuseumDoorTheBackgroundWayfindingOpensTheMuseumTour() throws InterruptedException {
        PNMScanner.receive(new PNMBleResultAudioSync(21, 90, -60, 0, 0, 0, 0));
        Intent started = null;
        // The launch does not happen within receive. The loop polls for up to 100 rounds of 50 ms,
        // about 5 s, idling the main looper each round.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull("nothing launched", started);
        assertEquals(TourActivity.class.getName(), started.getComponent().getClassName());
        // The tour id travels as a long extra under "tourid"; 0 means none was set.
        assertEquals(400, started.getLongExtra("tourid", 0));
    }

    @Test
    public void theSculpturesAudioStartsAtTheTimeOfItsVideo() {
        // Beacon 13 sends the video's timecode 0:00:20, frame 5 (25 frames a second).
        long received = SystemClock.elapsedRealtime();
        PNMScanner.receive(new PNMBleResultAudioSync(13, 90, -60, 5, 20, 0, 0));
        // Opened as a beacon or wayfinding launch opens it, without a tour.
        HomeActivity.goToStop(home, 402, null);
        Activity stop = Host.follow(home);
        assertEquals(StopActivity.class, stop.getClass());

        stop.findViewById(R.id.player_playpause).performClick();
        // While the audio follows the video, the seek bar is disabled so the user cannot move away
        // from the sync.
        assertFalse(((SeekBar) stop.findViewById(R.id.player_seekbar)).isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AudioController.get().isPlaying());
        // The video has played on since its timecode came; the screens' frames take time too.
        assertEquals(20200 + SystemClock.elapsedRealtime() - received, AudioController.get().getCurrentPosition(), 100);
    }

    @Test
    public void onlyAFreshTimecodeOfTheStopsOwnBeaconIsFollowed() {
        // Beacon 12 sends timecode 0:01:20, but it is not stop 402's beacon, so 402 gets no sync.
        PNMScanner.receive(new PNMBleResultAudioSync(12, 90, -60, 0, 20, 1, 0));
        assertNull(AMVideoSyncManager.get().tryToGetSyncFor(402));
        // The same timecode from beacon 13 syncs stop 402 only; stop 401 still gets none.
        PNMScanner.receive(new PNMBleResultAudioSync(13, 90, -60, 0, 20, 1, 0));
        assertNull(AMVideoSyncManager.get().tryToGetSyncFor(401));
        assertNotNull(AMVideoSyncManager.get().tryToGetSyncFor(402));

        // The config's timecode lifetime is 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(AMVideoSyncManager.get().tryToGetSyncFor(402));
    }
}
