/*
 * Starts the home screen through Host, with NFC present and granted and the app-information tag
 * enabled. It then hands the screen NDEF intents the way onNewIntent would receive them. First it
 * checks that the foreground-dispatch PendingIntent is mutable, which the platform needs so it can
 * fill the tag into it. Then it checks that only the app-information launch URI under the
 * configured scheme starts an activity. tearDown clears the override so later tests see the
 * config's own value.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.activity.AppInfoActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A tag read while HomeActivity is in front reaches the registered tag of its scheme, host and
 * last path segment, and nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundNFCManagerTest {

    @After
    public void tearDown() {
        AMConfig.overrideProperty(AMConfig.NFC_APP_INFORMATION_LAUNCH_ENABLED, null);
    }

    @Test
    public void aTagReachesTheEnabledTagOfItsHostAndPathOnly() {
        // The feature, the permission and the override are all set before Host.start, so they are
        // in place when the home screen is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NFC);
        AMConfig.overrideProperty(AMConfig.NFC_APP_INFORMATION_LAUNCH_ENABLED, true);
        Activity home = Host.start();
        String scheme = AutourActivityBase.getConfig().getForegroundNfcScheme();

        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(home)).getIntent();
        assertNotEquals(0, shadowOf(dispatch).getFlags() & PendingIntent.FLAG_MUTABLE);

        // Each miss changes one part of the URI: first the scheme, then the last path segment,
        // then the host. Only the final URI matches on all three.
        assertNull(tap(home, "other://app.information/launch"));
        assertNull(tap(home, scheme + "://app.information/close"));
        assertNull(tap(home, scheme + "://admin.options/launch"));
        assertEquals(AppInfoActivity.class.getName(), tap(home, scheme + "://app.information/launch"));
    }

    /** The tag as foreground dispatch delivers it; returns the activity started, if any. */
    private static String tap(Activity home, String uri) {
        // callActivityOnNewIntent hands the intent straight to the running activity, as foreground
        // dispatch would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri)));
        Intent started = shadowOf(home).getNextStartedActivity();
        // Returns the started activity's class name, or null when the tap started nothing.
        return started == null ? null : started.getComponent().getClassName();
    }
}
