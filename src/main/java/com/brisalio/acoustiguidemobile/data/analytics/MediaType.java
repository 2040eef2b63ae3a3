/*
 * Two media kinds; callers report a constant's own name, Audio or Video.
 */
package com.brisalio.acoustiguidemobile.data.analytics;

/**
 * The kind of media file played, reported by name under Media_File_Type.
 */
public enum MediaType {
    Audio,
    Video
}
