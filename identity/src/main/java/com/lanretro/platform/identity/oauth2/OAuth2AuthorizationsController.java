/*
 * Handles HTTP requests under /oauth2/authorizations to record, read, list and delete the scopes a
 * user has granted to an OAuth2 client. Each handler first requires an Authorization header and
 * validates it through OAuth2Commons. It then passes the token's customer id, domain id and user
 * URI to a protected helper, so callers act only on their own records. The helpers reach storage
 * through the authorizations repository from IDBService and rethrow repository ServiceExceptions
 * as TokenExceptions that keep the original HTTP status and code. Records are keyed by an id built
 * from customer, domain, user URI and client id, so repeated grants to one client update the same
 * record. Before a record is returned, jsonify rewrites it so that "id" and "uri" describe the
 * client.
 */
package com.lanretro.platform.identity.oauth2;

import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.entity.Authorization;
import com.lanretro.platform.identity.domain.repository.IAuthorizationsRepository;
import com.lanretro.platform.identity.domain.service.IDBService;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.identity.util.DateTools;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.bind.annotation.ResponseStatus;

import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_AUTHORIZATION_NOT_FOUND;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_NO_TOKEN;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN;
import static com.lanretro.platform.identity.oauth2.OAuth2Tools.splitWords;
import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

@Controller
@RequestMapping("/oauth2/authorizations")
public class OAuth2AuthorizationsController extends IDBaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2AuthorizationsController.class);
    /**
     * Used only by the PUT handler to look up the target client before consent is stored.
     */
    private final OAuth2ClientsController oAuth2ClientsController;
    private final OAuth2Commons oAuth2Commons;
    private final IDBService dbService;
    
    @Autowired
    public OAuth2AuthorizationsController(
            final IdentityConfig identityConfig,
            final OAuth2ClientsController oAuth2ClientsController,
            final OAuth2Commons oAuth2Commons,
            final IDBService dbService
    ) {
        super(identityConfig);
        this.oAuth2ClientsController = requireNonNull(oAuth2ClientsController, "oAuth2ClientsController");
        this.oAuth2Commons = requireNonNull(oAuth2Commons, "oAuth2Commons");
        this.dbService = requireNonNull(dbService, "dbService");
    }


    /**
     * The {id:.+} pattern keeps dots in the client id, so Spring does not cut off the part after a
     * dot as a file suffix.
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/{id:.+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @AccessLogging(accessTokens = "tokenId")
    public ResponseEntity<String> putOAuth2AuthorizationsController(
            @RequestHeader(value="Authorization", required=false) final String tokenId,
            @RequestParam(value="x-epmp-session-id", required=false) final String sessionId,
            @RequestParam(value="scope", required=false) final String scope,
            @RequestParam(value="include_granted_scopes", required=false, defaultValue="false") final boolean includeGrantedScopes,
            @PathVariable("id") final String clientId,
            @RequestHeader HttpHeaders httpHeaders
    ) throws TokenException {
        // The token check comes before the scope check, so a request missing both gets 401 rather
        // than 400.
        if (tokenId == null) {
            throw new TokenException(CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401,
                    CODE_NO_TOKEN.value(),
                    "No token supplied in Authorization header for PUT authorization");
        } else if (scope == null) {
            throw new TokenException(CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    400,
                    CODE_OAUTH2_INVALID_REQUEST.value(),
                    "A scope must be provided for PUT authorization");
        }
        // The customer, domain and user URI all come from the validated token, never from request
        // parameters, so a caller can only write consent for its own identity.
        final Token token = oAuth2Commons.validateTokenIsAuthenticationToken(tokenId);
        // The return value is ignored; this call matters only for what it may throw, which stops
        // the request before anything is written.
        oAuth2ClientsController.getOAuth2Client(sessionId, clientId, null, true);
        return new ResponseEntity<>(jsonify(putOAuth2Authorizations(token.getCustomerId(),
                token.getDomainId(), token.getURI(),
                sessionId, scope, clientId, includeGrantedScopes)), HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{id:.+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @AccessLogging(accessTokens = "tokenId")
    public ResponseEntity<String> getOAuth2AuthorizationsController(
            @RequestHeader(value="Authorization", required=false) final String tokenId,
            @RequestParam(value="x-epmp-session-id", required=false) final String sessionId,
            @PathVariable("id") final String clientId,
            @RequestHeader HttpHeaders httpHeaders
        ) throws TokenException {
        if (tokenId == null) {
            throw new TokenException(CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401,
                    CODE_NO_TOKEN.value(),
                    "No token supplied in Authorization header for GET authorization");
         }
        final Token token = oAuth2Commons.validateTokenIsAuthenticationToken(tokenId);
        // If no record exists for this user and client, getOAuth2Authorization throws a 404
        // TokenException instead of returning null.
        return new ResponseEntity<>(jsonify(getOAuth2Authorization(token.getCustomerId(), token.getDomainId(),
                token.getURI(), clientId)), HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @AccessLogging(accessTokens = "tokenId")
    public ResponseEntity<String> getAllOAuth2AuthorizationsController(
            @RequestHeader(value="Authorization", required=false) final String tokenId,
            @RequestParam(value="x-epmp-session-id", required=false) final String sessionId,
            @RequestHeader HttpHeaders httpHeaders
        ) throws TokenException {
        if (tokenId == null) {
            throw new TokenException(CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401,
                    CODE_NO_TOKEN.value(),
                    "No token supplied in Authorization header for GET authorizations");
        }
        final Token token = oAuth2Commons.validateTokenIsAuthenticationToken(tokenId);
        // A repository failure comes back as an empty list, so this endpoint answers 200 with []
        // instead of an error.
        List<Authorization> authorizations = getOAuth2AuthorizationsForUri(token.getCustomerId(), token.getDomainId(),
                token.getURI());

        // flatten each json object into a json array
        final JSONArray response = new JSONArray();
        for (Authorization authorization : authorizations) {
            // jsonify returns a string, so it is parsed back into a JSONObject; otherwise the
            // array would hold quoted strings instead of nested objects.
            response.put(new JSONObject(jsonify(authorization)));
        }

        return new ResponseEntity<>(response.toString(), HttpStatus.OK);
    }

    /**
     * Answers 204 with no body on success; a missing record still produces 404 through the lookup
     * in deleteOAuth2Authorizations.
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/{id:.+}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AccessLogging(accessTokens = "tokenId")
    public void deleteOAuth2AuthorizationsController(
            @RequestHeader(value="Authorization", required=false) final String tokenId,
            @RequestParam(value="x-epmp-session-id", required=false) final String sessionId,
            @PathVariable("id") final String clientId,
            @RequestHeader HttpHeaders httpHeaders
    ) throws TokenException {
        if (tokenId == null) {
            throw new TokenException(CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401,
                    CODE_NO_TOKEN.value(),
                    "No token supplied in Authorization header for DELETE authorization");
        }
        final Token token = oAuth2Commons.validateTokenIsAuthenticationToken(tokenId);
        deleteOAuth2Authorizations(token.getCustomerId(), token.getDomainId(),
                token.getURI(), clientId);
    }


    /**
     * Removes all authorizations of the user (or of the whole domain when uri is null) during deprovisioning.
     */
    public void deleteOAuth2Authorizations(final String customerId,
                                           final String domainId,
                                           final String uri) throws TokenException {
        // Declared outside the try so the catch block can report the last id it tried to remove;
        // it is null when the failure happened during a find.
        String id = null;
        try {
            IAuthorizationsRepository authorizationsRepository = dbService.getAuthorizationsRepository();
            // The query runs again after every pass, and the loop exits only when a query returns
            // no records. Records that one query did not return are therefore removed on a later
            // pass.
            while (true) {
                id = null;
                // A null uri widens the query from one user's records to every record in the
                // customer and domain.
                List<Authorization> authorizations = uri != null ? authorizationsRepository.find(customerId, domainId, "uri", uri)
                                                                 : authorizationsRepository.findAll(customerId, domainId);

                if (authorizations.size() == 0) {
                    // nothing left to do
                    break;
                }

                for (final Authorization authorization : authorizations) {
                    id = authorization.getId();
                    authorizationsRepository.remove(id);
                }
            }

        } catch (ServiceException e) {
            // Logged at info level before being rethrown, so the id that failed appears in the
            // logs as well as in the exception message.
            LOGGER.info("Exception while deleting authorization [{}] from database during deprovisioning ", id, e);
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(),
                    String.format("Failed to remove authorization [%s] from database during deprovisioning ", id));
        }
    }

    /**
     * This is what a PUT OAuth2 authorizations would do.  It stores in DB.
     */
    protected Authorization putOAuth2Authorizations(final String customerId,
                                 final String domainId, 
                                 final String uri,
                                 final String sessionId,
                                 final String scope,
                                 final String clientId,
                                 final boolean includeGrantedScopes) 
            throws TokenException
    {
        IAuthorizationsRepository authorizationsRepository = dbService.getAuthorizationsRepository();
        
        Authorization authorizationRecord;
        // The id is derived from the four inputs, so the same user and client always map to the
        // same record; this lets PUT find and merge earlier grants.
        final String id = authorizationsRepository.formatMultitenantIdForSpByClientId(customerId, domainId, uri, clientId);
        try {
            authorizationRecord = authorizationsRepository.findById(id);
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(), 
                    String.format("Failed to get authorization record [%s] from database", id));
        }
        // Nothing was stored before, so a fresh record is built with the same derived id, and the
        // upsert below inserts it.
        if (authorizationRecord == null) {
            authorizationRecord = new Authorization(id,
                                                    customerId, domainId, uri, clientId);
        }
                
        // Earlier scopes are kept; each scope name maps to the time it was most recently granted.
        JSONObject scopes = authorizationRecord.getScopes();
        if (scopes == null) {
            scopes = new JSONObject("{}");
        }
        
        final String jsonDateNow = DateTools.dateToJSONValue(new Date());

        // For example, if the stored scopes are {"read": t1} and scope "write" arrives at time t2,
        // the result is {"read": t1, "write": t2}. Empty words from splitting are skipped, so they
        // never become keys.
        for (String s : splitWords(scope)) {
            if (!s.isEmpty()) {
                scopes.put(s, jsonDateNow);
            }
        }
        authorizationRecord.setScopes(scopes);
        
        // With include_granted_scopes, the last granted scope lists every scope ever granted,
        // joined by spaces, in the JSONObject's key order. In the example above that is "read" and
        // "write". Without it, the raw request string "write" is stored.
        if (includeGrantedScopes) {
            authorizationRecord.setLastGrantedScope(String.join(" ", scopes.keySet()));
        } else {
            authorizationRecord.setLastGrantedScope(scope);
        }

        // A refresh token is created only the first time; later PUTs keep the existing one.
        if (authorizationRecord.getRefreshToken() == null) {
            authorizationRecord.setRefreshToken(oAuth2Commons.encodeRefreshToken(customerId, domainId, uri));
        }

        try {
            // Upsert covers both the new-record and existing-record paths with one write.
            authorizationsRepository.upsert(authorizationRecord);
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(), 
                    String.format("Failed to insert authorization record [%s] into database", authorizationRecord.getId()));
        }
        
        return authorizationRecord;
    }


    /**
     * Unlike the list lookup, a missing record here is an error and is never returned as null.
     */
    protected Authorization getOAuth2Authorization(final String customerId,
                                           final String domainId,
                                           final String uri,
                                           final String clientId) 
            throws TokenException
    {
        IAuthorizationsRepository authorizationsRepository = dbService.getAuthorizationsRepository();
        String id = authorizationsRepository.formatMultitenantIdForSpByClientId(customerId, domainId, uri, clientId);
        try {
            Authorization authorizationRecord = authorizationsRepository.findById(id);
            if (authorizationRecord == null) {
                // This TokenException is not caught by the ServiceException handler below, so the
                // 404 reaches the caller unchanged.
                throw new TokenException(
                        CODE_AUTHORIZATION_NOT_FOUND.getReason(),
                        404,
                        CODE_AUTHORIZATION_NOT_FOUND.value(),
                        format("No authorization consent found for User [%s] client_id [%s]", uri, clientId));                        
            }
            return authorizationRecord;
            
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(), 
                    String.format("Failed to get authorization record [%s] from database", id));
        }
    }

    /**
     * Returns every record whose "uri" field equals the given user URI within the customer and
     * domain.
     */
    protected List<Authorization> getOAuth2AuthorizationsForUri(final String customerId,
                                                                final String domainId,
                                                                final String uri)
            throws TokenException
    {
        try {
            IAuthorizationsRepository authorizationsRepository = dbService.getAuthorizationsRepository();
            return authorizationsRepository.find(customerId, domainId, "uri", uri);
        } catch (ServiceException e) {
            // a failed lookup is reported as no authorizations
            return new ArrayList<>();
        }
    }


    /**
     * Looks the record up first, so deleting an absent authorization fails with 404 before any
     * remove is attempted.
     */
    protected void deleteOAuth2Authorizations(final String customerId,
                                           final String domainId,
                                           final String uri,
                                           final String clientId) 
            throws TokenException
    {
        Authorization authorizationRecord = getOAuth2Authorization(customerId, domainId, uri, clientId);
        
        try {                
            IAuthorizationsRepository authorizationsRepository = dbService.getAuthorizationsRepository();
            // Removes by the stored record's id, which for this lookup is the same id derived from
            // the four inputs.
            authorizationsRepository.remove(authorizationRecord.getId());
            
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(), 
                    String.format("Failed to delete authorization record [%s] from database", authorizationRecord.getId()));
        }
    }
    
    /**
     * For example, a record with uri "u1" and client id "app.one" becomes JSON with owner_uri
     * "u1", uri "/oauth2/authorizations/app.one" and id "app.one", and its "type" field is
     * dropped. The uri value points back to this controller's GET and DELETE path for that client.
     */
    private String jsonify(Authorization authorizationRecord) {
        JSONObject o = new JSONObject(authorizationRecord.toJSON());
        o.remove("type");
        o.put("owner_uri", authorizationRecord.getUri());
        o.put("uri", "/oauth2/authorizations/" + authorizationRecord.getClientId());
        o.put("id", authorizationRecord.getClientId());

        return o.toString();
    }
}
