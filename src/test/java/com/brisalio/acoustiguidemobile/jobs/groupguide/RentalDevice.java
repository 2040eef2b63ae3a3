/*
 * This test fixture sets up the process as a rental device for the group-guide, NFC and rental
 * tests. The constructor names the device, declares NFC and its permission, and creates an
 * SGRTAService. It then registers the service's binder under the radio manager's component, so the
 * app's binds reach it. set() overrides config keys and records them. start() clears leftovers
 * from earlier starts in this JVM, starts the app, registers the radio again and taps past the
 * rental splash. tearDown undoes all of this. Static helpers drive the main looper and deliver
 * tags, and Radio plays another device's radio through its own service via Messengers.
 */
package com.brisalio.acoustiguidemobile.jobs.groupguide;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.RentalActivity;
import com.brisalio.acoustiguidemobile.controller.AMBackgroundWayfindingManager;
import com.brisalio.acoustiguidemobile.controller.GroupGuideManager;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.db.ExternalConfig;
import com.brisalio.host.Host;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterface;
import com.ixlano.radiocom.SGRTAService;
import com.ixlano.smartguide.rtxserviceapi.RTXMessageEvent;
import com.ixlano.smartguide.rtxserviceapi.RTXMode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The device the group-guide, NFC and rental jobs run on: provisioned as the sample pack's rental
 * device ("android-rental-01"), with NFC and the radio manager app installed, and the config keys a
 * test turns on. Everything set here is undone by {@link #tearDown()}.
 */
final class RentalDevice {
    static final String NAME = "android-rental-01";

    /**
     * The single Robolectric application shared by the fixture and every test that uses it.
     */
    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Created once per fixture and destroyed in tearDown.
     */
    private final ServiceController<SGRTAService> radio;
    /**
     * Keys are listed in the order they were set. A key set twice appears twice and is simply
     * reset twice.
     */
    private final List<String> overridden = new ArrayList<>();

    RentalDevice(boolean rental) {
        if (rental) {
            // Only rental devices get the name, but tearDown clears it either way.
            ExternalConfig.get().device_name = NAME;
        }
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(application).grantPermissions(Manifest.permission.NFC);
        // create() runs onCreate, so the binder installRadio hands out is ready for use.
        radio = Robolectric.buildService(SGRTAService.class).create();
        installRadio();
    }

    /**
     * The radio manager app, as a device has it installed: this device's radio, taken off the air
     * by tearDown (Host.start installs one that stays on it).
     */
    private void installRadio() {
        // Any bind to this component now gets this service's binder, obtained by calling onBind
        // directly.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.ixlano.smartguide.sgmanager", "com.ixlano.radiocom.SGRTAService"), radio.get().onBind(null));
    }

    RentalDevice set(String key, Object value) {
        AMConfig.overrideProperty(key, value);
        // Recorded so tearDown can put the key back to null.
        overridden.add(key);
        return this;
    }

    /** Starts the app and, on the rental splash, taps it: returns the home screen. */
    Activity start() {
        // A group guide left by an earlier start in this JVM is stopped, as a new process would have none.
        GroupGuideManager.get().stop(application);
        RTXServiceInterface.get().stop(application);
        // Nor the background wayfinding of an earlier start, which listens on that start's Application.
        ReflectionHelpers.setStaticField(AMBackgroundWayfindingManager.class, "instance", null);
        Activity front = Host.start();
        // Has to come after Host.start, which installs a radio of its own. Registering again
        // points binds back at this device's radio.
        installRadio();
        if (front instanceof RentalActivity) {
            // The splash only shows on the rental flavour; tapping it moves to home, which
            // Host.follow returns.
            front.findViewById(R.id.rental_image).performClick();
            front = Host.follow(front);
        }
        return front;
    }

    void tearDown() {
        GroupGuideManager.get().stop(application);
        RTXServiceInterface.get().stop(application);
        // The managers are stopped and their posted work run before the radio they may talk to is
        // destroyed.
        idle();
        radio.destroy();
        for (String key : overridden) {
            // Null removes the override, leaving the config's own value for the next test.
            AMConfig.overrideProperty(key, null);
        }
        ExternalConfig.get().device_name = null;
    }

    /** A tag read while the activity is in front, as foreground dispatch delivers it. */
    static void tap(Activity activity, String hostAndPath) {
        String uri = AutourActivityBase.getConfig().getForegroundNfcScheme() + "://" + hostAndPath;
        // Delivered through onNewIntent, as foreground dispatch hands a tag to the activity in
        // front.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri)));
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock on by the given time and runs each task that falls due
        // along the way.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Another device's radio (the guide's or a listener's), on the air with this device's. */
    static final class Radio {
        /**
         * A separate service instance, so this radio is a device of its own next to the fixture's.
         */
        private final ServiceController<SGRTAService> service = Robolectric.buildService(SGRTAService.class).create();
        /** The user data this radio heard, in order. */
        final List<String> heard = new ArrayList<>();
        /**
         * Replies from the service come here on the main looper. Only user-data messages are kept,
         * decoded as UTF-8 to match say().
         */
        private final Messenger owner = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == RTXMessageEvent.MSG_USER_DATA.getValue()) {
                    heard.add(new String(msg.getData().getByteArray("data"), StandardCharsets.UTF_8));
                }
            }
        });

        Radio(int channel, RTXMode mode) {
            // The channel is set before the mode, each message running to completion through the
            // idle() in send.
            send(RTXMessageEvent.MSG_SET_CHANNEL, "channel", channel);
            send(RTXMessageEvent.MSG_SET_MODE, "mode", mode.getValue());
        }

        /** Sends user data over the air. */
        void say(String data) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data.getBytes(StandardCharsets.UTF_8));
            send(RTXMessageEvent.MSG_USER_DATA, bundle);
        }

        /** What it heard, without the transmitter's heartbeats. */
        List<String> commands() {
            List<String> commands = new ArrayList<>();
            for (String data : heard) {
                // Drops the transmitter's heartbeat payloads and keeps everything else in the
                // order it was heard.
                if (!data.equals("TT") && !data.equals("TM")) commands.add(data);
            }
            return commands;
        }

        void off() {
            // Destroying the service takes this radio off the air.
            service.destroy();
        }

        private void send(RTXMessageEvent event, String key, int value) {
            Bundle bundle = new Bundle();
            bundle.putInt(key, value);
            send(event, bundle);
        }

        private void send(RTXMessageEvent event, Bundle data) {
            Message msg = Message.obtain(null, event.getValue());
            msg.setData(data);
            // replyTo makes the service answer to this radio's handler, which fills heard.
            msg.replyTo = owner;
            try {
                // A new Messenger is made over the service's binder for every message sent.
                new Messenger(service.get().onBind(null)).send(msg);
            } catch (RemoteException e) {
                // Wrapped so that callers need not declare a checked exception.
                throw new IllegalStateException(e);
            }
            // Runs the service's handling and any replies before returning, so heard is up to
            // date.
            idle();
        }
    }
}
