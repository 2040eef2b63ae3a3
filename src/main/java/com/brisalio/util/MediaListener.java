/*
 * Callbacks a MediaController fires over one media item's life, from loading and preparing through
 * start, progress, stop and completion to unloading, with info and errors reported in the
 * controller's own types.
 */
package com.brisalio.util;

/**
 * Receives the loading, playing and error events of a MediaController.
 */
public interface MediaListener {
    void onMediaLoaded(MediaController media);

    void onMediaPrepared(MediaController media);

    void onMediaStarted(MediaController media);

    void onMediaPosition(MediaController media, int position, int duration, int bufferPercentage);

    void onMediaStopped(MediaController media);

    void onMediaCompletion(MediaController media);

    void onMediaUnloaded(MediaController media);

    void onMediaInfo(MediaController media, MediaController.Info info);

    void onMediaError(MediaController media, MediaController.Error error);
}
