package com.lanretro.platform.identity.util;

import java.security.SecureRandom;
import java.util.Base64;

public final class TokenIdentifiers {
    private static final SecureRandom rand = new SecureRandom();
    private static final Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding();

    private TokenIdentifiers() {
    }

    /**
     * Generates a new random identifier suitable for use with an OAuth token.
     *
     * @return URL-safe, unpadded base64 encoding of a random 128-bit identifier.
     */
    public static String newUrlSafeBase64Id() {
        // 16 random bytes are 128 bits. Without padding they encode to 22 URL-safe characters,
        // since 128 / 6 rounds up to 22.
        byte[] bytes = new byte[16];
        rand.nextBytes(bytes);
        return base64Encoder.encodeToString(bytes);
    }
}
