package com.lanretro.lib.parser;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Stand-in for the module framework's JSON parser: text to Map, List and scalars.
 */
public final class JsonParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonParser() {
    }

    public static Object parse(String json) throws IOException {
        return MAPPER.readValue(json, Object.class);
    }
}
