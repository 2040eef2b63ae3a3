/*
 * Builds one text of label: value lines from AMAppInfo, Platform, the build config, Datastore and
 * the active device record, and shows it in a single text view. The two AMAppInfo lines appear
 * only when it is loaded, and the device lines expect Datastore to have an active device.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMAppInfo;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Application;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.util.Platform;

/**
 * Technical information about this build, its content and this device, for the people who set the
 * devices up.
 */
public class AppInfoActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_info);

        // Lines appear in the order they are appended here, one per call to line.
        StringBuilder info = new StringBuilder();
        AMAppInfo appInfo = AMAppInfo.get();
        if (appInfo != null) {
            line(info, "Application", appInfo.application);
            line(info, "Application URL", appInfo.applicationURL);
        }
        line(info, "Version", Platform.getApplicationVersion());
        line(info, "Revision", Platform.getApplicationRevision());
        line(info, "Build tag", AutourActivityBase.getConfig().getBuildTag());
        line(info, "Build date", Platform.getApplicationDate());
        line(info, "Build configuration", Platform.getApplicationConfiguration());
        line(info, "Snapshot", Platform.getSnapshotID());
        line(info, "Site", AutourActivityBase.getConfig().getSiteIdentifier());
        line(info, "Device ID", Platform.getDeviceID());
        line(info, "Language", Datastore.get_language());

        // The device is read once and reused for all its flags.
        Device device = Datastore.get_active_device();
        line(info, "Rental", device.is_rental());
        line(info, "Links", device.enabled_links());
        line(info, "Sharing", device.enabled_sharing());
        line(info, "Zoom", device.enabled_zoom());
        // Ads count as enabled when there is no application record.
        line(info, "Ads", Application.getCurrent() == null || Application.getCurrent().enableAds());
        line(info, "Dev flag", device.get_dev_flag());
        line(info, "GPS center", device.custom_gps_center());

        ((TextView) findViewById(R.id.app_info_text)).setText(info.toString());
    }

    private static void line(StringBuilder info, String label, Object value) {
        // Each entry becomes a line such as Rental: true; a null value is written as the text null
        // by StringBuilder.append.
        info.append(label).append(": ").append(value).append('\n');
    }
}
