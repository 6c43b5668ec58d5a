package com.lanretro.platform.r3.commons.core.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Reads logged JSON text keeping the order of object keys: objects are read as {@link JsonListObject}s,
 * arrays as {@link JSONArray}s, and text that is neither is returned as it is.
 */
public class LogJsonTokener extends JSONTokener {

    private final String source;
    /** Whether no value has been read yet: only the outermost text may be returned as it is. */
    boolean top = true;

    public LogJsonTokener(String source) {
        super(source);
        this.source = source;
    }

    @Override
    public Object nextValue() throws JSONException {
        char c = nextClean();
        back();
        boolean first = top;
        top = false;
        if (c == '{') {
            return new JsonListObject(this);
        }
        if (c == '[') {
            return new JSONArray(this);
        }
        return first ? source : super.nextValue();
    }
}
