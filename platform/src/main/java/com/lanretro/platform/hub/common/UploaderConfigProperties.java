/*
 * Loads a key-value configuration file with java.util.Properties and returns values with
 * surrounding whitespace and one pair of enclosing double quotes removed. It also reads the
 * uploader key and checks a secret key's decoded length.
 */
package com.lanretro.platform.hub.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * The uploader's configuration file (etc/uploader-config.conf), read as "key = value" lines;
 * values may be in double quotes.
 */
public class UploaderConfigProperties {

    public static final String HUB_UPLOADER_KEY = "hub.uploader.key";
    /** The shared secret is Base64 of 48 bytes: a 32-byte encrypted key and a 16-byte IV. */
    private static final int SECRET_KEY_BYTE_LENGTH = 48;

    private final Properties properties = new Properties();

    public UploaderConfigProperties(String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    public String getStringValue(String key, String defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        // Both quotes must be present. "abc" yields abc and "" yields an empty string, while a
        // lone quote, or a value quoted on one side only, stays as is.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    public String getStringValue(String key) {
        return getStringValue(key, null);
    }

    public String getUploaderServiceKey() {
        return getStringValue(HUB_UPLOADER_KEY);
    }

    public boolean validateSecretKey(String secretKey) {
        if (secretKey == null) {
            return false;
        }
        try {
            // The basic decoder rejects whitespace and line breaks. 48 bytes are 64 Base64
            // characters; any other decoded length, or bad input, gives false.
            return Base64.getDecoder().decode(secretKey).length == SECRET_KEY_BYTE_LENGTH;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
