/*
 * Shows the app name and a version line built from the about_version string, with the application
 * version filled in.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.util.Platform;

/**
 * About this app: its name, its version and a short description.
 */
public class AboutActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold the about_name and about_version text views that are set just
        // below.
        setContentView(R.layout.layout_about);

        ((TextView) findViewById(R.id.about_name)).setText(getString(R.string.app_name));
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, Platform.getApplicationVersion()));
    }
}
