package com.lanretro.platform.r3.command;

/**
 * Command with arguments that a new R3 instance has come online.

 */
public final class OnNewR3Instance_Command {

    /**
     * The command id string; sender and receiver must use exactly the same value.
     */
    public static final String id = "r3_onnewr3instance";

    public static final String instanceId = "r3_instanceid";

    /**
     * Private so this constant holder cannot be instantiated outside the class.
     */
    private OnNewR3Instance_Command() {
    }
}
