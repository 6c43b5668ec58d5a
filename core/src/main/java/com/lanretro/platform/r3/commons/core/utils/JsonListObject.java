/*
 * Parses a JSON object into a list of key and value entries and writes it back in the same order.
 * Parsing reuses LogJsonTokener, so nested objects also become JsonListObjects and keep their
 * order, while arrays become JSONArrays. The loop reads a key, a colon and a value, then a comma
 * or closing brace, until the object ends.
 */
package com.lanretro.platform.r3.commons.core.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * A JSON object kept as a list of {@link ItemEntry}s, so that its keys keep the order they were written in.
 */
public class JsonListObject implements JSONString {

    private final List<ItemEntry> entries;

    public JsonListObject(String source) throws JSONException {
        this(new LogJsonTokener(source));
    }

    public JsonListObject(List<ItemEntry> entries) {
        this.entries = entries;
    }

    JsonListObject(LogJsonTokener x) throws JSONException {
        this.entries = new ArrayList<>();
        // With top cleared, keys and values are parsed as JSON values and never returned as the
        // whole source text.
        x.top = false;
        if (x.nextClean() != '{') {
            throw x.syntaxError("A JSONObject text must begin with '{'");
        }
        // Handles "{}", which gives an empty entry list.
        if (x.nextClean() == '}') {
            return;
        }
        // Puts back the first character of the key, which the empty-object check consumed.
        x.back();
        for (;;) {
            String key = x.nextValue().toString();
            if (x.nextClean() != ':') {
                throw x.syntaxError("Expected a ':' after a key");
            }
            // A duplicate key is kept as a second entry, because entries are only ever appended.
            entries.add(new ItemEntry(key, x.nextValue()));
            switch (x.nextClean()) {
                case ',':
                    // A trailing comma is accepted: {"a":1,} ends after one entry.
                    if (x.nextClean() == '}') {
                        return;
                    }
                    x.back();
                    break;
                case '}':
                    return;
                default:
                    throw x.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    /**
     * @return the entries in key order; changes to the list change this object
     */
    public List<ItemEntry> toList() {
        return entries;
    }

    @Override
    public String toJSONString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (ItemEntry entry : entries) {
            // A length above 1 means an entry has already followed the opening brace, so a comma
            // must come first.
            if (sb.length() > 1) {
                sb.append(',');
            }
            // JSONObject.valueToString calls toJSONString on a nested JsonListObject, so nested
            // key order survives the write.
            sb.append(JSONObject.quote(entry.getKey())).append(':').append(JSONObject.valueToString(entry.getValue()));
        }
        return sb.append('}').toString();
    }
}
