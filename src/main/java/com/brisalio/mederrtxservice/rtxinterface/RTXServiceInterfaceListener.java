/*
 * Callbacks from the radio interface. State changes and received commands must be handled; headset
 * changes and errors default to doing nothing.
 */
package com.brisalio.mederrtxservice.rtxinterface;

import com.brisalio.mederrtxservice.HeadsetIntentReceiver;
import com.brisalio.mederrtxservice.command.Command;

public interface RTXServiceInterfaceListener {
    void onStateChanged(RTXServiceInterfaceState state);

    void onCommandReceived(Command command);

    default void onHeadsetStateChanged(HeadsetIntentReceiver.HeadsetState headsetState) {}

    default void onError(Throwable e) {}
}
