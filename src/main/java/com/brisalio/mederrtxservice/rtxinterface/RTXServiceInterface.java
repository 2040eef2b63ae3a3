/*
 * Drives one RTX radio service connection through start-up, group guide transmitter and receiver
 * modes, and shutdown, with every callback checking a single shared state. start() registers a
 * headset receiver and binds the service. The service callbacks then step through PRE_START and
 * PRE_START_2: they apply channel, path and microphone settings, request the configuration twice,
 * and unbind and rebind the service before entering the configured starting state. changeState()
 * applies a state to the radio, choosing the RTX mode from the headset state. A shared Handler
 * runs a transmitter heartbeat and a receiver timeout that mutes the receiver when heartbeats stop
 * arriving.
 */
package com.brisalio.mederrtxservice.rtxinterface;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.ixlano.smartguide.rtxserviceapi.RTXConfiguration;
import com.ixlano.smartguide.rtxserviceapi.RTXConfigurationException;
import com.ixlano.smartguide.rtxserviceapi.RTXFrequencyRange;
import com.ixlano.smartguide.rtxserviceapi.RTXMessageReceivedListener;
import com.ixlano.smartguide.rtxserviceapi.RTXMode;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceAPI;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceConnectionException;
import com.ixlano.smartguide.rtxserviceapi.RTXServiceEventListener;
import com.brisalio.mederrtxservice.HeadsetIntentReceiver;
import com.brisalio.mederrtxservice.Util;
import com.brisalio.mederrtxservice.command.Command;
import com.brisalio.mederrtxservice.command.CommandHelper;
import com.brisalio.mederrtxservice.command.TransmitterMutedCommand;
import com.brisalio.mederrtxservice.command.TransmitterTransmittingCommand;
import com.brisalio.mederrtxservice.widget.TransmitterWidget;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton reached through get(), so every caller shares one state, listener list
 * and service binding.
 */
public class RTXServiceInterface implements RTXServiceEventListener, RTXMessageReceivedListener {
    /**
     * Interval between heartbeat commands while in a transmitter state.
     */
    private static final int TRANSMITTER_HEARTBEAT_PERIOD_MILLIS = 1 * 1000;
    /**
     * Default wait after the last transmitting heartbeat before a receiver mutes itself. With a
     * 1000 ms heartbeat this is five periods. For example, if the last TT arrives at t=10 s, the
     * timeout fires at t=15 s.
     */
    private static final int RECEIVER_HEARTBEAT_TIMEOUT_MILLIS_DEFAULT = 5 * 1000;

    private static RTXServiceInterface instance;

    private Context applicationContext;
    private RTXServiceAPI rtxServiceAPI;
    private HeadsetIntentReceiver headsetIntentReceiver;
    /**
     * Read each time the receiver timeout is re-armed, so a new value takes effect from the next
     * transmitting heartbeat.
     */
    private int receiverHeartbeatTimeoutMillis = RECEIVER_HEARTBEAT_TIMEOUT_MILLIS_DEFAULT;
    private TransmitterWidget transmitterWidget;

    /**
     * Gates only logcat output; errors are still forwarded to listeners' onError whatever this is
     * set to.
     */
    private boolean verbose = true;

    private RTXServiceConfiguration configuration;
    /**
     * Starts as STOPPED, which is the only state in which start() does any work.
     */
    private RTXServiceInterfaceState state = RTXServiceInterfaceState.STOPPED;
    /**
     * Kept in a field so the same listener instance is handed to each new HeadsetIntentReceiver
     * that start() creates.
     */
    private HeadsetIntentReceiver.Listener headsetMicrophoneStateListener = this::handleHeadsetStateChange;
    private Runnable transmitterHeartbeatRunnable;
    private Runnable receiverHeartbeatTimeoutRunnable;
    private CommandHelper commandHelper;
    private Handler handler;
    private List<RTXServiceInterfaceListener> listeners;

    private RTXServiceInterface() {
        // The no-argument Handler binds to the Looper of the thread that first calls get(), so
        // that thread must have one. Every heartbeat, timeout and delayed start-up step then runs
        // on it.
        handler = new Handler();
        listeners = new ArrayList<>();

        transmitterHeartbeatRunnable = new Runnable() {
            @Override
            public void run() {
            // The command depends on the state at run time, so a mute toggle changes what the next
            // heartbeat sends without rescheduling.
            Command transmitterCommand = CommandHelper.getTransmitterCommandForRTXServiceInterfaceState(state);

            if (transmitterCommand != null) {
                try {
                    rtxServiceAPI.sendCommand(transmitterCommand.encode());
                    log(transmitterCommand.getClass().getSimpleName() + " Heartbeat sent");
                }
                catch (Exception e) {
                    log("Error sending Heartbeat", e);
                }
                // Reposting only inside the non-null branch means the chain ends by itself once
                // the current state maps to no command.
                handler.postDelayed(transmitterHeartbeatRunnable, TRANSMITTER_HEARTBEAT_PERIOD_MILLIS);
            }
            }
        };

        // Armed only from GROUP_GUIDE_RECEIVER and re-armed on every transmitting heartbeat, so it
        // fires only after heartbeats stop for the whole timeout.
        receiverHeartbeatTimeoutRunnable = () -> {
            if (state.isGroupGuideReceiver()) {
                log("receiverHeartbeatTimeoutRunnable triggered - Muting Receiver, assuming Transmitter is muted as well.");
                changeState(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_MUTED);
            }
        };

        // Maps the two-character prefixes to command classes that decode() later instantiates from
        // raw bytes. Callers can add more through registerCustomCommand().
        commandHelper = new CommandHelper();
        commandHelper.registerCommand("TT", TransmitterTransmittingCommand.class);
        commandHelper.registerCommand("TM", TransmitterMutedCommand.class);
    }

    /**
     * Lazily creates the instance without synchronization, so the first call should come from the
     * Handler's thread.
     */
    public static RTXServiceInterface get() {
        if (instance == null) {
            instance = new RTXServiceInterface();
        }
        return instance;
    }

    public void start(RTXServiceConfiguration configuration, Context context) {
        // Configuration and context are replaced even when already running, so getConfiguration()
        // reflects the latest call while the running session keeps its settings.
        this.configuration = configuration;
        this.applicationContext = context.getApplicationContext();

        if (state != RTXServiceInterfaceState.STOPPED) {
            return; // already running
        }

        log("start() STOPPED");
        // PRE_START routes the first onServiceReady and onRTXConfigurationReceived into the
        // start-up sequence.
        state = RTXServiceInterfaceState.PRE_START;
        headsetIntentReceiver = new HeadsetIntentReceiver();
        headsetIntentReceiver.setListener(headsetMicrophoneStateListener);
        // From Android O the receiver is registered with an explicit exported flag; older versions
        // take no flags argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.registerReceiver(headsetIntentReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG), Context.RECEIVER_EXPORTED);
        }
        else {
            applicationContext.registerReceiver(headsetIntentReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
        initializeRTXServiceAPI();
        rtxServiceAPI.bindRTXService();
    }

    public void stop(Context context) {
        // A null context means start() never ran in this process, so the API object is created
        // just so unbindRTXService() has something to call.
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            initializeRTXServiceAPI();
        }
        try {
            applicationContext.unregisterReceiver(headsetIntentReceiver);
        } catch (Exception e) {} // receiver may not be registered

        if (transmitterWidget != null) {
            transmitterWidget.stop();
        }

        try {
            handler.removeCallbacks(transmitterHeartbeatRunnable);
            handler.removeCallbacks(receiverHeartbeatTimeoutRunnable);

            // State becomes STOPPED only if unbinding succeeds. On an exception the old state
            // stays and the error goes to listeners.
            rtxServiceAPI.unbindRTXService(true);
            state = RTXServiceInterfaceState.STOPPED;
            notifyState();
            log("Stopped");
        }
        catch (Exception e) {
            log("Error stopping Service", e);
        }
    }

    public RTXServiceInterfaceState getState() {
        return state;
    }

    public RTXServiceConfiguration getConfiguration() { return configuration; }

    /**
     * The new listener immediately gets the current state, so it needs no separate query. Adding
     * the same listener twice makes it receive every event twice.
     */
    public void addListener(RTXServiceInterfaceListener listener) {
        if (listener != null) {
            listeners.add(listener);
            listener.onStateChanged(state);
        }
    }

    public void removeListener(RTXServiceInterfaceListener listener) {
        listeners.remove(listener);
    }

    public boolean registerCustomCommand(String command, Class<? extends Command> commandClass) {
        return commandHelper.registerCommand(command, commandClass);
    }

    public void setReceiverHeartbeatTimeoutMillis(int receiverHeartbeatTimeoutMillis) {
        this.receiverHeartbeatTimeoutMillis = receiverHeartbeatTimeoutMillis;
    }

    /**
     * Silently ignored outside group guide transmitter states. Only the two API exceptions are
     * caught and reported; anything thrown by encode() propagates.
     */
    public void transmitterSendCommand(Command command) {
        if (!state.isGroupGuideTransmitter()) {
            return;
        }

        try {
            rtxServiceAPI.sendCommand(command.encode());
            log("Sent command " + command);
        }
        catch (RTXConfigurationException | RTXServiceConnectionException e) {
            log("Error sending command " + command, e);
        }
    }

    public void launchTransmitterFloatingWidgetIfTransmitting() {
        log("launchTransmitterFloatingWidgetIfTransmitting() called");
        if (state.isGroupGuideTransmitter()) {
            // The widget's button is wired to transmitterToggleMute(), so tapping it follows the
            // same path as calling that method directly.
            transmitterWidget = new TransmitterWidget();
            transmitterWidget.start(applicationContext, this::transmitterToggleMute);
        }
    }

    public void setVolume(int volume) {
        // Volume only applies in receiver states; otherwise the call is a no-op.
        if (!state.isReceiver()) {
            return;
        }
        int rtxVolume = Util.mapAndroidVolumeToRTXVolume(volume);
        try {
            rtxServiceAPI.setRXVolume(rtxVolume);
            log("Changed volume to " + rtxVolume);
        }
        catch (Exception e) {
            log("Error changing volume to " + rtxVolume, e);
        }
    }

    public void setRTXVolumeToDeviceStreamMusicVolume() {
        if (applicationContext != null) {
            AudioManager manager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                // Mirrors the device's music stream volume onto the radio. The start-up sequence
                // calls this after entering the starting state.
                setVolume(manager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    public void switchReceiverToAlternateChannel(int channel) {
        if (!state.isGroupGuideReceiver()) {
            return;
        }

        try {
        rtxServiceAPI.changeChannel(channel);
        // ALTERNATE_CHANNEL cancels the receiver timeout in changeState(), so the alternate
        // channel is not muted for lack of heartbeats.
        changeState(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_ALTERNATE_CHANNEL);
        }
        catch (Exception e) {
            log("Error changing channel to " + channel, e);
        }
    }

    public void revertReceiverToNormalChannel() {
        if (!(state == RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_ALTERNATE_CHANNEL)) {
            return;
        }

        try {
            rtxServiceAPI.changeChannel(configuration.getChannel());
            // Returns to MUTED rather than GROUP_GUIDE_RECEIVER, so audio resumes only after the
            // next transmitting heartbeat.
            changeState(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_MUTED);
        }
        catch (Exception e) {
            log("Error changing channel to " + configuration.getChannel(), e);
        }
    }

    private void initializeRTXServiceAPI() {
        // This object is passed as both the event listener and the message listener, so all
        // service callbacks and received commands come back to the overrides below.
        rtxServiceAPI = new RTXServiceAPI(applicationContext, this, this);
    }

    private void handleHeadsetStateChange(HeadsetIntentReceiver.HeadsetState headsetState) {
        // Headset events before start-up completes or after stop are ignored.
        if (!state.isStarted()) {
            return;
        }

        log("Headset changed to " + headsetState);

        for (RTXServiceInterfaceListener listener : listeners) {
            listener.onHeadsetStateChanged(headsetState);
        }

        // Re-applying the current state recomputes the RTX mode from the new headset state. It
        // also restarts any transmitter heartbeat.
        changeState(state);
    }

    private void changeState(RTXServiceInterfaceState newState) {

        try {
            // STARTING states are transitional. Transmitter starting mutes the microphone and
            // schedules the first heartbeat one period later, then settles in TRANSMITTER_MUTED.
            // Receiver starting settles in RECEIVER_MUTED. So listeners never see a STARTING
            // state.
            switch (newState) {
                case GROUP_GUIDE_TRANSMITTER_STARTING:
                    postTransmitterHeartbeatRunnable(false);
                    rtxServiceAPI.setGuideMicrophoneMute(true);
                    newState = RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER_MUTED;
                    break;
                case GROUP_GUIDE_TRANSMITTER:
                    postTransmitterHeartbeatRunnable(true);
                    rtxServiceAPI.setGuideMicrophoneMute(false);
                    break;
                case GROUP_GUIDE_TRANSMITTER_MUTED:
                    postTransmitterHeartbeatRunnable(true);
                    rtxServiceAPI.setGuideMicrophoneMute(true);
                    break;
                case GROUP_GUIDE_RECEIVER_STARTING:
                    newState = RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_MUTED;
                    break;
                case GROUP_GUIDE_RECEIVER:
                    // Removing before posting keeps a single pending timeout, pushed forward by
                    // each TT heartbeat.
                    handler.removeCallbacks(receiverHeartbeatTimeoutRunnable);
                    handler.postDelayed(receiverHeartbeatTimeoutRunnable, receiverHeartbeatTimeoutMillis);
                    break;
                case GROUP_GUIDE_RECEIVER_ALTERNATE_CHANNEL:
                case GROUP_GUIDE_RECEIVER_MUTED:
                    handler.removeCallbacks(receiverHeartbeatTimeoutRunnable);
                    break;
                case SIMPLE_TRANSMITTER:
                    rtxServiceAPI.setGuideMicrophoneMute(false);
                    break;
            }

            // The mode is computed from the settled state, not the requested one. If any step
            // throws, state and listeners stay unchanged and the error is reported.
            RTXMode rtxMode = newState.toRTXMode(headsetIntentReceiver.getHeadsetState());
            rtxServiceAPI.setRTXMode(rtxMode);
            state = newState;
            log("State changed to " + state);
            notifyState();
        }
        catch (Exception e) {
            log("Error changing state to " + newState.name(), e);
        }
    }

    private void notifyState() {
        for (RTXServiceInterfaceListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    private void log(String message) {
        if (verbose) {
            Log.d("RTXServiceInterface", message);
        }
    }

    /**
     * Every error path ends here, so listeners receive onError for failures that are otherwise
     * only logged.
     */
    private void log(String message, Throwable e) {
        if (verbose) {
            Log.e("RTXServiceInterface", message, e);
        }

        for (RTXServiceInterfaceListener listener : listeners) {
            listener.onError(e);
        }
    }
    private void postTransmitterHeartbeatRunnable(boolean triggerImmediately) {
        // Removing the pending run first keeps exactly one heartbeat chain no matter how often
        // states are re-applied.
        handler.removeCallbacks(transmitterHeartbeatRunnable);
        handler.postDelayed(transmitterHeartbeatRunnable, triggerImmediately ? 0 : TRANSMITTER_HEARTBEAT_PERIOD_MILLIS);
    }


    public void transmitterToggleMute() {
        if (!state.isGroupGuideTransmitter()) {
            return;
        }
        // Any group guide transmitter state other than TRANSMITTER, including MUTED, toggles to
        // TRANSMITTER.
        RTXServiceInterfaceState newState = state == RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER ?
                RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER_MUTED : RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER;
        log("Toggled mute on transmitter. New state is " + newState.name());
        changeState(newState);
    }

    @Override
    public void onCommandReceived(byte[] rawCommand) {
        // The raw bytes are logged as UTF-8 before decoding, so undecodable commands still appear
        // in the log.
        log("Received Command '" + new String(rawCommand, StandardCharsets.UTF_8) + "'");

        try {
            Command command = commandHelper.decode(rawCommand);

            // Only group guide receivers follow the transmitter's heartbeat. TT unmutes and
            // re-arms the timeout, and TM mutes.
            if (state.isGroupGuideReceiver()) {
                if (command instanceof TransmitterTransmittingCommand) {
                    changeState(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER);
                }
                else if (command instanceof TransmitterMutedCommand) {
                    changeState(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_MUTED);
                }
            }

            // Listeners get every decoded command in any state, including custom ones. A decode
            // failure skips this and reaches them as onError instead.
            for (RTXServiceInterfaceListener listener : listeners) {
                listener.onCommandReceived(command);
            }
        }
        catch (Exception e) {
            log("Error decoding received command", e);
        }
    }

    @Override
    public void onRTXConfigurationReceived(RTXConfiguration rtxConfiguration) {
        if (state == RTXServiceInterfaceState.PRE_START) {
            log("onRTXConfigurationReceived PRE_START");

            try {
                // Set before the calls below so the second configuration reply takes the
                // PRE_START_2 branch even if a call throws.
                state = RTXServiceInterfaceState.PRE_START_2;
                rtxServiceAPI.changeChannel(configuration.getChannel());
                rtxServiceAPI.setRTXPath(configuration.getReceiverRTXPath());
                rtxServiceAPI.setTXMicrophoneSettings(configuration.getTransmitterNoiseGate(), configuration.getTransmitterMicSensitivity(), false, configuration.getTransmitterMicBoost());
                // The pre-starting mode and the second configuration request run 200 ms later on
                // the Handler thread. The reply to that request drives the next step.
                handler.postDelayed(() -> {
                    try {
                        RTXMode rtxMode = configuration.getRtxServiceMode().getPreStartingState().toRTXMode(headsetIntentReceiver.getHeadsetState());
                        rtxServiceAPI.setRTXMode(rtxMode);
                        rtxServiceAPI.requestRTXServiceConfiguration();
                    } catch (RTXServiceConnectionException e) {
                        log("Error starting service", e);
                    }
                }, 200);
            } catch (Exception e) {
                log("Error starting service", e);
            }
        }

        else if (state == RTXServiceInterfaceState.PRE_START_2) {
            log("onRTXConfigurationReceived() PRE_START_2");
            // Unbinding without stopping leads to onServiceDisconnected in PRE_START_2, which
            // rebinds so the service picks up the settings.
            rtxServiceAPI.unbindRTXService(false);
        }
    }


    @Override
    public void onServiceConnected() {
        log("onServiceConnected()");
    }

    @Override
    public void onServiceDisconnected() {
        log("onServiceDisconnected()");
        if (state == RTXServiceInterfaceState.PRE_START) {
            log("onServiceDisconnected() PRE_START");
            start(this.configuration, applicationContext);
        }
        else if (state == RTXServiceInterfaceState.PRE_START_2) {
            log("onServiceDisconnected() PRE_START_2");
            // Rebinding brings a new onServiceReady, which in PRE_START_2 finishes start-up.
            rtxServiceAPI.bindRTXService();
        }
    }

    @Override
    public void onServiceError(String details) {
        log("onServiceError" + details);
    }

    @Override
    public void onServiceReady() {
        log("onServiceReady");
        if (state == RTXServiceInterfaceState.PRE_START) {
            log("onServiceReady PRE_START");

            try {
                // A failure to clear the mode is ignored so the configuration request below is
                // still made.
                rtxServiceAPI.setRTXMode(RTXMode.NONE);
            } catch (Exception e) {}
            rtxServiceAPI.requestRTXServiceConfiguration();
        }
        else if (state == RTXServiceInterfaceState.PRE_START_2) {
            // The configured mode's starting state goes through changeState(), so transitional
            // states settle into their muted forms before volume and widget setup.
            changeState(configuration.getRtxServiceMode().getStartingState());
            setRTXVolumeToDeviceStreamMusicVolume();
            launchTransmitterFloatingWidgetIfTransmitting();
        }
    }

    @Override
    public void onRSSIPackageReceived(int rssiPackage) { }

    @Override
    public void onReplyErrorReceived(String message, byte[] bytes) { }

    @Override
    public void onFirmwareReceived(String firmwareVersion) { }

    @Override
    public void onFrequencyRangeReceived(RTXFrequencyRange rtxFrequencyRange) { }

    public boolean isTransmitterTransmitting() {
        return state == RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER;
    }

    /**
     * Mutes only when currently transmitting, so repeated calls never toggle back to transmitting.
     */
    public void setModeTransmitterMuted() {
        if (isTransmitterTransmitting()) {
            transmitterToggleMute();
        }
    }
}
