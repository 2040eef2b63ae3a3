/*
 * Immutable settings for starting the radio: the mode, the channel, the receiver path and the
 * transmitter's microphone options. Each value is stored as given and read through a getter, and
 * the constructor checks no ranges. The nested mode enum ties each role to two interface states: a
 * muted pre-start state and a starting state.
 */
package com.brisalio.mederrtxservice.rtxinterface;

import com.ixlano.smartguide.rtxserviceapi.RTXPath;

/**
 * What RTXServiceInterface.start sets the radio up with: the role, the channel (1-40), the path
 * and the transmitter's microphone settings (sensitivity 1-7).
 */
public class RTXServiceConfiguration {

    public enum RTXServiceMode {
        /**
         * Each role's pre-start state is its own muted state and its starting state is its own
         * STARTING state; the transmitter and receiver follow the same pattern.
         */
        GROUP_GUIDE_TRANSMITTER(RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER_MUTED, RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER_STARTING),
        GROUP_GUIDE_RECEIVER(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_MUTED, RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER_STARTING);

        /**
         * Both states are fixed per constant at compile time and never change.
         */
        private final RTXServiceInterfaceState preStartingState;
        private final RTXServiceInterfaceState startingState;

        RTXServiceMode(RTXServiceInterfaceState preStartingState, RTXServiceInterfaceState startingState) {
            this.preStartingState = preStartingState;
            this.startingState = startingState;
        }

        /**
         * The muted form of the role: its RTX mode is set while the service is being set up.
         */
        public RTXServiceInterfaceState getPreStartingState() {
            return preStartingState;
        }

        public RTXServiceInterfaceState getStartingState() {
            return startingState;
        }
    }

    private final RTXServiceMode rtxServiceMode;
    private final int channel;
    /**
     * The receiver path and the transmitter fields below are all held whatever the mode; nothing
     * here picks between them.
     */
    private final RTXPath receiverRTXPath;
    private final boolean transmitterNoiseGate;
    /**
     * Stored as given; the 1-7 range in the class comment is not enforced here.
     */
    private final int transmitterMicSensitivity;
    private final boolean transmitterMicBoost;

    public RTXServiceConfiguration(RTXServiceMode rtxServiceMode, int channel, RTXPath receiverRTXPath,
                                   boolean transmitterNoiseGate, int transmitterMicSensitivity, boolean transmitterMicBoost) {
        this.rtxServiceMode = rtxServiceMode;
        this.channel = channel;
        this.receiverRTXPath = receiverRTXPath;
        this.transmitterNoiseGate = transmitterNoiseGate;
        this.transmitterMicSensitivity = transmitterMicSensitivity;
        this.transmitterMicBoost = transmitterMicBoost;
    }

    public RTXServiceMode getRtxServiceMode() {
        return rtxServiceMode;
    }

    public int getChannel() {
        return channel;
    }

    public RTXPath getReceiverRTXPath() {
        return receiverRTXPath;
    }

    public boolean getTransmitterNoiseGate() {
        return transmitterNoiseGate;
    }

    public int getTransmitterMicSensitivity() {
        return transmitterMicSensitivity;
    }

    public boolean getTransmitterMicBoost() {
        return transmitterMicBoost;
    }
}
