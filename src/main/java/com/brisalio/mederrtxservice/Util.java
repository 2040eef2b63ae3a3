/*
 * Converts a music stream volume to the radio's 0-10 volume scale.
 */
package com.brisalio.mederrtxservice;

import android.content.Context;
import android.media.AudioManager;

import com.brisalio.autour.AutourApplication;

public final class Util {

    private static final int RTX_VOLUME_MAX = 10;

    /**
     * Maps a STREAM_MUSIC volume onto the radio's 0-10 scale, in proportion to the stream's maximum.
     */
    public static int mapAndroidVolumeToRTXVolume(int streamMusicVolume) {
        AudioManager manager = (AudioManager) AutourApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The float cast avoids integer division. For example, with a maximum of 15, volume 7
        // gives round(70 / 15) = round(4.67) = 5. The clamp below keeps larger input, such as 20,
        // at 10.
        int volume = Math.round(streamMusicVolume * (float) RTX_VOLUME_MAX / max);
        return Math.max(0, Math.min(RTX_VOLUME_MAX, volume));
    }
}
