/*
 * Keeps a registry from codes to Command classes and turns received bytes back into commands.
 * decode reads UTF-8 text and takes the code before the first ':', or the whole text when there is
 * none. It creates the registered class through its no-argument constructor and sets everything
 * after that ':' as the parameter. A static method also picks the heartbeat command for a radio
 * state.
 */
package com.brisalio.mederrtxservice.command;

import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterfaceState;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes received user data into the Command class registered for its code.
 */
public class CommandHelper {

    static final char SEPARATOR = ':';

    /**
     * Not synchronized; registration and decoding both use this map.
     */
    private final Map<String, Class<? extends Command>> commands = new HashMap<>();

    /**
     * False when the code is already taken.
     */
    public boolean registerCommand(String code, Class<? extends Command> commandClass) {
        // The first registration for a code wins; later ones are refused, not overwritten.
        if (commands.containsKey(code)) {
            return false;
        }
        commands.put(code, commandClass);
        return true;
    }

    /**
     * Throws IllegalArgumentException for a code that was never registered.
     */
    public Command decode(byte[] rawCommand) throws ReflectiveOperationException {
        String text = new String(rawCommand, StandardCharsets.UTF_8);
        int separator = text.indexOf(SEPARATOR);
        // Only the first separator splits, so "LS:12:3" gives code "LS" and parameter "12:3".
        String code = separator < 0 ? text : text.substring(0, separator);
        Class<? extends Command> commandClass = commands.get(code);
        if (commandClass == null) {
            throw new IllegalArgumentException("Unknown command '" + text + "'");
        }
        // Without an accessible no-argument constructor, this throws a
        // ReflectiveOperationException to the caller.
        Command command = commandClass.getDeclaredConstructor().newInstance();
        // With no separator the parameter stays null, so encode gives back the bare code.
        if (separator >= 0) {
            command.setFirstParameter(text.substring(separator + 1));
        }
        return command;
    }

    /**
     * The heartbeat a group guide transmitter sends in this state: TT while transmitting, TM while
     * muted, and null (no heartbeat) in every other state.
     */
    public static Command getTransmitterCommandForRTXServiceInterfaceState(RTXServiceInterfaceState state) {
        switch (state) {
            case GROUP_GUIDE_TRANSMITTER:
                return new TransmitterTransmittingCommand();
            case GROUP_GUIDE_TRANSMITTER_MUTED:
                return new TransmitterMutedCommand();
            default:
                return null;
        }
    }
}
