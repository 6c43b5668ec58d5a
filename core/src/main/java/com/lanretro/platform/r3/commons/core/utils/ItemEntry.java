package com.lanretro.platform.r3.commons.core.utils;

/**
 * One key and value of a {@link JsonListObject}, kept in the order it was read.
 */
public class ItemEntry {

    private final String key;
    private Object value;

    public ItemEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
