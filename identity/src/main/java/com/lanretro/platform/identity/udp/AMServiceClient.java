/*
 * Resolves the privilege set of an already looked-up security principal by querying the Auth
 * Management Service for the principal's member roles. getPrivilegeSet either returns privileges
 * already carried on the principal, or builds the member URI, sends it through invokeAMSService
 * and hands the JSON body to parsePrivileges. parsePrivileges flattens every role's privileges
 * into one JSON object mapping each name to true. Failures surface as TokenException with an HTTP
 * status: 400 for bad input, 401 when AMS reports not-found or rejects the request, 403 for empty
 * or unparsable privileges, and 500 for other call errors.
 */
package com.lanretro.platform.identity.udp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.identity.IdentityServiceToken;
import com.lanretro.platform.identity.InvokeResponseUtils;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.invoke.InvokeInvalidRequestException;
import com.lanretro.platform.invoke.InvokeRequest;
import com.lanretro.platform.invoke.InvokeRequestBuilder;
import com.lanretro.platform.invoke.InvokeResponse;
import com.lanretro.platform.invoke.Invoker;
import com.lanretro.platform.servicelib.PrivilegeSet;
import com.lanretro.platform.servicelib.exception.BadRequestException;
import com.lanretro.platform.servicelib.exception.NotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This Class handles communication with the Auth Management Service
 */

@Component
public class AMServiceClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(AMServiceClient.class);
    private final IdentityServiceToken identityServiceToken;
    /**
     * Invoker that carries every AMS request built in invokeAMSService; the service token comes
     * from identityServiceToken per call.
     */
    private final Invoker amsClientInvoker;
    /**
     * Used only by parsePrivileges to map the AMS response body onto RoleInfoResponses.
     */
    private final ObjectMapper objectMapper;

    @Autowired
    public AMServiceClient(final IdentityServiceToken identityServiceToken,
                           final Invoker amsClientInvoker,
                           final ObjectMapper objectMapper) {
        this.identityServiceToken = Objects.requireNonNull(identityServiceToken, "identityServiceToken");
        this.amsClientInvoker = Objects.requireNonNull(amsClientInvoker, "amsClientInvoker");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
    }


    /**
     * Returns the principal's privileges as a PrivilegeSet built from a JSON string; the principal
     * is expected to carry a "uri" key, which becomes the AMS member id.
     */
    public PrivilegeSet getPrivilegeSet(final String customerId,
                            final String domainId,
                            final String sessionId,
                            final JSONObject principal,
                            final String oauth2Scope)
            throws TokenException {
        // Template whose placeholder is replaced by the URL-encoded principal uri;
        // expandedPrivileges=true is sent so each returned role carries its privilege list.
        String AMS_ROLE_FILTER_URI = "/authmgmt_epmp_i/v2/members/<member-id>/roles?expandedPrivileges=true";

        // A null principal is rejected with 400 before any remote call.
        if (principal == null) {
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No security principal provided"
            );
        } else {
            // Shortcut: when no OAuth2 scope is requested and the principal itself holds a
            // non-null "privileges" value, that value is used as-is and AMS is not called; with a
            // scope present, AMS is always consulted.
            if (Strings.isBlank(oauth2Scope) && !principal.isNull("privileges") && principal.has("privileges")) {
                return new PrivilegeSet(principal.optString("privileges"));
            }
        }

        try {
            // The member uri is fully URL-encoded so its slashes cannot split the path, e.g.
            // "/user-directory/v1/users/42" becomes "%2Fuser-directory%2Fv1%2Fusers%2F42". The
            // encoded text holds no '$' or '\', so replaceAll inserts it literally. A principal
            // without "uri" makes getString throw, which ends in the generic 400 below.
            AMS_ROLE_FILTER_URI = AMS_ROLE_FILTER_URI.replaceAll("<member-id>",
                    URLEncoder.encode(principal.getString("uri"), "UTF-8") );

            LOGGER.debug(" ## Auth Management:: Get Role  with member id {}, uri is {} ", principal.optString("uri"),  AMS_ROLE_FILTER_URI);

            // GET with no body; errors come back already translated into TokenException.
            final String response = invokeAMSService(
                    customerId,
                    domainId,
                    sessionId,
                    RequestMethod.GET,
                    AMS_ROLE_FILTER_URI,
                    null);

            LOGGER.debug("AMS Result response: {}", response);
            // parsePrivileges throws 403 when no privilege is found, so a returned set is never
            // empty.
            return new PrivilegeSet(parsePrivileges(response));

        } catch (final UnsupportedEncodingException e) {
            LOGGER.warn("UnsupportedEncodingException ", e);
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "UnsupportedEncodingException " + e.getMessage());
        }
        catch (final TokenException e) {
            // TokenExceptions from invokeAMSService or parsePrivileges pass through unchanged so
            // their 401/403/500 statuses are not flattened into the 400 below.
            throw e;
        }
        catch (Exception e) {
            LOGGER.warn("Unexpected Exception ", e);
            // Any other failure, such as a missing "uri" key, is reported as an invalid request
            // (400).
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "Unexpected Error: " + e.getMessage());
        }
    }

    /**
     * Merges the privileges of all returned roles into one JSON object string. Names are trimmed
     * and duplicates collapse, e.g. roles [" read ","write"] and ["read", null] yield
     * {"read":true,"write":true}. Null entries are skipped.
     */
    private String parsePrivileges(final String response) throws TokenException {
        final JSONObject privilegeJson = new JSONObject();
        try {
            final RoleInfoResponses ri = objectMapper.readValue(response, RoleInfoResponses.class);

            // A null body or a null resources array leaves privilegeJson empty, which is then
            // rejected as zero privileges.
            if ( ri != null && ri.getResources() != null) {
                RoleInfoResponse[] mri = ri.getResources();
                for (RoleInfoResponse m: mri) {
                    String[] privileges = m.getPrivilegeSet();
                    for(String p: privileges) {
                        if (p != null)
                            privilegeJson.put(p.trim(), true);
                    }
                }
            }
        } catch ( Exception e) {

            // Any deserialization or traversal error, including a role whose privilege array is
            // null, becomes 403 access denied.
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
                    e,
                    403,
                    AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
                    String.format("Exception while parsing AMS privilege response: %s", e.getMessage()));

        }

        // Checked outside the try so an empty result gives its own "Zero Privileges" message
        // rather than a parse error.
        if (privilegeJson.isEmpty())
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
                    403,
                    AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
                    "Zero Privileges found in AMS");

        return privilegeJson.toString();
    }

    /**
     * Sends one request to AMS with the current service token and returns the raw body once
     * InvokeResponseUtils has accepted the response.
     */
    private String invokeAMSService(final String customerId,
                                      final String domainId,
                                      final String sessionId,
                                      final RequestMethod requestMethod,
                                      final String uri,
                                      final JSONObject body)
            throws TokenException {
        try {

            final String serviceToken = identityServiceToken.getServiceTokenId();

            final InvokeRequest request;
            // An empty JSON object is treated like no body, so only non-empty bodies are
            // serialized into the request.
            if (body != null && !body.isEmpty()) {
                request = InvokeRequestBuilder.buildInvokeRequest(
                        serviceToken,
                        requestMethod.name(),
                        customerId,
                        domainId,
                        sessionId,
                        uri,
                        body.toString()
                );
            } else {
                request = InvokeRequestBuilder.buildInvokeRequest(
                        serviceToken,
                        requestMethod.name(),
                        customerId,
                        domainId,
                        sessionId,
                        uri,
                        null
                );
            }

            // Headers are set after building, on the request object that is then invoked.
            request.setHeader("Content-Type", "application/json");
            request.setHeader("Accept", "application/json");

            final InvokeResponse response = amsClientInvoker.invoke(request);
            final String responseBody = response.getBodyAsString();

            // The body is read before verification so the same string is both checked and
            // returned.
            InvokeResponseUtils.verifyResponse(response, responseBody, false);
            return responseBody;
        }catch (NotFoundException e) {
            LOGGER.warn("NotFoundException : ServiceInvoker call AMSService for [{}] [{}] [{}]",
                    requestMethod.name(), uri, e.getMessage());
            // AMS not-found is reported as 401 because the principal could not be matched, not as
            // a server error.
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No Security Principal found or credentials do not match"
            );
        }catch (BadRequestException | InvokeInvalidRequestException e) {
            LOGGER.warn("BadRequestException : ServiceInvoker call AMSService for [{}] [{}]",
                    requestMethod.name(), uri, e);
            // Requests AMS rejects as bad, or that the invoke layer finds invalid, are also mapped
            // to 401 with the same message.
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    e,
                    401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No Security Principal found or credentials do not match");
        }catch (Exception e) {
            LOGGER.error("Error calling AMSService for [{}] [{}] [{}]", requestMethod.name(), uri, e);
            // Everything else, including failures obtaining the service token, becomes a 500
            // server error.
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                    e,
                    500,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    String.format("Error calling AMSService service: %s", e.toString())
            );
        }
    }


}
