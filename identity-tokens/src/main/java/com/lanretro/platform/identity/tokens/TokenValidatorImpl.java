/*
 * Checks a token's signature against an RSA public key fetched from a configured key-set URL, then
 * checks that the token has not expired. A single shared instance is built when the class loads,
 * from properties read through IdentitySupportProperties; a missing URL aborts class
 * initialisation. In validate, the key ID in the token header selects keys from the remote set,
 * the first match verifies the signature, and only then is expiry checked. Every failure becomes a
 * TokenException carrying HTTP 401 and an AuthStatusCode value, so callers can map it directly to
 * a response.
 */
package com.lanretro.platform.identity.tokens;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.RemoteKeySourceException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.source.DefaultJWKSetCache;
import com.nimbusds.jose.jwk.source.JWKSetCache;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.JWKSecurityContext;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.jwt.SignedJWT;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.util.IdentitySupportProperties;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates supplied tokens, performing signature and expiration validation.
 */
public final class TokenValidatorImpl implements TokenValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenValidatorImpl.class);

    private static final String PROPERTY_KEYS_URL = "identity.keys-url";
    private static final String PROPERTY_KEYS_CONNECT_TIMEOUT_MILLIS = "identity.keys-connect-timeout-millis";
    private static final String PROPERTY_KEYS_READ_TIMEOUT_MILLIS = "identity.keys-read-timeout-millis";

    /**
     * Built once in the static block below; every getInstance call returns this same object, so
     * its key cache is shared by all callers.
     */
    private static final TokenValidator instance;

    static {
        IdentitySupportProperties properties = new IdentitySupportProperties();

        String keysURL = properties.getProperty(PROPERTY_KEYS_URL);
        // Both null and the empty string count as missing; the RuntimeException escapes the static
        // initializer, so the class fails to initialise and no instance exists.
        if (keysURL == null || keysURL.isEmpty()) {
            LOGGER.error("{} property is required; example: {}=https://identity:9443/oauth2/keys", PROPERTY_KEYS_URL, PROPERTY_KEYS_URL);
            throw new RuntimeException("Property required: " + PROPERTY_KEYS_URL);
        }
        // Defaults of 15000 ms apply when the property is unset, empty or not a valid integer (see
        // getIntPropertyValue).
        int connectTimeoutMillis = properties.getIntPropertyValue(PROPERTY_KEYS_CONNECT_TIMEOUT_MILLIS, 15000);
        int readTimeoutMillis = properties.getIntPropertyValue(PROPERTY_KEYS_READ_TIMEOUT_MILLIS, 15000);
        instance = new TokenValidatorImpl(keysURL, connectTimeoutMillis, readTimeoutMillis);
    }

    public static TokenValidator getInstance() {
        return instance;
    }

    private final RemoteJWKSet<JWKSecurityContext> remoteJWKSet;

    /**
     * Creates a new instance of {@link TokenValidatorImpl}.
     * @param keysURL URL from which to load keys.
     * @param connectTimeoutMillis TCP connection timeout in milliseconds.
     * @param readTimeoutMillis TCP read timeout in milliseconds.
     */
    TokenValidatorImpl(final String keysURL, final int connectTimeoutMillis, final int readTimeoutMillis) {
        // Set up the key getter, caching keys never expire
        try {
            JWKSetCache jwkSetCache = new DefaultJWKSetCache(-1L, -1L, null);

            ResourceRetriever retriever = new DefaultResourceRetriever(connectTimeoutMillis, readTimeoutMillis);
            // The URL is only parsed here; keys are fetched through the retriever when validate
            // first asks the remote set for them, so an unreachable host surfaces later as a
            // RemoteKeySourceException rather than at construction.
            remoteJWKSet = new RemoteJWKSet<>(new URL(keysURL), retriever, jwkSetCache);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Bad keys URL: " + keysURL, e);
        }
    }

    /**
     * Validates the token, raising an exception if the token is not valid.
     *
     * @param token Token to validate.
     * @throws TokenException Thrown if the token cannot be validated.  If this exception is raised,
     * the token could not be validated.  An inspection of the exception may provide additional detail about
     * why the token validation failed.
     */
    @Override
    public void validate(final Token token) throws TokenException {
        Objects.requireNonNull(token, "token");
        SignedJWT signedJWT = token.getSignedJWT();
        JWSHeader jwsHeader = signedJWT.getHeader();

        // Selection is by the key ID from the token's JWS header alone; the header's algorithm is
        // not part of the match.
        JWKMatcher jwkMatcher = new JWKMatcher.Builder().keyID(jwsHeader.getKeyID()).build();
        JWKSelector jwkSelector = new JWKSelector(jwkMatcher);

        // Find matching keys
        List<JWK> matches;
        LOGGER.debug("Getting matching keys");
        try {
            matches = remoteJWKSet.get(jwkSelector, null);
        } catch (RemoteKeySourceException e) {
            // Failure to reach or read the key source is reported as CODE_NO_CERT, the same code
            // used when no key matches, but keeps the cause for diagnosis.
            throw new TokenException(
                AuthStatusCode.CODE_NO_CERT.getReason(),
                e,
                HttpURLConnection.HTTP_UNAUTHORIZED,
                AuthStatusCode.CODE_NO_CERT.value(),
                "Failed to get certificates from keys URL"
            );
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Key matches found: {}", matches.size());
        }

        // Throw exception if matching key(s) not found
        if (matches.isEmpty()) {
            throw new TokenException(
                AuthStatusCode.CODE_NO_CERT.getReason(),
                HttpURLConnection.HTTP_UNAUTHORIZED,
                AuthStatusCode.CODE_NO_CERT.value(),
                "Could not find any certificates matching token's key identifier"
            );
        }

        // Verify the token signature; use just the first matching key
        for (JWK jwk : matches) {
            LOGGER.debug("Verifying token against key match");
            JWSVerifier jwsVerifier;
            try {
                jwsVerifier = new RSASSAVerifier(jwk.toRSAKey());
            } catch (JOSEException e) {
                // A JOSEException while building the RSA verifier from the matched key is reported
                // as an invalid token, not as a missing certificate.
                throw new TokenException(
                    AuthStatusCode.CODE_INVALID_TOKEN.getReason(),
                    e,
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    AuthStatusCode.CODE_INVALID_TOKEN.value(),
                    "Failed to get RSA key from token"
                );
            }

            try {
                if (!signedJWT.verify(jwsVerifier)) {
                    // This TokenException is not a JOSEException, so it passes through the catch
                    // below unchanged and keeps its own developer message.
                    throw new TokenException(
                        AuthStatusCode.CODE_INVALID_TOKEN.getReason(),
                        HttpURLConnection.HTTP_UNAUTHORIZED,
                        AuthStatusCode.CODE_INVALID_TOKEN.value(),
                        "Token signature verification failed"
                    );
                }
                LOGGER.debug("Token verified");
            } catch (JOSEException e) {
                throw new TokenException(
                    AuthStatusCode.CODE_INVALID_TOKEN.getReason(),
                    e,
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    AuthStatusCode.CODE_INVALID_TOKEN.value(),
                    "Error occurred verifying token signature"
                );
            }

            break;
        }

        // Check if the token has expired
        Date now = new Date();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking token expiration: is now {} after token expiration {}?", now, token.getExpireDate());
        }
        // The check is strict: a token whose expiry equals the current time still passes. The
        // reason text comes from CODE_OAUTH2_INVALID_TOKEN while the numeric code is CODE_EXPIRED,
        // so callers see an expiry code with that reason.
        if (now.after(token.getExpireDate())) {
            throw new TokenException(
                AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                HttpURLConnection.HTTP_UNAUTHORIZED,
                AuthStatusCode.CODE_EXPIRED.value(),
                "Token has expired"
            );
        }
    }
}
