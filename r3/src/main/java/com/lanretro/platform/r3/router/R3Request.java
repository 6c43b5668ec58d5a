/*
 * Wraps an incoming IRequest, passing the standard request accessors through while adding
 * per-request identity: a generated request id, a session id, and the customer and domain the
 * request belongs to. determineCustomerIdAndDomainId resolves customer and domain from several
 * sources in a fixed order and may parse the Authorization header into a Token along the way.
 * validateToken then reuses that token, or falls back to API-key credentials, and checks its scope
 * against the resolved customer and domain. Session, customer, domain and jti values are written
 * to the SLF4J MDC so later log lines on the thread carry them.
 */
package com.lanretro.platform.r3.router;

import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.identity.tokens.APIKeys;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.r3.commons.core.utils.Identifiers;
import com.lanretro.platform.r3.exception.MessageProcessingError;
import com.lanretro.platform.r3.partition.R3Partition;
import com.lanretro.platform.r3.request.IRequest;
import com.lanretro.platform.r3.request.MutableRequest;
import com.lanretro.platform.r3.util.RESTError;
import com.lanretro.platform.r3.util.RequestUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

public class R3Request implements IRequest {

    private final static Logger logger = LoggerFactory.getLogger(R3Request.class);

    private final IRequest r;
    /**
     * Generated once per wrapper instance, independent of the session id.
     */
    private final String requestIdString = Identifiers.newUrlSafeBase64Id();
    private String customerId;
    private String domainId;
    private Token token;
    /**
     * Raw Authorization header value captured at construction; it may be null, a bearer token, a
     * bare token or Basic credentials.
     */
    private final String tokenId;
    private String sessionId;

    public String getCustomerId() {
        return customerId;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getSessionId(){
        return sessionId;
    }

    public Token getToken() {
        return token;
    }

    public R3Request(final IRequest r) {
        this.r = r;
        this.tokenId = this.getHeader("Authorization");
        this.sessionId = this.getHeader("x-epmp-session-id");
        // The session id comes from the x-epmp-session-id header, else from the thread's MDC, else
        // a newly generated id.
        if(this.sessionId == null) {
            this.sessionId = MDC.get("sessionId");
            if(this.sessionId == null) this.sessionId = Identifiers.newUrlSafeBase64Id();
        }
        // Writing it back to the MDC makes later log statements on this thread carry the session
        // id, including one that was just generated.
        MDC.put("sessionId", this.sessionId);
    }

    @Override
    public String getPathWithQuery() {
        return this.r.getPathWithQuery();
    }

    @Override
    public String getMethod() {
        return this.r.getMethod();
    }

    @Override
    public String getProtocol() {
        return this.r.getProtocol();
    }

    @Override
    public HttpHeaders getHeaders() {
        return this.r.getHeaders();
    }

    @Override
    public HttpEntity getBody() throws IOException {
        return this.r.getBody();
    }

    @Override
    public String getQueryParameter(final String key) {
        return this.r.getQueryParameter(key);
    }

    @Override
    public void discardBody() {
        this.r.discardBody();
    }

    public String getRequestIdString() {
        return this.requestIdString;
    }

    @Override
    public String getParameter(final String key) {
        return this.r.getParameter(key);
    }

    @Override
    public MediaType getMediaType() {
        return this.r.getMediaType();
    }

    @Override
    public LinkedMultiValueMap<String, String> getParameterMap() {
        return this.r.getParameterMap();
    }

    /**
     * Only records the jti in the MDC for logging; the token itself is stored separately.
     */
    public void setRequestJti(final String requestJti) {
        MDC.put("jti", requestJti);
    }

    private boolean checkCustomerIdAndDomainId(final String errorLocation)
            throws MessageProcessingError {
        // Empty strings are treated as absent, so a header sent with no value counts the same as a
        // missing one.
        if (this.customerId != null && this.customerId.isEmpty()) {
            this.customerId = null;
        }
        if (this.domainId != null && this.domainId.isEmpty()) {
            this.domainId = null;
        }

        final boolean customerIdPresent = this.customerId != null;
        final boolean domainIdPresent = this.domainId != null;

        // Exactly one id being present is a client error: customer "c1" with domain "" normalizes
        // to c1 and null and raises 400, naming where the values were read.
        if (customerIdPresent != domainIdPresent) {
            throw new MessageProcessingError(
                    new RESTError.Builder()
                            .setStatus(HttpStatus.BAD_REQUEST)
                            .setMessage(
                                    String.format(
                                            "Only one of [%s] or [%s] was set %s; expected both to be set.",
                                            "x-epmp-customer-id",
                                            "x-epmp-domain-id",
                                            errorLocation))
                            .build());
        }

        // Returns true only when both ids are present, and only then tags the MDC with them.
        if (customerIdPresent) {
            MDC.put("customerId", this.customerId);
            MDC.put("domainId", this.domainId);
        }
        return customerIdPresent;
    }

    /**
     * Sources are tried in order: values already set, headers, query parameters, the Authorization
     * token, the OAuth2 authorization_code or refresh_token parameters, and finally a client_id
     * from Basic credentials or request parameters. The first source supplying both ids wins, a
     * source supplying only one throws 400 at once, and false means no source supplied either.
     * Each later step starts with both ids null, because a check that returns false leaves them
     * that way.
     */
    public boolean determineCustomerIdAndDomainId() throws MessageProcessingError {
        // Already set by earlier step.
        if (checkCustomerIdAndDomainId("")) {
            return true;
        }

        // In headers
        this.customerId = this.getHeader("x-epmp-customer-id");
        this.domainId = this.getHeader("x-epmp-domain-id");

        if (checkCustomerIdAndDomainId("in headers")) {
            return true;
        }

        // In QueryParameters
        this.customerId = this.getQueryParameter("customer_id");
        this.domainId = this.getQueryParameter("domain_id");

        if (checkCustomerIdAndDomainId("in query params")) {
            return true;
        }

        if (this.tokenId != null) {
            try {
                // Read the customer and domain from a bearer token; Basic Auth is handled further below.
                String[] headerParts = this.tokenId.trim().split("\\s+");
                if (headerParts.length == 1) {
                    // The parsed token is kept so validateToken can reuse it instead of parsing
                    // again.
                    this.token = new Token(this.tokenId);
                    this.customerId = token.getCustomerId();
                    this.domainId = token.getDomainId();

                    setRequestJti(this.token.getJti());
                    logger.warn("Malformed Authorization header in {} with [{}]", this.description(), OAuth2Tools.formatOAuth2AccessTokenForLogging(this.tokenId));
                } else if (headerParts[0].equals("Bearer")) {
                    this.token = new Token(this.tokenId);
                    this.customerId = token.getCustomerId();
                    this.domainId = token.getDomainId();

                    setRequestJti(this.token.getJti());
                } else if (!headerParts[0].equalsIgnoreCase("Basic")) {
                    // Either not a basic auth or a Bearer at this point, so possibly another auth type. DON'T parse.
                    logger.warn("Malformed Authorization header in {} with [{}]", this.description(), RequestUtil.truncateString(headerParts[0], 50));
                }

            } catch (Exception e){
                logger.warn("unexpected error parsing the token", e);
            }

            if (checkCustomerIdAndDomainId("in auth token")) {
                return true;
            }
        }

        // In oauth2 parameters (authorization_code and refresh_token are separate validating request parameters)
        for (String oauth2Parameter : Arrays.asList("authorization_code", "refresh_token")) {
            Map<String, String> clientMap = OAuth2Tools.decodeOAuth2Identifier(this.getQueryParameter(oauth2Parameter));
            if (clientMap != null) {
                this.customerId = clientMap.get("customer_id");
                this.domainId = clientMap.get("domain_id");

                break;
            }
        }
        if (checkCustomerIdAndDomainId("oauth2 authorization_code parameter")) {
            return true;
        }

        // Check client_id in basic auth or parameter.

        // Try and pull the client_id out of the Authorization header -- wrapped in a try in case there is no Authorization header or not Base64, or gobbly-gook.
        String oauth2Client;
        // If decoding the header as Basic credentials throws, client_id is read from the form
        // parameters for urlencoded requests and from the query string otherwise.
        try {
            String[] credentials = OAuth2Tools.decodeBasicAuthorizationHeader(this.tokenId);
            oauth2Client = credentials[0];
        } catch (Exception e) {
            if (RequestUtil.isUrlencoded(this.r.getMediaType())) {
                oauth2Client = this.r.getParameter("client_id");
            } else {
                oauth2Client = this.getQueryParameter("client_id");
            }
        }

        Map<String, String> clientMap = OAuth2Tools.decodeOAuth2Identifier(oauth2Client);
        // A client_id that does not decode to a map leaves both ids null, so the method returns
        // false.
        if (clientMap != null) {
            this.customerId = clientMap.get("customer_id");
            this.domainId = clientMap.get("domain_id");
        }

        return checkCustomerIdAndDomainId("oauth2 client_id parameter");
    }

    /**
     * Reuses any token parsed by determineCustomerIdAndDomainId and checks scope against the ids
     * it resolved. It returns the validated token, and for API-key credentials that is a new token
     * replacing the one from the header.
     */
    public Token validateToken(final R3Partition partition, final MutableRequest outgoingRequest) throws MessageProcessingError {
        // Service requires authorization, but no token was passed by the requester. Error out.
        if (this.tokenId == null) {
            logger.info("Token required, but no Authorization header included for {}", this.description());
            throw new MessageProcessingError(
                    new RESTError.Builder()
                            .setStatus(HttpStatus.UNAUTHORIZED)
                            .setCode(AuthStatusCode.CODE_NO_TOKEN.value())
                            .setMessage(String.format("%s requires a token, but none was supplied", this.description()))
                            .build());
        }

        try {
            // A token already parsed while resolving the customer is reused; otherwise the raw
            // header is parsed here.
            if (this.token == null) {
                logger.debug("Token is being validated");
                this.token = new Token(this.tokenId);
            }

            setRequestJti(token.getJti());

            // Resource requires token, standard bearer token being passed. Validate.
            this.token.validate().validateScope(this.customerId, this.domainId);

            // Send JTI to verbose logging, if enabled.
            if (logger.isDebugEnabled()) {
                logger.debug("Token: jti [{}] has been successfully validated",
                        this.token.getJti());
            }
        } catch (TokenException e) {
            //If the incoming request is basic authorization, and by this point it has failed validation,
            //validate it as an API Key
            try {
                // When the header fails as a token, it is retried as Basic credentials: the user
                // part must decode as an OAuth2 client identifier, and APIKeys exchanges the pair
                // for a token bound to this session and the partition's broker vhost.
                String[] credentials = OAuth2Tools.decodeBasicAuthorizationHeader(this.tokenId);
                Map<String, String> clientMap = OAuth2Tools.decodeOAuth2Identifier(credentials[0]);
                if (clientMap == null) {
                    throw new TokenException("Basic authentication attempt specified an improperly formatted client_id");
                }

                this.token = APIKeys.fromAPIKey(
                        credentials[0],
                        credentials[1],
                        this.sessionId,
                        partition.getBrokerPartition().getvHost());

                // The API-key token is checked against the same customer and domain that a bearer
                // token would be.
                this.token.validateScope(this.customerId, this.domainId);

                if (logger.isDebugEnabled()) {
                    logger.debug("Token: Using jti [{}] for client_id: [{}]",
                            this.token.getJti(),
                            credentials[0]);
                }
                // We were able to validate the API Key, so we need to modify the outgoing authentication header to bear the new token.
                outgoingRequest.setHeader("authorization", "Bearer " + this.token.getTokenId());
            } catch (TokenException apiKeyException) {
                // The reported error depends on the header scheme: Basic headers report why the
                // API-key attempt failed, while any other header reports the original token
                // failure, since the API-key attempt was only a fallback.
                if (this.tokenId.startsWith("Basic")) {
                    throw new MessageProcessingError(
                            new RESTError.Builder()
                                    .setStatus(apiKeyException.getStatus())
                                    .setCode(apiKeyException.getCode())
                                    .setMessage(apiKeyException.getMessage())
                                    .setDeveloperMessage(apiKeyException.getDeveloperMessage())
                                    .build());
                }
                // It was not apikey authorization, so throw the original exception
                throw new MessageProcessingError(
                        new RESTError.Builder()
                                .setStatus(e.getStatus())
                                .setCode(e.getCode())
                                .setMessage(e.getMessage())
                                .setDeveloperMessage(e.getDeveloperMessage())
                                .build());
            }
        }

        return this.token;
    }

    @Override
    public String description() {
        return this.r.description();
    }

    public String getTokenId() {
        return tokenId;
    }

    @Override
    public MutableRequest copy() throws IOException {
        return this.r.copy();
    }
}
