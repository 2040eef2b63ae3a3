/*
 * Exercises MediaController's per-URI registry of AudioControllers on Robolectric's shadow media
 * player. It covers exclusive playback releasing the other tracks, replaying a track released
 * mid-prepare, dropping controllers nobody holds, and ending the position-timer thread on release.
 * Every track is a file URI built by audio, and idle advances the main looper so the fake
 * preparation completes.
 */
package com.brisalio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.ref.WeakReference;
import java.time.Duration;

/**
 * The controllers' registry and the player each one prepares; every case releases what it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaControllerTest {
    @Before
    public void tracksPrepareInATenthOfASecond() {
        // Every source reports a 60-second duration and a 100 ms preparation delay, which is why
        // idle runs the looper for twice that delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
    }

    private static AudioController audio(String name) {
        return MediaController.controllerForURI(AudioController.class, Uri.parse("file:///sdcard/" + name + ".mp3"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void playingWithResetOthersReleasesTheOtherTracks() {
        AudioController first = audio("first");
        AudioController second = audio("second");
        first.play();
        second.play();
        idle();
        AudioController third = audio("third");
        // EXCLUSIVE_RESET makes playing this track release the others, as shown below when first
        // and second are no longer loaded while third plays.
        third.setExclusivityMode(MediaController.ExclusivityMode.EXCLUSIVE_RESET);
        assertTrue(third.play());
        idle();
        assertTrue(third.getMediaPlayer().isPlaying() && !first.isLoaded() && !second.isLoaded());
        third.release();
    }

    @Test
    public void aTrackReleasedWhilePreparingPlaysWhenPlayedAgain() {
        AudioController track = audio("track");
        // Releasing while the prepare is still pending must not leave the track stuck: the later
        // play prepares it again and starts it.
        track.prepare();
        track.release();
        track.play();
        idle();
        assertTrue(track.isPrepared() && track.getMediaPlayer().isPlaying());
        track.release();
    }

    @Test
    public void aTrackNoOneHoldsLeavesTheRegistry() {
        // Only a weak reference is kept here, so the controller can be collected only if the
        // registry does not hold it strongly either.
        WeakReference<AudioController> dropped = new WeakReference<>(audio("dropped"));
        // System.gc is only a request, so it is repeated up to 20 times until the reference
        // clears.
        for (int i = 0; i < 20 && dropped.get() != null; i++) System.gc();
        assertNull(dropped.get());
    }

    @Test
    public void releasingATrackEndsItsPositionTimer() throws InterruptedException {
        AudioController track = audio("timed");
        track.play();
        idle();
        track.release();
        // The timer thread is found by its name, and each matching thread gets two seconds to
        // finish after release.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("UpdateState:AudioController")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
