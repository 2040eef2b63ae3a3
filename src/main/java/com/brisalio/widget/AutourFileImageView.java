/*
 * Turns a pack FileVersion record into its local file through Platform.getFile and the record's
 * path, then hands that file to FileImageView's own setFile, returning its bitmap future.
 */
package com.brisalio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.google.common.util.concurrent.ListenableFuture;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.util.Platform;

import javax.annotation.Nullable;

/**
 * A FileImageView that also takes a file record of the pack.
 */
public class AutourFileImageView extends FileImageView {
    public AutourFileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the record's local file; a null record clears the view.
     */
    public ListenableFuture<Bitmap> setFile(@Nullable FileVersion file) {
        return setFile(file == null ? null : Platform.getFile(file.get_path()));
    }
}
