/*
 * Pairs a position with the elapsed-realtime clock, so the position read later has moved on by the
 * real time in between, time asleep included.
 */
package com.brisalio.acoustiguidemobile.controller;

import android.os.SystemClock;

import java.io.Serializable;

/**
 * A position of a stop's audio at a moment: the stop opened with it seeks to where playback would
 * have got to by now.
 */
public class PlaybackInstant implements Serializable {
    private final int positionMillis;
    private final long capturedAtMillis;

    public PlaybackInstant(int positionMillis) {
        this.positionMillis = positionMillis;
        this.capturedAtMillis = SystemClock.elapsedRealtime();
    }

    /**
     * The position plus the time gone by since it was taken.
     */
    public int getPositionMillis() {
        // Example: a position of 12000 ms read 3500 ms after capture gives 15500; the int cast
        // holds for about 24 days.
        return (int) (positionMillis + SystemClock.elapsedRealtime() - capturedAtMillis);
    }
}
