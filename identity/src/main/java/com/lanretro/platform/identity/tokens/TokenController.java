/*
 * Serves the /v1/tokens REST endpoints: reading or HEAD-checking a presented token, publishing
 * public keys, exchanging an authorization code or a refresh token for an access token, and
 * domain-wide removal of OAuth2 state. Every presented token passes through validateToken and then
 * Token.validateScope before it is used. The refresh grant delegates to createToken, which picks a
 * security principal, derives full and scope-limited privilege sets through IdProviders, filters
 * the scope with resolveRequestedScope and persists the result through TokenSupport. The
 * authorization-code handler instead reads the stored TokenEntity from the repository, queues its
 * removal, checks its age against the configured TTL and returns the tokens it already holds.
 */
package com.lanretro.platform.identity.tokens;

import com.nimbusds.jwt.JWTClaimsSet;
import com.lanretro.platform.r3.commons.core.utils.Identifiers;
import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.domain.entity.TokenEntity;
import com.lanretro.platform.identity.domain.repository.ITokensRepository;
import com.lanretro.platform.identity.domain.service.IDBService;
import com.lanretro.platform.identity.idp.IdProviders;
import com.lanretro.platform.identity.oauth2.OAuth2AuthorizationsController;
import com.lanretro.platform.identity.oauth2.OAuth2ClientsController;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.identity.util.DateTools;
import com.lanretro.platform.identity.util.Privileges;
import com.lanretro.platform.servicelib.JSONResponseBodyBuilder;
import com.lanretro.platform.servicelib.PrivilegeSet;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/v1/tokens")
public class TokenController extends IDBaseController {

    /**
     * Used only for the successful code-exchange log lines and a debug message in createToken.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenController.class);

    /**
     * Fixed body returned by every call to deleteToken, built once in the static block so each
     * response shares the same instance.
     */
    private static final Map<String, String> deleteDeprecationResult;

    static {
        // The path is written as a literal equal to the class-level mapping, so a change to that
        // mapping must be repeated here for the message to stay accurate.
        String message = String.format("The delete token API - DELETE %s/{id} - is deprecated and is no longer necessary. Calls can be safely removed.", "/v1/tokens");
        // Capacity 1 because the map holds exactly one entry.
        Map<String, String> m = new HashMap<>(1);
        m.put("result", message);
        // Wrapped as unmodifiable because the single instance is shared by all requests and must
        // not be altered by any of them.
        deleteDeprecationResult = Collections.unmodifiableMap(m);
    }


    // A thread worker for DB maintenance operations
    private final TokenDatabaseHandler tokenDatabaseHandler = new TokenDatabaseHandler();

    /**
     * Supplies the public keys, TTL sanitizing, refresh-token minting and the creation of
     * persisted token entities used by createToken.
     */
    private final TokenSupport tokenSupport;

    /**
     * Looks up or authenticates security principals and reports their privilege sets, optionally
     * narrowed to a scope.
     */
    private final IdProviders idProviders;

    /**
     * Used only by deleteTokens, to remove the domain's OAuth2 clients when no uri is given.
     */
    private final OAuth2ClientsController oAuth2ClientsController;

    /**
     * Used only by deleteTokens, to remove OAuth2 authorizations for the given uri or domain.
     */
    private final OAuth2AuthorizationsController oAuth2AuthorizationsController;

    /**
     * Gives the tokens repository that the authorization-code exchange reads from and removes
     * codes from.
     */
    private final IDBService dbService;

    /**
     * Spring constructor injection; each dependency is checked for null so a wiring mistake fails
     * at startup with an exception naming the missing argument.
     */
    @Autowired
    public TokenController(final IdentityConfig identityConfig, final TokenSupport tokenSupport, final IdProviders idProviders,
                           final OAuth2ClientsController oAuth2ClientsController,
                           final OAuth2AuthorizationsController oAuth2AuthorizationsController, final IDBService dbService)
    {
        // The base class receives the config and exposes it as identityConfig, which supplies the
        // default access-token and authorization-code TTLs used below.
        super(Objects.requireNonNull(identityConfig, "identityConfig"));
        this.tokenSupport = Objects.requireNonNull(tokenSupport, "tokenSupport");
        this.idProviders = Objects.requireNonNull(idProviders, "idProviders");
        this.oAuth2ClientsController = Objects.requireNonNull(oAuth2ClientsController, "oAuth2ClientsController");
        this.oAuth2AuthorizationsController =
                Objects.requireNonNull(oAuth2AuthorizationsController, "oAuth2AuthorizationsController");
        this.dbService = Objects.requireNonNull(dbService, "dbService");
    }

    /**
     * This is the single point at which the TokenController validates a Token provided by a client.
     *
     * This method delegates to {@code Token} class, which performs the actual validation.
     *
     * @param token  the subject {@link Token} to validate
     * @throws TokenException thrown when validation fails
     */
    protected void validateToken(final Token token) throws TokenException {
        // Token.validate throws TokenException on failure; getToken, createToken's refresh path,
        // deleteTokens and headToken all call through here, so a change here alters validation for
        // all four.
        token.validate();
    }

    /*
     * Returns the details of a token, or the public keys when the id is "certs"
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{id:.+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @AccessLogging(accessTokens = "tokenId")
    public String getToken(
            @RequestHeader(value = "x-epmp-customer-id", required = false) final String customerId,
            @RequestHeader(value = "x-epmp-domain-id", required = false) final String domainId,
            @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
            @RequestHeader(value = "X-Symc-Machine-Id", required = false) final String machineId,
            @RequestHeader(value = "X-Symc-Local-User-ID", required = false) final String userId,
            @RequestHeader(value = "User-Agent", required = false) final String userAgent,
            @PathVariable(value = "id") final String tokenId
            ) throws TokenException
    {
        // Checked before any token parsing so the literal segment "certs" returns the JSON key set
        // instead of failing as a token; the match ignores case, so "CERTS" also works. The
        // {id:.+} pattern keeps dotted values such as JWTs whole rather than losing the part after
        // the last dot.
        if ("certs".equalsIgnoreCase(tokenId)) {
            return this.tokenSupport.getPublicKeys();
        }
        Token token = new Token(tokenId);
        validateToken(token);
        // A missing header falls back to the token's own customer or domain, so that dimension
        // always matches; headers can only narrow the check, never widen it.
        token.validateScope(
                customerId != null ? customerId : token.getCustomerId(),
                domainId != null ? domainId : token.getDomainId()
        );

        // The response starts from the token's own JSON, and the puts below overwrite any keys of
        // the same name it already holds.
        JSONObject response = token.jsonObject();
        response.put("created", DateTools.dateToJSONValue(token.getCreateDate()));
        response.put("modified", DateTools.dateToJSONValue(token.getCreateDate()));
        response.put("id", token.getTokenId());
        response.put("uri", "/v1/tokens/" + token.getTokenId());
        // The flag is a constant true in every response from this handler.
        response.put("cached", true);
        // The JSON string is passed through the shared response builder so the body matches the
        // format of the other endpoints.
        return JSONResponseBodyBuilder.fromJSONObject(response.toString());
    }

    /**
     * Handle an OAuth2 authorization_code grant flow POST to the /v1/tokens endpoint.
     *
     * The method serves to validate the authorization_code exists and return the full
     * access token in an OAuth2-compliant response.
     */
    @RequestMapping(
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_PLAIN_VALUE, MediaType.APPLICATION_FORM_URLENCODED_VALUE},
            params = {"grant_type", "code"}
    )
    @AccessLogging
    public ResponseEntity<String> postTokenOAuth2AuthorizationCodeGrant(
            @RequestHeader(value = "x-epmp-customer-id", required = true) final String customerId,
            @RequestHeader(value = "x-epmp-domain-id", required = true) final String domainId,
            @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
            @RequestHeader(value = "X-Symc-Machine-Id", required = false) final String machineId,
            @RequestHeader(value = "X-Symc-Local-User-ID", required = false) final String userId,
            @RequestHeader(value = "User-Agent", required = false) final String userAgent,
            @RequestParam(value = "grant_type", required = true) final String grantType,
            @RequestParam(value = "code", required = true) final String authCode
    )
            throws TokenException
    {
        // The params mapping only guarantees that grant_type and code are present; the value is
        // still compared, case-sensitively, so "Authorization_Code" is rejected with 400.
        if (!grantType.equals("authorization_code")) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.getReason(), 400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.value(), "Invalid grant type specified for code");
        }

        // The repository instance is kept in a local because it is used both for the lookup and
        // for queuing the code's removal.
        ITokensRepository tokensRepository = this.dbService.getTokensRepository();
        TokenEntity dbToken;
        // check in the database for the specified authorization code
        try {
            // The lookup is keyed by customer, domain, the grant kind and the code; a
            // ServiceException is converted into a TokenException that keeps its HTTP status and
            // error code.
            dbToken = tokensRepository.findOne(customerId, domainId, "authorization_code", authCode);
        }
        catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(),
                    String.format("Exception searching for auth code [%s]: %s", authCode, e.getDeveloperMessage()));
        }

        // Rejects both a missing row and a row whose stored code differs from the one presented;
        // both cases answer 401 with the not-found code.
        if ((dbToken == null) || (!authCode.equals(dbToken.getAuthorizationCode()))) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), 401,
                    AuthStatusCode.CODE_NOT_FOUND.value(), String.format("The supplied authorization code [%s] is invalid or cannot be found", authCode));
        }

        // remove the code from the DB to prevent re-use

        tokenDatabaseHandler.asyncRemove(tokensRepository, dbToken.getId());

        // check that the authorization code has not expired

        JSONObject jsonAuth = new JSONObject(dbToken.getAuth());
        // The code has already been queued for removal, so it is consumed even when it turns out
        // to be expired below, and a second attempt with it answers not found.
        Date tokenCreated;

        try {
            // The creation time is read from the "t" field of the stored auth JSON; a missing
            // field raises org.json's JSONException, which propagates rather than being converted
            // here.
            tokenCreated = DateTools.JSONValueToDate(jsonAuth.getString("t"));
        }
        catch (ParseException e) { // should never be thrown
            throw new TokenException(e.getMessage(), e, 401, AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(), "Failed to parse token date");
        }
        // Expiry is creation time plus the TTL in seconds; the 1000L makes the product a long.
        // Example: created at 1,000,000 ms with a TTL of 300 gives an expiry of 1,300,000 ms.
        Date authCodeExpires = new Date(tokenCreated.getTime() + (identityConfig.getDefaultAuthorizationCodeTTL() * 1000L));

        // Uses a strict after, so a request arriving at exactly the expiry instant is still
        // accepted.
        if ((new Date()).after(authCodeExpires)) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.getReason(), 401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.value(), String.format("Authorization Code for Token [%s] has expired", dbToken.getJti()));
        }
        // emit a log message for successful token issuance

        try {
            // Logging only: any exception in this block, including a token that fails to parse, is
            // swallowed so it never stops the exchange. The MDC values stay on the request thread
            // after this method returns.
            Token aToken = new Token(dbToken.getToken());

            // Putting the jti into the MDC tags the log lines below, and any later ones on this
            // thread, with it.
            MDC.put("jti", aToken.getJti());

            // The clientId MDC entry is only set when the token carries a client id.
            if (aToken.getClientId() != null) {
                MDC.put("clientId", aToken.getClientId());
            }

            // When an id token is stored the exchange is logged as an OIDC login with its email
            // and profile claims and audience; otherwise as a plain code exchange.
            if (dbToken.getIdToken() != null) {
                JWTClaimsSet claims = IdToken.parse(dbToken.getIdToken()).getJWTClaimsSet();
                LOGGER.info("Successful OIDC Login of {} [{}] for {}",
                        claims.getClaim("email"), claims.getClaim("profile"), claims.getAudience());
            }
            else {
                LOGGER.info("Successful OAuth2 code exchange [{}] for {}", aToken.getURI(), aToken.getAudience());
            }
        }
        catch (Exception e) {
            // Just continue;
        }

        // token has been generated and authorization code exists

        HttpHeaders responseHeaders = new HttpHeaders();
        // Token responses are marked uncacheable so intermediaries and clients do not store the
        // credentials, as OAuth2 token responses require.
        responseHeaders.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, max-age=0, must-revalidate");
        responseHeaders.add(HttpHeaders.PRAGMA, "no-cache");

        // The scope reported back comes from the stored security principal; optString yields null
        // when it has no "scope" field.
        JSONObject sp = new JSONObject(dbToken.getSecurityPrincipal());

        // A stored access TTL of 0 means none was set, so the configured default TTL is reported
        // instead.
        return new ResponseEntity<>(
                OAuth2Tools.formatOidcAccessTokenResponse(dbToken.getToken(), dbToken.getIdToken(),
                        dbToken.getAccessTtl() == 0 ? identityConfig.getDefaultAccessTokenTTL() : dbToken.getAccessTtl(),
                        dbToken.getRefreshToken(), sp.optString("scope", null)),
                responseHeaders, HttpStatus.OK);
    }

    /**
     * Handle an OAuth2 refresh_token grant flow POST to the /v1/tokens endpoint.
     *
     * This method serves to obtain a new access token given a valid token and a valid refresh_token
    */
    @RequestMapping(
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_PLAIN_VALUE, MediaType.APPLICATION_FORM_URLENCODED_VALUE},
            params = {"grant_type", "refresh_token"}
    )
    @AccessLogging(accessTokens = "tokenId")
    public ResponseEntity<String> postTokenEpmpRefreshTokenGrant(
            @RequestHeader(value = "x-epmp-customer-id", required = true) final String customerId,
            @RequestHeader(value = "x-epmp-domain-id", required = true) final String domainId,
            @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
            @RequestHeader(value = "Authorization", required = false) final String tokenId,
            @RequestHeader(value = "X-Symc-Machine-Id", required = false) final String machineId,
            @RequestHeader(value = "X-Symc-Local-User-ID", required = false) final String userId,
            @RequestHeader(value = "User-Agent", required = false) final String userAgent,
            @RequestParam(value = "grant_type", required = true) final String grantType,
            @RequestParam(value = "refresh_token", required = true) final String refreshTokenId,
            @RequestParam(value = "refresh", required = false, defaultValue = "false") final boolean createRefreshToken,
            @RequestParam(value = "scope", required = false) final String scope,
            @RequestParam(value = "access_ttl", required = false, defaultValue = "0") final int accessTtl,
            @RequestParam(value = "refresh_ttl", required = false, defaultValue = "0") final int refreshTtl,
            @RequestHeader final HttpHeaders httpHeaders
    )
            throws TokenException
    {
        // Same case-sensitive check as the code grant; the params mapping routes here only when
        // grant_type and refresh_token are both present.
        if (!grantType.equals("refresh_token")) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.getReason(), 400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.value(),
                    String.format("Invalid grant type [%s] specified for refresh_token", grantType));
        }
        // The Authorization header value is used as the current access token string itself;
        // without it the refresh cannot be matched to the token that owns it.
        if (tokenId == null) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(), 401,
                    AuthStatusCode.CODE_NO_TOKEN.value(), "No token supplied in Authorization header for refresh_token");
        }

        // Passing responseType "token" with a refreshTokenId and no uri or clientId makes
        // createToken take its refresh branch; nonce, idTokenId and requestBody are not used on
        // that path.
        return createToken(customerId, domainId, null, null, sessionId, tokenId, refreshTokenId, machineId, userId, userAgent,
                "token", scope, createRefreshToken, null, accessTtl, refreshTtl, null, null, null, httpHeaders);
    }

    /**
     * Shared token-issuing path: responseType must be "code" or "token", and when neither a
     * refresh token nor both clientId and uri are given, requestBody is parsed to authenticate the
     * principal, so it must then hold JSON. Returns either an authorization code or an
     * access-token response.
     */
    public ResponseEntity<String> createToken(final String customerId, final String domainId, final String uri, final String clientId,
                                        final String sessionId, final String tokenId, final String refreshTokenId,
                                        final String machineId, final String userId, final String userAgent, final String responseType, String scope,
                                        final boolean createRefreshToken, final String generatedRefreshToken, final int accessTtl, final int refreshTtl,
                                        final String requestBody, final String nonce, final String idTokenId, final HttpHeaders httpHeaders)
            throws TokenException
    {
        // Set only for responseType "code"; being non-null decides that the method returns just
        // the code instead of a token response.
        String generatedAuthorizationCodeId = null;

        // Switching on a null responseType throws a NullPointerException before any case is
        // reached.
        switch (responseType) {
            case "code":
                // A code request cannot also refresh, since a refresh needs an existing access
                // token rather than a code.
                if (refreshTokenId != null) {
                    throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), 400,
                            AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                            "Authorization Code grant flow does not support supplying a refresh_token");
                }
                // The code is built by OAuth2Tools from a fixed prefix, the customer, the domain
                // and a fresh random URL-safe id, so every call yields a new code.
                generatedAuthorizationCodeId = OAuth2Tools.encodeOAuth2Identifier("O2AC", customerId, domainId, Identifiers.newUrlSafeBase64Id());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Generating Authorization Code Grant");
                }
                break;
            case "token":
                // A refresh needs both the refresh token and the access token it belongs to,
                // because the jti comparison below reads the access token.
                if ((refreshTokenId != null) && (tokenId == null)) {
                    throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), 400,
                            AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                            "Refreshing a token requires an Authorization header with a valid access token");
                }
                // A plain token request without refresh passes straight on to principal
                // resolution.
                break;
            default:
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_UNSUPPORTED_RESPONSE_TYPE.getReason(), 400,
                        AuthStatusCode.CODE_OAUTH2_UNSUPPORTED_RESPONSE_TYPE.value(),
                        "The supplied response_type parameter is not supported");
        }

        // Stays null unless a new refresh token is minted below, in which case it is stored with
        // the new entity.
        String refreshTokenJti = null;
        JSONObject principal;

        // The principal is chosen in priority order: from the token being refreshed, then by
        // lookup when clientId and uri are both given, otherwise by authenticating the request
        // body.
        if (refreshTokenId != null) {
            Token token = new Token(tokenId);
            validateToken(token);
            token.validateScope(customerId, domainId);


            // The refresh JWT must be unexpired, and its jti must equal the refresh jti held
            // inside the access token. The new token gets a new refresh jti below.
            validateWithJWTRefreshToken(token, refreshTokenId);

            // Look up the security principal the token was issued to
            String tokenURI = token.getURI();
            // The principal is looked up again by the uri inside the validated token, so the
            // refresh does not need the user's credentials.
            JSONObject jsonBody=new JSONObject();
            jsonBody.put("uri",tokenURI);

            principal = idProviders.lookupSecurityPrincipal(customerId, domainId, sessionId,
                   jsonBody , httpHeaders);

        }
        else if ((clientId!=null) && (uri!=null)){

            // Same lookup by the caller-supplied uri; afterwards each top-level key in requestBody
            // replaces any same-named field of the principal, for example a "scope" key in the
            // body overwrites the looked-up one.
            JSONObject jsonBody=new JSONObject().put("uri",uri);
            principal = idProviders.lookupSecurityPrincipal (customerId, domainId, sessionId,
                    jsonBody, httpHeaders);
            if(requestBody!=null) {
                JSONObject request = new JSONObject(requestBody);

                for (String key : request.keySet()) {
                    principal.put(key,request.opt(key));
                }
            }
        }
        else {
            // Only this path checks credentials; the request body JSON is handed to the identity
            // providers as the authentication request.
            JSONObject request = new JSONObject(requestBody);

            // Authenticate the security principal from the request body
            principal = idProviders.authenticate(customerId, domainId, sessionId,
                request, httpHeaders);
        }

        // A principal already carrying a "privileges" string has it parsed directly; otherwise the
        // providers are asked with a null scope, which is the set used as the full one.
        PrivilegeSet fullPrivilegeSet = principal.has("privileges") ? new PrivilegeSet(principal.optString("privileges"))
            : idProviders.getSecurityPrincipalPrivileges(customerId, domainId, sessionId, principal, null, httpHeaders);

        // Without a requested scope the limited set is the very same object as the full set.
        PrivilegeSet limitedScopePrivilegeSet = fullPrivilegeSet;

        // With a scope, the providers are asked again for the privileges narrowed to that scope;
        // the full set is kept for the system and customer checks.
        if (scope != null) {
            limitedScopePrivilegeSet = idProviders.getSecurityPrincipalPrivileges(customerId, domainId, sessionId,
                    principal, scope, httpHeaders);
        }

        // The requested scope is replaced by the filtered result, so words the principal may not
        // use are silently dropped and implicit ones may be added.
        scope = resolveRequestedScope(clientId, scope, fullPrivilegeSet, limitedScopePrivilegeSet);

        // With a clientId and nothing allowed the resolved scope is an empty string, which is
        // still stored here; only null skips it.
        if (scope != null) {
            principal.put("scope", scope);
        }

        // The client id is written into the principal so it reaches the persisted entity.
        if (clientId != null) {
            principal.put("client_id", clientId);
        }

        // A refresh, or an explicit refresh=true, always gets a fresh signed refresh token whose jti
        // the new access token carries. Otherwise the caller-supplied value is used as it stands,
        // which may be null.
        String actualRefreshTokenId = generatedRefreshToken;
        // Sanitized once so the refresh JWT and the stored entity carry the same refresh TTL.
        final int sanitizedRefreshTtl = tokenSupport.sanitizeRefreshTTL(refreshTtl);
        // The new random jti goes into both the refresh JWT and the stored entity;
        // validateWithJWTRefreshToken compares the two on the next refresh, so the old refresh
        // token no longer matches the new access token.
        if (createRefreshToken || (refreshTokenId != null)) {
            refreshTokenJti = Identifiers.newUrlSafeBase64Id();
            actualRefreshTokenId = tokenSupport.createRefreshToken(customerId, domainId, principal.optString("uri", null),
                    refreshTokenJti, sanitizedRefreshTtl);
        }

        // The entity is created with the limited privilege set, the refresh token, the code id
        // (null for "token") and the sanitized access TTL.
        TokenEntity tokenEntity = tokenSupport.createDBToken(customerId, domainId, principal, limitedScopePrivilegeSet,
                actualRefreshTokenId, generatedAuthorizationCodeId,
                tokenSupport.sanitizeAccessTTL(accessTtl), sanitizedRefreshTtl,
                refreshTokenJti, nonce, idTokenId);

        // Same uncacheable response headers as the code exchange, for both the code and the token
        // response.
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, max-age=0, must-revalidate");
        responseHeaders.add(HttpHeaders.PRAGMA, "no-cache");

        if (refreshTokenId != null) {
            deleteToken(customerId, domainId, sessionId, machineId, userId, userAgent,
                    (createRefreshToken ? "true" : "false"), tokenId);
        }

        // For the code flow only the code is returned; the entity created above carries the code
        // id that the authorization-code POST later looks up.
        if (generatedAuthorizationCodeId != null) {
            return new ResponseEntity<String>(
                    new JSONObject().put("code", generatedAuthorizationCodeId).toString(),
                    responseHeaders, HttpStatus.OK);
        }

        // A zero access TTL on the entity is reported as the configured default, matching the
        // code-exchange response.
        return new ResponseEntity<>(OAuth2Tools.formatOAuth2AccessTokenResponse(tokenEntity.getToken(),
                tokenEntity.getAccessTtl() == 0 ? identityConfig.getDefaultAccessTokenTTL() : tokenEntity.getAccessTtl(),
                tokenEntity.getRefreshToken(), scope),
                responseHeaders, HttpStatus.OK);
    }

    /*
     * Deprecated: no longer deletes anything, only returns a deprecation notice
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/{id:.+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @AccessLogging(accessTokens = "tokenId")
    @Deprecated
    public Map<String, String> deleteToken(
            @RequestHeader("x-epmp-customer-id") final String customerId,
            @RequestHeader("x-epmp-domain-id") final String domainId,
            @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
            @RequestHeader(value = "X-Symc-Machine-Id", required = false) final String machineId,
            @RequestHeader(value = "X-Symc-Local-User-ID", required = false) final String userId,
            @RequestHeader(value = "User-Agent", required = false) final String userAgent,
            @RequestHeader(value = "revoke", required = false, defaultValue = "true") final String revoke,
            @PathVariable(value = "id") final String tokenId)
    {
        // Every call returns the shared notice map; none of the arguments are read and nothing is
        // removed.
        return deleteDeprecationResult;
    }

    /**
     * Domain-level cleanup of OAuth2 state; the presented token must be valid and scoped to the
     * customer and domain headers, which here are required so no fallback to the token's own
     * values applies.
     */
    @RequestMapping(method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    @AccessLogging(accessTokens = "tokenId")
    public String deleteTokens(
            @RequestHeader("x-epmp-customer-id") final String customerId,
            @RequestHeader("x-epmp-domain-id") final String domainId,
            @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
            @RequestHeader(value = "Authorization", required = false) final String tokenId,
            @RequestParam(value = "uri", required = false) final String uri
    )
            throws TokenException
    {
        // The token arrives in the Authorization header as a raw token string, so a missing header
        // is rejected before parsing.
        if (tokenId == null) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(), 401,
                    AuthStatusCode.CODE_NO_TOKEN.value(), "No token supplied in Authorization header for delete_token");
        }
        // invokes validateToken - requiring presented token to be valid
        Token token = new Token(tokenId);
        validateToken(token);
        token.validateScope(customerId, domainId);

        // With a uri, the caller needs MANAGE_DOMAIN or must be deleting its own uri; without one
        // the whole domain is affected, so PROVISION_CUSTOMER is required. Example: a token for
        // uri "a" with neither privilege may pass uri=a but not uri=b.
        if (uri != null) {
            if ((!token.hasPrivilege(Privileges.MANAGE_DOMAIN.value())) && (!uri.equals(token.getURI()))) {
                throw new TokenException(AuthStatusCode.CODE_UNAUTHORIZED.getReason(), 401,
                        AuthStatusCode.CODE_UNAUTHORIZED.value(), "Token does not have valid privileges for uri.");
            }
        }
        else {
            if (!token.hasPrivilege(Privileges.PROVISION_CUSTOMER.value())) {
                throw new TokenException(AuthStatusCode.CODE_UNAUTHORIZED.getReason(), 401,
                        AuthStatusCode.CODE_UNAUTHORIZED.value(), "Token does not have valid privileges.");
            }
        }

        // ignore exceptions -- best efforts

        // Remove oauth2 authorizations (if any) for the URI

        try {
            // The uri, possibly null, is passed through as given; failures are ignored so a
            // missing authorization does not stop client cleanup.
            this.oAuth2AuthorizationsController.deleteOAuth2Authorizations(customerId, domainId, uri);
        }
        catch (Exception e) {
            // Ignore exception -- best efforts
        }

        // Remove oauth2 clients of the domain (if any) when no URI is given

        try {
            // Clients are removed only for the domain-wide case, when no uri was given.
            if (uri == null) {
                this.oAuth2ClientsController.deleteOAuth2Clients(customerId, domainId, null);
            }
        }
        catch (Exception e) {
            // Ignore exception -- best efforts
        }

        // Success returns an empty body even when either cleanup step failed.
        return JSONResponseBodyBuilder.fromNothing();
    }

    /**
     * Lightweight validity check: validates the token and reports only its expiry in a response
     * header, with no body.
     */
    @RequestMapping(method = RequestMethod.HEAD, value = "/{id:.+}")
    @AccessLogging(accessTokens = "tokenId")
    public ResponseEntity<String> headToken(
            @RequestHeader(value = "x-epmp-customer-id", required = false) String customerId,
            @RequestHeader(value = "x-epmp-domain-id", required = false) String domainId,
            @RequestHeader(value = "x-epmp-session-id", required = false) String sessionId,
            @RequestParam(value = "route", required = false, defaultValue = "true") boolean route,
            @RequestParam(value = "validate_token_scope", required = false, defaultValue = "true") boolean validateTokenScope,
            @RequestParam(value = "delay", required = false, defaultValue = "0") int delay,
            @PathVariable(value = "id") String tokenId
    )
            throws TokenException
    {
        Token token = new Token(tokenId);


        validateToken(token);
        // Scope checking is on by default; validate_token_scope=false checks only the token
        // itself, and missing headers fall back to the token's own customer and domain as in
        // getToken.
        if (validateTokenScope) {
            token.validateScope(
                    customerId != null ? customerId : token.getCustomerId(),
                    domainId != null ? domainId : token.getDomainId()
            );
        }

        HttpHeaders responseHeaders = new HttpHeaders();
        // The expiry is formatted the same way as JSON date values elsewhere, so clients can parse
        // both alike.
        responseHeaders.set("x-epmp-tokenexpiration", DateTools.dateToJSONValue(token.getExpireDate()));
        return new ResponseEntity<>(null, responseHeaders, HttpStatus.OK);
    }

    /**
     * Checks that a refresh JWT belongs to the given access token; expiry is checked first, so an
     * expired refresh token answers 401 with the expired code even when its jti also mismatches.
     */
    private RefreshToken validateWithJWTRefreshToken(final Token token, final String refreshTokenId)
            throws TokenException
    {
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(refreshTokenId, "refreshTokenId");

        // parse the Refresh Token JWT and determine if the Token is expired
        RefreshToken refreshToken = new RefreshToken(refreshTokenId);
        // An expired refresh token is rejected before its jti is compared.
        if (refreshToken.isExpired()) {
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401,
                    AuthStatusCode.CODE_REFRESH_EXPIRED.value(),
                    "Token has been revoked refresh token expired"
            );
        }

        // Did the tokens match up?
        String tokenRefreshTokenJti = token.getRefreshTokenJti();
        String refreshTokenJti = refreshToken.getJti();

        // The access token's stored refresh jti must equal the refresh JWT's jti; an access token
        // with no refresh jti gives null, which never equals, so it answers 400.
        if (!(refreshTokenJti.equals(tokenRefreshTokenJti))) {
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    400,
                    AuthStatusCode.CODE_INVALID_REQUEST.value(),
                    "Token cannot be refreshed; no Refresh Token found or Refresh Token key mismatch"
            );
        }
        return refreshToken;
    }

    /**
     * Filters a space-separated scope request against the principal's privileges and may add an
     * implicit "customer" scope; returns the space-joined allowed words, an empty string when a
     * clientId is given and none survive, or null otherwise.
     */
    public String resolveRequestedScope(final String clientId, final String requestedScope, final PrivilegeSet fullPrivilegeSet,
                                                      final PrivilegeSet limitedScopePrivilegeSet)
            throws TokenException
    {
        Set<String> allowedScopes = new HashSet<>();

        if (requestedScope != null) {
            // Each word is handled independently and the set drops duplicates, so "oauth oauth"
            // yields a single "oauth".
            for (String scope : OAuth2Tools.splitWords(requestedScope)) {
                switch (scope) {
                    // "oauth" and "domain" are accepted without any privilege check.
                    case "oauth":
                        allowedScopes.add(scope);
                        break;
                    case "system":
                        // A null full set means the principal's privileges are unknown, so the
                        // privileged scopes are refused with 400 instead of failing on a null.
                        if (fullPrivilegeSet == null) {
                            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.getReason(), 400,
                                    AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.value(),
                                    "Security Principal has no Privileges for creating system-scoped token");
                        }

                        // System scope needs CREATE_SYSTEM_TOKEN in the full set, not the
                        // scope-limited one.
                        if (!fullPrivilegeSet.containsPrivilege(Privileges.CREATE_SYSTEM_TOKEN.value())) {
                            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.getReason(), 400,
                                    AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.value(),
                                    "Not allowed to create system-scoped tokens");
                        }
                        allowedScopes.add(scope);
                        break;
                    case "customer":
                        if (fullPrivilegeSet == null) {
                            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.getReason(), 400,
                                    AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.value(),
                                    "Security Principal has no Privileges for creating customer-scoped tokens");
                        }

                        // Customer scope is granted by either CREATE_SYSTEM_TOKEN or
                        // CREATE_CUSTOMER_TOKEN, so system-level principals can also mint customer
                        // tokens.
                        if (!fullPrivilegeSet.containsPrivilege(Privileges.CREATE_SYSTEM_TOKEN.value())
                                && !fullPrivilegeSet.containsPrivilege(Privileges.CREATE_CUSTOMER_TOKEN.value())) {
                            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.getReason(), 400,
                                    AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.value(),
                                    "Not allowed to create customer-scoped tokens");
                        }
                        allowedScopes.add(scope);
                        break;
                    case "domain":
                        allowedScopes.add(scope);
                        break;
                    default: // we allow a passed in scope if it contains ':' or the security principal has the privilege
                        // Any other word is kept when it contains ':' or the scope-limited set
                        // holds it as a privilege; otherwise it is dropped without error.
                        if (scope.indexOf(':') >= 0 ||  limitedScopePrivilegeSet.containsPrivilege(scope)) {
                            allowedScopes.add(scope);
                        }
                }
            }

        }

        // Without a client, a principal able to create customer tokens gets "customer" added
        // unless "system" or "domain" was granted. Example: requested "oauth" with
        // CREATE_CUSTOMER_TOKEN yields "oauth" and "customer", in the set's unspecified order.
        if ((clientId == null) && (fullPrivilegeSet != null)
                && fullPrivilegeSet.containsPrivilege(Privileges.CREATE_CUSTOMER_TOKEN.value())
                && (!allowedScopes.contains("system")) && (!allowedScopes.contains("domain"))) {
            allowedScopes.add("customer"); // add "customer" scope to the Token scope
        }

        // A client always gets a string, possibly empty; without a client an empty result becomes
        // null, so callers then leave the scope unset.
        if ((clientId != null) || (!allowedScopes.isEmpty())) {
            return String.join(" ", allowedScopes);
        }

        return null;
    }
}
