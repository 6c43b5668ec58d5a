/*
 * Enumerates authentication and authorization outcomes, each pairing a numeric code with a
 * readable reason. Callers read the number through value() or toString() and the text through
 * getReason(). valueOf(int) maps a number back to its constant. The OAuth2 group from 300 to 316
 * carries lowercase snake_case error names as reasons, which OAuth2Tools passes on as the error
 * text of a TokenException.
 */
package com.lanretro.platform.identity.constants;

public enum AuthStatusCode {

    CODE_INVALID_REQUEST(100, "Invalid request"),
    CODE_ALREADY_EXISTS(101, "Already exists"),
    CODE_UNAUTHORIZED(102, "Not authorized"),
    CODE_EXPIRED(103, "Expired"),
    CODE_REVOKED(104, "Revoked"),
    CODE_MALFORMED_TOKEN(105, "Malformed Token"),
    CODE_INVALID_TOKEN(106, "Invalid Token"),
    CODE_INVALID_DEPENDENCY(107, "Invalid dependency configuration or dependency not available"),
    CODE_NO_TOKEN(108, "No token"),
    CODE_NO_CERT(109, "No certificate found"),
    CODE_UNAUTHORIZED_IP(110, "Unauthorized source IP address"),
    CODE_CONFIGURATION_ERROR(111, "Configuration error"),
    CODE_REFRESH_EXPIRED(112, "Refresh Expired"),
    CODE_APIKEY_DISABLED(113, "API Key support is disabled"),
    CODE_NOT_FOUND(201, "Could not find entity or attribute"),
    CODE_USER_NOT_FOUND(202, "Could not find user"),
    CODE_ORG_UNIT_NOT_FOUND(203, "Could not find organizational unit"),
    CODE_AUTHORIZATION_NOT_FOUND(204, "Could not find authorization record"),
    /**
     * Declared among the 200s but numbered 317. This only affects values() order and ordinal(),
     * because valueOf(int) matches on code. Each code must stay unique, since valueOf(int) returns
     * the first match and would hide a later duplicate.
     */
    CODE_SERVICE_NOT_AVAILABLE(317, "Service not available"),

    CODE_OAUTH2_UNSUPPORTED_RESPONSE_TYPE(300, "unsupported_response_type"),
    CODE_OAUTH2_INVALID_GRANT(301, "invalid_grant"),
    CODE_OAUTH2_INVALID_REQUEST(302, "invalid_request"),
    CODE_OAUTH2_INVALID_TOKEN(303, "invalid_token"),
    CODE_OAUTH2_INSUFFICIENT_SCOPE(304, "insufficient_scope"),
    CODE_OAUTH2_UNAUTHORIZED_CLIENT(305, "unauthorized_client"),
    CODE_OAUTH2_ACCESS_DENIED(306, "access_denied"),
    CODE_OAUTH2_INVALID_SCOPE(307, "invalid_scope"),
    CODE_OAUTH2_SERVER_ERROR(308, "server_error"),
    CODE_OAUTH2_TEMPORARILY_UNAVAILABLE(309, "temporarily_unavailable"),

    CODE_OAUTH2_REGISTER_INVALID_REDIRECT_URI(310, "invalid_redirect_uri"),
    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA(311, "invalid_client_metadata"),
    CODE_OAUTH2_REGISTER_INVALID_SOFTWARE_STATEMENT(312, "invalid_software_statement"),
    CODE_OAUTH2_REGISTER_UNAPPROVED_SOFTWARE_STATEMENT(313, "unapproved_software_statement"),
    CODE_OAUTH2_REGISTER_UNKNOWN_CLIENT(314, "unknown_client"),
    CODE_OAUTH2_INVALID_CLIENT(315, "invalid_client"),
    CODE_OAUTH2_FORBIDDEN(316, "forbidden"),
    CODE_AUTHORIZATION_JTI_REJECT(320, "JTI BlackListed"),
    CODE_AUTHORIZATION_PRINCIPAL_REJECT(321, "Principal BlackListed"),
    CODE_AUTHORIZATION_CUSTOMER_REJECT(322, "Customer BlackListed"),
    CODE_AUTHORIZATION_CUSTOMER_DOMAIN_REJECT(323, "Customer Domain BlackListed"),
    CODE_AUTHORIZATION_CERTIFICATE_MISMATCH(324, "Token Certificate Mismatch"),
    /**
     * An ordinary constant with code 325. valueOf(int) never falls back to it, so an unmatched
     * number still throws.
     */
    UNKNOWN(325, "Unknown");

    private final int code;
    private final String reason;

    private AuthStatusCode(final int code, final String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int value() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Prints the number rather than the name, so logging CODE_INVALID_TOKEN shows "106".
        // name() and the generated valueOf(String) still use the constant name.
        return Integer.toString(code);
    }

    /**
     * Overloads the generated valueOf(String) with a linear scan over values(). For example,
     * valueOf(106) returns CODE_INVALID_TOKEN, while valueOf(400) throws IllegalArgumentException.
     */
    public static AuthStatusCode valueOf(final int code) {
        for (final AuthStatusCode st : values()) {
            if (st.code == code) {
                return st;
            }
        }
        throw new IllegalArgumentException("No matching constant for [" + code + "]");
    }
}
