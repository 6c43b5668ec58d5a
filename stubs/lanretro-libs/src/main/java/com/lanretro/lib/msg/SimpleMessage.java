package com.lanretro.lib.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the module framework's in-memory message holding a decoded payload.
 */
public class SimpleMessage implements Message {

    private final Object data;
    private final Map<String, Object> metadata;

    public SimpleMessage(Object data) {
        this(data, null);
    }

    private SimpleMessage(Object data, Map<String, Object> metadata) {
        this.data = data;
        this.metadata = metadata == null ? new HashMap<>() : new HashMap<>(metadata);
    }

    public static SimpleMessage message(Object data, Map<String, Object> metadata) {
        return new SimpleMessage(data, metadata);
    }

    @Override
    public Object decode() {
        return data;
    }

    @Override
    public Map<String, Object> metadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "SimpleMessage{" + data + ", " + metadata + "}";
    }
}
