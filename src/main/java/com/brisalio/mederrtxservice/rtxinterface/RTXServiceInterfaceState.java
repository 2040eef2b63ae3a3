/*
 * Enum of radio interface states, with predicates that group them by role and a mapping to the RTX
 * mode. For receivers and the simple transmitter, that mode also depends on the headset. The three
 * setup states count as not started; every role state counts as started.
 */
package com.brisalio.mederrtxservice.rtxinterface;

import com.brisalio.mederrtxservice.HeadsetIntentReceiver;
import com.ixlano.smartguide.rtxserviceapi.RTXMode;

/**
 * The states of RTXServiceInterface. Each state maps to the RTX mode the radio runs in; muting a
 * transmitter is done separately (setGuideMicrophoneMute), so both transmitter states run in GUIDE
 * and can send their heartbeat.
 */
public enum RTXServiceInterfaceState {
    STOPPED,
    PRE_START,
    PRE_START_2,

    GROUP_GUIDE_TRANSMITTER_STARTING,
    GROUP_GUIDE_TRANSMITTER,
    GROUP_GUIDE_TRANSMITTER_MUTED,

    GROUP_GUIDE_RECEIVER_STARTING,
    GROUP_GUIDE_RECEIVER,
    GROUP_GUIDE_RECEIVER_MUTED,
    GROUP_GUIDE_RECEIVER_ALTERNATE_CHANNEL,

    SIMPLE_TRANSMITTER;

    /**
     * ALTERNATE_CHANNEL counts as a group receiver. SIMPLE_TRANSMITTER belongs to neither group
     * and is not a receiver.
     */
    public boolean isGroupGuideReceiver() {
        return this == GROUP_GUIDE_RECEIVER_STARTING || this == GROUP_GUIDE_RECEIVER
                || this == GROUP_GUIDE_RECEIVER_MUTED || this == GROUP_GUIDE_RECEIVER_ALTERNATE_CHANNEL;
    }

    public boolean isGroupGuideTransmitter() {
        return this == GROUP_GUIDE_TRANSMITTER_STARTING || this == GROUP_GUIDE_TRANSMITTER
                || this == GROUP_GUIDE_TRANSMITTER_MUTED;
    }

    /**
     * The group guide receivers are the only receiving states.
     */
    public boolean isReceiver() {
        return isGroupGuideReceiver();
    }

    /**
     * Only STOPPED and the two pre-start states are excluded, so SIMPLE_TRANSMITTER and every
     * group state count as started.
     */
    public boolean isStarted() {
        return this != STOPPED && this != PRE_START && this != PRE_START_2;
    }

    /**
     * A muted receiver listens for commands only, so it still hears the transmitter's TT.
     */
    public RTXMode toRTXMode(HeadsetIntentReceiver.HeadsetState headsetState) {
        switch (this) {
            case GROUP_GUIDE_TRANSMITTER_STARTING:
            case GROUP_GUIDE_TRANSMITTER:
            case GROUP_GUIDE_TRANSMITTER_MUTED:
                return RTXMode.GUIDE;
            // The STARTING and ALTERNATE_CHANNEL states already listen, just as the running
            // receiver does.
            case GROUP_GUIDE_RECEIVER_STARTING:
            case GROUP_GUIDE_RECEIVER:
            case GROUP_GUIDE_RECEIVER_ALTERNATE_CHANNEL:
                // The front speaker is used only when nothing is plugged in; plain headphones and
                // a headset with a mic both get the headphones mode.
                return headsetState == HeadsetIntentReceiver.HeadsetState.UNPLUGGED ? RTXMode.LISTEN_SPEAKER_FRONT : RTXMode.LISTEN_HEADPHONES;
            case GROUP_GUIDE_RECEIVER_MUTED:
                return RTXMode.COMMAND_RECEIVE;
            case SIMPLE_TRANSMITTER:
                // Only a headset with a microphone switches to the external mic; plain headphones
                // keep the internal one.
                return headsetState == HeadsetIntentReceiver.HeadsetState.HEADSET_WITH_MIC ? RTXMode.SPEAK_EXTERNAL_MIC : RTXMode.SPEAK_INTERNAL_MIC;
            default:
                // STOPPED and both pre-start states run no mode.
                return RTXMode.NONE;
        }
    }
}
