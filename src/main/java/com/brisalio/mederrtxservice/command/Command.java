/*
 * Base of radio commands, which encode themselves as UTF-8 text made of their code and an optional
 * parameter. CommandHelper does the decoding: it builds the subclass and sets the parameter.
 */
package com.brisalio.mederrtxservice.command;

import java.nio.charset.StandardCharsets;

/**
 * A command sent over the radio as user data: its two-letter code, then ':' and the first
 * parameter when there is one, e.g. "TT" or "LS:1234". Subclasses need a public no-arg
 * constructor, since CommandHelper creates them by class when decoding.
 */
public abstract class Command {

    /**
     * Null until set.
     */
    private String firstParameter;

    /**
     * The code this command is registered under with CommandHelper.registerCommand.
     */
    protected abstract String getCode();

    public byte[] encode() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    public void setFirstParameter(String firstParameter) {
        this.firstParameter = firstParameter;
    }

    public String getFirstParameter() {
        return firstParameter;
    }

    @Override
    public String toString() {
        // A null parameter gives the bare code. An empty parameter still adds the separator, as in
        // "LS:".
        return firstParameter == null ? getCode() : getCode() + CommandHelper.SEPARATOR + firstParameter;
    }
}
