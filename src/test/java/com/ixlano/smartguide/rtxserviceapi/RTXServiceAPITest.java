/*
 * Robolectric tests of RTXServiceAPI against a fake radio manager service built from an Android
 * Messenger on the main looper. setUp makes binding to the manager's service component hand back
 * that Messenger's binder, records every message the fake service gets in received, and records
 * every configuration the API reports in configurations. bind() must run before any call that
 * should reach the service: it binds, drains the main looper, keeps the reply Messenger from the
 * first message and clears the list. Each test then calls the API, drains the looper and checks
 * what arrived, or injects a reply through client.
 */
package com.ixlano.smartguide.rtxserviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RTXServiceAPITest {
    /** What the radio manager service received: each message's code and data. */
    private final List<Message> received = new ArrayList<>();
    /**
     * Each configuration the API reports to onRTXConfigurationReceived, in arrival order.
     */
    private final List<RTXConfiguration> configurations = new ArrayList<>();
    /** Where the service sends its replies to this API. */
    private Messenger client;
    /**
     * JUnit builds a new test instance per test, so each test starts with an unbound API and no
     * mode set.
     */
    private RTXServiceAPI api;

    @Before
    public void setUp() {
        Application application = RuntimeEnvironment.getApplication();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because the looper recycles msg once handleMessage returns,
                // which would clear what and the data Bundle.
                received.add(Message.obtain(msg));
            }
        });
        // A bindService to this component connects to the handler above; if the API binds
        // elsewhere, bind() fails on received.get(0) with IndexOutOfBoundsException.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.ixlano.smartguide.sgmanager", "com.ixlano.radiocom.SGRTAService"), service.getBinder());
        // Service events are ignored; the tests check only the messages sent and the
        // configurations reported.
        RTXServiceEventListener events = new RTXServiceEventListener() {
            @Override public void onServiceConnected() { }
            @Override public void onServiceDisconnected() { }
            @Override public void onServiceError(String error) { }
            @Override public void onServiceReady() { }
        };
        RTXMessageReceivedListener messages = new RTXMessageReceivedListener() {
            @Override public void onCommandReceived(byte[] command) { }
            @Override public void onReplyErrorReceived(String error, byte[] dataSent) { }
            @Override public void onFirmwareReceived(String firmwareVersion) { }
            @Override public void onRSSIPackageReceived(int rssiPackage) { }
            @Override public void onFrequencyRangeReceived(RTXFrequencyRange frequencyRange) { }
            @Override public void onRTXConfigurationReceived(RTXConfiguration rtxConfiguration) {
                configurations.add(rtxConfiguration);
            }
        };
        api = new RTXServiceAPI(application, events, messages);
    }

    /**
     * Binding and the registration message are only handled when the main looper is drained, so
     * idle() must come before reading received.
     */
    private void bind() {
        api.bindRTXService();
        shadowOf(Looper.getMainLooper()).idle();
        // The first message's replyTo is the channel through which the fake service answers the
        // API.
        client = received.get(0).replyTo;
        received.clear(); // the registration
    }

    @Test
    public void nothingIsSentBeforeTheServiceIsBoundAndAFailedModeChangeIsNotKept() {
        // Before bind(), both calls are refused with RTXServiceConnectionException.
        assertThrows(RTXServiceConnectionException.class, () -> api.changeChannel(5));
        assertThrows(RTXServiceConnectionException.class, () -> api.setRTXMode(RTXMode.GUIDE));
        bind();
        // The setRTXMode(GUIDE) above threw, so once bound, sendCommand still finds no mode and is
        // refused as a configuration error.
        assertThrows(RTXConfigurationException.class, () -> api.sendCommand("TT".getBytes()));
        assertEquals(0, received.size());
    }

    @Test
    public void outOfRangeSettingsAreRefusedUnsent() {
        bind();
        // Channel 41 is refused while 40 goes through below, so 40 is the highest accepted.
        assertThrows(RTXConfigurationException.class, () -> api.changeChannel(41));
        assertThrows(RTXConfigurationException.class, () -> api.setRXVolume(11));
        assertThrows(RTXConfigurationException.class, () -> api.setTXMicrophoneSettings(false, 0, false, false));
        api.changeChannel(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // The channel travels in the message's data Bundle under the key "channel".
        assertEquals(40, received.get(0).getData().getInt("channel"));
    }

    @Test
    public void commandsAreLimitedTo16BytesWhileGuidingAnd80WhileSendingCommands() {
        bind();
        api.setRTXMode(RTXMode.GUIDE);
        // In GUIDE mode 17 bytes is refused and 16 accepted; in COMMAND_SEND mode the bounds are
        // 81 refused and 80 accepted.
        assertThrows(RTXConfigurationException.class, () -> api.sendCommand(new byte[17]));
        api.sendCommand(new byte[16]);
        api.setRTXMode(RTXMode.COMMAND_SEND);
        assertThrows(RTXConfigurationException.class, () -> api.sendCommand(new byte[81]));
        api.sendCommand(new byte[80]);
        shadowOf(Looper.getMainLooper()).idle();

        List<Integer> sizes = new ArrayList<>();
        for (Message message : received) {
            // Only user-data messages are counted, since received may also hold other kinds.
            if (message.what == RTXMessageEvent.MSG_USER_DATA.getValue()) {
                sizes.add(message.getData().getByteArray("data").length);
            }
        }
        // Exactly [16, 80] shows that the refused 17- and 81-byte commands were never sent.
        assertArrayEquals(new Object[]{16, 80}, sizes.toArray());
    }

    @Test
    public void aConfigurationReplyLackingAKeyStillReachesTheListener() throws RemoteException {
        bind();
        Message reply = Message.obtain(null, RTXMessageEvent.MSG_REPLY_RTXCONFIGURATION.getValue());
        // The reply's JSON holds only rtxChannel, leaving out every other configuration key.
        reply.getData().putString("data", "{\"rtxChannel\": 5}");
        // Sending through the API's reply Messenger queues the reply on the main looper; idle()
        // below handles it.
        client.send(reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, configurations.size());
    }
}
