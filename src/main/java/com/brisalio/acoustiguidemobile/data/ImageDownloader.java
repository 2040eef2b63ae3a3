/*
 * Downloads one image file and publishes the result through a SettableFuture. When built with a
 * view, the view receives that future before the download starts; when built with a listener, the
 * result also arrives through a callback. start() looks up the file and queues a single-file
 * DownloadSet, and onDownloadComplete maps the stored path to a local File.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;
import com.brisalio.widget.FileImageView;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Fetches an image file from the content host, then shows it in the view, or tells the listener
 * (on the main thread). A failed download leaves the view empty and does not call the listener.
 */
public class ImageDownloader implements DownloadSet.IOnDownloadCompleteListener {

    public interface OnDownloadCompletionListener {
        void onDownloadComplete(File downloadedImage);
    }

    private final long fileId;
    @Nullable
    private final OnDownloadCompletionListener listener;
    @Nullable
    private final FileImageView view;
    private final SettableFuture<File> future = SettableFuture.create();

    public ImageDownloader(long fileId, FileImageView view) {
        this.fileId = fileId;
        this.view = view;
        this.listener = null;
    }

    public ImageDownloader(Context context, long imageId, OnDownloadCompletionListener listener) {
        this.fileId = imageId;
        this.view = null;
        this.listener = listener;
    }

    public void start() {
        if (view != null) {
            // Handed over first, so the view already holds the future even when the lookup below
            // settles it at once.
            view.setFileFuture(future);
        }
        FileVersion file = Datastore.get_file(fileId);
        if (file == null) {
            // An unknown file id settles the future with null, the same result as a failed
            // download.
            future.set(null);
            return;
        }
        DownloadSet set = new DownloadSet(ImmutableList.of(file));
        set.addOnDownloadCompleteListener(this);
        set.queueDownloads();
    }

    @Override
    public void onDownloadComplete(boolean has_failed) {
        File local = has_failed ? null : Platform.getFile(Datastore.get_file(fileId).get_path());
        // A SettableFuture keeps only its first value, so any later completion on the same object
        // leaves it unchanged; the listener hears only about successes.
        future.set(local);
        if (local != null && listener != null) {
            listener.onDownloadComplete(local);
        }
    }
}
