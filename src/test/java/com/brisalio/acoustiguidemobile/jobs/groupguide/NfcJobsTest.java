/*
 * These tests cover the home screen's foreground NFC handling under Robolectric. Each test builds
 * a RentalDevice with the config keys it needs, starts the app on the home screen, and discards
 * whatever home started by itself. It then delivers a tag through RentalDevice.tap and checks
 * which activity home launches next. Charger state goes straight to the app's power receiver. The
 * app's NFC on/off requests are read back from its broadcasts to the radio manager app, so every
 * check is made on intents and shadows, never on real hardware.
 */
package com.brisalio.acoustiguidemobile.jobs.groupguide;

import static com.brisalio.acoustiguidemobile.jobs.groupguide.RentalDevice.idle;
import static com.brisalio.acoustiguidemobile.jobs.groupguide.RentalDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.AdminOptionsActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Foreground NFC (jobs NF1-NF3) on the sample pack's rental device: the tags a visitor or the
 * staff hold to the device while the home screen is in front. The group-guide, anti-theft,
 * single-app and close tags are tested with their jobs (GroupGuideJobsTest, RentalAdminJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest {
    /**
     * Each test assigns this before anything else, and tearDown relies on it being set.
     */
    private RentalDevice device;

    @After
    public void tearDown() {
        // Unplugging runs before the device is undone, so a test that plugged in does not leave
        // the receiver on the charger for the next test.
        charger(false);
        device.tearDown();
    }

    /** The activity the home screen started, its own permission request left out; null when none. */
    private static Intent started(Activity home) {
        // Each call takes the next intent from the queue, so skipped intents are gone for good.
        // With a queue of [permission request with no component, AdminOptionsActivity], this call
        // returns the second. An empty queue gives null.
        Intent intent;
        do {
            intent = shadowOf(home).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** NF2: staff open the admin options with their tag, without the passcode. */
    @Test
    public void nf2_theAdminTagOpensTheAdminOptionsWithoutThePasscode() {
        device = new RentalDevice(true).set(AMConfig.NFC_ADMIN_OPTIONS_LAUNCH_ENABLED, true);
        Activity home = device.start();
        // Clears the start-up launch from the queue, so the next started() sees only what the tap
        // caused.
        started(home);
        tap(home, "admin.options/launch");
        assertEquals(AdminOptionsActivity.class.getName(), started(home).getComponent().getClassName());
    }

    /** NF3: a tag the config no longer enables does nothing after the app starts again. */
    @Test
    public void nf3_aTagTurnedOffInTheConfigNoLongerActsAfterTheNextStart() {
        device = new RentalDevice(true).set(AMConfig.NFC_ADMIN_OPTIONS_LAUNCH_ENABLED, true);
        device.start();
        // Overridden directly rather than through set(). The key is still reset in tearDown,
        // because the set() above already recorded it.
        AMConfig.overrideProperty(AMConfig.NFC_ADMIN_OPTIONS_LAUNCH_ENABLED, false);
        // The second start reads the config again; the test shows that the changed flag only
        // counts from this start on.
        Activity home = device.start();
        started(home);
        tap(home, "admin.options/launch");
        // Null means home launched nothing at all for the tag.
        assertNull(started(home));
    }

    /** NF3: the guided-visit tags open the visit's tour on the guide's and the visitor's devices, and end the visit. */
    @Test
    public void nf3_theGuidedVisitTagsOpenTheVisitsTourAndEndTheVisit() {
        device = new RentalDevice(true).set(AMConfig.NFC_ENHANCED_EXPERIENCE_LAUNCH_ENABLED, true);
        Activity home = device.start();
        started(home);

        // With no tour query the guide tag starts nothing, as the next assertion shows.
        tap(home, "enhanced.experience.guide/launch");
        assertNull(started(home));
        tap(home, "enhanced.experience.guide/launch?tour=300");
        Intent tour = started(home);
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check, rather than pass by accident.
        assertEquals(300L, tour.getLongExtra("tourid", 0));

        tap(home, "enhanced.experience.guided.visitor/launch?tour=200");
        assertEquals(200L, started(home).getLongExtra("tourid", 0));
        // Ends the visitor's visit; it starts no activity that the test waits for.
        tap(home, "enhanced.experience.guided.visitor/stop");
        // Off the visit, another tour's screen stays open.
        HomeActivity.goToTourActivity(home, 300);
        // Host.launch turns the started intent into a live activity. That activity must not be
        // finishing, because no visit is running any more to close it.
        assertFalse(Host.launch(started(home)).isFinishing());
    }

    /**
     * NF1: tags are read while the device is off its charger only; with NFC off the radio manager
     * app is asked to switch it on.
     */
    @Test
    public void nf1_tagsAreReadOffTheChargerAndNfcOffIsSwitchedOnThroughTheManagerApp() {
        device = new RentalDevice(true).set(AMConfig.NFC_ADMIN_OPTIONS_LAUNCH_ENABLED, true);
        // Plugged in before start, so the home screen comes up already on the charger.
        charger(true);
        Activity home = device.start();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(home);
        // On the charger, foreground dispatch is turned off for home and no NFC setting has been
        // broadcast yet.
        assertNull(shadowOf(nfc).getEnabledActivity());
        assertSame(home, shadowOf(nfc).getDisabledActivity());
        assertNull(lastNfcSetting());

        // Unplugging alone turns dispatch on for home and sends "enable", since the adapter starts
        // out off.
        charger(false);
        assertSame(home, shadowOf(nfc).getEnabledActivity());
        assertEquals("enable", lastNfcSetting());
    }

    /** NF1: set to read tags only with the home menu open, NFC is off until the menu opens and off again when it closes. */
    @Test
    public void nf1_readingOnlyWithTheMenuOpenNfcIsOnWhileTheMenuIsOpen() {
        device = new RentalDevice(true)
                .set(AMConfig.NFC_ADMIN_OPTIONS_LAUNCH_ENABLED, true)
                .set(AMConfig.NFC_READ_TAGS_ONLY_WHEN_HOME_MENU_IS_OPEN, true);
        // The adapter reports on before start, so the menu-only setting has to ask for it to be
        // switched off.
        shadowOf(NfcAdapter.getDefaultAdapter(device.application)).setEnabled(true);
        Activity home = device.start();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(home);
        assertEquals("disable", lastNfcSetting());
        assertNull(shadowOf(nfc).getEnabledActivity());

        // The first click opens the menu and the second closes it; each click changes the NFC
        // state as the assertions show.
        home.findViewById(R.id.menuBtn).performClick();
        assertSame(home, shadowOf(nfc).getEnabledActivity());
        home.findViewById(R.id.menuBtn).performClick();
        assertEquals("disable", lastNfcSetting());
    }

    /** The battery broadcast as the system delivers it to the app's receiver. */
    private void charger(boolean plugged) {
        // EXTRA_PLUGGED carries BATTERY_PLUGGED_USB when plugged and 0 when on battery, matching
        // what the system sends.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_USB : 0);
        // The receiver is called directly instead of through a broadcast, and idle() then runs
        // whatever it posted to the main looper.
        LoaderMediator.get().powerConnectionReceiver.onReceive(device.application, battery);
        idle();
    }

    /** What the app last asked the radio manager app to do with NFC. */
    private String lastNfcSetting() {
        // Walks every broadcast the application has sent and keeps the nfc extra of the last
        // matching one. Broadcasts with "enable" and then "disable" give "disable"; with none
        // matching, the result is null.
        List<Intent> broadcasts = shadowOf(device.application).getBroadcastIntents();
        String setting = null;
        for (Intent intent : broadcasts) {
            if ("com.ixlano.smartguide.sgmanager.SYSTEM_SETTINGS".equals(intent.getAction())) setting = intent.getStringExtra("nfc");
        }
        return setting;
    }
}
