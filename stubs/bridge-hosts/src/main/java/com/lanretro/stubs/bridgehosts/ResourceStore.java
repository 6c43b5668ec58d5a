package com.lanretro.stubs.bridgehosts;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Part of the bridge's host stand-ins: JSON resources held by path, so what is put can be read
 * back. A collection path lists its direct members.
 */
public class ResourceStore {

    private final Map<String, Object> resources = new TreeMap<>();

    public synchronized void put(String path, Object value) {
        resources.put(path, value);
    }

    /** Adds the value under a new id below the collection path and returns the id. */
    public synchronized String create(String collection, Object value) {
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        resources.put(collection + "/" + id, value);
        return id;
    }

    /** The value at the path, or a JSON array of the direct members below it, or null. */
    public synchronized Object get(String path) {
        Object value = resources.get(path);
        if (value != null) {
            return value;
        }
        org.json.JSONArray members = new org.json.JSONArray();
        String prefix = path + "/";
        for (Map.Entry<String, Object> entry : resources.entrySet()) {
            if (entry.getKey().startsWith(prefix) && entry.getKey().indexOf('/', prefix.length()) < 0) {
                members.put(entry.getValue());
            }
        }
        return members.length() == 0 ? null : members;
    }

    /** Removes the path and everything below it; true if anything was there. */
    public synchronized boolean delete(String path) {
        boolean removed = resources.remove(path) != null;
        removed |= resources.keySet().removeIf(key -> key.startsWith(path + "/"));
        return removed;
    }

    /** All resources whose path starts with the prefix. */
    public synchronized Map<String, Object> entries(String prefix) {
        Map<String, Object> result = new TreeMap<>();
        resources.forEach((key, value) -> {
            if (key.startsWith(prefix)) {
                result.put(key, value);
            }
        });
        return result;
    }
}
