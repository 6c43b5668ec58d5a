package com.lanretro.platform.identity.tokens;

/**
 * Validates tokens, verifying the token signature and that the token has not expired.
 */
@FunctionalInterface
public interface TokenValidator {
    /**
     * Returns normally only when every check passes; any rejection is thrown.
     */
    void validate(Token token) throws TokenException;
}
