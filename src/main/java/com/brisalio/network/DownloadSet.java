/*
 * Fetches the missing files of a list of file records and reports state, byte counts and
 * completion. queueDownloads creates a Run, the shared mark of one attempt, stores it in run and
 * hands the work to a single-thread executor shared by all sets. fetch streams each missing file
 * into a partial file and reports progress through reportProgress, and the completion step clears
 * run and records failed. Every state and size query reads the disk afresh and adds the bytes of
 * the file in flight. A run is told apart by reference: after cancelDownloads or a later
 * queueDownloads, callbacks of an older run see run != r and stay silent.
 */
package com.brisalio.network;

import android.os.Handler;
import android.os.Looper;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.threading.BackgroundTask;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A set of files of the Datastore (file records) fetched from the content host (Hosts) into the
 * files dir, where the Datastore looks for them. Whether a file is there is read from the disk, so
 * a new set for the same files knows what an earlier one fetched. Sets are downloaded one after the
 * other; the listeners are called on the main thread.
 */
public class DownloadSet {

    /**
     * Gets the bytes counted so far (whole files on disk plus the file in flight) against the
     * summed record sizes of the set, both taken when the chunk was written.
     */
    public interface IOnDownloadProgressListener {
        void onDownloadProgress(long total_bytes_downloaded, long total_bytes_expected);
    }

    public interface IOnDownloadCompleteListener {
        /**
         * Called once for each queueDownloads that is not cancelled.
         */
        void onDownloadComplete(boolean has_failed);
    }

    /**
     * QUEUED and DOWNLOADING come only from a live run; COMPLETE, FAILURE and NOT_STARTED are
     * worked out from the disk and the failed flag.
     */
    public enum Status {
        NOT_STARTED,
        QUEUED,
        DOWNLOADING,
        COMPLETE,
        FAILURE;

        public boolean isFinished() {
            return this == COMPLETE || this == FAILURE;
        }
    }

    /**
     * One download at a time, in the order they were queued.
     */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Used both for connecting and for each read; when either times out, the IOException ends the
     * whole run as failed.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * One queueDownloads; cancelling it only marks it.
     */
    private static class Run {
        /**
         * Set by the download thread when the task begins, which moves the state from QUEUED to
         * DOWNLOADING.
         */
        volatile boolean started;
        /**
         * Checked before each file and after each read, so a cancel takes effect within one
         * 8192-byte chunk or at the next file.
         */
        volatile boolean cancelled;
        /**
         * Bytes of the file being fetched.
         */
        volatile long fetched;
    }

    private final List<FileVersion> files;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write sets let listeners be added from any thread while the main thread iterates;
     * adding the same listener twice registers it once.
     */
    private final Set<IOnDownloadProgressListener> progressListeners = new CopyOnWriteArraySet<>();
    private final Set<IOnDownloadCompleteListener> completeListeners = new CopyOnWriteArraySet<>();
    /**
     * Null when no run is queued or running; compared by reference to tell current callbacks from
     * those of a cancelled or replaced run.
     */
    private volatile Run run;
    /**
     * Outcome of the last finished run; cleared when a new run is queued.
     */
    private volatile boolean failed;

    public DownloadSet(List<FileVersion> files) {
        this.files = files;
    }

    public void addOnDownloadProgressListener(IOnDownloadProgressListener listener) {
        progressListeners.add(listener);
    }

    public void addOnDownloadCompleteListener(IOnDownloadCompleteListener listener) {
        completeListeners.add(listener);
    }

    /**
     * The target existing at this path is the only record of a finished file; the partial file
     * beside it does not count.
     */
    private static File local(FileVersion file) {
        return Platform.getFile(file.get_path());
    }

    /**
     * True for an empty list.
     */
    public boolean isDownloaded() {
        for (FileVersion file : files) {
            if (!local(file).exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * FAILURE when the last download failed and files are still missing.
     */
    public Status getDownloadState() {
        Run r = run;
        if (r != null) {
            return r.started ? Status.DOWNLOADING : Status.QUEUED;
        }
        // Checked before failed, so a set whose files are all present reads COMPLETE even after a
        // failed run.
        if (isDownloaded()) {
            return Status.COMPLETE;
        }
        return failed ? Status.FAILURE : Status.NOT_STARTED;
    }

    private long totalSize() {
        long total = 0;
        for (FileVersion file : files) {
            total += file.size;
        }
        return total;
    }

    /**
     * Bytes still to fetch.
     */
    public long getDownloadSize() {
        long missing = 0;
        for (FileVersion file : files) {
            if (!local(file).exists()) {
                missing += file.size;
            }
        }
        return missing;
    }

    private long downloadedBytes() {
        Run r = run;
        // Whole files present plus the bytes of the file in flight, e.g. 300 in all with 100
        // missing and 40 fetched gives 300 - 100 + 40 = 240.
        return totalSize() - getDownloadSize() + (r == null ? 0 : r.fetched);
    }

    /**
     * 0 to 1; 1 for a set without bytes.
     */
    public double getDownloadRatio() {
        long total = totalSize();
        // With the numbers above, 240 / 300 = 0.8; the min keeps the ratio at 1 should the counts
        // ever exceed the summed record sizes.
        return total == 0 ? 1.0 : Math.min(1.0, (double) downloadedBytes() / total);
    }

    /**
     * Bytes there so far while a download runs; 0 when none runs.
     */
    public long getDownloadProgress() {
        Run r = run;
        // A queued run that has not started yet also gives 0.
        return r != null && r.started ? downloadedBytes() : 0;
    }

    /**
     * Queues the download of the missing files; does nothing while one is queued or running.
     */
    public synchronized void queueDownloads() {
        // Checked under the lock shared with cancelDownloads and the completion step, so two calls
        // cannot start two runs of one set.
        if (run != null) {
            return;
        }
        final Run r = new Run();
        run = r;
        failed = false;
        // The run is both the task's argument and the captured r that the completion step compares
        // against run.
        new BackgroundTask<Run, Boolean>(handler, queue, r) {
            @Override
            public Boolean doInBackground(Run r) {
                r.started = true;
                try {
                    for (FileVersion file : files) {
                        // Also catches a cancel that made fetch return without an exception,
                        // ending the loop before the next file.
                        if (r.cancelled) {
                            return false;
                        }
                        // Files already present are skipped, so after a failure a new run fetches
                        // only the rest.
                        if (!local(file).exists()) {
                            fetch(file, r);
                        }
                    }
                    return true;
                } catch (IOException e) {
                    TristanLogger.warn(e, "download failed");
                    return false;
                }
            }

            @Override
            public void doInForeground(Boolean ok) {
                // If a cancel and a new queueDownloads came in between, run holds the new run, so
                // this old completion returns and leaves the new run in place.
                synchronized (DownloadSet.this) {
                    if (run != r) {
                        return;
                    }
                    // Cleared before the listeners run, so a listener sees a finished state and
                    // can queue again.
                    run = null;
                    failed = !ok;
                }
                for (IOnDownloadCompleteListener listener : completeListeners) {
                    listener.onDownloadComplete(!ok);
                }
            }
        }.start();
    }

    /**
     * Stops the queued or running download; its completion is not reported.
     */
    public synchronized void cancelDownloads() {
        // Only marks the run; the download thread notices at its next check, and clearing run
        // silences its progress and completion.
        if (run != null) {
            run.cancelled = true;
            run = null;
        }
    }

    /**
     * Deletes the files of the set from the disk.
     */
    public void deleteDownloads() {
        // Cancels first so a queued or running download stops at its next check instead of going
        // on fetching the files.
        cancelDownloads();
        for (FileVersion file : files) {
            Platform.deleteFile(file.get_path());
        }
    }

    /**
     * Fetches into a partial file first, so that a file on disk is always whole.
     */
    private void fetch(FileVersion file, Run r) throws IOException {
        File target = local(file);
        // The target stays absent until the rename, so isDownloaded and getDownloadSize count it
        // as missing while it downloads.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(Hosts.address_for_file(file).toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status other than 200, redirects included, fails the file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " for " + file.name);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (r.cancelled) {
                        // Leaves the partial file for the cleanup after the connection closes.
                        break;
                    }
                    out.write(buffer, 0, n);
                    r.fetched += n;
                    reportProgress(r);
                }
            }
        } finally {
            connection.disconnect();
        }
        // Short-circuit: a cancelled run never renames, so a partial file never becomes the
        // target.
        boolean kept = !r.cancelled && part.renameTo(target);
        // Reset whether kept or not: a kept file is now counted from the disk, and a dropped one
        // must not be counted at all.
        r.fetched = 0;
        if (!kept) {
            part.delete();
            // A cancel returns quietly; a rename that fails without a cancel is an error.
            if (!r.cancelled) {
                throw new IOException("could not keep " + file.name);
            }
        }
    }

    private void reportProgress(final Run r) {
        // Worked out on the download thread at this chunk, so the listener gets these values even
        // if it runs later.
        final long downloaded = downloadedBytes();
        final long expected = totalSize();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops reports of a run that was cancelled or has finished by the time the post
                // runs.
                if (run != r) {
                    return;
                }
                for (IOnDownloadProgressListener listener : progressListeners) {
                    listener.onDownloadProgress(downloaded, expected);
                }
            }
        });
    }
}
