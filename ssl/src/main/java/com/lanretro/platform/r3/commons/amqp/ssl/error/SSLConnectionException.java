package com.lanretro.platform.r3.commons.amqp.ssl.error;

/**
 * An exception class indicating that a problem occurred setting up an SSL connection to broker.
 */
public class SSLConnectionException extends RuntimeException {
    /**
     * Unchecked because it extends RuntimeException, so methods need not declare it.
     */
    public SSLConnectionException() {
        super();
    }

    public SSLConnectionException(String s) {
        super(s);
    }
}
