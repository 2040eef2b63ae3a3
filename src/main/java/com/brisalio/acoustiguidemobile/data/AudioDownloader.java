/*
 * Downloads one media file through a single-file DownloadSet and reports its local path to every
 * registered listener. start() looks the file up by mediaId and queues the set with this object as
 * its completion listener. onDownloadComplete then maps the file's stored path to a local File.
 * Because the listener set copies on write, listeners can be added or removed at any time, even
 * while callbacks run.
 */
package com.brisalio.acoustiguidemobile.data;

import com.google.common.collect.ImmutableList;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Fetches a stop's audio file from the content host and hands it to the listeners, on the main
 * thread. A failed download is only logged.
 */
public class AudioDownloader implements DownloadSet.IOnDownloadCompleteListener {

    public interface Listener {
        void onAudioFileDownloaded(long mediaID, File localURL, boolean loadOnlyIfVisible);
    }

    private final long mediaId;
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public AudioDownloader(long mediaId) {
        this.mediaId = mediaId;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Does nothing when the Datastore has no such file.
     */
    public void start() {
        FileVersion file = Datastore.get_file(mediaId);
        if (file == null) {
            TristanLogger.log("No audio file " + mediaId);
            return;
        }
        // Each start makes its own set and registers this object on it, so every started set that
        // completes notifies the listeners again.
        DownloadSet set = new DownloadSet(ImmutableList.of(file));
        set.addOnDownloadCompleteListener(this);
        set.queueDownloads();
    }

    @Override
    public void onDownloadComplete(boolean has_failed) {
        if (has_failed) {
            TristanLogger.log("Could not download audio file " + mediaId);
            return;
        }
        // The path is read again from the Datastore, and Platform.getFile turns it into the
        // on-device location of the download.
        File local = Platform.getFile(Datastore.get_file(mediaId).get_path());
        for (Listener listener : listeners) {
            // loadOnlyIfVisible is always passed as false from here.
            listener.onAudioFileDownloaded(mediaId, local, false);
        }
    }
}
