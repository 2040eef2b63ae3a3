/*
 * Runs RTXServiceInterface against two SGRTAService instances: the device's, which the interface
 * reaches through bindService, and another that the test drives by sending Messenger messages
 * straight to its binder. Messages to the other radio carry otherDevice as replyTo, so any user
 * data it receives over the air is recorded in heard. Tests set the other radio's channel and
 * mode, then check the interface's state after the main looper has run for set times.
 * RTXServiceInterface is reached through get(), so tearDown stops it and removes the listener to
 * keep one test's session out of the next.
 */
package com.brisalio.mederrtxservice.rtxinterface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brisalio.mederrtxservice.command.Command;
import com.ixlano.radiocom.SGRTAService;
import com.ixlano.smartguide.rtxserviceapi.RTXMessageEvent;
import com.ixlano.smartguide.rtxserviceapi.RTXMode;
import com.ixlano.smartguide.rtxserviceapi.RTXPath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The radio session against the radio manager stand-in: this device's radio is bound through
 * RTXServiceAPI, the other device's radio (the guide or a listener) is driven through the same
 * Messenger protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class RTXServiceInterfaceTest {

    private Application application;
    private ServiceController<SGRTAService> deviceRadio;
    private ServiceController<SGRTAService> otherRadio;
    /** User data the other device's radio received over the air. */
    private final List<String> heard = new ArrayList<>();
    private final Messenger otherDevice = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RTXMessageEvent.MSG_USER_DATA.getValue()) {
                heard.add(new String(msg.getData().getByteArray("data"), StandardCharsets.UTF_8));
            }
        }
    });
    private final RTXServiceInterfaceListener listener = new RTXServiceInterfaceListener() {
        @Override public void onStateChanged(RTXServiceInterfaceState state) { }
        @Override public void onCommandReceived(Command command) { }
    };

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        deviceRadio = Robolectric.buildService(SGRTAService.class).create();
        // Binding to this component name reaches the device's radio; the other radio is never
        // registered for binding.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.ixlano.smartguide.sgmanager", "com.ixlano.radiocom.SGRTAService"), deviceRadio.get().onBind(null));
        otherRadio = Robolectric.buildService(SGRTAService.class).create();
        RTXServiceInterface.get().addListener(listener);
    }

    @After
    public void tearDown() {
        RTXServiceInterface.get().removeListener(listener);
        RTXServiceInterface.get().stop(application);
        // Idling lets the stop's queued work run before the services it talks to are destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        deviceRadio.destroy();
        otherRadio.destroy();
    }

    @Test
    public void receiverStartsMutedFollowsTheGuidesHeartbeatAndMutesInSilence() throws RemoteException {
        RTXServiceInterface.get().start(configuration(RTXServiceConfiguration.RTXServiceMode.GROUP_GUIDE_RECEIVER, 5), application);
        // One second of main looper time lets the binding and the start finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_MUTED, RTXServiceInterface.get().getState());

        // The other radio joins channel 5, the one the receiver was configured with, and takes the
        // guide mode.
        tellOtherRadio(RTXMessageEvent.MSG_SET_CHANNEL, "channel", 5);
        tellOtherRadio(RTXMessageEvent.MSG_SET_MODE, "mode", RTXMode.GUIDE.getValue());
        Bundle heartbeat = new Bundle();
        heartbeat.putByteArray("data", "TT".getBytes(StandardCharsets.UTF_8));
        // The other radio sends the text TT over the air; the receiver leaves mute right away,
        // because send has already idled the looper.
        send(RTXMessageEvent.MSG_USER_DATA, heartbeat);
        assertEquals(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER, RTXServiceInterface.get().getState());

        // Six seconds with no more data take the receiver back to muted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_MUTED, RTXServiceInterface.get().getState());
    }

    @Test
    public void transmitterStartsMutedAndItsHeartbeatFollowsTheMute() throws RemoteException {
        // The other radio is set up before the transmitter starts, so it hears the first message
        // sent.
        tellOtherRadio(RTXMessageEvent.MSG_SET_CHANNEL, "channel", 9);
        tellOtherRadio(RTXMessageEvent.MSG_SET_MODE, "mode", RTXMode.COMMAND_RECEIVE.getValue());

        RTXServiceInterface.get().start(configuration(RTXServiceConfiguration.RTXServiceMode.GROUP_GUIDE_TRANSMITTER, 9), application);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER_MUTED, RTXServiceInterface.get().getState());
        // The last text heard is the muted one; get throws if nothing was heard.
        assertEquals("TM", heard.get(heard.size() - 1));

        RTXServiceInterface.get().transmitterToggleMute();
        shadowOf(Looper.getMainLooper()).idle();
        // Toggling the mute changes both the state and the text sent, which the other radio hears
        // as TT.
        assertEquals(RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER, RTXServiceInterface.get().getState());
        assertEquals("TT", heard.get(heard.size() - 1));
    }

    private static RTXServiceConfiguration configuration(RTXServiceConfiguration.RTXServiceMode mode, int channel) {
        // Only the mode and the channel vary between tests; the other settings are the same for
        // both.
        return new RTXServiceConfiguration(mode, channel, RTXPath.ANALOG, false, 7, false);
    }

    private void tellOtherRadio(RTXMessageEvent event, String key, int value) throws RemoteException {
        Bundle data = new Bundle();
        data.putInt(key, value);
        send(event, data);
    }

    private void send(RTXMessageEvent event, Bundle data) throws RemoteException {
        Message msg = Message.obtain(null, event.getValue());
        msg.setData(data);
        msg.replyTo = otherDevice;
        // Each send goes straight to the other radio's binder and then idles, so its handling and
        // any replies have run when send returns.
        new Messenger(otherRadio.get().onBind(null)).send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
