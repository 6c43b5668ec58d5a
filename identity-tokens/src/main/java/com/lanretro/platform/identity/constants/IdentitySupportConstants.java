/*
 * Holds the identity-service request exchange name as a shared constant; the private constructor
 * blocks instantiation.
 */
package com.lanretro.platform.identity.constants;

/**
 * Identity Service support constants.
 */
public final class IdentitySupportConstants {

    public static final String IDENTITY_SERVICE_EXCHANGE_NAME = "epmp.identity.request.exchange";

    private IdentitySupportConstants() {
    }
}
