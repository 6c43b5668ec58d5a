package com.lanretro.lib.msg;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the module framework's message: a payload plus metadata.
 */
public interface Message {

    Object decode() throws IOException;

    Map<String, Object> metadata();
}
