/*
 * Drives WayfindingActivity as a user would. It is opened from the home menu and fed beacon
 * packets through PNMScanner and headings through the shadowed rotation vector sensor. It is
 * checked by its ViewAnimator page, its instruction text, which views show and the activities it
 * starts. Work happens both on and off the main looper, so most checks poll with await, or sleep
 * and then idle the looper. Only tests that call grant() skip the permission request, and the
 * @After method tears the screen down and clears the beacons in view.
 */
package com.brisalio.acoustiguidemobile.jobs.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.DialogFragment;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.activity.WayfindingActivity;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.autour.db.Datastore;
import com.brisalio.host.Host;
import com.dorletro.pointme.sdk.blepackage.data.PNMBleResultAudioSync;
import com.dorletro.pointme.sdk.data.PNMBeacon;
import com.dorletro.pointme.sdk.scanner.PNMScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The wayfinding screen of the sample pack's wayfinding-config.json, opened from the home menu, with
 * the PointMe scanner stand-in reporting the beacons of its areas: area 1 (beacon 11) guides by
 * compass, area 2 (beacon 12 at 60-120 degrees) launches stop 401. Compass and gravity sensors
 * come from Robolectric's SensorManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class WayfindingScreenTest {
    private ActivityController<WayfindingActivity> controller;

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    @Before
    public void device() {
        // The screen needs both sensors, so they are registered before every test on the
        // application's SensorManager.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
    }

    /** The rotation vector of a device held upright, facing the given heading (degrees from north). */
    private static void compass(double azimuth) {
        Sensor rotation = sensors().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The heading becomes a rotation about z of minus the azimuth, because azimuth turns
        // clockwise while positive rotation about z is counter-clockwise. Example: 30 degrees
        // gives z = sin(-15°) ≈ -0.259, with x and y at 0.
        float z = (float) Math.sin(Math.toRadians(-azimuth) / 2);
        // Robolectric sends the event straight to the registered listeners, so its effect is
        // visible as soon as this returns.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{0, 0, z}).build(), rotation);
    }

    @After
    public void close() throws InterruptedException {
        if (controller != null) {
            // Takes the screen through pause, stop and destroy in order, so its sensors and
            // scanning stop before the next test.
            controller.pause().stop().destroy();
        }
        PNMScanner.setBeaconsInView(Collections.<PNMBeacon>emptyList());
        Thread.sleep(100);
    }

    /**
     * Granting at the application level means the screen finds the permission already held.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Taps the wayfinding entry of the home menu and starts the screen it opens. */
    private WayfindingActivity openFromHomeMenu() {
        Activity home = Host.start();
        home.findViewById(R.id.wayfinding).performClick();
        // The click only records the intent; the screen is built from it, and setup takes it
        // through create, start and resume.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(WayfindingActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(WayfindingActivity.class, started).setup();
        return controller.get();
    }

    /** Runs the main looper (and the sensor's own thread) until done, for up to 5 s. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of idle, check, then 50 ms sleep, about 5 s in all. When the condition
        // is never met, it throws an AssertionError carrying what.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError(what);
    }

    private static String instruction(Activity screen) {
        return ((TextView) screen.findViewById(R.id.wayfinding_in_area_instruction)).getText().toString();
    }

    private static boolean shows(Activity screen, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both return false.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int page(Activity screen) {
        // Page 0 is shown before any area is reached, and page 1 once one is.
        return ((ViewAnimator) screen.findViewById(R.id.wayfinding_container)).getDisplayedChild();
    }

    private static void plugged(int plugged) {
        // The broadcast is sticky, so the battery state can be read at any later time. A plugged
        // value of 0 means unplugged.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void theMenuEntryOpensTheScreenThatGuidesThroughTheAreasOfTheBeaconsSeen() throws InterruptedException {
        grant();
        WayfindingActivity screen = openFromHomeMenu();
        // Before any beacon, the screen shows the first instruction of the config.
        assertTrue(Host.screen(screen), Host.screen(screen).contains("Walk into the museum entrance hall"));
        // The in-area button darkens when pressed (theme.json's dialog_new_button colours).
        StateListDrawable button = (StateListDrawable) screen.findViewById(R.id.wayfinding_in_area_button).getBackground();
        // Switches the background between the pressed state and no state and compares the colour
        // each one draws.
        button.setState(new int[]{android.R.attr.state_pressed});
        assertEquals(0xFF1565C0, ((PaintDrawable) button.getCurrent()).getPaint().getColor());
        button.setState(new int[0]);
        assertEquals(0xFF1E88E5, ((PaintDrawable) button.getCurrent()).getPaint().getColor());

        PNMScanner.receive(new PNMBleResultAudioSync(11, 90, -60, 0, 0, 0, 0));
        await("area 1 reached", () -> Host.screen(screen).contains("Go straight ahead through the glass doors to Room 1."));
        assertTrue(shows(screen, R.id.wayfinding_in_area_arrow));
        // The compass area guides with the arrow, so the in-area button is hidden.
        assertFalse(shows(screen, R.id.wayfinding_in_area_button));
        // Facing 30 degrees with the area's goal at 90, the arrow turns 60 degrees clockwise.
        compass(30);
        // Worked number: goal 90 minus heading 30 gives 60 degrees, within 0.5.
        assertEquals(60f, screen.findViewById(R.id.wayfinding_in_area_arrow).getRotation(), 0.5f);

        screen.findViewById(R.id.wayfinding_header_button_accessibility).performClick();
        // The accessibility header button swaps in the area's alternative instruction text.
        assertEquals("Take the ramp on your right, then the glass doors to Room 1.", instruction(screen));

        // Volume up moves on to area 2, an action area launched at once.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("Room 1: the gallery. Its stop starts playing.", instruction(screen));
        // The launching indicator replaces the arrow while area 2's stop is being opened.
        assertTrue(shows(screen, R.id.wayfinding_in_area_launching_indicator));
        assertFalse(shows(screen, R.id.wayfinding_in_area_arrow));

        controller.pause();
        // Pausing unregisters every sensor listener the screen had added.
        assertEquals(Collections.emptyList(), shadowOf(sensors()).getListeners());
    }

    @Test
    public void anAreaIsReachedFromItsBeaconAtItsAngleAndItsActionLaunched() throws InterruptedException {
        grant();
        WayfindingActivity screen = openFromHomeMenu();

        // Area 1 is the forced start: area 2's beacon alone reaches nothing.
        PNMScanner.setBeaconsInView(Arrays.asList(new PNMBeacon(12, 80, 100)));
        // Three rounds of a strong packet, 300 ms of real time and 1 s of looper time give area 2
        // every chance to be reached if it could be without area 1.
        for (int i = 0; i < 3; i++) {
            PNMScanner.receive(new PNMBleResultAudioSync(12, 90, -50, 0, 0, 0, 0));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertEquals(0, page(screen));

        PNMScanner.receive(new PNMBleResultAudioSync(11, 90, -60, 0, 0, 0, 0));
        await("area 2 reached after area 1", () -> instruction(screen).startsWith("Room 1"));
        // Gives the launch, posted after area 2 is shown, 100 ms to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(StopActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(401, started.getLongExtra("StopId", 0));
        // The stop is opened to play on its own, and the wayfinding screen stays open beneath it.
        assertTrue(started.getBooleanExtra("ForceAutoPlay", false));
        assertFalse(screen.isFinishing());
    }

    /** The PointMe sensor tells nothing while the device is plugged in. */
    @Test
    public void whilePluggedInTheBeaconsReachNoArea() throws InterruptedException {
        grant();
        // The device is plugged in before the screen opens, so the sensor is quiet from the start.
        plugged(BatteryManager.BATTERY_PLUGGED_USB);
        WayfindingActivity screen = openFromHomeMenu();
        PNMScanner.receive(new PNMBleResultAudioSync(11, 90, -60, 0, 0, 0, 0));
        // 1.5 s of real time plus an idle is enough for a report that never comes, so the page
        // stays 0.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page(screen));

        // Unplugging lets the next packet reach area 1, shown as page 1.
        plugged(0);
        PNMScanner.receive(new PNMBleResultAudioSync(11, 90, -60, 0, 0, 0, 0));
        await("area 1 reached once unplugged", () -> page(screen) == 1);
    }

    @Test
    public void whileThePermissionIsAskedTheHeaderAndVolumeKeysWork() {
        // Without grant() the permission request is still pending here.
        WayfindingActivity screen = openFromHomeMenu();
        screen.findViewById(R.id.wayfinding_header_button_accessibility).performClick();
        // Volume up is not handled while no area is active, so onKeyDown returns false and the
        // page stays 0.
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(0, page(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theScreenClosesWhenThePermissionIsRefusedOrItsConfigCannotBeRead() throws IOException {
        WayfindingActivity screen = openFromHomeMenu();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The request uses the Wayfinding permission type's code.
        assertEquals(PermissionUtil.PermissionType.Wayfinding.getCode(), request.requestCode);
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        shadowOf(Looper.getMainLooper()).idle();
        // A refusal shows a bottom sheet first; the screen closes only after its positive button
        // is tapped.
        assertFalse(screen.isFinishing());
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog");
        sheet.getView().findViewById(R.id.alert_dialog_button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // Writes config JSON that cannot be parsed to the file the screen reads.
        Files.write(Datastore.getFile(WayfindingActivity.JSON_FILE).toPath(), "{\"areas\": [".getBytes(StandardCharsets.UTF_8));
        // A screen built on that file is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(WayfindingActivity.class).setup().get().isFinishing());
    }
}
