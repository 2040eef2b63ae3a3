/*
 * Describes one pack file by its pack path and byte size. get_path gives back the name unchanged,
 * so the pack path is also the local storage name.
 */
package com.brisalio.autour.db;

/**
 * A file of the pack. Its name is its pack path ("assets/json/config.json", "audio/tone_a.wav"),
 * which is also the path the content host serves it under.
 */
public class FileVersion extends VersionedModel {
    /**
     * Bytes.
     */
    public long size;

    /**
     * The local storage name, resolved with Platform.getFile.
     */
    public String get_path() {
        return name;
    }
}
