/*
 * Command with the code TM and no behaviour of its own beyond that.
 */
package com.brisalio.mederrtxservice.command;

/**
 * The heartbeat of a muted guide ("TM"): receivers mute on it.
 */
public class TransmitterMutedCommand extends Command {
    @Override
    protected String getCode() {
        return "TM";
    }
}
