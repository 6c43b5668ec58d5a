/*
 * Validates OpenID Connect id_tokens against a primary issuer and, optionally, a secondary one. On
 * the first call, validateToken lazily builds a Nimbus IDTokenValidator from the primary issuer,
 * client id and JWKS URL, with RS256 keys fetched remotely. A second validator is built when both
 * a secondary issuer and client id are configured. A token is tried against the primary validator
 * first. If that fails, it falls back either to the secondary validator or, when the secondary has
 * no client id, to validateTrustedIdToken. That method checks the signature, email, issuer and
 * expiry by hand. In every accepted case the token must carry an email claim. Failures become
 * TokenException with 401 and the invalid-token code. resetValidators clears the cached validators
 * so they are rebuilt on the next call.
 */
package com.lanretro.platform.identity.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.DefaultJWKSetCache;
import com.nimbusds.jose.jwk.source.JWKSetCache;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWKSecurityContext;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jose.util.ResourceRetriever;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;
import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.TokenException;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator used for OIDC Id tokens (OpenID Connect id_token).
 * Specify in the {@link IdentityConfig#getOidcPrimaryIssuer()}
 * the Trusted issuer url.
 * Specify in the {@link IdentityConfig#getOidcPrimaryJwksUrl()}
 * the JWKS url to get the public key to verify the JWT.
 * Specify in the {@link IdentityConfig#getOidcPrimaryClientId()}
 * the ClientID to validate the token Audience.
 */
public class OidcIdTokenJwksValidator implements IIdTokenJwksValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(OidcIdTokenJwksValidator.class);
    private final IdentityConfig identityConfig;
    /**
     * Null until the first validateToken call; it stays null if building it fails, so the next
     * call tries to build it again.
     */
    private IDTokenValidator primaryValidator = null;
    /**
     * Built only when both a secondary issuer and a secondary client id are configured. Otherwise
     * it stays null and the fallback goes through validateTrustedIdToken.
     */
    private IDTokenValidator secondaryValidator = null;
    /**
     * Built lazily by getSecondaryKeySelector and used only by the secondary check that has no
     * client id.
     */
    private JWSVerificationKeySelector<JWKSecurityContext> secondaryKeySelector = null;

    public OidcIdTokenJwksValidator(final IdentityConfig identityConfig) {
        this.identityConfig = Objects.requireNonNull(identityConfig, "identityConfig");
    }

    /**
     * Validates the provided Id Token
     *
     * @param idTokenId the id_token to validate
     * @return the claims set
     * @throws TokenException An exception thrown if the Id token is
     *                        invalid or if any errors occur during the validation
     */

    @Override
    public IDTokenClaimsSet validateToken(final String idTokenId) throws TokenException {
        // The outer catches turn parse, JOSE and bad-URL failures from anywhere below into
        // TokenException. This includes a primary failure that is rethrown unchanged.
        try {
            LOGGER.debug("id_token Validating");
            // The lazy build runs only while no primary validator exists, so configuration errors
            // surface on the first token rather than at construction.
            if (primaryValidator == null) {
                lazilyConfigureIdTokenValidators();

                // If the build left the primary validator null, the call fails with 400 and the
                // server-error code, naming the configured primary issuer.
                if (primaryValidator == null) {
                    throw new TokenException(
                            AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                            HttpServletResponse.SC_BAD_REQUEST,
                            AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                            String.format("Unable to connect to issuer %s", identityConfig.getOidcPrimaryIssuer()));
                }
            }
            IDTokenClaimsSet claims;
            
            try {
                // A null expected nonce is passed, so no nonce is checked. The Nimbus validator
                // checks signature, issuer, audience (the client id) and time claims.
                claims = primaryValidator.validate(JWTParser.parse(idTokenId), null);
            } catch (final Exception e) {
                // Rethrows the primary failure when there is no secondary validator and the
                // secondary issuer is blank, or when the secondary client id is set. With client
                // id set, the secondary validator would exist unless building it failed. Example:
                // secondary issuer S with no client id falls back to validateTrustedIdToken(token,
                // S). Blank S rethrows.
                if (secondaryValidator == null &&
                        (Strings.isBlank(identityConfig.getOidcSecondaryIssuer()) ||
                                !Strings.isBlank(identityConfig.getOidcSecondaryClientId()))) {
                    throw e;
                }
                /*
                 * Fall back to the secondary issuer
                 */
                try {
                    // The audience-checked secondary validator is used when it exists. Otherwise
                    // the token is checked by hand against the secondary issuer, without an
                    // audience check.
                    if (secondaryValidator == null) {
                        claims = validateTrustedIdToken(idTokenId, identityConfig.getOidcSecondaryIssuer());
                    } else {
                        claims = secondaryValidator.validate(JWTParser.parse(idTokenId), null);
                    }
                } catch (final Exception se) {
                    // Both failure messages go into one TokenException so the caller can see why
                    // each issuer rejected the token. The secondary failure is kept as the cause.
                    throw tokenException(String.format("Validation failed for id_token: Either '%s' or '%s'",
                            e.getMessage(), se.getMessage()), se);
                }
            }
            // Applies to tokens accepted by either path. Claims set by a primary or secondary
            // validator must also contain a string email, or the token is rejected with 401.
            if (claims.getStringClaim("email") == null) {
                LOGGER.warn("id_token issuer={} sub={} does not contain an email claim",
                        claims.getIssuer().getValue(), claims.getSubject().getValue());
                throw tokenException(String.format("id_token issuer=%s sub=%s does not contain an email claim",
                        claims.getIssuer().getValue(), claims.getSubject().getValue()));
            }
            LOGGER.debug("id_token Validated: sub={} email={}", claims.getSubject().getValue(), claims.getClaim("email"));
            return claims;

        } catch (ParseException ex) {
            LOGGER.warn("id_token ParseException exception {}", ex.getMessage());
            throw tokenException(ex);
        } catch (JOSEException ex) {
            LOGGER.warn("id_token JOSEException exception {}", ex.getMessage());
            throw tokenException(ex);
        } catch (BadJOSEException ex) {
            LOGGER.warn("id_token BadJOSEException exception {}", ex.getMessage());
            throw tokenException(ex);
        } catch (MalformedURLException ex) {
            LOGGER.warn("id_token MalformedURLException exception {}", ex.getMessage());
            throw tokenException(ex);
        }
    }

    /**
     * Checks an id_token of the given issuer: the signature must verify against
     * the keys published at the secondary JWKS url, the payload must contain an
     * email claim, the issuer must match and the token must not be expired.
     */
    private IDTokenClaimsSet validateTrustedIdToken(final String idTokenId, final String issuer) throws TokenException {
        try {
            // Parsing as SignedJWT rejects unsigned or encrypted tokens with a ParseException.
            // That exception is caught at the end of the method and turned into a 401.
            SignedJWT signedJWT = SignedJWT.parse(idTokenId);
            try {
                // A plain JWT processor verifies the RS256 signature with the secondary remote key
                // set. No audience check is configured here; the issuer and expiry checks follow
                // below.
                DefaultJWTProcessor<JWKSecurityContext> processor = new DefaultJWTProcessor<>();
                processor.setJWSKeySelector(getSecondaryKeySelector());
                processor.process(signedJWT, null);
            } catch (BadJOSEException | JOSEException | MalformedURLException ex) {
                LOGGER.warn("Invalid Trusted id_token signature: {}", ex.getMessage());
                throw tokenException(ex);
            }
            // Wrapping the JWT claims in IDTokenClaimsSet throws the OAuth2 SDK ParseException
            // when required id_token claims are missing. The shared catch handles it.
            IDTokenClaimsSet claims = new IDTokenClaimsSet(signedJWT.getJWTClaimsSet());

            // Checks the raw JSON payload for an email entry, so any non-null email value passes
            // here. validateToken later also requires it to be a string.
            if (signedJWT.getPayload() == null || signedJWT.getPayload().toJSONObject() == null
                    || signedJWT.getPayload().toJSONObject().get("email") == null) {
                LOGGER.warn("Invalid Trusted id_token payload");
                throw tokenException("no payload or email claim found");
            }

            // issuer is the configured secondary issuer, and it must equal the token's iss
            // exactly; a blank or trailing-slash difference fails.
            if (!(issuer.equals(claims.getIssuer().getValue()))) {
                LOGGER.warn("Invalid Trusted id_token issuer: expected={} found={}",
                        issuer, claims.getIssuer().getValue());
                throw tokenException(String.format("unknown issuer=%s", claims.getIssuer().getValue()));
            }

            // Compares exp with the current time with no clock-skew allowance, so a token past its
            // expiry by even a moment is rejected.
            if (claims.getExpirationTime().before(new Date())) {
                LOGGER.warn("Invalid Trusted id_token expiration: exp={}", claims.getExpirationTime());
                throw tokenException("Expired");
            }

            return claims;
        } catch (com.nimbusds.oauth2.sdk.ParseException | ParseException ex) {
            LOGGER.debug("Unable to parse the Trusted id_token: {}", ex.getMessage());
            // Some parse exceptions carry no message, so "Cannot parse" keeps the resulting error
            // readable.
            throw tokenException(ex.getMessage() != null ? ex.getMessage() : "Cannot parse", ex);
        }
    }

    /**
     * Builds the 401 invalid-token error used for rejected tokens, prefixing the message with
     * "Invalid id_token: ". A null message becomes "Unknown validation failure".
     */
    private TokenException tokenException(final String message, final Throwable cause) {
        return new TokenException(
                AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                cause,
                HttpServletResponse.SC_UNAUTHORIZED,
                AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                String.format("Invalid id_token: %s",
                        (message != null) ? message : "Unknown validation failure"));
    }

    /**
     * Uses the cause's own message, which may be null and then takes the default text.
     */
    private TokenException tokenException(final Throwable cause) {
        return tokenException(cause.getMessage(), cause);
    }

    /**
     * Same 401 error without a cause, used for checks on claims that fail rather than for
     * exceptions.
     */
    private TokenException tokenException(final String msg) {
        return new TokenException(
                AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                HttpServletResponse.SC_UNAUTHORIZED,
                AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                String.format("Invalid id_token: %s",
                        (msg != null) ? msg : "Unknown validation failure"));
    }

    /**
     * Drops all three cached objects so the next validateToken call rebuilds them from the current
     * configuration, including new JWKS URLs.
     */
    public void resetValidators() {
        primaryValidator = null;
        secondaryValidator = null;
        secondaryKeySelector = null;
    }

    /**
     * Synchronized so concurrent fallback checks build only one selector. Later calls reuse it.
     */
    private synchronized JWSVerificationKeySelector<JWKSecurityContext> getSecondaryKeySelector() throws MalformedURLException {
        if (secondaryKeySelector == null) {
            ResourceRetriever resourceRetriever = new DefaultResourceRetriever(
                    identityConfig.getKeysConnectTimeoutMillis(),
                    identityConfig.getKeysReadTimeoutMillis());
            URL jwkSetURL = new URL(identityConfig.getOidcSecondaryJwksUrl());
            // Both values are negative; the Nimbus cache takes a negative lifespan as no expiry
            // and a negative refresh time as no refresh, so fetched keys stay cached.
            JWKSetCache jwkSetCache = new DefaultJWKSetCache(-1, -1, null);
            secondaryKeySelector = new JWSVerificationKeySelector<>(JWSAlgorithm.RS256,
                    new RemoteJWKSet<JWKSecurityContext>(jwkSetURL, resourceRetriever, jwkSetCache));
        }
        return secondaryKeySelector;
    }

    /**
     * Synchronized so concurrent first calls do not each build validators. Each part is built only
     * if still null, so a second caller that waited reuses what the first one built.
     */
    private synchronized void lazilyConfigureIdTokenValidators() throws MalformedURLException {
        // One retriever with the configured connect and read timeouts serves both remote key sets
        // built below.
        ResourceRetriever resourceRetriever = new DefaultResourceRetriever(
                identityConfig.getKeysConnectTimeoutMillis(),
                identityConfig.getKeysReadTimeoutMillis());
        // The Issuer and ClientID become the expected iss and audience, so a token for another
        // client is rejected by the primary validator.
        if (primaryValidator == null) {
            Issuer iss = new Issuer(identityConfig.getOidcPrimaryIssuer());
            ClientID clientID = new ClientID(identityConfig.getOidcPrimaryClientId());
            URL jwkSetURL = new URL(identityConfig.getOidcPrimaryJwksUrl());
            JWKSetCache jwkSetCache = new DefaultJWKSetCache(-1, -1, null);
            JWSVerificationKeySelector<JWKSecurityContext> jwksKeySelector = new JWSVerificationKeySelector<>(JWSAlgorithm.RS256,
                    new RemoteJWKSet<JWKSecurityContext>(jwkSetURL, resourceRetriever, jwkSetCache));
            this.primaryValidator = new IDTokenValidator(iss,
                    clientID,
                    jwksKeySelector, null);
        }
        // The secondary validator needs both issuer and client id. When only the issuer is set, it
        // stays null and validateTrustedIdToken handles the fallback.
        if (secondaryValidator == null &&
                !Strings.isBlank(identityConfig.getOidcSecondaryIssuer()) &&
                !Strings.isBlank(identityConfig.getOidcSecondaryClientId())) {
            Issuer iss = new Issuer(identityConfig.getOidcSecondaryIssuer());
            ClientID clientID = new ClientID(identityConfig.getOidcSecondaryClientId());
            URL jwkSetURL = new URL(identityConfig.getOidcSecondaryJwksUrl());
            JWKSetCache jwkSetCache = new DefaultJWKSetCache(-1, -1, null);
            JWSVerificationKeySelector<JWKSecurityContext> jwksKeySelector = new JWSVerificationKeySelector<>(JWSAlgorithm.RS256,
                    new RemoteJWKSet<JWKSecurityContext>(jwkSetURL, resourceRetriever, jwkSetCache));
            this.secondaryValidator = new IDTokenValidator(iss,
                    clientID,
                    jwksKeySelector, null);
        }
    }
}
