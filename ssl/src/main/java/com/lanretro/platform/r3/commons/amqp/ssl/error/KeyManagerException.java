package com.lanretro.platform.r3.commons.amqp.ssl.error;

/**
 * An exception class indicating that a problem occurred setting up a key manager.
 */
public class KeyManagerException extends SSLConnectionException {
    public KeyManagerException() {
        super();
    }

    /**
     * Unchecked, and caught by any handler for SSLConnectionException.
     */
    public KeyManagerException(String s) {
        super(s);
    }
}
