/*
 * Looks up and password-authenticates users against the User Directory Service through the
 * Invoker, passing the caller's customer, domain and session ids into every request.
 * getSecurityPrincipal picks one lookup strategy from the keys in the request JSON; each strategy
 * builds a relative directory URI or JSON body and calls invokeUserDirectoryService. Each lookup,
 * and authenticate, copies the returned user's "location" into a "uri" key so callers can address
 * the principal uniformly. invokeUserDirectoryService attaches the service token, verifies the
 * response and maps call errors to TokenException (401 for not-found or rejected requests, 500
 * otherwise), while getStatus is a separate health probe sent without a service token.
 */
package com.lanretro.platform.identity.udp;

import com.lanretro.platform.identity.IdentityServiceToken;
import com.lanretro.platform.identity.InvokeResponseUtils;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.invoke.InvokeInvalidRequestException;
import com.lanretro.platform.invoke.InvokeRequest;
import com.lanretro.platform.invoke.InvokeRequestBuilder;
import com.lanretro.platform.invoke.InvokeResponse;
import com.lanretro.platform.invoke.Invoker;
import com.lanretro.platform.servicelib.exception.BadRequestException;
import com.lanretro.platform.servicelib.exception.NotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This Class handle communication with User Directory Service
 */
@Component
public class UDServiceClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(UDServiceClient.class);

    /**
     * Filter appended to the users query; the email is URL-encoded before being substituted.
     */
    private static final String USERNAME_FILTER_FORMAT = "email=%s";
    private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * Key of the result array in the user search response read by getUserByEmail.
     */
    private static final String RESOURCES = "Resources";
    /**
     * Key in every user response holding the user's own path; it is copied to "uri" on each
     * returned principal.
     */
    private static final String LOCATION = "location";

    private final IdentityServiceToken identityServiceToken;
    /**
     * Invoker carrying every User Directory request, including the status probe.
     */
    private final Invoker udServiceClient;

    @Autowired
    public UDServiceClient(
            final IdentityServiceToken identityServiceToken,
            final Invoker udServiceClient
    ) {
        this.identityServiceToken = Objects.requireNonNull(identityServiceToken, "identityServiceToken");
        this.udServiceClient = Objects.requireNonNull(udServiceClient, "udServiceClient");
    }

    /**
     * Find a Security Principal based on the request JSON.
     *
     * @throws TokenException if no principal identifier is present or the lookup fails
     */
    public JSONObject getSecurityPrincipal(final String customerId, final String domainId, final String sessionId, final JSONObject request) throws TokenException {

        // Keys are checked in a fixed precedence: id_token, olp_partner_user_id, olp_account_id,
        // account_guid, user, uri, then email. Only the first present key is used, so a request
        // with both "user" and "email" is looked up by id.
        final JSONObject principal;

        // In the id_token flow the email is required, because it is the only identifier used to
        // find the user.
        if (request.has("id_token")) {
            if (!request.has("email")) {
                LOGGER.debug("UDS id_token flow, but id_token did not contain email field");
                throw new TokenException(
                        AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
                        "No Security Principal found or credentials do not match");
            }
            principal = getUserByEmail(customerId, domainId, sessionId, request.getString("email"));
		}else if (request.has("olp_partner_user_id")) {
            // The three account-id keys all resolve through the authorize endpoint with the same
            // fixed identity-provider id; only the request key differs.
            principal = getUserByIdpAccountId(customerId, domainId, sessionId, "norton", request.getString("olp_partner_user_id"));
        } else if (request.has("olp_account_id")) {
            principal = getUserByIdpAccountId(customerId, domainId, sessionId, "norton", request.getString("olp_account_id"));
        }  else if (request.has("account_guid")) {
            principal = getUserByIdpAccountId(customerId, domainId, sessionId, "norton", request.getString("account_guid"));
        } else if (request.has("user")) {
            principal = getUserById(customerId, domainId, sessionId, request.getString("user"));
        } else if (request.has("uri")) {
            final String uri = request.getString("uri");
            // A caller-supplied uri is sent to the directory as a path, so it must pass
            // isUserDirectoryPath first; otherwise the lookup fails with 401 and no request is
            // made.
            if (!isUserDirectoryPath(uri)) {
                LOGGER.warn("Principal uri [{}] is not a User Directory path", uri);
                throw new TokenException(
                        AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
                        "No Security Principal found or credentials do not match");
            }
            principal = getUserByUri(customerId, domainId, sessionId, uri);
        } else if (request.has("email")) {
            principal = getUserByEmail(customerId, domainId, sessionId, request.getString("email"));
        } else {
            // No usable identifier in the request gives 401 access denied.
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
                    401,
                    AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
                    "No Security Principal found or credentials do not match");
        }
        return principal;
    }

    private static boolean isUserDirectoryPath(final String uri) {
        try {
            final URI parsed = new URI(uri);
            final String path = parsed.getPath();
            // A scheme or an authority would point the request at an absolute location, so both
            // are refused along with a missing path.
            if (parsed.getScheme() != null || parsed.getRawAuthority() != null
                    || path == null || !path.startsWith("/user-directory/")) {
                return false;
            }
            for (final String segment : path.split("/")) {
                if (".".equals(segment) || "..".equals(segment)) {
                    return false;
                }
            }
            return true;
        } catch (final URISyntaxException e) {
            // Text that is not a valid URI is refused rather than propagated.
            return false;
        }
    }

    /**
     * Authenticates the request's user and password against the User Directory.
     *
     * @return {@link JSONObject} with the authenticated principal
     */
    public JSONObject authenticate(final String customerId,
                                   final String domainId,
                                   final String sessionId,
                                   final JSONObject request)
            throws TokenException {

        // Set the id, uri or email depending on what
        // is present in the request
        final JSONObject bodyJson = new JSONObject();
        // Only one identifier goes into the body, chosen with precedence user, uri, email; the
        // request's "uri" is sent under the key "location".
        if (request.has("user")) {
            bodyJson.put("id", request.getString("user"));
        }
        else if (request.has("uri")) {
            bodyJson.put("location", request.getString("uri"));
        }
        else if (request.has("email")) {
            bodyJson.put("email", request.getString("email"));
        }
        else {
        	LOGGER.error("Cannot authenticate: missing user identifier");
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No Security Principal found or credentials do not match");
        }

        // The password is checked after the identifier, so a request missing both reports the
        // missing identifier.
        if (!request.has("password")) {
        	LOGGER.error("Cannot authenticate: Missing password");
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No Security Principal found or credentials do not match");
        }
        bodyJson.put("password", request.getString("password"));

        // The directory verifies the credentials; a not-found or rejected request comes back as
        // TokenException 401 from invokeUserDirectoryService.
        final String response = invokeUserDirectoryService(
                customerId,
                domainId,
                sessionId,
                RequestMethod.POST,
                "user-directory/v1/authenticate",
                bodyJson
        );

        final JSONObject principal = new JSONObject(response);
        // Unlike the lookup methods, a response without "location" is not wrapped here: the
        // unchecked JSONException from getString propagates to the caller.
        final String principalUri = principal.getString(LOCATION);
        return principal.put("uri", principalUri);
    }


    /**
     * Resolves a user linked to an external identity-provider account by POSTing the provider id
     * and account id to the authorize endpoint.
     */
    private JSONObject getUserByIdpAccountId(
            final String customerId,
            final String domainId,
            final String sessionId,
            final String idpId,
            final String accountId
    ) throws TokenException {
        final JSONObject bodyJson = new JSONObject()
                .put("identityProviderId", idpId)
                .put("identityProviderAccount", accountId);

        final String response = invokeUserDirectoryService(
                customerId,
                domainId,
                sessionId,
                RequestMethod.POST,
                "user-directory/v1/authorize",
                bodyJson
        );

        try {
            final JSONObject principal = new JSONObject(response);
            // A body that is not JSON or lacks "location" is treated as a directory failure (500),
            // distinct from the 401 produced when the user is not found.
            final String principalUri = principal.getString(LOCATION);
            return principal.put("uri", principalUri);
        } catch (Exception e) {
            LOGGER.error("Invalid response from User Directory when searched for user with account guid", e);
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                    e,
                    500,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    "Error calling User Directory: " + e.toString()
            );
        }
    }

    /**
     * Fetches one user by a relative directory path, used both for caller-supplied uris and for
     * ids via getUserById.
     */
    private JSONObject getUserByUri(
            final String customerId,
            final String domainId,
            final String sessionId,
            final String uri
    ) throws TokenException {

        final String response = invokeUserDirectoryService(
                customerId,
                domainId,
                sessionId,
                RequestMethod.GET,
                uri,
                null
        );

        // Parse and "location" errors are mapped to 500 here, while transport and not-found errors
        // were already mapped inside invokeUserDirectoryService.
        try {
            final JSONObject principal = new JSONObject(response);
            final String principalUri = principal.getString(LOCATION);
            return principal.put("uri", principalUri);
        } catch (Exception e) {
            LOGGER.error("Invalid response from User Directory when fetched for user [{}]", uri, e);
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                    e,
                    500,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    "Error calling User Directory: " + e.toString()
            );
        }
    }

    /**
     * Builds the user's path from a raw id and delegates to getUserByUri.
     */
    private JSONObject getUserById(
            final String customerId,
            final String domainId,
            final String sessionId,
            final String id
    ) throws TokenException {
        final String encodedId;
        try {
            // URLEncoder uses form encoding, so spaces become '+'; these are rewritten to %20
            // because '+' is not a space in a path. A literal '+' in the id is already %2B and is
            // untouched, e.g. "a b+c/1" becomes "a%20b%2Bc%2F1".
            encodedId = URLEncoder.encode(id, DEFAULT_ENCODING).replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            LOGGER.error("Unable to encode user id [{}]", id, e);
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "UnsupportedEncodingException " + e.getMessage());
        }
        final String uri = "user-directory/v1/users/" + encodedId;
        return getUserByUri(customerId, domainId, sessionId, uri);
    }

    /**
     * Searches users by email and returns the first match, turning an empty result into 401.
     */
    private JSONObject getUserByEmail(
            final String customerId,
            final String domainId,
            final String sessionId,
            final String email
    ) throws TokenException {
        final String encodedFilter;
        try {
            encodedFilter = String.format(USERNAME_FILTER_FORMAT, URLEncoder.encode(email, DEFAULT_ENCODING));
        } catch (final UnsupportedEncodingException e) {
            LOGGER.error("Unable to encode filter string for email [{}]", email, e);
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "UnsupportedEncodingException " + e.getMessage());
        }
        // The query requests results sorted by id, so when several users share an email, index 0
        // is the first in that order.
        final String uri = "user-directory/v1/users?sortBy=id&" + encodedFilter;

        final String response = invokeUserDirectoryService(
                customerId,
                domainId,
                sessionId,
                RequestMethod.GET,
                uri,
                null
        );

        try {
            final JSONObject responseJson = new JSONObject(response);
            final JSONArray resources = responseJson.getJSONArray(RESOURCES);

            // Zero matches throws NotFoundException locally so the catch below turns it into 401;
            // one match proceeds; more than one only logs a warning and still uses the first.
            switch (resources.length()) {
                case 0:
                    throw new NotFoundException("User not found");
                case 1:
                    break;
                default:
                    LOGGER.warn("More than 1 user with email [{}] returned by User Directory, default to first one", email);
            }

            final JSONObject principal = resources.getJSONObject(0);
            final String principalUri = principal.getString(LOCATION);
            return principal.put("uri", principalUri);

        } catch (final NotFoundException e) {
            LOGGER.warn("Could not find user [{}] in User Directory", email, e);
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No Security Principal found or credentials do not match");
        } catch (Exception e) {
            LOGGER.error("Invalid response from User Directory when searched for user [{}]", email, e);
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                    e,
                    500,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    "Error calling User Directory: " + e.toString()
            );
        }
    }

    /**
     * Sends one request with the current service token, verifies it, and returns the raw body;
     * every caller relies on this method to turn transport and status failures into
     * TokenException.
     */
    private String invokeUserDirectoryService(final String customerId,
                                              final String domainId,
                                              final String sessionId,
                                              final RequestMethod requestMethod,
                                              final String uri,
                                              final JSONObject body)
            throws TokenException {
        try {
            final String serviceToken = identityServiceToken.getServiceTokenId();

            // A null body is sent as no body; unlike a JSON body, nothing is serialized.
            final InvokeRequest request = InvokeRequestBuilder.buildInvokeRequest(
                    serviceToken,
                    requestMethod.name(),
                    customerId,
                    domainId,
                    sessionId,
                    uri,
                    body != null ? body.toString() : null);

            final InvokeResponse invokeResponse = udServiceClient.invoke(request);

            final String response = invokeResponse.getBodyAsString();
            // The body string is read first so verification and the return value use the same
            // text.
            InvokeResponseUtils.verifyResponse(invokeResponse, response, false);
            return response;
        } catch (final NotFoundException e) {
            LOGGER.warn("User not found in user directory: verb: [{}], uri: [{}]", requestMethod.name(), uri, e);
            // A directory not-found means the principal does not exist, so it is reported as 401
            // rather than a server error.
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No Security Principal found or credentials do not match"
            );
        } catch (BadRequestException | InvokeInvalidRequestException e) {
            LOGGER.warn("Failed to invoke User Directory: verb: [{}], uri: [{}]", requestMethod.name(), uri, e);
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No Security Principal found or credentials do not match"
            );
        } catch (Exception e) {
            LOGGER.error("Error calling User Directory: verb: [{}], uri: [{}]", requestMethod.name(), uri, e);
            // Everything else, including failures obtaining the service token, becomes 500.
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                    e,
                    500,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    "Error calling UserDirectory service: " + e.toString()
            );
        }
    }



    /**
     * Check if the UserDirectory service is available.
     *
     * @return {@link JSONObject} with the service's health.
     */
    public JSONObject getStatus() throws TokenException {
        // Declared outside the try so the warning below can log whatever body was read before
        // verification failed.
        String responseBody = null;
        try {
            // Health probe sent without a service token and with empty customer, domain and
            // session ids.
            final InvokeRequest request = InvokeRequestBuilder.buildInvokeRequest(
                    null,
                    RequestMethod.GET.name(),
                    "", "", "",
                    "user-directory/v1/status",
                    null);

            final InvokeResponse response = udServiceClient.invoke(request);
            responseBody = response.getBodyAsString();
            // Rejected status responses are reported as 400 and other failures as 500, both with
            // the same message.
            InvokeResponseUtils.verifyResponse(response, responseBody, false);
        } catch (final NotFoundException | BadRequestException | InvokeInvalidRequestException e) {
            LOGGER.warn("Invalid status response from UserDirectory! [{}]", responseBody);
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "Invalid status response from UserDirectory Service");
        } catch (Exception e) {
            LOGGER.error("Error calling UserDirectory for status! ", e);

            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                    e,
                    500,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    "Invalid status response from UserDirectory Service");
        }

        // Parsing happens after the try, so a verified but non-JSON body throws an unchecked
        // JSONException instead of a TokenException.
        return new JSONObject(responseBody);
    }

}
