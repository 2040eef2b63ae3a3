/*
 * Checks CommandHelper's round trip between commands and their encoded bytes: a command encodes as
 * its code, a colon and its first parameter, and decode picks the class registered for that code.
 * Each test makes its own helper, so registrations do not carry over between tests.
 */
package com.brisalio.mederrtxservice.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.brisalio.acoustiguidemobile.controller.GroupGuideCloseStopCommand;
import com.brisalio.acoustiguidemobile.controller.GroupGuideLaunchStopCommand;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterfaceState;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class CommandHelperTest {

    @Test
    public void stopCommandTravelsAsCodeAndDecimalId() throws Exception {
        CommandHelper helper = new CommandHelper();
        helper.registerCommand("LS", GroupGuideLaunchStopCommand.class);
        Command sent = new GroupGuideLaunchStopCommand();
        sent.setFirstParameter(String.valueOf(1234L));

        // An id of 1234 is encoded as the ASCII text LS:1234.
        assertArrayEquals("LS:1234".getBytes(StandardCharsets.US_ASCII), sent.encode());
        Command received = helper.decode(sent.encode());
        assertEquals(GroupGuideLaunchStopCommand.class, received.getClass());
        // The parameter comes back as text and is read with Long.decode.
        assertEquals(1234L, (long) Long.decode(received.getFirstParameter()));
    }

    @Test
    public void unknownCodeIsRejectedAndTakenCodeIsNotRegisteredTwice() {
        CommandHelper helper = new CommandHelper();
        helper.registerCommand("LS", GroupGuideLaunchStopCommand.class);

        // A second class for a taken code is refused with false, and CS, never registered with
        // this helper, makes decode throw.
        assertFalse(helper.registerCommand("LS", GroupGuideCloseStopCommand.class));
        assertThrows(IllegalArgumentException.class, () -> helper.decode("CS:7".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void heartbeatFollowsTheTransmitterState() throws Exception {
        CommandHelper helper = new CommandHelper();
        helper.registerCommand("TT", TransmitterTransmittingCommand.class);
        helper.registerCommand("TM", TransmitterMutedCommand.class);

        // The two transmitter states map to commands that decode to the classes registered for TT
        // and TM; the receiver state has no command and gives null.
        Command transmitting = CommandHelper.getTransmitterCommandForRTXServiceInterfaceState(RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER);
        Command muted = CommandHelper.getTransmitterCommandForRTXServiceInterfaceState(RTXServiceInterfaceState.GROUP_GUIDE_TRANSMITTER_MUTED);
        assertEquals(TransmitterTransmittingCommand.class, helper.decode(transmitting.encode()).getClass());
        assertEquals(TransmitterMutedCommand.class, helper.decode(muted.encode()).getClass());
        assertNull(CommandHelper.getTransmitterCommandForRTXServiceInterfaceState(RTXServiceInterfaceState.GROUP_GUIDE_RECEIVER));
    }
}
