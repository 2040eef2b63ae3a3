/*
 * These tests cover the rental device's admin and security behaviour, each starting from a
 * configured RentalDevice. The areas are the admin passcode dialog, lock task mode as device
 * owner, the location-based anti-theft alarm, and Mixpanel rental-session events. start() drains
 * every activity home launched on its own, so later reads of the started-activity queue see only
 * what the test caused. Location fixes go through the shadow LocationManager after the main looper
 * has been advanced. Alarm playback is watched through a static ShadowMediaPlayer create listener,
 * which tearDown clears along with the device's settings.
 */
package com.brisalio.acoustiguidemobile.jobs.groupguide;

import static com.brisalio.acoustiguidemobile.jobs.groupguide.RentalDevice.idle;
import static com.brisalio.acoustiguidemobile.jobs.groupguide.RentalDevice.idleFor;
import static com.brisalio.acoustiguidemobile.jobs.groupguide.RentalDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.AdminOptionsActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.receivers.AdminReceiver;
import com.brisalio.autour.Project;
import com.brisalio.host.Host;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rental device's admin options, single-app mode, anti-theft guard and session analytics (jobs
 * RA4-RA7), on the sample pack's rental device ("android-rental-01"), with the NFC tags that end
 * them (NF3).
 */
@RunWith(RobolectricTestRunner.class)
public class RentalAdminJobsTest {
    /**
     * Each test assigns this first; tearDown relies on it being set.
     */
    private RentalDevice device;

    @After
    public void tearDown() {
        device.tearDown();
        // The create listener is static. Left in place, it would keep appending the players of
        // later tests to a list from a finished test.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /** Starts the app; the home screen's own requests (its permissions) are left out. */
    private Activity start() {
        Activity home = device.start();
        // The empty body is intended: the loop drains every queued start, explicit ones included,
        // until the queue is empty.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        return home;
    }

    /** RA4: the rental menu's admin entry asks for the config's passcode and opens the admin options on it only. */
    @Test
    public void ra4_adminOptionsOpenFromTheRentalMenuOnlyWithThePasscode() {
        device = new RentalDevice(true);
        Activity home = start();
        home.findViewById(R.id.menuBtn).performClick();
        // The screen text is passed as the failure message, so a failing check shows what the menu
        // held.
        assertTrue(Host.screen(home), Host.screen(home).contains("Admin options"));

        home.findViewById(R.id.adminOptions).performClick();
        // A wrong passcode starts no activity and leaves a toast instead.
        assertNull(enterPasscode(home, "4321"));
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
        // The entry is clicked again to open a new dialog, since enterPasscode works on the latest
        // one shown.
        home.findViewById(R.id.adminOptions).performClick();
        assertEquals(AdminOptionsActivity.class.getName(), enterPasscode(home, AMConfig.adminOptionsPasscode()).getComponent().getClassName());
    }

    /** RA4: a device that is not a rental one has no admin entry. */
    @Test
    public void ra4_offTheRentalDeviceTheMenuHasNoAdminEntry() {
        device = new RentalDevice(false);
        Activity home = start();
        home.findViewById(R.id.menuBtn).performClick();
        assertFalse(Host.screen(home), Host.screen(home).contains("Admin options"));
    }

    private static Intent enterPasscode(Activity home, String passcode) {
        // Uses the most recently shown alert, so it must be called right after the click that
        // opens the passcode dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.admin_passcode)).setText(passcode);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the started-activity queue is read.
        idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /** RA5: the rental device locks itself in at start, back cannot leave home, and the admin switch or the tag let it out. */
    @Test
    public void ra5_theRentalDeviceLocksItselfInUntilTheAdminOrTheTagLetsItOut() {
        device = new RentalDevice(true)
                .set(AMConfig.ENTER_SINGLE_APP_MODE_ON_STARTUP, true)
                .set(AMConfig.NFC_SINGLE_APP_MODE_DEACTIVATE_ENABLE, true);
        DevicePolicyManager policy = (DevicePolicyManager) device.application.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Making the app device owner is what lets the lock succeed; the next test leaves this out
        // and the lock fails.
        shadowOf(policy).setDeviceOwner(new ComponentName(device.application, AdminReceiver.class));
        Activity home = start();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode());
        // Back on the locked home screen must not finish it.
        home.onBackPressed();
        assertFalse(home.isFinishing());

        // Built on its own rather than opened from home. Its switch has to reflect the lock
        // already in force.
        AdminOptionsActivity admin = Robolectric.buildActivity(AdminOptionsActivity.class).setup().get();
        CompoundButton singleAppMode = admin.findViewById(R.id.admin_single_app_mode);
        assertTrue(singleAppMode.isChecked());
        // Each click toggles the lock: off, then on again, which the tag below then lifts.
        singleAppMode.performClick();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode());
        singleAppMode.performClick();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode());

        tap(home, "single.app.mode/deactivate");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode());
    }

    /** RA5: where the app is not the device owner, the lock fails with a message and back still blocks on a rental device. */
    @Test
    public void ra5_withoutDeviceOwnershipTheLockFailsWithAMessage() {
        device = new RentalDevice(true).set(AMConfig.ENTER_SINGLE_APP_MODE_ON_STARTUP, true);
        Activity home = start();
        assertEquals("Could not enable Single App mode!", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode());
        home.onBackPressed();
        assertFalse(home.isFinishing());
    }

    private int lockTaskMode() {
        // Reads the live lock state from the system service, so each assertion sees the effect of
        // the step just before it.
        return ((ActivityManager) device.application.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    /**
     * RA6: once the location permission is granted the guard keeps the device's first fix; a fix
     * far from it rings the alarm, even with the ringer silenced, until the anti-theft tag stops it.
     */
    @Test
    public void ra6_theGuardRingsWhenTheDeviceLeavesItsAreaUntilTheTagStopsIt() throws IOException {
        device = new RentalDevice(true).set(AMConfig.NFC_ANTI_THEFT_DEACTIVATE_ENABLE, true);
        List<MediaPlayer> players = alarmSound();
        HomeActivity home = (HomeActivity) device.start();
        // Grants exactly the permissions home last requested, then reports them back. new int[n]
        // is all zeros, and 0 is PERMISSION_GRANTED.
        String[] permissions = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        shadowOf(device.application).grantPermissions(permissions);
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, permissions, new int[permissions.length]);

        // The first fix becomes the reference point the guard compares later fixes with.
        fix(48.8566, 2.3522);
        fix(48.8570, 2.3525); // some 50 m on
        // No player has been created, so the 50 m move stays inside the guard's area.
        assertTrue(players.isEmpty());
        // 0.0044 degrees of latitude at about 111 km per degree is roughly 490 m, enough to
        // trigger the alarm.
        fix(48.8610, 2.3522); // some 500 m away
        // The newest player is taken as the alarm, since earlier players could belong to other
        // sounds.
        MediaPlayer alarm = players.get(players.size() - 1);
        assertTrue(alarm.isPlaying());

        tap(home, "anti.theft/deactivate");
        assertFalse(alarm.isPlaying());
        // A further fix about 1.5 km off (0.0134 degrees of latitude) creates no new player,
        // because the guard is off after the tag.
        int made = players.size();
        fix(48.8700, 2.3522);
        assertEquals(made, players.size());
    }

    /** The device's alarm sound (a short file), its ringer silenced and its alarm volume up; returns the players made for it. */
    private List<MediaPlayer> alarmSound() throws IOException {
        File sound = new File(device.application.getCacheDir(), "alarm.wav");
        try (FileOutputStream out = new FileOutputStream(sound)) {
            // The bytes are never decoded; the media info provider below answers for any data
            // source.
            out.write(new byte[64]);
        }
        RingtoneManager.setActualDefaultRingtoneUri(device.application, RingtoneManager.TYPE_ALARM, Uri.fromFile(sound));
        AudioManager audio = (AudioManager) device.application.getSystemService(Context.AUDIO_SERVICE);
        // Ring volume 0 and alarm volume 5 let the test show that the alarm plays even with the
        // ringer silenced.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // MediaInfo(10000, 0) gives a 10 s duration with no preparation delay, so the alarm is
        // still playing when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    private void fix(double latitude, double longitude) {
        // Each fix comes after the clock moves 20 s on, running whatever the main looper had
        // scheduled in that time.
        idleFor(20000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Wall time and elapsed realtime are set to now, so the fix is current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered for GPS, and idle() then runs
        // what they posted.
        shadowOf((LocationManager) device.application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /**
     * RA7: a rental session starts at the first stop viewed, ends and starts again when the language
     * changes, and ends when the close tag resets the device (in Mixpanel, which keys the session).
     */
    @Test
    public void ra7_aRentalSessionRunsFromTheFirstStopUntilTheLanguageChangesOrTheDeviceIsClosed() {
        device = new RentalDevice(true).set(AMConfig.NFC_RENTAL_DEVICE_CLOSE_APP_ENABLE, true);
        // The instance for the project key; sessions() reads its tracked events to see what the
        // app logged.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(device.application, Project.MIXPANEL_API_KEY, false);
        Activity home = start();

        // Each event string is the event name followed by its JSON properties. The first stop
        // viewed, 101 in tour 100 in English, starts the session.
        viewStop(home, 101);
        List<String> sessions = sessions(mixpanel);
        String first = sessions.get(sessions.size() - 1);
        assertTrue(first, first.startsWith("Rental_Session_Start") && first.contains("\"Session_First_Stop_ID\":\"101\"")
                && first.contains("\"Session_First_Tour_ID\":\"100\"") && first.contains("\"Session_Language\":\"en\""));
        viewStop(home, 102);
        // A second stop in the same session adds no session event.
        assertEquals(sessions, sessions(mixpanel));

        home.findViewById(R.id.changeLanguage).performClick();
        idle();
        pick(home, "Español");
        // After the language change, home is a new activity; Host.follow returns the one now in
        // front.
        home = Host.follow(home);
        // Stop 102 is viewed first here, so the new session must record 102 as its first stop.
        viewStop(home, 102);
        viewStop(home, 101);
        List<String> after = sessions(mixpanel);
        // The list grows by exactly two events: the end of the old session, then the start of the
        // Spanish one.
        assertEquals(after.toString(), sessions.size() + 2, after.size());
        assertEquals("Rental_Session_End {}", after.get(sessions.size()));
        assertTrue(after.get(sessions.size() + 1), after.get(sessions.size() + 1).contains("\"Session_First_Stop_ID\":\"102\"")
                && after.get(sessions.size() + 1).contains("\"Session_Language\":\"es\""));

        // The reset's relaunch and process exit, 500 ms on, are left unrun.
        tap(home, "rental.device/close");
        List<String> closed = sessions(mixpanel);
        // The close tag adds exactly one event, the end of the running session.
        assertEquals(after.size() + 1, closed.size());
        assertEquals("Rental_Session_End {}", closed.get(after.size()));
    }

    private static void viewStop(Activity home, long stopId) {
        // Tour 100 is always passed, matching the Session_First_Tour_ID checked above.
        HomeActivity.goToStop(home, stopId, 100L);
        // The stop screen is built from the intent home launched and then taken through to
        // destroy, as a visitor leaving it would.
        Robolectric.buildActivity(StopActivity.class, shadowOf(home).getNextStartedActivity()).setup().pause().stop().destroy();
        // Home comes back to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
    }

    private static List<String> sessions(MixpanelAPI mixpanel) {
        List<String> sessions = new ArrayList<>();
        // Keeps the session events in the order they were tracked and drops all other events.
        for (String event : mixpanel.getTrackedEvents()) {
            if (event.startsWith("Rental_Session_")) sessions.add(event);
        }
        return sessions;
    }

    /** Picks a choice of the bottom sheet the activity shows. */
    private static void pick(Activity activity, String choice) {
        // Fails with a NullPointerException when no sheet with that tag is showing.
        DialogFragment sheet = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog");
        // The rows sit in the first child of the content container, and each row is expected to be
        // a Button.
        ViewGroup rows = (ViewGroup) ((ViewGroup) sheet.getView().findViewById(com.brisalio.autour.R.id.alert_dialog_content_view_container)).getChildAt(0);
        // Every row whose text matches is clicked. If no row matches, nothing is clicked, and only
        // the idle() below runs.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((Button) rows.getChildAt(i)).getText().toString().equals(choice)) rows.getChildAt(i).performClick();
        }
        idle();
    }
}
