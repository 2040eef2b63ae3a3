/*
 * Builds content host addresses from the host and port resources. A file's address is the base,
 * then /files/, then its pack path, and a video stream uses that same address.
 */
package com.brisalio.autour;

import android.content.res.Resources;
import android.net.Uri;

import com.brisalio.autour.db.FileVersion;

/**
 * Addresses on the content host. The host and port are settings (values/shell.xml).
 */
public class Hosts {

    /**
     * For example http://127.0.0.1:8089 (no trailing slash).
     */
    public static String server_base() {
        Resources res = Autour.getAndroidApplication().getResources();
        return "http://" + res.getString(R.string.content_server_host) + ":" + res.getInteger(R.integer.content_server_port);
    }

    /**
     * Where the content host serves a file of the pack: /files/ followed by the file's pack path.
     */
    public static Uri address_for_file(FileVersion file) {
        // Uri.encode leaves / unescaped, so the pack path keeps its folders while other characters
        // are escaped: assets/my file.mp3 becomes /files/assets/my%20file.mp3.
        return Uri.parse(server_base() + "/files/" + Uri.encode(file.name, "/"));
    }

    public static Uri address_for_video_stream(FileVersion file) {
        return address_for_file(file);
    }
}
