/*
 * Publishes the OpenID Connect discovery document at GET /.well-known/openid-configuration. All of
 * its values are built from IdentityConfig. A post-construct check stops startup when OIDC is
 * enabled but the primary issuer settings, the server issuer, or the OAuth2 and authorize URLs are
 * blank. Each request then checks that OIDC is enabled and builds a new OidcDiscoveryModel from
 * the configured issuer. Endpoint URLs are made by appending fixed suffixes to the configured
 * OAuth2 URL, and the response carries a one-hour cache header. The request's Host and forwarding
 * headers only feed logging; they never change the document.
 */
package com.lanretro.platform.identity.oidc;

import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.TokenException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController

public class OidcDiscoveryController extends IDBaseController {

    static final private Logger logger = LoggerFactory.getLogger(OidcDiscoveryController.class);

    @Autowired
    public OidcDiscoveryController(final IdentityConfig identityConfig) {
        super(Objects.requireNonNull(identityConfig, "identityConfig"));
    }

    /**
     * Spring runs this after construction. Throwing IllegalStateException fails bean creation, so
     * a half-configured OIDC setup shows up at startup rather than on the first discovery or
     * id_token request. When OIDC is disabled, nothing is checked.
     */
    @PostConstruct
    private void initialize() throws IllegalStateException {
        if (identityConfig.isOidcEnabled()) {
            // All three primary settings are required together: issuer, client id and JWKS URL.
            // The same trio is what the id_token validator uses to build its primary validator.
            if (Strings.isBlank(identityConfig.getOidcPrimaryIssuer())
                    || Strings.isBlank(identityConfig.getOidcPrimaryClientId())
                    || Strings.isBlank(identityConfig.getOidcPrimaryJwksUrl())) {
                throw new IllegalStateException("OpenID Connect PrimaryIssuer (federated) has not been configured for this server");
            }
            // getIssuer becomes the "issuer" field of the document, so a blank value would publish
            // an empty issuer.
            if (Strings.isBlank(identityConfig.getIssuer())) {
                throw new IllegalStateException("OpenID Connect issuer must be set - identity.base-url property");
            }
            if (Strings.isBlank(identityConfig.getOidcOAuth2Url())
                    || Strings.isBlank(identityConfig.getOidcAuthorizeUrl())) {
                throw new IllegalStateException("OpenID Connect OAuth2URL or AuthorizeURL have not been configured for this server");
            }
        }
    }

    @AccessLogging
    @GetMapping(value = "/.well-known/openid-configuration", produces = "application/json")
    public ResponseEntity<OidcDiscoveryModel> getOidcConfiguration(@RequestHeader(value = "Host", required = false) final String host,
                                                                   @RequestHeader(value = "x-forwarded-proto", required = false) final String proto,
                                                                   final HttpServletRequest httpServletRequest)
            throws TokenException {

        // The guard skips the three servlet lookups when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("getOidcConfiguration - GET /.well-known/openid-configuration");
            logger.debug("getOidcConfiguration - Requested server name {}, server port {}, servlet path {}",
                    httpServletRequest.getServerName(),
                    httpServletRequest.getServerPort(),
                    httpServletRequest.getServletPath());
        }

        // With OIDC disabled, the endpoint raises a TokenException that carries HTTP 400 and the
        // OAuth2 server-error code, instead of returning a document.
        if (!identityConfig.isOidcEnabled()) {
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                    HttpServletResponse.SC_BAD_REQUEST,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    "OpenID Connect has not been configured for this server");
        }

        // This only logs an error. The request still succeeds, because the issuer and URLs in the
        // response come from configuration, not from the request's host.
        if (Strings.isBlank(host) && Strings.isBlank(httpServletRequest.getServerName())) {
            logger.error("Both Host and authority headers are empty");
        }
        // The issuer comes only from identityConfig.getIssuer(), so every caller receives the same
        // document whatever Host or x-forwarded-proto it sends.
        OidcDiscoveryModel body = generateOidcConfiguration(identityConfig.getIssuer());
        HttpHeaders headers = new HttpHeaders();
        // 3600 seconds lets clients cache the discovery document for one hour.
        headers.add(HttpHeaders.CACHE_CONTROL, "max-age=3600");
        return new ResponseEntity<OidcDiscoveryModel>(body, headers, HttpStatus.OK);
    }

    /**
     * Builds a new model on each call and shares no state between requests. Example: with an
     * OAuth2 URL of B, the document lists token B/tokens, registration B/clients, userinfo
     * B/userinfo and jwks B/keys.
     */
    private OidcDiscoveryModel generateOidcConfiguration(final String issuer) {

        OidcDiscoveryModel config = new OidcDiscoveryModel();

        String baseUrl = identityConfig.getOidcOAuth2Url();

        config.setIssuer(issuer);
        config.setAuthorizationEndpoint(identityConfig.getOidcAuthorizeUrl());

        // end_session_endpoint is set only when a logout URL is configured; otherwise the model's
        // setter is never called.
        if (!Strings.isBlank(identityConfig.getOidcLogoutUrl())) {
            config.setEndSessionEndpoint(identityConfig.getOidcLogoutUrl());
        }

        // Plain string concatenation, so a trailing slash on the configured OAuth2 URL would yield
        // a double slash, for example "B//tokens".
        config.setTokenEndpoint(baseUrl + "/tokens");
        config.setRegistrationEndpoint(baseUrl + "/clients");
        config.setUserinfoEndpoint(baseUrl + "/userinfo");
        config.setJwksUri(baseUrl + "/keys");
        // The grant types, response type, mode, subject type, RS256 signing, scopes and client
        // authentication methods below are fixed here and do not depend on configuration.
        config.setGrantTypesSupported(Arrays.asList("authorization_code", "implicit", "refresh_token", "password"));
        config.setResponseTypesSupported(Collections.singletonList("code"));
        config.setResponseModesSupported(Collections.singletonList("query"));
        config.setSubjectTypesSupported(Collections.singletonList("public"));
        config.setIdTokenSigningAlgValuesSupported(Collections.singletonList("RS256"));
        config.setScopesSupported(Arrays.asList("openid", "profile", "email", "address", "phone", "offline_access", "login"));
        config.setTokenEndpointAuthMethodsSupported(Arrays.asList("client_secret_post", "client_secret_basic"));
        return config;
    }
}
