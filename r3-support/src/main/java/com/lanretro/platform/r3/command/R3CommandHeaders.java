package com.lanretro.platform.r3.command;

/**
 * Header property names for the command headers within messages received and sent over message
 * channels between routing module and other services.
 *
 */
public final class R3CommandHeaders {

    /**
     * Header carrying the command id.
     */
    public static final String commandId = "r3_command";

    /**
     * Private so no instance can be created; the header name must match what peer services send.
     */
    private R3CommandHeaders() {
    }
}
