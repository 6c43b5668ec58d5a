/*
 * Token exception built from a reason alone, passing null as the second constructor argument.
 */
package com.lanretro.platform.identity.tokens;

public class BlackListException extends TokenException {

    public BlackListException(final String reason) {
        super(reason, null);
    }
}
