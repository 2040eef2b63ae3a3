/*
 * Only names the command's code; building the message from it is left to the Command base class.
 */
package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.mederrtxservice.command.Command;

/**
 * Sent by the guide when a stop is opened ("LS:<stop id>"); receivers open the same stop.
 */
public class GroupGuideLaunchStopCommand extends Command {
    @Override
    protected String getCode() {
        return "LS";
    }
}
