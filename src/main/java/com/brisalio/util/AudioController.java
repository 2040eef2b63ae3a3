/*
 * Adds nothing to MediaController; its one constructor is private, so only this class can create
 * instances.
 */
package com.brisalio.util;

import android.net.Uri;

import com.brisalio.autour.db.FileVersion;

import javax.annotation.Nullable;

/**
 * The MediaController of audio files.
 */
public class AudioController extends MediaController {
    private AudioController(@Nullable FileVersion mediaFile, @Nullable Uri uri) {
        super(mediaFile, uri);
    }
}
