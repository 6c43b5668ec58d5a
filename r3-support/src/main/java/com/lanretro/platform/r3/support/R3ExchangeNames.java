package com.lanretro.platform.r3.support;

/**
 * List of Exchange names used with in the routing logic.
 *
 */
public final class R3ExchangeNames {

    /**
     * The name of the routemap exchange.
     */
    public static final String routemapExchangeName = "epmp.r3.routemap";

    /**
     * The name of the service request exchange.
     */
    public static final String serviceRequestExchangeName = "epmp.r3.service_request";

    /**
     * The name of the broadcast notification exchange.
     */
    public static final String broadcastExchangeName = "epmp.r3.notification";

    /**
     * Private so this holder of names is never instantiated elsewhere; each name must match the
     * one other services use.
     */
    private R3ExchangeNames() {
    }
}
