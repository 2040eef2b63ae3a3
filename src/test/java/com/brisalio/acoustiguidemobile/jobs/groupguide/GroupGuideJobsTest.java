/*
 * Runs the group guide end to end on a RentalDevice. A test taps a group-guide tag on the home
 * screen and lets the looper run for a while. It then checks the RTXServiceInterface state and
 * what a second Radio on the same channel heard or was sent. Every Radio made through radio() is
 * kept, so tearDown can switch it off before the device is torn down and the audio player
 * unloaded. Tests that need other config build their own RentalDevice instead of calling
 * startRental. GG6 skips the tags and drives RTXServiceAPI directly, checking the order of the
 * callbacks it delivers.
 */
package com.brisalio.acoustiguidemobile.jobs.groupguide;

import static com.brisalio.acoustiguidemobile.jobs.groupguide.RentalDevice.idle;
import static com.brisalio.acoustiguidemobile.jobs.groupguide.RentalDevice.idleFor;
import static com.brisalio.acoustiguidemobile.jobs.groupguide.RentalDevice.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Datastore;
import com.brisalio.component.AudioController;
import com.brisalio.host.Host;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterface;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterfaceState;
import com.ixlano.smartguide.rtxserviceapi.RTXConfiguration;
import com.ixlano.smartguide.rtxserviceapi.RTXFrequencyRange;
import com.ixlano.smartguide.rtxserviceapi.RTXMessageReceivedListener;
import com.ixlano.smartguide.rtxserviceapi.RTXMode;
import com.ixlano.smartguide.rtxserviceapi.RTXPath;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceAPI;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceConnectionException;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The group guide (jobs GG1-GG6) on the sample pack's rental device: its radio is the radio
 * manager stand-in, started by the group-guide NFC tags; the other device's radio (the guide's or a
 * listener's) is a second stand-in on the same air.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupGuideJobsTest {
    /**
     * The receiver and transmitter tags use channels 5 and 9, so a test's second Radio must use
     * the channel of the tag it taps.
     */
    private static final String RECEIVER_TAG = "group.guide.receiver/launch?channel=5";
    private static final String TRANSMITTER_TAG = "group.guide.transmitter/launch?channel=9";

    /**
     * Every test assigns this, because tearDown calls device.tearDown() on it.
     */
    private RentalDevice device;
    private final List<RentalDevice.Radio> radios = new ArrayList<>();

    @After
    public void tearDown() {
        // Radios go off first, then the device, then the shared AudioController player, so the
        // next test starts with no radio still on air and no audio loaded.
        for (RentalDevice.Radio radio : radios) radio.off();
        device.tearDown();
        AudioController.get().unloadPlayer();
    }

    /** The rental device with the group guide's tags and stop commands on. */
    private Activity startRental() {
        device = new RentalDevice(true)
                .set(AMConfig.NFC_GROUP_GUIDE_LAUNCH_ENABLED, true)
                .set(AMConfig.MEDER_RTX_GROUP_GUIDE_TRIGGER_STOPS, true);
        return device.start();
    }

    private RentalDevice.Radio radio(int channel, RTXMode mode) {
        RentalDevice.Radio radio = new RentalDevice.Radio(channel, mode);
        radios.add(radio);
        return radio;
    }

    /**
     * Reads the state through RTXServiceInterface.get(), so it is the same object the tag and stop
     * screens act on.
     */
    private static RTXServiceInterfaceState state() {
        return RTXServiceInterface.get().getState();
    }

    /** GG1: the manager runs the session the tag started for as long as the home screen lives. */
    @Test
    public void gg1_theGroupGuideRunsOnTheRentalDeviceUntilHomeCloses() {
        Activity home = startRental();
        tap(home, RECEIVER_TAG);
        // idleFor(1000) lets the session started by the tag reach the muted receiver state before
        // it is checked.
        idleFor(1000);
        assertEquals(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_MUTED, state());

        // Destroying home directly, without finishing it first, must be enough to stop the
        // session.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        assertEquals(RTXServiceInterfaceState.STOPPED, state());
        // A guide speaking on the old channel afterwards must neither restart the session nor show
        // the guide's message dialog.
        radio(5, RTXMode.GUIDE).say("TT");
        assertEquals(RTXServiceInterfaceState.STOPPED, state());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** GG1: off a rental device, or with the group guide off in the config, its tags start nothing. */
    @Test
    public void gg1_offTheRentalDeviceOrWithTheFlagOffTheTagsStartNoRadio() {
        // RentalDevice(false) is not a rental device, so the tag must start nothing even with NFC
        // group-guide launch enabled.
        device = new RentalDevice(false).set(AMConfig.NFC_GROUP_GUIDE_LAUNCH_ENABLED, true);
        tap(device.start(), TRANSMITTER_TAG);
        idleFor(1000);
        assertEquals(RTXServiceInterfaceState.STOPPED, state());

        // The first device is torn down before the second is built; only the second is torn down
        // again in tearDown.
        device.tearDown();
        device = new RentalDevice(true)
                .set(AMConfig.NFC_GROUP_GUIDE_LAUNCH_ENABLED, true)
                .set(AMConfig.MEDER_RTX_GROUP_GUIDE_ENABLED, false);
        tap(device.start(), TRANSMITTER_TAG);
        idleFor(1000);
        assertEquals(RTXServiceInterfaceState.STOPPED, state());
        // With the group guide flag off, not even a binding to the radio service is made.
        assertTrue(shadowOf(device.application).getBoundServiceConnections().isEmpty());
    }

    /** GG2: while the guide speaks the listener sees the guide's message and the stop's audio pauses. */
    @Test
    public void gg2_theListenerSeesTheGuidesMessageWhileTheGuideSpeaks() {
        Activity home = startRental();
        tap(home, RECEIVER_TAG);
        idleFor(1000);
        // Every media file reports a 60 second length and no preparation delay, so the stop's
        // audio is still playing when the guide speaks.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertTrue(AudioController.get().loadPlayer(Datastore.getFile("audio/tone_a.wav")));
        AudioController.get().startPlayer();

        RentalDevice.Radio guide = radio(5, RTXMode.GUIDE);
        // TT on channel 5 must both show the guide's message dialog and pause the player.
        guide.say("TT");
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        // texts() joins every TextView in the dialog, so the message is found wherever the layout
        // puts it.
        assertTrue(texts(message.getWindow().getDecorView()).contains("Message from your guide"));
        assertFalse(AudioController.get().isPlaying());

        // TM closes the same dialog instance that TT opened.
        guide.say("TM");
        assertFalse(message.isShowing());
    }

    /** GG3: the guide's device tells its listeners which stop it opens and closes. */
    @Test
    public void gg3_theGuidesStopsOpenAndCloseOnItsListenersRadios() {
        Activity home = startRental();
        tap(home, TRANSMITTER_TAG);
        // A command-receiving Radio on the transmitter tag's channel records every command the
        // guide's device sends.
        RentalDevice.Radio listener = radio(9, RTXMode.COMMAND_RECEIVE);
        // The session gets 1500 ms to reach the muted transmitter state before it is checked.
        idleFor(1500);
        assertEquals(RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER_MUTED, state());

        ActivityController<StopActivity> stop = openStop(home, 101);
        // The stop screen is finished and then run through pause, stop and destroy. The listener
        // must then hold LS:101 from the opening and CS:101 from the closing, in that order.
        stop.get().finish();
        stop.pause().stop().destroy();
        idle();
        assertEquals(Arrays.asList("LS:101", "CS:101"), listener.commands());
    }

    /** GG3: a guide who is speaking is muted first, and the stop goes out once. */
    @Test
    public void gg3_aSpeakingGuideIsMutedAndTheStopGoesOutOnce() {
        Activity home = startRental();
        tap(home, TRANSMITTER_TAG);
        RentalDevice.Radio listener = radio(9, RTXMode.COMMAND_RECEIVE);
        idleFor(1500);
        // toggleMute unmutes the transmitter, leaving GROUP_GUIDE_TRANSMITTER, so opening the stop
        // finds the guide speaking.
        RTXServiceInterface.get().transmitterToggleMute();
        assertEquals(RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER, state());

        openStop(home, 102);
        idleFor(200);
        // LS:102 arrives exactly once, and the transmitter is back in its muted state.
        assertEquals(Collections.singletonList("LS:102"), listener.commands());
        assertEquals(RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER_MUTED, state());
    }

    /** GG3: without the config's stop triggering, opening a stop sends nothing. */
    @Test
    public void gg3_withoutStopTriggeringTheGuideSendsNoStop() {
        // Only the launch flag is set, without the stop-triggering flag that startRental adds.
        device = new RentalDevice(true).set(AMConfig.NFC_GROUP_GUIDE_LAUNCH_ENABLED, true);
        Activity home = device.start();
        tap(home, TRANSMITTER_TAG);
        RentalDevice.Radio listener = radio(9, RTXMode.COMMAND_RECEIVE);
        idleFor(1500);

        openStop(home, 101);
        idleFor(200);
        // The listener still heard TM, so the transmitter was on air; only the stop commands are
        // missing.
        assertTrue(listener.heard.contains("TM"));
        assertEquals(Collections.emptyList(), listener.commands());
    }

    /** GG4: the listener's device opens the stop the guide opens, and leaves it when the guide closes it. */
    @Test
    public void gg4_theListenerFollowsTheGuideIntoAndOutOfAStop() {
        Activity home = startRental();
        tap(home, RECEIVER_TAG);
        idleFor(1000);
        RentalDevice.Radio guide = radio(5, RTXMode.GUIDE);

        // LS:102 on channel 5 makes home start stop 102, which Host.follow runs; the stop screen
        // must show "Fountain".
        guide.say("LS:102");
        Activity stop = Host.follow(home);
        assertTrue(Host.screen(stop), stop instanceof StopActivity);
        assertTrue(Host.screen(stop), Host.screen(stop).contains("Fountain"));

        guide.say("CS:102");
        // CS:102 sends the stop screen back to home with CLEAR_TOP, which removes the stop from
        // above it.
        Intent back = shadowOf(stop).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertNotEquals(0, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With the home screen in front a close has nothing to close.
        Activity again = Host.launch(back);
        // Drains every intent the relaunched home starts, its permission request included, so the
        // next check sees only what the close starts.
        while (shadowOf(again).getNextStartedActivity() != null) { } // its permission request
        guide.say("CS:102");
        // No stop screen is open, so the close must start nothing.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** GG5: the tag's session runs on the tag's channel until it is stopped. */
    @Test
    public void gg5_theSessionHeartbeatsOnTheTagsChannelUntilStopped() {
        Activity home = startRental();
        // Both listening radios exist before the tap, so they can hear from the session's first
        // transmission.
        RentalDevice.Radio sameChannel = radio(9, RTXMode.LISTEN_HEADPHONES);
        RentalDevice.Radio otherChannel = radio(1, RTXMode.LISTEN_HEADPHONES);
        tap(home, TRANSMITTER_TAG);
        idleFor(3000);
        // Three seconds on channel 9 give at least two transmissions, while channel 1 hears none.
        assertTrue(sameChannel.heard.size() >= 2);
        assertEquals(Collections.emptyList(), otherChannel.heard);

        // After stop(), the count taken at once must not grow over the next three seconds.
        RTXServiceInterface.get().stop(device.application);
        int heard = sameChannel.heard.size();
        idleFor(3000);
        assertEquals(RTXServiceInterfaceState.STOPPED, state());
        assertEquals(heard, sameChannel.heard.size());
    }

    /** GG5: the guide unmutes and mutes with the floating widget; the listeners hear TT, then TM. */
    @Test
    public void gg5_theGuideSpeaksAndFallsSilentWithTheFloatingWidget() {
        // The overlay permission is granted before start, so the floating widget can be added to
        // the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        Activity home = startRental();
        // Channel 23 rather than TRANSMITTER_TAG's 9 shows that the session's channel is taken
        // from the tag.
        tap(home, "group.guide.transmitter/launch?channel=23");
        RentalDevice.Radio listener = radio(23, RTXMode.LISTEN_HEADPHONES);
        idleFor(1500);
        ShadowWindowManagerImpl windows = Shadow.extract(device.application.getSystemService(Context.WINDOW_SERVICE));
        View widget = null;
        // The widget is found among the window manager's views by its content description. If it
        // is absent, widget stays null and the click below throws.
        for (View window : windows.getViews()) {
            if ("Mute or unmute the guide microphone".contentEquals(String.valueOf(window.getContentDescription()))) widget = window;
        }

        // The first click unmutes, so the last thing heard is TT; the second click mutes again,
        // giving TM.
        widget.performClick();
        idleFor(500);
        assertEquals("TT", listener.heard.get(listener.heard.size() - 1));
        widget.performClick();
        idleFor(500);
        assertEquals("TM", listener.heard.get(listener.heard.size() - 1));
    }

    /** GG6: the radio client sets the radio up, reads its configuration back and exchanges user data. */
    @Test
    public void gg6_theRadioClientSetsUpTheRadioAndExchangesUserData() {
        device = new RentalDevice(true);
        List<Object> events = new ArrayList<>();
        RTXServiceAPI api = new RTXServiceAPI(device.application, new RTXServiceEventListener() {
            @Override public void onServiceConnected() { }
            @Override public void onServiceDisconnected() { events.add("disconnected"); }
            @Override public void onServiceError(String error) { }
            @Override public void onServiceReady() { events.add("ready"); }
        }, new RTXMessageReceivedListener() {
            @Override public void onCommandReceived(byte[] command) { events.add(new String(command, StandardCharsets.UTF_8)); }
            @Override public void onReplyErrorReceived(String error, byte[] dataSent) { }
            @Override public void onFirmwareReceived(String firmwareVersion) { }
            @Override public void onRSSIPackageReceived(int rssiPackage) { }
            @Override public void onFrequencyRangeReceived(RTXFrequencyRange frequencyRange) { }
            @Override public void onRTXConfigurationReceived(RTXConfiguration rtxConfiguration) { events.add(rtxConfiguration); }
        });
        // Binding and then idling delivers onServiceReady, which becomes the first entry in
        // events.
        api.bindRTXService();
        idle();
        // The setters only send to the service; their effect is read back through
        // requestRTXServiceConfiguration, whose reply lands in events as an RTXConfiguration.
        api.changeChannel(12);
        api.setRTXPath(RTXPath.DIGITAL);
        api.setTXMicrophoneSettings(true, 3, false, true);
        api.setRTXMode(RTXMode.COMMAND_SEND);
        api.requestRTXServiceConfiguration();
        // The other radio joins channel 12 to receive commands after the setup calls, and must
        // hear exactly the bytes sent.
        RentalDevice.Radio other = radio(12, RTXMode.COMMAND_RECEIVE);
        api.sendCommand("LS:101".getBytes(StandardCharsets.UTF_8));
        idle();
        // The microphone call (true, 3, false, true) comes back as 3, true, false, true: the
        // number moves ahead of the three flags. events holds only ready and this reply, because
        // no command has been received yet.
        assertEquals(Arrays.asList("ready", new RTXConfiguration(RTXMode.COMMAND_SEND, 12, RTXPath.DIGITAL, 3, true, false, true)), events);
        assertEquals(Collections.singletonList("LS:101"), other.heard);

        // Switched to receiving commands, the client gets CS:101 from a sending radio on channel
        // 12 before unbinding adds disconnected.
        api.setRTXMode(RTXMode.COMMAND_RECEIVE);
        radio(12, RTXMode.COMMAND_SEND).say("CS:101");
        api.unbindRTXService(true);
        assertEquals(Arrays.asList("CS:101", "disconnected"), events.subList(2, events.size()));
        // After unbinding, a call to the service throws RTXServiceConnectionException.
        assertThrows(RTXServiceConnectionException.class, () -> api.changeChannel(12));
    }

    /** Opens the stop as the app does (HomeActivity.goToStop) and runs its screen. */
    private static ActivityController<StopActivity> openStop(Activity home, long stopId) {
        // goToStop only queues the intent. The test builds StopActivity from that intent itself
        // and idles, so the stop screen's startup work has run before returning.
        HomeActivity.goToStop(home, stopId, 100L);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<StopActivity> stop = Robolectric.buildActivity(StopActivity.class, intent).setup();
        idle();
        return stop;
    }

    /**
     * Joins the text of every TextView in the tree depth first, one per line, so a caller can
     * search all of it at once.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
