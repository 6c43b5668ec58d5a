/*
 * Serves POST /v1/authentication, which takes a JSON body and answers either with a token or with
 * an empty 200. When the response_type parameter is non-empty, the request is handed to
 * TokenController. Any failure there is logged and audited under a username taken from the body,
 * then rethrown. Otherwise the body is parsed and passed to IdProviders for verification. Errors
 * from either path propagate to the inherited exception handler in IDBaseController, which turns
 * them into JSON error responses.
 */
package com.lanretro.platform.identity;

import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.audit.AuditLogger;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.idp.IdProviders;
import com.lanretro.platform.identity.tokens.TokenController;
import com.lanretro.platform.identity.tokens.TokenException;

import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/v1/authentication")
public class AuthenticationController extends IDBaseController   {
    protected static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationController.class);
    private final IdProviders idProviders;
    private final TokenController tokenController;
    private final AuditLogger auditLogger;

    @Autowired
    public AuthenticationController(final IdentityConfig identityConfig, final IdProviders idProviders,
            final TokenController tokenController, final AuditLogger auditLogger) {
        super(identityConfig);
        // Each collaborator is checked at construction so a missing bean fails at startup rather
        // than on the first request.
        this.idProviders = Objects.requireNonNull(idProviders, "idProviders");
        this.tokenController = Objects.requireNonNull(tokenController, "tokenController");
        this.auditLogger = Objects.requireNonNull(auditLogger, "auditLogger");
    }

    /**
     * REST API to authenticate a user or a device. Request body is a JSON string.
     * @param customerId customer id
     * @param domainId domain id
     * @param sessionId session id
     * @param machineId device id
     * @param userId local user id
     * @param userAgent user agent
     * @param authHeader authorization header
     * @param responseType response type
     * @param scope scope
     * @param createRefreshToken create refresh token (true or false)
     * @param accessTtl access token ttl
     * @param refreshTtl refresh token ttl
     * @param requestBody request body or post data
     * @param httpHeaders http headers
     * @return token response if a response type is given, otherwise an empty JSON response
     * @throws Exception if an error occurs processing the request
     */
    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType
            .APPLICATION_JSON_VALUE)
    @AccessLogging(piiName = {"requestBody;password", "requestBody;norton_cloud_connect", "requestBody;norton_sso", "requestBody;norton_sso_access_token", "requestBody;id_token"})
    public ResponseEntity<String> postAuthentication(
            @RequestHeader("x-epmp-customer-id") final String customerId,
            @RequestHeader("x-epmp-domain-id") final String domainId,
            @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
            @RequestHeader(value = "X-Symc-Machine-Id", required = false) final String machineId,
            @RequestHeader(value = "X-Symc-Local-User-ID", required = false) final String userId,
            @RequestHeader(value = "User-Agent", required = false) final String userAgent,
            @RequestHeader(value = "Authorization", required = false) final String authHeader,
            @RequestParam(value = "response_type", required = false, defaultValue = "") final String responseType,
            @RequestParam(value = "scope", required = false) final String scope,
            @RequestParam(value = "refresh", required = false, defaultValue = "false") final boolean createRefreshToken,
            @RequestParam(value = "access_ttl", required = false, defaultValue = "0") final int accessTtl,
            @RequestParam(value = "refresh_ttl", required = false, defaultValue = "0") final int refreshTtl,
            @RequestBody(required = false) final String requestBody,
            @RequestHeader HttpHeaders httpHeaders) throws Exception {

        // The body is optional at the binding level so that a missing body surfaces as an OAuth2
        // invalid_request with status 400. Without this check, Spring would reject the request
        // with its own error format.
        if (requestBody == null) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "Request body must be supplied");
        }

        // If response_type is specified token authentication is requested.
        if (!responseType.isEmpty()) {
            try {
                // The response is returned as built by the token controller. The nulls fill
                // arguments this endpoint does not collect, such as path or form values.
                return tokenController.createToken(customerId, domainId, null, null, sessionId, authHeader, null,
                        machineId, userId, userAgent, responseType, scope, createRefreshToken, null, accessTtl,
                        refreshTtl, requestBody, null, null, httpHeaders);
            } catch (Exception e) {
                // The body is parsed again only to find a name for the log and audit record. This
                // works even when the token controller rejected the body, because extraction never
                // throws.
                String username = extractUsernameFromRequest(requestBody);
                // The cause's message is logged when there is one, since a wrapping exception's
                // own message may be generic.
                LOGGER.info("Authentication failed for {} with {}", username,
                        e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                auditLogger.loginFailure(username);
                // Rethrowing lets the base class handler choose the HTTP status and error body.
                // Swallowing the exception here would turn a failed login into a success response.
                throw e;
            }
        }

        JSONObject request;

        // Malformed JSON becomes a 400 TokenException that keeps the parse error as its cause.
        try {
            request = new JSONObject(requestBody);
        } catch (Exception e) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), e,
                    HttpStatus.BAD_REQUEST.value(), AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "Invalid JSON in request");
        }

        // Success is signalled only by this call returning. Any exception it throws skips the 200
        // below and reaches the exception handler. Unlike the token path, no audit record is
        // written here.
        idProviders.authenticate(customerId, domainId, sessionId, request, httpHeaders);

        // The body is empty, but the content type is still set to JSON to match the declared
        // produces type.
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<>(responseHeaders, HttpStatus.OK);
    }

    //Extract the identifying username from the JSON request.
    private String extractUsernameFromRequest(final String requestBody) {
        // The keys are checked in a fixed order and the first present one wins. For
        // {"user":"a","device":"d"} the result is "a". With none of the four keys, "uri" is used,
        // falling back to "unknown request".
        try {
            JSONObject request = new JSONObject(requestBody);
            if (request.has("email")) {
                return request.optString("email");
            }
            if (request.has("user")) {
                return request.optString("user");
            }
            if (request.has("device")) {
                return request.optString("device");
            }
            if (request.has("installed_product")) {
                return request.optString("installed_product");
            }

            return request.optString("uri", "unknown request");
        } catch (Exception e) {
            // A body that is not a JSON object yields this marker, so the caller can always log
            // and audit something.
            return "invalid body";
        }
    }
}
