package com.lanretro.lib.msg;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the module framework's settings: the "settings" object of one module in the
 * application's JSON config.
 */
public class Settings {

    private final Map<String, Object> values;

    public Settings(Map<String, Object> values) {
        this.values = values == null ? Collections.emptyMap() : new LinkedHashMap<>(values);
    }

    /** The value as text, or null if the key is absent. */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
