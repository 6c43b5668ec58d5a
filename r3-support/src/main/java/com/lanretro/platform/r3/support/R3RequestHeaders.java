package com.lanretro.platform.r3.support;

/**
 * Header property names for the common headers within messages received and sent over message
 * channels between routing module and other services.
 *
 */
public final class R3RequestHeaders {

    /**
     * The session id.
     */
    public static final String SESSION_ID = "x-epmp-session-id";

    /**
     * The customer id.
     */
    public static final String CUSTOMER_ID = "x-epmp-customer-id";

    /**
     * The domain id.
     */
    public static final String DOMAIN_ID = "x-epmp-domain-id";

    /**
     * A product identifier for the sender.
     */
    public static final String PRODUCT_ID_HEADER = "x-epmp-product-id";

    /**
     * A service identifier for the sender.
     */
    public static final String SERVICE_ID_HEADER = "x-epmp-service-id";

    /**
     * A chain-of-components id identifier for the sender.
     */
    public static final String CHAIN_ID_HEADER = "x-epmp-xff-chain";

    /**
     * The client job code.
     */
    public static final String JOB_CODE_HEADER = "x-epmp-job-code";

    /**
     * The rest verb.
     */
    public static final String VERB = "x-rest-verb";

    /**
     * The base uri path of the request for rest routing.
     */
    public static final String URI = "x-rest-uri";

    /**
     * The full HTTP querystring.
     */
    public static final String QUERY_STRING = "x-rest-querystring";

    /**
     * Query param header.
     */
    public static final String QUERY_PARAMS = "x-rest-queryparams";

    /**
     * The rest accept mime type.
     */
    public static final String ACCEPT = "x-rest-accept";

    /**
     * The REST path parameters defined by the {} variables in the uri.
     */
    public static final String PATH_PARAMS = "x-rest-pathparams";

    /**
     * The response rest status code.
     */
    public static final String RESPONSE_STATUS = "x-rest-status";

    /**
     * Private because the class only holds header names. The names travel with each message, so a
     * change must be made on every sending and receiving side. The x-epmp- names identify the
     * caller and its context, and the x-rest- names describe the REST request. QUERY_STRING holds
     * the raw query string, while QUERY_PARAMS holds the parameters.
     */
    private R3RequestHeaders() {
    }
}
