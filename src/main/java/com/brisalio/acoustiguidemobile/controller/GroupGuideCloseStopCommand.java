/*
 * Only names the command's code; building the message from it is left to the Command base class.
 */
package com.brisalio.acoustiguidemobile.controller;

import com.brisalio.mederrtxservice.command.Command;

/**
 * Sent by the guide when a stop is closed ("CS:<stop id>"); receivers go back home.
 */
public class GroupGuideCloseStopCommand extends Command {
    @Override
    protected String getCode() {
        return "CS";
    }
}
