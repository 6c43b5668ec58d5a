package com.lanretro.platform.r3.commons.amqp.ssl.error;

/**
 * An exception class indicating that a problem occurred setting up a trust manager.
 */
public class TrustManagerException extends SSLConnectionException {
    public TrustManagerException() {
        super();
    }

    /**
     * Unchecked; a catch of SSLConnectionException also handles this exception.
     */
    public TrustManagerException(String s) {
        super(s);
    }
}
