/*
 * Command with the code TT, adding nothing to Command but its code.
 */
package com.brisalio.mederrtxservice.command;

/**
 * The heartbeat of a transmitting guide ("TT"): receivers unmute on it.
 */
public class TransmitterTransmittingCommand extends Command {
    @Override
    protected String getCode() {
        return "TT";
    }
}
