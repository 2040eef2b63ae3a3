/*
 * Converts a timecode to milliseconds once and stamps the time it was received, so the current
 * playback position is the timecode plus the time elapsed since. Both ages use elapsedRealtime, so
 * changes of the wall clock do not move them.
 */
package com.brisalio.pointme.videosync;

import android.os.SystemClock;

/**
 * A timecode a beacon sent (the position of the video it is synchronised with), and when it was
 * received. The playback position runs on from the timecode with the time since then.
 */
public class VideoSyncBeacon {
    /** Frames per second of the timecode. */
    public static final int FRAMES_PER_SECOND = 25;

    private final long timecodeMillis;
    private final long receivedAtMillis;

    public VideoSyncBeacon(int hour, int minute, int second, int frame) {
        // E.g. 0:01:02 frame 12: 62 seconds gives 62000, plus 12 * 1000 / 25 = 480, so 62480; the
        // long constants keep the sum from overflowing int.
        this.timecodeMillis = ((hour * 60L + minute) * 60L + second) * 1000L + frame * 1000L / FRAMES_PER_SECOND;
        this.receivedAtMillis = SystemClock.elapsedRealtime();
    }

    /**
     * The video's position now.
     */
    public long getPlaybackMillis() {
        return timecodeMillis + (SystemClock.elapsedRealtime() - receivedAtMillis);
    }

    /**
     * How long ago the timecode was received.
     */
    public long getAgeMillis() {
        return SystemClock.elapsedRealtime() - receivedAtMillis;
    }

    @Override
    public String toString() {
        return "VideoSyncBeacon{playbackMillis=" + getPlaybackMillis() + "}";
    }
}
