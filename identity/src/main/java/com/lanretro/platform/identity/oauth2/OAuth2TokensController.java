/*
 * Issues OAuth2 access tokens through one public POST endpoint for the authorization_code,
 * refresh_token, client_credentials and password grants. Each request runs the same front half: it
 * reads the client credentials from the Basic header or the form fields, resolves customer and
 * domain ids per grant, loads the registered client record, compares the secret, and checks the
 * scope and grant type against the registration. The request then branches by grant. Password and
 * authorization_code grants go to TokenController, and refresh tokens are matched against their
 * stored Authorization record. Client_credentials builds a database token from the client owner's
 * privileges, and refresh tokens tagged O2IR or O2AR are exchanged at an external OIDC token
 * endpoint and re-wrapped in a new database token.
 */
package com.lanretro.platform.identity.oauth2;

import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.domain.entity.Authorization;
import com.lanretro.platform.identity.domain.entity.Client;
import com.lanretro.platform.identity.domain.entity.TokenEntity;
import com.lanretro.platform.identity.idp.IdProviders;
import com.lanretro.platform.identity.tokens.IdToken;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenController;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.identity.tokens.TokenSupport;
import com.lanretro.platform.servicelib.PrivilegeSet;

import java.text.ParseException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Holds only final collaborators set once in the constructor; every piece of request data lives in
 * locals of the handler methods.
 */
@Controller
@RequestMapping("/oauth2/tokens")
public class OAuth2TokensController extends IDBaseController {
    private static final Logger logger = LoggerFactory.getLogger(OAuth2TokensController.class);
    /**
     * Passed as the user agent argument of token creation on the password, authorization_code and
     * stored refresh_token paths; the O2IR path passes null in that position instead.
     */
    private static final String userAgent = "EPMP/1.0.0.0/Web//IdentityOAuth2";
    private final OAuth2AuthorizationsController oAuth2AuthorizationsController;
    private final OAuth2Commons oAuth2Commons;
    private final TokenController tokenController;
    private final TokenSupport tokenSupport;
    private final IdProviders idProviders;
    private final OAuth2ClientsController oAuth2ClientsController;

    /**
     * Each collaborator is null-checked with its own name as the message, so a missing dependency
     * fails when the controller is built rather than on the first token request; identityConfig is
     * handed to the base class unchecked.
     */
    @Autowired
    public OAuth2TokensController(final IdentityConfig identityConfig,
                                  final OAuth2AuthorizationsController oAuth2AuthorizationsController,
                                  final OAuth2Commons oAuth2Commons,
                                  final TokenController tokenController,
                                  final TokenSupport tokenSupport,
                                  final IdProviders idProviders,
                                  final OAuth2ClientsController oAuth2ClientsController)
    {
        super(identityConfig);
        this.oAuth2AuthorizationsController = Objects.requireNonNull(oAuth2AuthorizationsController, "oAuth2AuthorizationsController");
        this.oAuth2Commons = Objects.requireNonNull(oAuth2Commons, "oAuth2Commons");
        this.tokenController = Objects.requireNonNull(tokenController, "tokenController");
        this.tokenSupport = Objects.requireNonNull(tokenSupport, "tokenSupport");
        this.idProviders = Objects.requireNonNull(idProviders, "idProviders");
        this.oAuth2ClientsController = Objects.requireNonNull(oAuth2ClientsController, "oAuth2ClientsController");
    }

    // *****************************************************************************************************************
    // The following REST endpoint externalizes the OAuth2 token grant flows for all four core grant types
    // PUBLIC: HTTP POST /oauth2/tokens
    // *****************************************************************************************************************
    @RequestMapping(method = RequestMethod.POST,
                    consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
                    produces = {MediaType.APPLICATION_JSON_VALUE},
                    params = {"grant_type"})
    @AccessLogging(accessTokens = "authHeader")
    public ResponseEntity<String> postTokenOAuth2GrantFlows (
        @RequestHeader(value = "Authorization",required = false) final String authHeader,        // Authorization Basic client_id:client_secret
        @RequestParam("grant_type") final String grantType,                 // authorization_code, refresh_token, client_credentials, password
        @RequestParam(value = "code", required = false) final String authorizationCode,             // (authorization_code) authorization code
        @RequestParam(value = "refresh_token", required = false) final String refreshToken,          // (refresh_token) refresh token
        @RequestParam(value = "username", required = false) final String username,                   // (password) end-user username credential
        @RequestParam(value = "password", required = false) final String password,                   // (password) end-user password credential
        @RequestParam(value = "scope", required = false) String scope,                               // (request any flow) Optional scoped down rights request
        @RequestParam(value = "x-epmp-session-id", required = false) final String sessionId,         // (request any flow) Optional IDTOK or portal session authentication token
        @RequestParam(value = "access_ttl", required = false, defaultValue = "0") int accessTtl,     // (request any flow) Optional requested access token lifespan
        @RequestParam(value = "impersonator_token", required = false) String requestorToken,         // (refresh_token) Optional impersonator token, must belong to the client's customer
        @RequestHeader HttpHeaders headers,                                                          // (optional) access to HTTP request headers
        @RequestParam MultiValueMap<String,String> params,                                           // (optional) access to HTTP parameters
        @RequestHeader HttpHeaders httpHeaders                                                       // (optional) passed on to token creation and privilege lookup
    ) throws TokenException, ParseException
    {
        //--------------------------------------------------------------------------------------------------------------
        // parse basic authorization header into client_id and client_secret
        //--------------------------------------------------------------------------------------------------------------
        String clientId, clientSecret;
        try {
            // Index 0 holds the client id and index 1 the secret; when the header decodes, any
            // client_id or client_secret form fields are ignored.
            String[] idSecret = OAuth2Tools.decodeBasicAuthorizationHeader(authHeader);
            clientId = idSecret[0];
            clientSecret = idSecret[1];
        }
        catch (TokenException e) {
            // Reached whenever decoding throws TokenException; the exception is logged only at
            // debug level because the form-field fallback below may still succeed.
            if (logger.isDebugEnabled()) logger.debug("postTokenOAuth2GrantFlows - Failed to parse basic header", e);
            // fall back to the client_id and client_secret passed as POST form data
            if (params.getFirst("client_id") == null || params.getFirst("client_secret") == null) {
                // Both form fields must be present for the fallback; a client_id without a
                // client_secret, or the reverse, ends the request with 400 invalid request before
                // any lookup.
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                                         HttpStatus.BAD_REQUEST.value(),
                                         AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                                         "Failed to determine client_id from Authorization or POST form data");
            }
            clientId = params.getFirst("client_id");
            clientSecret = params.getFirst("client_secret");
        }

        //-----------------------------------------------------------------------------------------------------
        // resolve customer_id and domain_id for the requested grant type
        //-----------------------------------------------------------------------------------------------------
        String customerId;
        String domainId;
        // The refresh-token details stay at these defaults unless the refresh_token case fills
        // them from the decoded token.
        String refreshTokenType = "";
        String refreshTokenId = "";
        String refreshTokenUri = null;

        // Every case must either set customerId and domainId or throw, because both are read after
        // the switch; grant_type is a required parameter, so the switch always has a value.
        switch (grantType) {
        case "authorization_code":                          // disallow scope on authorization code grant
            // Nulling scope here also makes the registration scope check below skip this grant.
            scope = null;
            // The authorization code itself carries customer_id and domain_id; a null map means it
            // could not be decoded and gives 400.
            Map<String,String> clientMap = OAuth2Tools.decodeOAuth2Identifier(authorizationCode);
            if (clientMap == null) throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), String.format("Malformed authorization_code [%s] in request", authorizationCode));
            customerId = clientMap.get("customer_id");
            domainId = clientMap.get("domain_id");
            break;
        case "refresh_token":
            // A missing, empty or whitespace-only refresh_token is rejected before any decoding is
            // tried.
            if (refreshToken == null || refreshToken.trim().isEmpty()) throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), String.format("Invalid grant_type=%s request: Must specify a valid [%s] parameter", grantType, "refresh_token"));
            // Besides customer and domain, the decoded map yields type, which picks the OIDC or
            // stored-record path later, id, which is sent upstream on the OIDC path, and uri,
            // which locates the Authorization record on the stored path.
            clientMap = oAuth2Commons.decodeRefreshToken(refreshToken);
            if (clientMap == null) throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), String.format("Malformed refresh_token [%s] in request", refreshToken));
            customerId = clientMap.get("customer_id");
            domainId = clientMap.get("domain_id");
            refreshTokenType = clientMap.get("type");
            refreshTokenId = clientMap.get("id");
            refreshTokenUri = clientMap.get("uri");        // authorization uri
            break;
        case "client_credentials":
            // For client_credentials the tenant ids come only from the client_id itself, never
            // from headers or params.
            clientMap = OAuth2Tools.decodeOAuth2Identifier(clientId);
            if (clientMap == null) throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), String.format("Malformed client_id [%s] in request", clientId));
            customerId = clientMap.get("customer_id");
            domainId = clientMap.get("domain_id");
            // Headers and params may restate the ids but must agree with the client_id; ones that
            // are absent are not checked. Example: client_id decodes to customer c1, header
            // x-epmp-customer-id is c2, so the request fails with 400.
            if ((headers.containsKey("x-epmp-customer-id") && !customerId.equals(headers.getFirst("x-epmp-customer-id")))
                ||
                (headers.containsKey("x-epmp-domain-id") && !domainId.equals(headers.getFirst("x-epmp-domain-id")))
                ||
                (params.containsKey("customer_id") && !customerId.equals(params.getFirst("customer_id")))
                ||
                (params.containsKey("domain_id") && !domainId.equals(params.getFirst("domain_id")))

            )
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), String.format("CustomerId/DomainId headers or params mismatch wth clientId [%s]", clientId));
            break;
        case "password":
            // Only presence is tested here; empty strings pass through to token creation.
            if (username == null || password == null) throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), String.format("Invalid grant_type=%s request: Must specify a username and password field", grantType));

            // support customerId and domainId passed in headers for a password grant flow
            customerId = headers.getFirst("x-epmp-customer-id");
            // Precedence is the header pair, then the param pair, then the client_id. Each source
            // counts only when it supplies both ids.
            domainId = headers.getFirst("x-epmp-domain-id");
            // A single header is not enough: with only x-epmp-customer-id set, control falls
            // through and both variables are overwritten from the params.
            if (customerId != null && domainId != null)
                break;

            // support customerId and domainId passed in as params
            customerId = params.getFirst("customer_id");
            domainId = params.getFirst("domain_id");
            // Sources are never mixed, so a customer id in a header plus a domain id in a param
            // still ends in the client_id fallback below.
            if (customerId != null && domainId != null)
                break;

            // otherwise, any missing customerId/domainId credentials must be resolved from the calling client

            clientMap = OAuth2Tools.decodeOAuth2Identifier(clientId);
            // Last resort for the password grant: the ids encoded in the client_id, with 400 when
            // it cannot be decoded.
            if (clientMap == null) throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), String.format("Malformed client_id [%s] in request", clientId));
            customerId = clientMap.get("customer_id");
            domainId = clientMap.get("domain_id");
            break;
        // Unknown grant types are reported as invalid grant rather than invalid request.
        default: throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.value(), String.format("Invalid grant type [%s] specified: Expected authorization_code, refresh_token, client_credentials or password", grantType));
        }
        //-----------------------------------------------------------------------------------------------------
        // pull the client_id registration record, must be fully registered
        //-----------------------------------------------------------------------------------------------------
        Client clientRecord = oAuth2ClientsController.getOAuth2Client(sessionId, clientId, clientSecret, true);

        //-----------------------------------------------------------------------------------------------------
        // verify the client_secret against the Client registration record.
        //-----------------------------------------------------------------------------------------------------
        if (clientSecret == null || !clientSecret.equals(clientRecord.getClientSecret())) throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), String.format("Credential mismatch for client_id [%s]", clientId));

        //-----------------------------------------------------------------------------------------------------
        // Verify that the scope is registered for the client: scope must be a strict subset of the a registered scope
        //-----------------------------------------------------------------------------------------------------
        if (!"authorization_code".equals(grantType) && scope != null) {
            // The verified result, joined with single spaces, replaces the requested scope for all
            // later steps, so the refresh and client_credentials branches only see the output of
            // verifyScopeIsRegistered.
            scope = String.join(" ", oAuth2Commons.verifyScopeIsRegistered(scope, clientRecord));
        }

        //-----------------------------------------------------------------------------------------------------
        // verify that the request grant_type is a strict subset of the registered grants (we are strict)
        //-----------------------------------------------------------------------------------------------------
        if (!clientRecord.getGrantTypes().contains(grantType)) throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.value(), String.format("Requested grant_type [%s] is not supported by registered client [%s]", grantType, clientId));

        // The requested lifetime defaults to 0 when access_ttl is absent and is passed through
        // getAbsoluteOAuth2AccessTtl before any branch; the OIDC refresh path converts it again
        // with getAbsoluteOidcAccessTtl.
        accessTtl = oAuth2Commons.getAbsoluteOAuth2AccessTtl(accessTtl);

        //-----------------------------------------------------------------------------------------------------
        // Processing of each of the core OAuth2 Grant Types begins here
        //-----------------------------------------------------------------------------------------------------
        if ("password".equals(grantType)) {
            //-----------------------------------------------------------------------------------------------------
            // Complete the OAuth2 password grant flow and return the formatted OAuth2 access token to the Web Client
            //-----------------------------------------------------------------------------------------------------
            accessTtl = oAuth2Commons.getAbsoluteOAuth2AccessTtl(accessTtl);
            // The username is sent under the key email, so password grants authenticate with an
            // email-style principal.
            JSONObject jsonObject = new JSONObject().put("email", username).put("password", password);
            // Authentication and response formatting happen inside createToken; a null scope is
            // sent as an empty string and the access lifetime fills both TTL arguments.
            return tokenController.createToken(customerId, domainId, null, clientId,
                                               sessionId, null, null, null, null,
                                               userAgent, "token", scope == null ? "" : scope,
                                               false, null, accessTtl, accessTtl,
                                               jsonObject.toString(), null, null, httpHeaders);
        }
        else if ("authorization_code".equals(grantType)) {
            //-----------------------------------------------------------------------------------------------------
            // Completes the authorization_code grant flow by exchanging the authorization_code
            //-----------------------------------------------------------------------------------------------------
            return tokenController.postTokenOAuth2AuthorizationCodeGrant(customerId, domainId, sessionId, null, null, userAgent, grantType, authorizationCode);
        }
        else if ("refresh_token".equals(grantType)) {

            // Only the O2IR and O2AR tags take the external OIDC path; every other type is treated
            // as a refresh token stored on an Authorization record.
            if (refreshTokenType.equals("O2IR")
                ||
                refreshTokenType.equals("O2AR")) {
                // The id from the decoded refresh token is the upstream refresh token, and the
                // lifetime has already passed the OAuth2 conversion above.
                return handleOidcRefreshTokenGrantFlow(customerId, domainId, sessionId, clientId, accessTtl, refreshTokenType, refreshTokenId, httpHeaders);
            } else {


                //-------------------------------------------------------------------------------------------------
                // pull the authorization record by authorization uri, customerId, domainId and see if refresh token
                // value matches.
                //-------------------------------------------------------------------------------------------------
                accessTtl = oAuth2Commons.getAbsoluteOAuth2AccessTtl(accessTtl);
                // The record is found by the tenant ids and authorization uri decoded from the
                // refresh token, together with the calling client id.
                Authorization authorizationRecord = oAuth2AuthorizationsController.getOAuth2Authorization(customerId, domainId, refreshTokenUri, clientId);
                // Only the exact value currently stored on the record is accepted, so decoding
                // alone never authorizes a refresh.
                if (!refreshToken.equals(authorizationRecord.getRefreshToken()))
                    throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.getReason(),
                            HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.value(),
                            String.format("Supplied refresh_token credentials do not match for client [%s]", clientId));
                //-------------------------------------------------------------------------------------------------
                // verify the scope is a subset of the last granted scopes for this authorization, and then
                // update the authorization record with it
                //-------------------------------------------------------------------------------------------------
                if (scope != null) {
                    // The last granted scope is the ceiling for a refresh; the requested words are
                    // tested against it one by one.
                    Set<String> grantedScopes = OAuth2Tools.splitWordsToSet(authorizationRecord.getLastGrantedScope());
                    for (String s : OAuth2Tools.splitWords(scope)) {
                        // The word oauth is always allowed. Example: last granted "read write",
                        // request "read oauth" passes, while "read admin" fails with 400. After
                        // the loop the record is rewritten with the new scope, and the record
                        // returned by that update is used from then on.
                        if (!grantedScopes.contains(s) && !"oauth".equals(s))
                            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.getReason(),
                                    HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_GRANT.value(),
                                    String.format("Supplied refresh_token scope [%s] is not a subset of last granted scope [%s] for client [%s]", scope, authorizationRecord.getLastGrantedScope(), clientId));
                    }

                    //---------------------------------------------------------------------------------------------
                    // call to update the authorization object with the requested scope
                    //---------------------------------------------------------------------------------------------
                    authorizationRecord = oAuth2AuthorizationsController.putOAuth2Authorizations(customerId, domainId, refreshTokenUri, sessionId, scope, clientId, false);
                } else {
                    // With no scope requested, the new access token simply keeps the last granted
                    // scope.
                    scope = authorizationRecord.getLastGrantedScope();
                }
                //-----------------------------------------------------------------------------------------------------
                // create access token for this OAuth grant (not the same as a user session token)
                //-----------------------------------------------------------------------------------------------------
                JSONObject impersonatorJsonObject = null;
                // Impersonation is only honoured on this stored refresh path; the other grants
                // ignore impersonator_token.
                if (requestorToken != null) {
                    Token impersonator = new Token(requestorToken);
                    // Validation runs before any claim of the impersonator token is read.
                    impersonator.validate();
                    // impersonation across customer boundary is not allowed
                    if (clientRecord.getCustomerId().compareTo(impersonator.getCustomerId()) != 0)
                        throw new TokenException(AuthStatusCode.CODE_UNAUTHORIZED.getReason(), HttpStatus.FORBIDDEN.value(), AuthStatusCode.CODE_UNAUTHORIZED.value(),
                                String.format("Requested impersonator data validation failed. CustomerId for client does not match the customerId of the token. " +
                                                "Client's customerId: [%s], Token's customerId: [%s]",
                                        customerId, impersonator.getCustomerId()));
                    // The impersonator's customer, domain and uri travel to createToken as a JSON
                    // string in the same argument that carries the credentials on the password
                    // grant.
                    impersonatorJsonObject = new JSONObject();
                    impersonatorJsonObject.put("imp_cid", impersonator.getCustomerId());
                    impersonatorJsonObject.put("imp_did", impersonator.getDomainId());
                    impersonatorJsonObject.put("imp_uri", impersonator.getURI());
                }
                // The refresh token placed in the new token comes from the possibly updated
                // record, and refreshTokenUri ties the access token to its authorization.
                return tokenController.createToken(customerId, domainId, refreshTokenUri,
                        clientId, sessionId, null, null, null, null, userAgent,
                        "token", scope, false, authorizationRecord.getRefreshToken(),
                        accessTtl, accessTtl, impersonatorJsonObject == null ? null : impersonatorJsonObject.toString(), null, null, httpHeaders);
            }
        }
        else {
            // client_credentials grant flow
            accessTtl = oAuth2Commons.getAbsoluteOAuth2AccessTtl(accessTtl);
            // The ids decoded from the client_id must also match the stored registration, so a
            // decodable but foreign client_id cannot mint tokens for another tenant.
            if (!customerId.equals(clientRecord.getCustomerId()) || !domainId.equals(clientRecord.getDomainId()))
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), String.format("The customer_id [%s] or domain_id [%s] does not match client registration record [%s] [%s]", customerId, domainId, clientRecord.getCustomerId(), clientRecord.getDomainId()));

            //---------------------------------------------------------------------------------------------------------
            // required to get any URI associated with the actual client/app... not used except to set up principal
            //---------------------------------------------------------------------------------------------------------
            JSONObject tokenObject = new JSONObject();
            // The owner uri is the account whose privileges the client acts with; it is stored in
            // the token and used as the privilege lookup key.
            String ownerUri = clientRecord.getUri();
            tokenObject.put("owner_uri", ownerUri);

            //---------------------------------------------------------------------------------------------------------
            // set the URI/email principal to the client_id, so that we can differentiate between the client_id
            // credential in audit and the customer/domain credentials used to access services
            //---------------------------------------------------------------------------------------------------------
            String uri = "/oauth2/clients/" + clientId;
            // Example: client_id abc gives principal uri /oauth2/clients/abc, and email and
            // client_id both hold abc.
            tokenObject.put("uri", uri);
            tokenObject.put("email", clientId);
            tokenObject.put("client_id", clientId);

            //---------------------------------------------------------------------------------------------------------
            // privileges are looked up for the owner uri of the client
            //---------------------------------------------------------------------------------------------------------
            JSONObject lookupBody = new JSONObject().put("uri", ownerUri);

            //---------------------------------------------------------------------------------------------------------
            // retrieve the full set of user privileges for the user and filter by any requested scope limits
            //---------------------------------------------------------------------------------------------------------
            PrivilegeSet fullPrivilegeSet = idProviders.getSecurityPrincipalPrivileges(customerId, domainId, sessionId, lookupBody, null, httpHeaders);
            // The limited set starts empty. Without a scope it gains entries only from the
            // client_credentials_privileges overlay below, so a scope-less request can yield a
            // token with no privileges.
            PrivilegeSet limitedPrivilegeSet = new PrivilegeSet();
            if (scope != null && !scope.trim().isEmpty()) {
                // The same lookup is repeated with the scope as a filter, and its result becomes
                // the privileges granted in the token.
                limitedPrivilegeSet = idProviders.getSecurityPrincipalPrivileges(customerId, domainId, sessionId, lookupBody, scope, httpHeaders);
            }

            //---------------------------------------------------------------------------------------------------------
            // make sure the requested scope is fully authorized.
            //---------------------------------------------------------------------------------------------------------
            tokenObject.put("scope", tokenController.resolveRequestedScope(clientId, scope, fullPrivilegeSet, limitedPrivilegeSet));

            //---------------------------------------------------------------------------------------------------------
            // overlay the user privilege set with any configured client_credentials_privileges if the user has the
            // privilege
            //---------------------------------------------------------------------------------------------------------
            if (clientRecord.getClientCredentialsPrivs() != null) {
                // The owner's full privileges act as the upper bound for the configured client
                // privileges.
                Set<String> privs = fullPrivilegeSet.getPrivileges();
                for (String priv : OAuth2Tools.splitWords(clientRecord.getClientCredentialsPrivs())) {
                    // Each configured privilege is added only when the owner holds it or a parent
                    // of it. Example: configured "x y" with the owner holding only x adds x alone.
                    if (oAuth2Commons.hasPrivilegeOrParentPrivilege(privs, priv)) limitedPrivilegeSet.put(priv, true);
                }
            }

            //---------------------------------------------------------------------------------------------------------
            // transfer the allowIP(s) from Client record
            //---------------------------------------------------------------------------------------------------------
            if (clientRecord.getAllowIPs() != null) tokenObject.put("allow_ip", String.join(" ", clientRecord.getAllowIPs()));

            //---------------------------------------------------------------------------------------------------------
            // set access TTL based on registered value
            //---------------------------------------------------------------------------------------------------------
            if (clientRecord.getAccessTTL() > 0) accessTtl = clientRecord.getAccessTTL();

            //---------------------------------------------------------------------------------------------------------
            // retrieve limited managed domains (scope) to return
            //---------------------------------------------------------------------------------------------------------
            if (clientRecord.getScope() != null && clientRecord.getScope().contains("ms:domain:")) {
                // Collects the values of ms:domain: entries in the registered scope; when none
                // come back, managed_domains stays unset.
                String[] domains = Token.getScopeAttributes(clientRecord.getScope(), "ms:domain:");
                //---------------------------------------------------------------------------------------------------------
                // will be set on return if there are any domains listed
                //---------------------------------------------------------------------------------------------------------
                if (domains.length > 0) tokenObject.put("managed_domains", String.join(" ", domains));
            }

            //---------------------------------------------------------------------------------------------------------
            // create the database limited token record and return
            //---------------------------------------------------------------------------------------------------------
            TokenEntity dbToken = tokenSupport.createDBToken(customerId, domainId, tokenObject, limitedPrivilegeSet, null, null, accessTtl, 0, null, null, null);
            // These two headers keep the token response from being cached by clients or proxies.
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
            responseHeaders.add("Pragma", "no-cache");
            // No refresh token is returned for client_credentials, and the TTL reported is the
            // registered one when the client record sets one above 0. Example: request 3600 with
            // registered 600 reports 600.
            return new ResponseEntity<>(OAuth2Tools.formatOAuth2AccessTokenResponse(dbToken.getToken(), accessTtl, null, scope), responseHeaders, HttpStatus.OK);
        }
    }

    /**
     * Exchanges the upstream refresh token, then builds a full-login token for O2IR or an
     * authorization-only token for O2AR. Both flows finish in finalizeOidcRefreshTokenResponse
     * with a new refresh identifier.
     */
    private ResponseEntity<String> handleOidcRefreshTokenGrantFlow(
                                                                      final String customerId,
                                                                      final String domainId,
                                                                      final String sessionId,
                                                                      final String clientId,
                                                                      int accessTtl,
                                                                      final String refreshTokenType,
                                                                      final String refreshTokenId,
                                                                      final HttpHeaders httpHeaders) throws TokenException, ParseException {
        // The lifetime is converted with the OIDC rule before use.
        accessTtl = oAuth2Commons.getAbsoluteOidcAccessTtl(accessTtl);

        ResponseEntity<String> response = callOktaWithRefreshToken(refreshTokenId);
        // Upstream failures are passed back unchanged, status and body, so the caller sees the
        // upstream error.
        if (!response.getStatusCode().is2xxSuccessful()) {
            return response;
        }

        // getString throws when refresh_token or id_token is missing from a successful response,
        // so both are required.
        JSONObject oktaResponse = new JSONObject(Objects.requireNonNull(response.getBody()));
        String oktaRefreshToken = oktaResponse.getString("refresh_token");
        String oktaIdToken = oktaResponse.getString("id_token");

        // The email claim of the new id_token identifies the user for both flows.
        String email = IdToken.parse(oktaIdToken).getJWTClaimsSet().getStringClaim("email");
        // Any tag other than O2IR reaching here is handled as O2AR, since only those two are
        // routed to this method.
        if ("O2IR".equals(refreshTokenType)) {
            return refreshTokenIcdFullLoginFlow(customerId, domainId, sessionId, clientId, accessTtl, oktaRefreshToken, oktaIdToken, email, httpHeaders);
        } else {
            return refreshTokenAuthOnlyFlow(customerId, domainId, clientId, accessTtl, oktaRefreshToken, oktaIdToken, email);
        }
    }

    /**
     * Posts a refresh_token grant to the configured token URL, with Basic authentication from the
     * configured web client id and secret. Error statuses become a response carrying the upstream
     * status and body.
     */
    private ResponseEntity<String> callOktaWithRefreshToken(String refreshTokenId) {
        // A new RestTemplate is built on each call; no client is shared between requests.
        RestTemplate oktaService = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        headers.setBasicAuth(identityConfig.getOktaWebClientId(), identityConfig.getOktaWebClientSecret());
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("grant_type", "refresh_token");
        map.add("refresh_token", refreshTokenId);
        // The form map is encoded as application/x-www-form-urlencoded because of the content type
        // set above.
        HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(map, headers);
        ResponseEntity<String> response;

        try {
            // RestTemplate throws HttpStatusCodeException for error statuses; other failures, such
            // as connection errors, are not caught and propagate to the caller.
            response = oktaService.postForEntity(identityConfig.getOktaTokenUrl(), entity, String.class);
            // Rebuilding the entity keeps only body and status, so no upstream response headers
            // reach the client.
            response = new ResponseEntity<>(response.getBody(), response.getStatusCode());
        } catch (HttpStatusCodeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Received exception trying to refresh Okta refresh_token: {}", e.getResponseBodyAsString());
            }
            // The error body is still returned so the caller can relay it.
            response = new ResponseEntity<>(e.getResponseBodyAsString(), e.getStatusCode());
        }
        // the response body holds tokens, so only the status is logged
        if (logger.isInfoEnabled()) logger.info("Result of Okta /v1/token call: refresh_token status={}", response.getStatusCode());
        return response;
    }

    /**
     * Handles the O2IR refresh token: creates a token from the Okta id_token, passing on the HttpHeaders
     * (user agent and IP data), and builds the OIDC refresh token response from it.
     *
     * @param httpHeaders       User agent and IP data
     */
    private ResponseEntity<String> refreshTokenIcdFullLoginFlow(final String customerId,
                                                      final String domainId,
                                                      final String sessionId,
                                                      final String clientId,
                                                      int accessTtl,
                                                      final String oktaRefreshToken,
                                                      final String oktaIdToken,
                                                      final String email,
                                                      HttpHeaders httpHeaders) throws TokenException {
        // The new id_token is the only credential in the authentication body, so the login is
        // driven by it alone.
        JSONObject v1Authentication = new JSONObject().put("id_token", oktaIdToken);

        // The client id and user agent positions are null and the second TTL argument is 0 here,
        // unlike the password grant call.
        ResponseEntity<String> icdResponse = tokenController.createToken(customerId,
                domainId, null, null, sessionId, null,
                null, null, null, null, "token",
                null, false, null, accessTtl, 0,
                v1Authentication.toString(), null, null, httpHeaders);

        // A failed token creation is returned as is and no refresh identifier is issued.
        if (!icdResponse.getStatusCode().is2xxSuccessful()) {
            return icdResponse;
        }
        // The access token in the created response is parsed so its claims can be copied into the
        // OIDC principal.
        Token token = new Token(new JSONObject(Objects.requireNonNull(icdResponse.getBody())).getString("access_token"));

        JSONObject principal = new JSONObject();
        principal.put("client_id", clientId);
        principal.put("uri", token.getURI());
        principal.put("email", email);
        // Example: a token scope of read gives "openid login offline_access read".
        String scope = String.join(" ", "openid login offline_access", token.getScope());
        principal.put("scope", scope);
        // managed_domains is copied only when the token actually carries managed domains.
        if (!token.noManagedDomain()) {
            principal.put("managed_domains", token.getJWTManagedDomainsClaim());
        }
        // Impersonator claims are copied as they are, so impersonation survives the refresh.
        principal.put("imp_cid", token.getImpersonatorCustomerId());
        principal.put("imp_did", token.getImpersonatorDomainId());
        principal.put("imp_uri", token.getImpersonatorUri());
        PrivilegeSet privilegeSet = new PrivilegeSet();
        // The token's space-separated privileges are rebuilt into a PrivilegeSet for the new
        // database token.
        for (String p: OAuth2Tools.splitWordsToSet(token.getPrivileges())) {
            privilegeSet.addPrivilege(p);
        }
        // The new identifier keeps the O2IR tag with the tenant ids and the new upstream refresh
        // token, so the next refresh decodes back into this same flow.
        String newRefreshTokenId = OAuth2Tools.encodeOAuth2Identifier(
                "O2IR",
                customerId,
                domainId,
                oktaRefreshToken
        );

        // The tenant ids are read from the created token rather than from the request.
        return finalizeOidcRefreshTokenResponse(token.getCustomerId(), token.getDomainId(), principal,
                privilegeSet, scope, accessTtl,
                oktaIdToken, newRefreshTokenId);
    }

    private ResponseEntity<String> refreshTokenAuthOnlyFlow(String customerId, String domainId, String clientId, int accessTtl, String oktaRefreshToken, String oktaIdToken, String email) throws TokenException {
        String oidcOfflineScope = "openid login offline_access";
        JSONObject principal = new JSONObject();
        principal.put("client_id", clientId);
        principal.put("uri", "/authonly/" + email);
        principal.put("email", email);
        // the refresh token flow grants only the offline scope
        principal.put("scope", oidcOfflineScope);
        // oauth is only for the authorization only flow
        PrivilegeSet privilegeSet = new PrivilegeSet();
        // oauth is the only privilege granted, so tokens from this flow carry no other privileges.
        privilegeSet.addPrivilege("oauth");
        // The new identifier is tagged O2AR, so the next refresh returns to this
        // authorization-only flow.
        String newRefreshTokenId = OAuth2Tools.encodeOAuth2Identifier(
                "O2AR",
                customerId,
                domainId,
                oktaRefreshToken
        );

        // The request tenant ids are used unchanged, since no intermediate token is created here.
        return finalizeOidcRefreshTokenResponse(customerId, domainId, principal,
                privilegeSet, oidcOfflineScope, accessTtl,
                oktaIdToken, newRefreshTokenId);
    }

    /**
     * Used only for the OIDC refresh token flow.
     *
     * @param principal         Make sure that the following is set: client_id, uri, email, scope,
     *                          managed_domains, and <impersonator data>
     * @param newRefreshTokenId Use OAuth2Tools.encodeOAuth2Identifier to pass the correct identifier.
     */
    private ResponseEntity<String> finalizeOidcRefreshTokenResponse(String customerId, String domainId, JSONObject principal,
                                                                         PrivilegeSet privilegeSet, String scope, int accessTtl,
                                                                         String oktaIdToken, String newRefreshTokenId) throws TokenException {

        //---------------------------------------------------------------------------------------------------------
        // create the database limited token record and return
        //---------------------------------------------------------------------------------------------------------
        TokenEntity dbToken = tokenSupport.createDBToken(customerId, domainId, principal, privilegeSet,
                newRefreshTokenId, null, accessTtl, 0, null, null, oktaIdToken);
        // These two headers keep the token response from being cached by clients or proxies.
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.add("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        responseHeaders.add("Pragma", "no-cache");

        // The id_token in the response comes from the stored entity, and the new refresh
        // identifier is both stored on the entity and returned to the client.
        return new ResponseEntity<>(OAuth2Tools.formatOidcAccessTokenResponse(dbToken.getToken(),
                dbToken.getIdToken(), accessTtl, newRefreshTokenId, scope), responseHeaders, HttpStatus.OK);
    }
}
