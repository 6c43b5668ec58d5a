package com.lanretro.platform.r3.commons.core.utils;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Module wide 'safe' identifiers generator classes.
 */
public final class Identifiers {
    private static final SecureRandom rand = new SecureRandom();
    private static final Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding();

    private Identifiers() {
    }

    /**
     * Generate identifier that contains UrlSafe Base64 characters alphabet and
     * take 22 characters (16 random bytes encoded without padding).
     *
     * @return a url-safe base 64 encoded id
     */
    public static String newUrlSafeBase64Id() {
        // Sixteen random bytes encode to exactly 22 Base64 characters without padding, drawn only
        // from letters, digits, '-' and '_'.
        byte[] idBytes = new byte[2 * 8];
        rand.nextBytes(idBytes);

        return base64Encoder.encodeToString(idBytes);
    }
}
