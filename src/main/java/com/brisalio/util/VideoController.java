/*
 * Passes a pack file record and its URI to MediaController, adding nothing of its own.
 */
package com.brisalio.util;

import android.net.Uri;

import com.brisalio.autour.db.FileVersion;

import javax.annotation.Nullable;

/**
 * The MediaController of video files.
 */
public class VideoController extends MediaController {
    private VideoController(@Nullable FileVersion mediaFile, @Nullable Uri uri) {
        super(mediaFile, uri);
    }
}
