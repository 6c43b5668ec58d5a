/*
 * Handles the OAuth2 authorize endpoint. A GET request is first checked for a client_id and a
 * registered redirect URI, then dispatched on response_type to produce either an authorization
 * code or an implicit token. For code requests whose verified scopes include openid, an id_token
 * is validated for its email claim and a code is stored directly through TokenSupport. That code
 * is bound to the caller's partition when an Authorization token is present, and to the identity
 * system partition otherwise. Other requests record a client authorization and delegate to
 * TokenController. Failures in the grant step become error parameters on a 302 redirect, while
 * earlier failures are thrown.
 */
package com.lanretro.platform.identity.oauth2;

import com.lanretro.platform.r3.commons.core.utils.Identifiers;
import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.domain.entity.Authorization;
import com.lanretro.platform.identity.domain.entity.Client;
import com.lanretro.platform.identity.oidc.IIdTokenJwksValidator;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenController;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.identity.tokens.TokenSupport;
import com.lanretro.platform.servicelib.PrivilegeSet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Serves GET on the authorize path and answers with a Location header and no body, so a browser
 * follows the result to the client.
 */
@Controller
@RequestMapping("/oauth2/authorize")
public class OAuth2AuthorizeController extends IDBaseController {
    protected static final Logger LOGGER = LoggerFactory.getLogger(OAuth2AuthorizeController.class);

    /**
     * These collaborators are all required and are checked for null once at construction, so the
     * handler never has to test them.
     */
    private final OAuth2ClientsController oAuth2ClientsController;
    private final OAuth2Commons oAuth2Commons;
    private final OAuth2AuthorizationsController oAuth2AuthorizationsController;
    private final TokenController tokenController;
    private final TokenSupport tokenSupport;
    private final IIdTokenJwksValidator idTokenJwksValidator;


    @Autowired
    public OAuth2AuthorizeController(final IdentityConfig identityConfig,
                                     final OAuth2ClientsController oAuth2ClientsController,
                                     final OAuth2Commons oAuth2Commons,
                                     final OAuth2AuthorizationsController oAuth2AuthorizationsController,
                                     final TokenController tokenController,
                                     final TokenSupport tokenSupport,
                                     final IIdTokenJwksValidator idTokenJwksValidator) {
        // The config is handed to the base class, and the handler later reads it there as
        // identityConfig for the system partition ids and the default token TTL.
        super(Objects.requireNonNull(identityConfig, "identityConfig"));
        this.oAuth2ClientsController = Objects.requireNonNull(oAuth2ClientsController, "oAuth2ClientsController");
        this.oAuth2Commons = Objects.requireNonNull(oAuth2Commons, "oAuth2Commons");
        this.oAuth2AuthorizationsController = Objects.requireNonNull(oAuth2AuthorizationsController, "oAuth2AuthorizationsController");
        this.tokenController = Objects.requireNonNull(tokenController, "tokenController");
        this.tokenSupport = Objects.requireNonNull(tokenSupport, "tokenSupport");
        this.idTokenJwksValidator = Objects.requireNonNull(idTokenJwksValidator, "idTokenJwksValidator");
    }


    /**
     * Authorize a Web Service client to do an OAuth2 grant workflow.
     * <p>
     * The result (authorization code, implicit token or error) is returned as a
     * 302 redirect to the client's registered redirect URI.
     *
     * @param tokenId             (header) The identifier for the EPM Authorization Token.
     * @param responseType        Must be "code" or "token".
     * @param clientId            Required - The client_id of the client making the authorize request.
     * @param sessionId           The session id passed on to the client and authorization lookups.
     * @param redirectUri         - Optional redirect URI; defaults to the first registered one.
     * @param scope               - Required - The scope of the client being acquired.
     * @param state               - Optional - Client provided code to be echoed back in the redirect
     * @param nonce               - the client provided nonce.
     * @param codeChallenge       A PKCE challenge code. No PKCE support presently.
     * @param idTokenId           - The client provided id_token.
     * @param refreshTokenId      the provided refresh token.
     * @param includeGrantedScopes whether to include the scopes previously granted to the client or not
     * @param accessTtl           the Access Token TTL.
     * @param httpHeaders         the request headers.
     * @return A 302 Found redirect to the redirect URI carrying the result or the error.
     */
    @GetMapping
    @AccessLogging(accessTokens = {"tokenId", "idTokenId"})
    public ResponseEntity<String> getOAuth2Authorize(
        @RequestHeader(value = "Authorization", required = false) final String tokenId,
        @RequestParam(value = "response_type", required = false) final String responseType,
        @RequestParam(value = "client_id", required = false) final String clientId,
        @RequestParam(value = "x-epmp-session-id", required = false) final String sessionId,
        @RequestParam(value = "redirect_uri", required = false) String redirectUri,
        @RequestParam(value = "scope", required = false) String scope,
        @RequestParam(value = "state", required = false) final String state,
        @RequestParam(value = "nonce", required = false) final String nonce,
        @RequestParam(value = "code_challenge", required = false) final String codeChallenge,
        @RequestParam(value = "id_token", required = false) final String idTokenId,
        @RequestParam(value = "refresh_token", required = false) String refreshTokenId,
        @RequestParam(value = "include_granted_scopes", required = false, defaultValue = "false") final boolean includeGrantedScopes,
        @RequestParam(value = "access_ttl", required = false, defaultValue = "0") int accessTtl,
        @RequestHeader HttpHeaders httpHeaders

    ) throws TokenException, UnsupportedEncodingException {
        // This check runs before any redirect URI is known, so the failure is thrown as a 400
        // instead of being redirected.
        if (clientId == null) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                400,
                AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                "A client_id must be provided for authorize grant flow");
        }
        // The client record supplies the registered redirect URIs and the registered scope that
        // verifyScopeIsRegistered checks the request against.
        final Client clientRecord = oAuth2ClientsController
            .getOAuth2Client(sessionId, clientId, null, true);

        // Validate redirect_uri against client registration
        boolean redirectMatched = false;
        // A null redirect_uri takes the first registered URI; otherwise an exact string match is
        // required. For example, with registered [A, B], a null request uses A, and a request for
        // B matches on the second pass. An empty list leaves redirectMatched false even when
        // redirect_uri is null.
        final List<String> uris = clientRecord.getRedirectUris();
        for (String uri : uris) {
            if (redirectUri == null) {
                redirectMatched = true;
                redirectUri = uri;
                break;
            } else if (uri.equals(redirectUri)) {
                redirectMatched = true;
                break;
            }
        }
        // This rejection is thrown rather than redirected, because the requested URI is not one
        // the client registered.
        if (!redirectMatched) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_REGISTER_INVALID_REDIRECT_URI.getReason(),
                400,
                AuthStatusCode.CODE_OAUTH2_REGISTER_INVALID_REDIRECT_URI.value(),
                String.format("The supplied redirect_uri %s is not valid for client_id %s", redirectUri, clientId));
        }

        // Perform the authorize and catch any exceptions.

        String error = null;
        // Either response is set by the grant step or this error pair is set by the catch block
        // below, and the redirect builder picks its parameters from whichever one is filled.
        String error_description = null;
        ResponseEntity<String> response = null;
        try {
            // Switching on a null String would throw a NullPointerException. Mapping null to an
            // empty string sends a missing response_type to the default case, so it is reported on
            // the redirect.
            switch (responseType == null ? "" : responseType) {
                case "code":
                case "token": {
                    // Any code_challenge value is rejected for both response types; it is not just
                    // ignored.
                    if (codeChallenge != null) {
                        throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                            AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                            "PKCE support is not enabled at this time; use client_secret instead");
                    } else if (scope == null) {
                        // A missing scope is rejected here. An empty or blank scope is rejected
                        // later by verifyScopeIsRegistered.
                        throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.getReason(),
                            AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.value(),
                            "The scope must be specified (Section 3.3 of spec)");
                    }
                    // The returned set is mutable and contains the requested words. Non-OpenID
                    // requests also get the implicit oauth scope added. The full-login branch
                    // below adds more words to this same set.
                    final Set<String> scopes = oAuth2Commons.verifyScopeIsRegistered(scope, clientRecord);
                    // The OIDC path is taken only for response_type code. A token request with
                    // openid falls through to the generic branch below.
                    if (responseType.equals("code") && scopes.contains("openid")) {
                        // OpenID Grant Flow - always requires login and an id_token
                        LOGGER.debug("Attempting OIDC Login Flow: client_id={} redirect_uri={} scope={}",
                            clientId, redirectUri, String.join(" ", scopes));
                        // fail if "login" scope is not specified
                        if (!scopes.contains("login")) {
                            // openid without login is refused, so every OIDC code issued here
                            // carries both scopes.
                            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.getReason(),
                                AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.value(),
                                String.format("OpenID grant flows currently must include '%s' scope", "login"));
                        }
                        // Determine the Access Token TTL for the OpenID Connect Code grant flow token
                        accessTtl = oAuth2Commons.getAbsoluteOidcAccessTtl(accessTtl);
                        // Checked after the TTL is clamped but before any token lookup. Without an
                        // id_token, no email can be taken for the principal.
                        if (idTokenId == null) {
                            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.getReason(),
                                AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.value(),
                                "OpenID full login flows currently must include 'id_token' URL parameter");
                        }
                        // The email claim is read before choosing a branch, so both the full code
                        // and the authentication-only code record the same email.
                        String email = idTokenJwksValidator.validateToken(idTokenId).getStringClaim("email");

                        // An Authorization header selects a code tied to the signed-in user's
                        // customer and domain. Without it, the code is issued for the id_token
                        // holder alone in the system partition.
                        if (tokenId != null) {
                            // Get the validated EPMP Access Token
                            final Token token = oAuth2Commons.validateTokenIsAuthenticationToken(tokenId);

                            // Access tokens that came from an OIDC login are rejected, so a code
                            // cannot be minted from a token that an earlier OIDC flow already
                            // produced.
                            if (OAuth2Tools.isOidcLoginAccessToken(token)) {
                                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                                    AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                                    String.format("Cannot authorize this grant flow using an OAuth-style access token client_id=%s",
                                        token.getClientId()));
                            }
                            // Convert the authorization token to Authorization Code grant
                            String generatedAuthorizationCodeId =
                                OAuth2Tools.encodeOAuth2Identifier("O2AC", token.getCustomerId(),
                                    token.getDomainId(), Identifiers.newUrlSafeBase64Id());
                            // The code id just built carries the O2AC type with the token's
                            // customer and domain ids, wrapping a fresh URL-safe base64 id.
                            LOGGER.debug("Generating Authorization Code Grant");

                            // The principal JSON is what createDBToken stores with the code. Its
                            // client_id, uri, email and scope describe the grant.
                            final JSONObject principal = new JSONObject();
                            principal.put("client_id", clientId);
                            principal.put("uri", token.getURI());
                            principal.put("email", email);
                            // Scopes already held by the access token are merged in. For example,
                            // a request for "openid login" with a token scope of "read" stores all
                            // three words.
                            if (!Strings.isBlank(token.getScope())) { // Add any additional scopes from access token
                                scopes.addAll(OAuth2Tools.splitWordsToSet(token.getScope()));
                            }
                            principal.put("scope", String.join(" ", scopes));
                            // managed_domains is written only when the token has managed domains,
                            // so the key is absent otherwise.
                            if (!token.noManagedDomain()) {
                                principal.put("managed_domains", token.getJWTManagedDomainsClaim());
                            }
                            // The impersonator fields are copied as-is from the token, so a code
                            // minted under impersonation keeps that context.
                            principal.put("imp_cid", token.getImpersonatorCustomerId());
                            principal.put("imp_did", token.getImpersonatorDomainId());
                            principal.put("imp_uri", token.getImpersonatorUri());

                            // The code gets the same privileges as the access token, one entry per
                            // whitespace-separated word.
                            final PrivilegeSet privilegeSet = new PrivilegeSet();
                            for (final String p : OAuth2Tools.splitWordsToSet(token.getPrivileges())) {
                                privilegeSet.addPrivilege(p);
                            }

                            // A supplied refresh token is wrapped as O2IR with the token's
                            // partition only when offline_access is granted. decodeRefreshToken in
                            // OAuth2Commons returns O2IR ids without splitting out a uri.
                            if (refreshTokenId != null && scopes.contains("offline_access")) {
                                refreshTokenId = OAuth2Tools.encodeOAuth2Identifier("O2IR", token.getCustomerId(),
                                    token.getDomainId(), refreshTokenId);
                                LOGGER.debug("Generating FULL Refresh Token");
                            }

                            // This stores the principal, privileges, refresh token and code id
                            // under the token's partition, with the clamped OIDC TTL, nonce and
                            // id_token.
                            tokenSupport.createDBToken(token.getCustomerId(), token.getDomainId(),
                                principal, privilegeSet, refreshTokenId, generatedAuthorizationCodeId,
                                accessTtl, 0, null, nonce, idTokenId);

                            // The body is a JSON object with a code key, which the redirect
                            // builder reads back with optString.
                            final JSONObject jsonCode = new JSONObject().put("code", generatedAuthorizationCodeId);
                            response = ResponseEntity.ok(jsonCode.toString());
                        } else {
                            // Authentication-only Authorization Code in the identity system partition
                            String generatedAuthorizationCodeId =
                                OAuth2Tools.encodeOAuth2Identifier("O2AC", identityConfig.getIdentitySystemPartitionCustomerId(),
                                    identityConfig.getIdentitySystemPartitionDomainId(), Identifiers.newUrlSafeBase64Id());
                            // In this branch the code id uses the identity system partition ids
                            // instead of the caller's customer and domain.
                            LOGGER.debug("Generating Authentication-Only Authorization Code Grant");

                            // With no user token, the principal uri is synthesized from the email
                            // under /authonly/, and the scope is the verified request scope alone.
                            final JSONObject principal = new JSONObject();
                            principal.put("client_id", clientId);
                            principal.put("uri", "/authonly/" + email);
                            principal.put("email", email);
                            principal.put("scope", String.join(" ", scopes));

                            // Authentication-only codes carry just the oauth privilege.
                            final PrivilegeSet privilegeSet = new PrivilegeSet();
                            privilegeSet.addPrivilege("oauth");

                            // The same offline_access rule applies here, but the refresh token is
                            // wrapped with the O2AR type and the system partition ids.
                            if (refreshTokenId != null && scopes.contains("offline_access")) {
                                refreshTokenId = OAuth2Tools.encodeOAuth2Identifier("O2AR", identityConfig.getIdentitySystemPartitionCustomerId(),
                                    identityConfig.getIdentitySystemPartitionDomainId(), refreshTokenId);
                                LOGGER.debug("Generating AuthOnly Refresh Token");
                            }

                            // This stores the authentication-only code under the system partition,
                            // using the same TTL, nonce and id_token arguments as the full-login
                            // branch.
                            tokenSupport.createDBToken(identityConfig.getIdentitySystemPartitionCustomerId(),
                                identityConfig.getIdentitySystemPartitionDomainId(),
                                principal, privilegeSet, refreshTokenId, generatedAuthorizationCodeId,
                                accessTtl, 0, null, nonce, idTokenId);

                            final JSONObject jsonCode = new JSONObject().put("code", generatedAuthorizationCodeId);
                            response = ResponseEntity.ok(jsonCode.toString());
                        }
                    } else {

                        // Verify the provided authorization token is an Access Token
                        final Token token =
                            oAuth2Commons.validateTokenIsAuthenticationToken(tokenId);

                        // Register the Authorization for the client
                        final Authorization authorizationRecord =
                            oAuth2AuthorizationsController.putOAuth2Authorizations(token.getCustomerId(),
                                token.getDomainId(), token.getURI(),
                                sessionId, scope, clientId, includeGrantedScopes);
                        //Set Granted Scopes here if includeGrantedScopes is true
                        Set<String> grantedScopes = scopes;
                        // With include_granted_scopes, the scopes sent to the token are the keys
                        // of the stored authorization record instead of the scopes verified for
                        // this request.
                        if (includeGrantedScopes) {
                            grantedScopes = authorizationRecord.getScopes().keySet();
                        }

                        // The requested TTL is clamped: zero or a negative value becomes the
                        // OAuth2 default, and values above the default are cut to it. With a
                        // default of 3600, 0 gives 3600, 600 stays 600, and 7200 gives 3600.
                        accessTtl = oAuth2Commons.getAbsoluteOAuth2AccessTtl(accessTtl);

                        // Now generate the code or implicit token based on the response type.
                        final String userAgent = "EPMP/1.0.0.0/Web//IdentityOAuth2";
                        // TokenController builds the code or the implicit token according to
                        // responseType. The authorization's refresh token is passed only for code,
                        // so implicit grants get none. The clamped TTL is passed in two argument
                        // positions.
                        response = tokenController.createToken(token.getCustomerId(),
                            token.getDomainId(), token.getURI(), clientId, sessionId,
                            null, null, null, null, userAgent, responseType,
                            String.join(" ", grantedScopes), false,
                            "code".equals(responseType) ? authorizationRecord.getRefreshToken() : null,
                            accessTtl, accessTtl, null, nonce, idTokenId, httpHeaders);
                    }
                }
                // Both the code and token cases end here. The OIDC path has already set response
                // to its own JSON body.
                break;
                default: {
                    // This throw is inside the try, so an unsupported response_type is reported as
                    // an error on the client's redirect.
                    throw new TokenException(AuthStatusCode.CODE_OAUTH2_UNSUPPORTED_RESPONSE_TYPE.getReason(),
                        AuthStatusCode.CODE_OAUTH2_UNSUPPORTED_RESPONSE_TYPE.value(),
                        "Invalid response type specified: Expected code or token");
                }
            }
        } catch (Exception e) {
            // A TokenException supplies both OAuth error fields. Its HTTP status is dropped,
            // because the result is always sent as a redirect.
            if (e instanceof TokenException) {
                final TokenException te = (TokenException) e;
                error = te.getOriginalMessage();
                error_description = te.getDeveloperMessage();
            } else {
                // Any other exception is reported as server_error. Its message is used, or its
                // toString when the message is null.
                error = "server_error";
                error_description = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            // The guard skips building the log call when debug is off. The exception is passed as
            // the last argument, so its stack trace is logged.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Authorize failed with error={} error_description={}", error, error_description, e);
            }
        }

        // Build the response as a direct redirect

        final HttpHeaders responseHeaders = new HttpHeaders();
        // Implicit token results go in the URI fragment after #, while code results and all other
        // errors go in the query string after ?.
        if ("token".equals(responseType)) {
            if (response == null || response.getBody() == null) {
                // When there is no body and no recorded error, temporarily_unavailable is sent as
                // the error.
                redirectUri = String.format("%s#%s=%s", redirectUri, "error",
                    (error != null ? URLEncoder.encode(error, "UTF-8") : "temporarily_unavailable"));
                if (error_description != null) {
                    redirectUri = String.format("%s&%s=%s", redirectUri,
                        "error_description", URLEncoder.encode(error_description, "UTF-8"));
                }
            } else {
                // The fragment carries access_token, a fixed Bearer token_type, expires_in and the
                // URL-encoded scope. expires_in falls back to the configured OAuth2 default when
                // the body lacks it.
                final JSONObject oauth2Json = new JSONObject(response.getBody());
                redirectUri = String.format("%s#%s=%s&%s=%s&%s=%d&%s=%s", redirectUri,
                    "access_token", oauth2Json.optString("access_token", null),
                    "token_type", "Bearer", "expires_in",
                    oauth2Json.optInt("expires_in", identityConfig.getDefaultOAuth2AccessTokenTTL()),
                    "scope", URLEncoder.encode(oauth2Json.optString("scope", ""), "UTF-8"));
            }
        } else {
            // This branch covers code responses as well as missing or unsupported response types,
            // so those errors are always sent in the query string.
            if (response == null || response.getBody() == null) {
                redirectUri = String.format("%s?%s=%s", redirectUri, "error",
                    (error != null ? URLEncoder.encode(error, "UTF-8") : "temporarily_unavailable"));
                if (error_description != null) {
                    redirectUri = String.format("%s&%s=%s", redirectUri,
                        "error_description", URLEncoder.encode(error_description, "UTF-8"));
                }
            } else {
                // The code comes from the JSON body set by either the OIDC branch or
                // TokenController.
                final JSONObject oauth2Json = new JSONObject(response.getBody());
                redirectUri = String.format("%s?%s=%s", redirectUri,
                    "code", oauth2Json.optString("code", null));
            }
        }
        // Every branch above has already appended one parameter, so state is always joined with an
        // ampersand. It is URL-encoded so the client gets back the exact value it sent.
        if (state != null) {
            redirectUri = String.format("%s&%s=%s", redirectUri, "state",
                URLEncoder.encode(state, "UTF-8"));
        }

        // The built URI is sent only in the Location header. URLEncoder with UTF-8 is why the
        // method declares UnsupportedEncodingException.
        responseHeaders.add(HttpHeaders.LOCATION, redirectUri);

        // A 302 Found status makes the user agent follow the Location URI.
        return new ResponseEntity<>(responseHeaders, HttpStatus.FOUND);
    }
}
