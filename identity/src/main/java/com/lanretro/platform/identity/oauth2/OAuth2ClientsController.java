package com.lanretro.platform.identity.oauth2;

import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_NO_TOKEN;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_INVALID_CLIENT;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_REGISTER_INVALID_REDIRECT_URI;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_REGISTER_UNAPPROVED_SOFTWARE_STATEMENT;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_SERVER_ERROR;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.google.common.net.InetAddresses;
import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.entity.Client;
import com.lanretro.platform.identity.domain.repository.IClientsRepository;
import com.lanretro.platform.identity.domain.service.IDBService;
import com.lanretro.platform.identity.idp.IdProviders;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.identity.util.DateTools;
import com.lanretro.platform.identity.util.Privileges;
import com.lanretro.platform.invoke.InvokeInvalidRequestException;
import com.lanretro.platform.invoke.InvokeRequest;
import com.lanretro.platform.invoke.InvokeRequestBuilder;
import com.lanretro.platform.invoke.InvokeResponse;
import com.lanretro.platform.invoke.Invoker;
import com.lanretro.platform.servicelib.PrivilegeSet;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The OAuth 2 'clients' endpoint controller which supports dynamic client registration
 */
@Controller
@RequestMapping("/oauth2/clients")
public class OAuth2ClientsController extends IDBaseController {

    private static final Logger logger = LoggerFactory.getLogger(OAuth2ClientsController.class);

    /**
     * One shared generator supplies both the random part of client ids and the client secrets.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private JsonSchema clientSchema;

    private final ObjectMapper objectMapper;

    private final OAuth2Commons oAuth2Commons;

    private final IDBService dbService;

    private final IdProviders idProviders;

    private final ResourceLoader resourceLoader;

    private final Invoker r3Invoker;
    /**
     * Initialize the OAuth2 Clients controller
     *
     * @param identityConfig the configuration object
     * @param oAuth2Commons the OAuth2 commons code
     * @param dbService the database service
     * @param idProviders the ID providers used to get privileges
     * @param resourceLoader the resource loader used to retrieve the schema definition
     * @param r3Invoker the invoker used to look up through R3 a client_id that is not found locally
     * @param objectMapper the JSON object mapper
     *
     * @throws NullPointerException if any parameter other than identityConfig is <code>null</code>
     */
    @Autowired
    public OAuth2ClientsController(final IdentityConfig identityConfig,
                                   final OAuth2Commons oAuth2Commons,
                                   final IDBService dbService,
                                   final IdProviders idProviders,
                                   final ResourceLoader resourceLoader,
                                   final Invoker r3Invoker,
                                   final ObjectMapper objectMapper) {

        // identityConfig is passed to the superclass without a null check here. All other
        // dependencies are required non-null.
        super(identityConfig);
        this.oAuth2Commons = Objects.requireNonNull(oAuth2Commons, "oAuth2Commons");
        this.dbService = Objects.requireNonNull(dbService, "dbService");
        this.idProviders = Objects.requireNonNull(idProviders, "idProviders");
        this.resourceLoader = Objects.requireNonNull(resourceLoader, "resourceLoader");
        this.r3Invoker = Objects.requireNonNull(r3Invoker, "r3Invoker");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
    }

    /**
     * Upon initialization load the schema resource
     *
     * @throws IOException for exceptions loading the input stream
     * @throws ProcessingException for JSON exceptions
     */
    @PostConstruct
    public void initialize() throws IOException, ProcessingException {
        // The schema is read once at startup. If the file is missing or invalid, initialization
        // fails and validateSchema is never reached with a null schema.
        try (final InputStream inputStream = resourceLoader.getResource("classpath:oauth2client-schema.json").getInputStream()) {
            final JsonNode clientSchemaJson = objectMapper.readTree(inputStream);
            JsonSchemaFactory clientSchemaFactory = JsonSchemaFactory.byDefault();
            clientSchema = clientSchemaFactory.getJsonSchema(clientSchemaJson);
        }
    }

    /**
     * POST to create a new client
     *
     * @param authHeader the authorization header containing the Bearer Access token for creating a new client
     * @param sessionId the session identifier for creating a new client
     * @param body the incoming JSON to describe the new client
     * @param httpHeaders the HTTP headers which might have context information (org_id/org_name)
     *
     * @return the client string from the database
     *
     * @throws TokenException if the access token is wrong or there other issues
     */
    @RequestMapping(method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @AccessLogging(accessTokens = "authHeader")
    public String createOAuth2ClientController(
        @RequestHeader(value = "Authorization", required = false) final String authHeader,
        @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
        @RequestBody final String body,
        @RequestHeader HttpHeaders httpHeaders) throws TokenException {

        final Token token = oAuth2Commons.validateTokenIsAuthenticationToken(authHeader);
        if (!token.hasPrivilege(Privileges.CREATE_SYSTEM_TOKEN.value())) {
            final List<Client> registeredClients = getAllOAuth2Clients(token.getCustomerId(), token.getDomainId(), token.getURI());
            // The limit applies per owner URI within the token's customer and domain, so an owner
            // can hold at most 64 clients. Holders of CREATE_SYSTEM_TOKEN skip the count.
            if (registeredClients.size() >= 64) {
                throw new TokenException(
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                    HttpStatus.BAD_REQUEST.value(),
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                    String.format("User has too many registered Clients (max is [%d])", 64));
            }
        }
        final JSONObject principal = new JSONObject().put("uri", token.getURI());
        final PrivilegeSet privilegeSet = idProviders.getSecurityPrincipalPrivileges(
            token.getCustomerId(),
            token.getDomainId(),
            sessionId,
            principal,
            token.getScope(),
            httpHeaders);
        // The principal's privileges are joined with single spaces. populateClientRecord splits
        // them again to check the login scope and client_credentials_privs.
        return jsonify(createOAuth2Client(token.getCustomerId(), token.getDomainId(), token.getURI(), String.join(" ", privilegeSet.getPrivileges()), body));
    }

    /**
     * PUT for updating an existing client
     *
     * @param sessionId the session identifier for updating an existing client
     * @param authHeader the authorization header which might contain a Bearer Access Token for updating existing client
     * @param clientSecretParam the the query parameter containing the clientSecret used
     * @param clientId the ID representing the URI to the client
     * @param body the body containing the incoming JSOn
     * @param httpHeaders the HTTP headers which might have context information (org_id/org_name)
     *
     * @return the string containing the client record from the database
     *
     * @throws TokenException if anything goes awry
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/{id:.+}", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @AccessLogging(accessTokens = "authHeader")
    public String updateOAuth2ClientController(
        @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
        @RequestHeader(value = "Authorization", required = false) final String authHeader,
        @RequestParam(value = "client_secret", required = false) final String clientSecretParam,
        @PathVariable("id") final String clientId,
        @RequestBody(required = false) final String body,
        @RequestHeader HttpHeaders httpHeaders) throws TokenException {

        // The token is null when only a client secret was supplied. validateOidcLoginAccess treats
        // that as not allowed for login clients.
        final Entry<Token, String> authMap = getTokenAndClientSecretFromHeadersAndParameters(authHeader, clientSecretParam);
        final Token token = authMap.getKey();
        final Client clientRecord = validateOauthClientIdAndAuthorization(authMap, sessionId, clientId, "put");
        validateOidcLoginAccess(token, clientRecord, "put");

        if (token == null) {
            // With only a client secret, the client may keep at most the privileges it already holds.
            final String storedPrivs = clientRecord.getClientCredentialsPrivs();
            return jsonify(putOAuth2Client(clientRecord, storedPrivs == null ? "" : storedPrivs, body));
        }
        final JSONObject principal = new JSONObject().put("uri", token.getURI());
        final PrivilegeSet privilegeSet = idProviders.getSecurityPrincipalPrivileges(
            token.getCustomerId(),
            token.getDomainId(),
            sessionId,
            principal,
            token.getScope(),
            httpHeaders);
        return jsonify(putOAuth2Client(clientRecord, String.join(" ", privilegeSet.getPrivileges()), body));
    }

    /**
     * GET records from the /oauth2/clients WITHOUT supplying an ID (which will otherwise fetch by a single client_id GET)
     *
     * @param ownerUri The URI which the clients which will be returned must be owned by; optional and needs 'manage_domain'
     *        to specify different owner_uri than the one claimed to be made by the access token
     * @param customerId The customer id; used with a blank owner_uri and the create system token privilege
     * @param domainId The domain id; used with a blank owner_uri and the create system token privilege
     * @param sessionId The session identifier used
     * @param authHeader The authorization header which might contain a Bearer Access Token
     *
     * @return The client list of Clients for the supplied owner URI.
     *
     * @throws TokenException If anything goes awry
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @AccessLogging(accessTokens = "authHeader")
    public String getAllOAuth2ClientsController(
        @RequestParam(value = "owner_uri", required = false) final String ownerUri,
        @RequestHeader(value = "x-epmp-customer-id", required = false) final String customerId,
        @RequestHeader(value = "x-epmp-domain-id", required = false) final String domainId,
        @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
        @RequestHeader(value = "Authorization", required = false) final String authHeader) throws TokenException {

        boolean returnAllClients = false;
        if (authHeader == null) {
            throw new TokenException(CODE_OAUTH2_INVALID_TOKEN.getReason(), HttpStatus.UNAUTHORIZED.value(), CODE_NO_TOKEN.value(), "No token supplied in Authorization header for GET clients");
        }
        final Token token = oAuth2Commons.validateTokenIsAuthenticationToken(authHeader);
        String uri = token.getURI();
        if (ownerUri != null) {
            if (logger.isInfoEnabled()) {
                logger.info("/oauth2/clients ower_uri={} customer_id={} domain_id={}", ownerUri, customerId != null ? customerId : "", domainId != null ? domainId : "");
            }
            if (!token.hasPrivilege(Privileges.MANAGE_DOMAIN.value())) {
                throw new TokenException(
                    CODE_OAUTH2_ACCESS_DENIED.getReason(),
                    HttpStatus.FORBIDDEN.value(),
                    CODE_OAUTH2_ACCESS_DENIED.value(),
                    "The supplied authorization token must have manage_domain privileges to specify alternate owner_uri");
            }
            // A present but blank owner_uri means "no owner filter": every client of the customer
            // and domain is returned. The customer and domain come from the token, or from the
            // x-epmp headers when both are given and the token holds CREATE_SYSTEM_TOKEN.
            if (Strings.isBlank(ownerUri)) {
                if (logger.isInfoEnabled()) {
                    logger.info("/oauth2/clients ower_uri is blank ={}", ownerUri);
                }
                uri = null;
                if (customerId != null && domainId != null) {
                    if (token.hasPrivilege(Privileges.CREATE_SYSTEM_TOKEN.value())) {
                        logger.info("/oauth2/clients set return_all_clients = true");
                        returnAllClients = true;
                    }
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("/oauth2/clients ower_uri={}", ownerUri);
                }
                uri = ownerUri;
            }
        }
        // A non-blank owner_uri still stays inside the token's own customer and domain. Only
        // returnAllClients switches to the header values.
        final List<Client> clients = getAllOAuth2Clients(returnAllClients ? customerId : token.getCustomerId(), returnAllClients ? domainId : token.getDomainId(), uri);
        JSONArray response = new JSONArray();
        for (Client c : clients) {
            response.put(new JSONObject(jsonify(c)));
        }
        return response.toString();
    }

    /**
     * GET for getting an existing client
     *
     * @param sessionId the session identifier for updating an existing client
     * @param authHeader the authorization header which might contain a Bearer Access Token for updating existing client
     * @param route if true, a client_id not found in the database is looked up through R3
     * @param clientSecretParam the the query parameter containing the clientSecret used
     * @param clientId the ID representing the URI to the client
     * @return the string containing the client record from the database
     *
     * @throws TokenException if anything goes awry
     */
    @RequestMapping(method = RequestMethod.GET, value = "/{id:.+}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @AccessLogging(accessTokens = "authHeader")
    public String getOAuth2ClientController(
        @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
        @RequestHeader(value = "Authorization", required = false) final String authHeader,
        @RequestParam(value = "route", required = false, defaultValue = "true") boolean route,
        @RequestParam(value = "client_secret", required = false) final String clientSecretParam,
        @PathVariable("id") final String clientId) throws TokenException {

        // If the client has customer_id and domain_id that match the ones in the token, and they
        // were able to decode the o2id then they are authorized to GET the clientId, go to the database.
        final Entry<Token, String> authMap = getTokenAndClientSecretFromHeadersAndParameters(authHeader, clientSecretParam);
        final Token token = authMap.getKey();
        final String clientSecret = authMap.getValue();
        final Map<String, String> clientMap = OAuth2Tools.decodeOAuth2Identifier(clientId);
        // A client_id that decodes to the token's own customer and domain would be stored locally,
        // so forwarding is turned off. A missing record then ends in a 401 and is not looked up
        // again through R3.
        if (token != null
            && clientMap != null
            && token.getCustomerId().equals(clientMap.get("customer_id"))
            && token.getDomainId().equals(clientMap.get("domain_id"))) {
            route = false;
        }
        final Client clientRecord = getOAuth2Client(sessionId, clientId, clientSecretParam, route);
        // Any caller may read the record, but the secret is returned only to the owner, a
        // manage_domain holder in the record's scope, or a caller who already presents the
        // matching secret.
        if (!isClientRecordOwnedByTokenOrClientSecret(clientRecord, token, clientSecret)) {
            // The client_secret should not be visible.
            clientRecord.setClientSecret(null);
        }

        return jsonify(clientRecord);
    }

    /**
     * DELETE for removing an existing client
     *
     * @param sessionId the session identifier for deleting an existing client
     * @param authHeader the authorization header which might contain a Bearer Access Token for deleting existing client
     * @param clientSecretParam the the query parameter containing the clientSecret used
     * @param clientId the ID representing the URI to the client
     * @return an empty string
     *
     * @throws TokenException if anything goes awry
     */
    @RequestMapping(method = RequestMethod.DELETE, value = "/{id:.+}", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    @AccessLogging(accessTokens = "authHeader")
    public String deleteOAuth2ClientController(
        @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
        @RequestHeader(value = "Authorization", required = false) final String authHeader,
        @RequestParam(value = "client_secret", required = false) final String clientSecretParam,
        @PathVariable("id") final String clientId) throws TokenException {

        final Entry<Token, String> authMap = getTokenAndClientSecretFromHeadersAndParameters(authHeader, clientSecretParam);
        // The record is loaded and checked before the delete. A client_id that is unknown here
        // gets a 401, and a caller who is not the owner gets a 403.
        validateOauthClientIdAndAuthorization(authMap, sessionId, clientId, "delete");
        deleteOAuth2Client(clientId);
        return "";
    }

    private Client validateOauthClientIdAndAuthorization(
        final Entry<Token, String> authMap,
        final String sessionId,
        final String clientId,
        final String action) throws TokenException {

        final Token token = authMap.getKey();
        final String clientSecret = authMap.getValue();
        final Client clientRecord = getOAuth2Client(sessionId, clientId, clientSecret, false);
        if (!isClientRecordOwnedByTokenOrClientSecret(clientRecord, token, clientSecret)) {
            throw new TokenException(
                CODE_OAUTH2_ACCESS_DENIED.getReason(),
                HttpStatus.FORBIDDEN.value(),
                CODE_OAUTH2_ACCESS_DENIED.value(),
                String.format("Not authorized to %s client_id [%s]", action, clientId)
            );
        }
        return clientRecord;
    }

    private void validateOidcLoginAccess(final Token token, final Client clientRecord, final String action) throws TokenException {

        final Set<String> scopes = OAuth2Tools.splitWordsToSet(clientRecord.getScope());
        // Clients with both openid and login scopes cannot be changed with a client_secret or by a
        // manage_domain holder. Only a Bearer token whose URI is the record's owner URI passes.
        if (scopes.contains("openid") && scopes.contains("login")) {
            if (token == null || !token.getURI().equals(clientRecord.getUri())) {
                throw new TokenException(
                    CODE_OAUTH2_ACCESS_DENIED.getReason(),
                    HttpStatus.FORBIDDEN.value(),
                    CODE_OAUTH2_ACCESS_DENIED.value(),
                    String.format("Not authorized to %s client_id [%s] using client_secret; use Access Token instead", action, clientRecord.getClientId())
                );
            }
        }
    }

    /**
     * PATCH an existing client
     *
     * @param sessionId the session identifier for updating an existing client
     * @param authHeader the authorization header which might contain a Bearer Access Token for updating existing client
     * @param clientSecretParam the the query parameter containing the clientSecret used
     * @param clientId the ID representing the URI to the client
     * @param body the incoming JSON to decode for patching
     * @return the client resource in JSON form
     * @throws TokenException if anything goes awry
     */
    @RequestMapping(method = RequestMethod.PATCH, value = "/{id:.+}", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    @AccessLogging(accessTokens = "authHeader")
    public String patchOAuth2ClientController(
        @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
        @RequestHeader(value = "Authorization", required = false) final String authHeader,
        @RequestParam(value = "client_secret", required = false) final String clientSecretParam,
        @PathVariable("id") final String clientId,
        @RequestBody(required = false) final String body) throws TokenException {

        final Entry<Token, String> authMap = getTokenAndClientSecretFromHeadersAndParameters(authHeader, clientSecretParam);
        final Client clientRecord = validateOauthClientIdAndAuthorization(authMap, sessionId, clientId, "patch");
        validateOidcLoginAccess(authMap.getKey(), clientRecord, "patch");
        return jsonify(patchOAuth2Client(clientRecord, body));
    }

    /**
     * Used for deprovisioning
     *
     * @param customerId the customer identifier
     * @param domainId the domain identifier
     * @param uri the optional user URI
     *
     * @throws TokenException if anything goes awry
     */
    public void deleteOAuth2Clients(final String customerId, final String domainId, final String uri) throws TokenException {

        String id = null;
        try {
            final IClientsRepository clientsRepository = dbService.getClientsRepository();
            // The query is repeated until it comes back empty, so clients still matching after one
            // pass are removed on the next. id is reset each pass so the error message names the
            // client that failed, or null if the lookup itself failed.
            while (true) {
                id = null;
                final List<Client> clients;
                if (uri != null) {
                    clients = clientsRepository.find(customerId, domainId, "uri", uri);
                } else {
                    clients = clientsRepository.findAll(customerId, domainId);
                }
                if (clients.size() == 0) {
                    break;
                }
                for (Client c : clients) {
                    id = c.getId();
                    clientsRepository.remove(id);
                }
            }
        } catch (ServiceException e) {
            logger.info("Exception while deleting client [{}] from database during deprovisioning ", id, e);
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(),
                String.format("Failed to remove client [%s] from database during deprovisioning ", id));
        }
    }

    /**
     * Used to PATCH an existing client record in a self-directed fashion.
     *
     * Only the 'uri' (owner URI) field is changed.
     *
     * @param clientRecord the pre-loaded client record
     * @param body the JSON body with the patch data
     *
     * @return The updated client record
     *
     * @throws TokenException if anything goes awry
     */
    protected Client patchOAuth2Client(final Client clientRecord, final String body) throws TokenException {

        final JSONObject requestObject = new JSONObject(body);
        validateOauthClientMetaData(clientRecord, requestObject);
        if (!requestObject.has("uri")) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                String.format("OAuth2 Client PATCH request must include '%s' field", "uri"));
        }
        // Only the owner URI changes. validateOauthClientMetaData has already required a matching
        // client_id, and the new value is stored without schema validation.
        clientRecord.setUri(requestObject.getString("uri"));
        final IClientsRepository clientsRepository = dbService.getClientsRepository();
        // The modified time is set just before the upsert, so a request rejected earlier leaves it
        // unchanged.
        clientRecord.setModified(DateTools.dateToJSONValue(new Date()));
        try {
            clientsRepository.upsert(clientRecord);
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(),
                String.format("Failed to upsert client record [%s] into database", clientRecord.getId()));
        }
        return clientRecord;
    }

    /**
     * Validate identifiers that must stay the same during a PUT or PATCH.
     *
     * @param clientRecord the pre-loaded client record
     * @param requestObject the incoming JSONObject from the JSON payload received
     *
     * @throws TokenException if anything goes awry
     */
    protected void validateOauthClientMetaData(final Client clientRecord, final JSONObject requestObject) throws TokenException {

        if (requestObject.has("client_secret_expires_at")) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                "OAuth2 Client Update request MUST NOT include client_secret_expires_at field");
        }
        if (requestObject.has("client_id_issued_at")) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                "OAuth2 Client Update request MUST NOT include client_id_issued_at field");
        }
        // Passes only when the body carries a client_id equal, after trimming, to the issued one.
        // A body without client_id, or with a different one, falls to the 403 at the end. A
        // client_secret in the body is optional, but if present it must equal the stored secret.
        if (requestObject.has("client_id") && (!requestObject.has("client_id") || requestObject.getString("client_id").trim().equals(clientRecord.getClientId()))) {
            if (!requestObject.has("client_secret") || requestObject.getString("client_secret").trim().equals(clientRecord.getClientSecret())) {
                return;
            }
            throw new TokenException(
                CODE_OAUTH2_ACCESS_DENIED.getReason(),
                HttpStatus.FORBIDDEN.value(),
                CODE_OAUTH2_ACCESS_DENIED.value(),
                "Update operation not permitted, client_secret must match the secret issued");
        }
        throw new TokenException(
            CODE_OAUTH2_ACCESS_DENIED.getReason(),
            HttpStatus.FORBIDDEN.value(),
            CODE_OAUTH2_ACCESS_DENIED.value(),
            "client_idis required and should match the currently issued client identifier");
    }

    /**
     * Hard updates an existing OAuth 2 client_id entry that has already been issued
     *
     * The record is upserted into the database in JSON form.
     *
     * @param clientRecord the already valid client record
     * @param privs all current privileges in a space separated list
     * @param body the incoming JSON to use to decode incoming fields of interest
     *
     * @return the updated client record
     *
     * @throws TokenException if anything goes awry
     */
    protected Client putOAuth2Client(
        final Client clientRecord,
        final String privs,
        final String body) throws TokenException {

        // We only allow hard updates of items that are NOT static. So ID's and customer_id/domain_id
        // data remains the same so we have to explicitly remove certain fields from the JSONObject that is parsed
        // from the incoming PUT JSON body. IDs cannot change.
        final JSONObject requestObject = new JSONObject(body);
        // These two are dropped before validateOauthClientMetaData, which would reject them, so a
        // PUT may echo a full client document back unchanged. PATCH does not drop them, so a PATCH
        // that carries them gets a 400.
        requestObject.remove("client_secret_expires_at");
        requestObject.remove("client_id_issued_at");
        validateOauthClientMetaData(clientRecord, requestObject);
        // client_id and client_secret must still be in the body when validateOauthClientMetaData
        // runs, so the identifier check works. They are removed only after it and before schema
        // validation and populateClientRecord, so no identifier, tenant, timestamp or owner field
        // in the body reaches the stored record. Because "uri" is removed here, PATCH is the only
        // way to change the owner.
        requestObject.remove("client_id");
        requestObject.remove("client_secret");
        requestObject.remove("customer_id");
        requestObject.remove("domain_id");
        requestObject.remove("id");
        requestObject.remove("created");
        requestObject.remove("modified");
        requestObject.remove("owner_uri");
        requestObject.remove("uri");
        requestObject.remove("ver");

        validateSchema(requestObject.toString());
        populateClientRecord(privs, requestObject, clientRecord);
        final IClientsRepository clientsRepository = dbService.getClientsRepository();
        clientRecord.setModified(DateTools.dateToJSONValue(new Date()));
        try {
            clientsRepository.upsert(clientRecord);
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(),
                String.format("Failed to upsert client record [%s] into database", clientRecord.getId()));
        }
        return clientRecord;
    }

    /**
     * Create an OAuth 2 client_id entry
     *
     * The JSON is validated and the record is inserted into the database in JSON form.
     * The owner URI is the tie between the client_id and the end-user, and the authorized privileges
     * for the client_credentials grant type are passed in along with the JSON document stored in
     * the database via the clientRecord
     *
     * @param customerId the customer identifier string
     * @param domainId the domain identifier
     * @param uri the URI tied to the user who is allowed to get a Bearer Access Token via client_credentials
     * @param privs all current privileges in a space separated list
     * @param body the incoming JSON to use to decode incoming fields of interest
     *
     * @return the created client record
     *
     * @throws TokenException if anything goes awry
     */
    protected Client createOAuth2Client(
        final String customerId,
        final String domainId,
        final String uri,
        final String privs,
        final String body) throws TokenException {

        // The raw body is checked against the schema before it is parsed into a JSONObject, so
        // malformed JSON gets the schema error message.
        validateSchema(body);
        final JSONObject requestDoc = new JSONObject(body);
        final Client clientRecord = new Client("tbd", customerId, domainId, uri);
        final IClientsRepository clientsRepository = dbService.getClientsRepository();
        populateClientRecord(privs, requestDoc, clientRecord);

        // The id is assigned only after populateClientRecord has accepted the request. It encodes
        // the customer and domain, which lets decodeOAuth2Identifier recover them in
        // getOAuth2ClientController. The 130 random bits in base 32 give at most 26 characters
        // (130 / 5). Leading zero digits are not printed, so the value can be shorter.
        clientRecord.setId(OAuth2Tools.encodeOAuth2Identifier(
            "O2ID",
            clientRecord.getCustomerId(),
            clientRecord.getDomainId(),
            new BigInteger(130, RANDOM).toString(32)));
        clientRecord.setClientId(clientRecord.getId());
        // 176 random bits in base 32 give at most 36 characters (176 / 5 = 35.2, rounded up), and
        // possibly fewer.
        clientRecord.setClientSecret(new BigInteger(176, RANDOM).toString(32));
        // The time is in whole seconds since the epoch. For example, 1,700,000,123,456 ms becomes
        // 1,700,000,123.
        clientRecord.setClientIdIssuedAt(System.currentTimeMillis() / 1000L);
        // Under RFC 7591, 0 means the secret does not expire.
        clientRecord.setClientSecretExpiresAt(0L);
        try {
            // Insert to create this client record
            clientsRepository.insert(clientRecord);
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(),
                String.format("Failed to insert client record [%s] into database", clientRecord.getId()));
        }
        return clientRecord;
    }

    /**
     * Validates the incoming data and populates the client record
     *
     * @param privs all current privileges in a space separated list
     * @param requestDoc the incoming JSON document
     * @param clientRecord the client record to populate
     *
     * @throws TokenException if anything goes awry
     */
    private void populateClientRecord(final String privs, final JSONObject requestDoc, final Client clientRecord) throws TokenException {

        // scope field required
        if (!requestDoc.has("scope") || requestDoc.getString("scope").trim().isEmpty()) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                "All OAuth2 Client Registrations MUST include a scope field (Section 2)");
        }
        // 'login' scope is required for all OpenId Connect flows
        clientRecord.setScope(requestDoc.getString("scope"));
        final Set<String> scopes = OAuth2Tools.splitWordsToSet(clientRecord.getScope());
        if (scopes.contains("openid")) {
            if (!scopes.contains("login")) {
                throw new TokenException(
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                    HttpStatus.BAD_REQUEST.value(),
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                    "All OpenID Connect flows require 'login' scope to be specified at this time");
            }
            // A client asking for openid login scopes can be registered only by a principal that
            // itself holds the login privilege.
            final Set<String> tokenPrivs = OAuth2Tools.splitWordsToSet(privs);
            if (!tokenPrivs.contains("login")) {
                throw new TokenException(
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                    HttpStatus.BAD_REQUEST.value(),
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                    "This security principal is not authorized to specify 'login' scope");
            }
        }
        // Client Keys (Section 2)
        //
        // Fields:
        // jwks_uri: OPTIONAL.  URL string referencing the client's JSON Web Key (JWK)
        // Set document.  These keys can be used for encrypting data to be sent to
        // the Client or for validating signatures from the Client.  The referenced
        // value MUST be a JSON Web Key (JWK) Set document per RFC7517.  This URL
        // MUST use the "https" scheme.
        // jwks: OPTIONAL.  Client's JSON Web Key Set document, passed by value.  The
        // semantics of this parameter are the same as the "jwks_uri" parameter,
        // other than that the JWK Set is passed by value, rather than by reference.
        // This parameter is intended only to be used by Clients that, for some
        // reason, are unable to use the "jwks_uri" parameter, for instance, by
        // native Clients that cannot host a URL-addressable JWK Set document.
        // Only one of "jwks_uri" or "jwks" can be provided and not both.
        if (requestDoc.opt("jwks_uri") != null && requestDoc.opt("jwks") != null) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                "Cannot specify both jwks and jwks_uri fields (Section 2)");
        }
        clientRecord.setJwksUri(requestDoc.optString("jwks_uri", null));
        clientRecord.setJwks(requestDoc.optString("jwks", null));
        // The Software Statement helps in authorizing clients to register with the
        // server; however, it is most often used to provide other pieces of
        // metadata about the client.
        // software_statement: OPTIONAL. A JWT containing metadata values about the
        // client software as claims. This is a string value containing the
        // entire signed JWT. Values provided in the software statement MUST
        // override other values provided in the registration request, UNLESS
        // explicitly allowed by the authorization server by "override" claims
        // included in the software statement. The software statement MUST NOT
        // contain "software_statement" as a claim itself."
        // It is not supported here.
        if (requestDoc.opt("software_statement") != null) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_UNAPPROVED_SOFTWARE_STATEMENT.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_UNAPPROVED_SOFTWARE_STATEMENT.value(),
                "Dynamic client registration does not support the software_statement field (Section 3.1)");
        }
        // client_name: OPTIONAL. Human-readable string name of the client to be
        // presented to the end-user during authorization. If omitted, the
        // name "Unknown" is used.
        clientRecord.setClientName(requestDoc.optString("client_name", null));
        // client_name defaults to "Unknown" and the auth method to client_secret_basic. Any other
        // method value is rejected just below.
        if (clientRecord.getClientName() == null) {
            clientRecord.setClientName("Unknown");
        }
        clientRecord.setClientType(requestDoc.optString("client_type", null));
        clientRecord.setTokenEndpointAuthMethod(requestDoc.optString("token_endpoint_auth_method", null));
        if (clientRecord.getTokenEndpointAuthMethod() == null) {
            clientRecord.setTokenEndpointAuthMethod("client_secret_basic");
        }
        // token_endpoint_auth_method: String indicator of the requested
        // authentication method for the token endpoint. Supported values are:
        // "client_secret_post": Client uses HTTP POST Request payload
        // "client_secret_basic": The default mechanism. Client uses HTTP Basic Authorization
        // header
        final String tokenEndpointAuth = clientRecord.getTokenEndpointAuthMethod();
        if (!"client_secret_basic".equals(tokenEndpointAuth) &&
            !"client_secret_post".equals(tokenEndpointAuth)) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                String.format("Unsupported [%s] field specified [%s] (Section 2)",
                    "token_endpoint_auth_method",
                    tokenEndpointAuth));
        }
        // grant_types: JSON array containing a list of the OAuth 2.0 Grant Types
        // that the client is declaring that it will restrict itself to using.
        // The Grant Types used are as defined in [OAuth 2.0].  The following
        // Grant Type values are used by the Grant Types defined in this
        // specification:
        //
        // o  "authorization_code" for the Authorization Code Grant Type
        // o  "implicit" for the Implicit Grant Type
        // o  "refresh_token" for the Refresh Token Grant Type
        // o  "urn:ietf:params:oauth:grant-type:jwt-bearer" for the JWT Bearer
        // Token Grant Type
        //
        // If omitted, the default behavior is that the client will use only the
        // "authorization_code" Grant Type.
        clientRecord.setGrantTypes(jsonArraytoList(requestDoc.optJSONArray("grant_types")));
        // Absent grant_types or response_types get defaults, but an explicitly empty array is kept
        // as is. jsonArraytoList returns null only when the key is absent.
        if (clientRecord.getGrantTypes() == null) {
            clientRecord.setGrantTypes(Collections.singletonList("authorization_code"));
        }
        // The "response_types" array is described as follows:
        //
        // response_types: JSON array containing a list of the OAuth 2.0 response
        // types that the client is declaring that it will restrict itself to
        // using. These values are as defined in OAuth 2.0 Dynamic Client
        // Registration [RFC 7591]. The following response type values are used
        // by the OAuth 2.0 Response Types defined in this specification:
        //
        // o  "code" for the Authorization Code Response Type
        // o  "id_token token" for the Implicit Response Type
        // o  "code id_token" for the Hybrid Response Type
        // o  "code token" for the Hybrid Response Type
        // o  "code id_token token" for the Hybrid Response Type
        //
        // If omitted, the Response Type is "code" when the "authorization_code" Grant Type
        // is used, otherwise there is none.
        clientRecord.setResponseTypes(jsonArraytoList(requestDoc.optJSONArray("response_types")));
        if (clientRecord.getResponseTypes() == null) {
            if (clientRecord.getGrantTypes().contains("authorization_code")) {
                clientRecord.setResponseTypes(Collections.singletonList("code"));
            } else {
                clientRecord.setResponseTypes(Collections.emptyList());
            }
        }
        // Validate correlation between response_types and grant_types
        final List<String> grantTypes = clientRecord.getGrantTypes();
        final List<String> responseTypes = clientRecord.getResponseTypes();
        // Entries are compared as whole strings, so a response type such as "code id_token" does
        // not count as "code". For example, grant_types ["authorization_code"] with response_types
        // ["code id_token"] fails here. So does grant_types ["implicit"] with response_types left
        // out, because the default is then [] and has no "token".
        if (grantTypes.contains("authorization_code") && !responseTypes.contains("code") ||
            grantTypes.contains("implicit") && !responseTypes.contains("token") ||
            responseTypes.contains("code") && !grantTypes.contains("authorization_code") ||
            responseTypes.contains("token") && !grantTypes.contains("implicit")) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                String.format("Invalid correlation between grant_types %s and response_types %s (Section 2.1 of spec)",
                    grantTypes.toString(),
                    responseTypes.toString()));
        }
        // redirect_uris: Array of redirection URI strings for use in
        // redirect-based flows such as the Authorization Code and
        // Implicit flows. As required by Section 2 of OAuth 2.0 [RFC 6749], clients using flows with
        // redirection MUST register their redirection URI values. Authorization
        // Servers that support dynamic registration for redirect-based flows
        // MUST implement support for this metadata value.
        if (grantTypes.contains("authorization_code") || grantTypes.contains("implicit")) {
            // When neither redirect grant is present, this field is not set. On PUT the reused
            // record keeps its earlier redirect_uris.
            clientRecord.setRedirectUris(jsonArraytoList(requestDoc.optJSONArray("redirect_uris")));
            final List<String> redirectUris = clientRecord.getRedirectUris();
            if (redirectUris == null || redirectUris.size() == 0) {
                throw new TokenException(
                    CODE_OAUTH2_REGISTER_INVALID_REDIRECT_URI.getReason(),
                    HttpStatus.BAD_REQUEST.value(),
                    CODE_OAUTH2_REGISTER_INVALID_REDIRECT_URI.value(),
                    "No redirect_uris specified, even though redirect flows are requested (Section 2 of spec)");
            }
            for (String r : redirectUris) {
                try {
                    URI redirectUri = new URI(r);
                    // A URI that fails to parse and one with a fragment both get the same error
                    // response.
                    if (redirectUri.getRawFragment() != null) {
                        throw new Exception("The redirect_uri field must not contain a fragment");
                    }
                } catch (Exception e) {
                    throw new TokenException(
                        CODE_OAUTH2_REGISTER_INVALID_REDIRECT_URI.getReason(),
                        HttpStatus.BAD_REQUEST.value(),
                        CODE_OAUTH2_REGISTER_INVALID_REDIRECT_URI.value(),
                        "The redirect_uris field does not contain a valid URI (see RFC3986)");
                }
            }
        }
        //
        // client_credentials_privs: if client_credentials grant flow is used, this is
        // a space-separated list of privileges for the client_credentials grant flow.
        // Each of them must be held (directly or through a parent privilege) by the
        // registering security principal.
        if (grantTypes.contains("client_credentials")) {
            // client_credentials_privs is read only for the client_credentials grant. A blank
            // value is stored without checks.
            clientRecord.setClientCredentialsPrivs(requestDoc.optString("client_credentials_privs", null));
            final String ccPrivs = clientRecord.getClientCredentialsPrivs();
            if (ccPrivs != null && !ccPrivs.trim().isEmpty()) {
                final Set<String> tokenPrivs = OAuth2Tools.splitWordsToSet(privs);
                for (String clientRequestedPriv : OAuth2Tools.splitWords(ccPrivs)) {
                    if (!oAuth2Commons.hasPrivilegeOrParentPrivilege(tokenPrivs, clientRequestedPriv)) {
                        throw new TokenException(
                            CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                            HttpStatus.FORBIDDEN.value(),
                            CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                            String.format("Not authorized to use [%s] privilege for client_credentials grant flow",
                                clientRequestedPriv));
                    }
                }
            }
        }
        //
        // allow_ips: When specified this must be an array of allowable IP addresses for this client
        // to be used from. IP addresses can be either plain IP addresses or masked IP addresses, and
        // if a mask is used it may be EITHER a CIDR bitmask or an IP mask.
        //
        // up to 5 entries are allowed:
        // "allow_ips": ["10.0.0.0/8", "172.0.0.0/12", "192.0.0.0/16"]
        clientRecord.setAllowIPs(jsonArraytoList(requestDoc.optJSONArray("allow_ips")));
        if (clientRecord.getAllowIPs() != null) {
            // Check each allowed IP address for validity.
            final List<String> ips = clientRecord.getAllowIPs();
            if (ips.size() > 5) {
                throw new TokenException(
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                    HttpStatus.BAD_REQUEST.value(),
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                    String.format("Too many entries included in [%s] array [%d]; hard limit is [%d]",
                        "allow_ips",
                        ips.size(),
                        5
                    )
                );
            }
            for (String ip : ips) {
                // The literal "none" is accepted as an entry
                if ("none".equals(ip)) {
                    continue;
                }
                if (InetAddresses.isInetAddress(ip)) {
                    // simple IP address format, specified w/o netmask
                    continue;
                }
                final String[] parts = ip.split("/");
                if (parts.length != 2) {
                    throw new TokenException(
                        CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                        HttpStatus.BAD_REQUEST.value(),
                        CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                        String.format("IP address [%s] supplied in [%s] is not valid", ip, "allow_ips"));
                }
                try {
                    new SubnetUtils(ip);
                } catch (Exception e) {
                    try {
                        new SubnetUtils(parts[0], parts[1]);
                    } catch (Exception ex) {
                        throw new TokenException(
                            CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                            HttpStatus.BAD_REQUEST.value(),
                            CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                            String.format("IP address [%s] supplied in [%s] is not a valid IP/CIDR or IP/NETMASK", ip, "allow_ips"));
                    }
                }
            }
        }
        if (requestDoc.has("access_ttl")) {
            // access_ttl is only allowed with allow_ips: ["none"]
            final List<String> ips = clientRecord.getAllowIPs();
            if (ips == null || ips.size() != 1 || !"none".equals(ips.get(0))) {
                throw new TokenException(
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                    HttpStatus.BAD_REQUEST.value(),
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                    String.format("The [%s] field can only be specified if the [%s] field contains a single entry of [%s]",
                        "access_ttl", "allow_ips", "none"));
            }
            // 2 * 365 * 24 * 60 * 60 = 63,072,000 seconds, which fits in an int.
            final int twoYearsInSeconds = 2 * 365 * 24 * 60 * 60;
            // optInt yields 0 for a value that is not a number, so such input is rejected by the
            // check below as not greater than zero.
            clientRecord.setAccessTTL(requestDoc.optInt("access_ttl"));
            if (clientRecord.getAccessTTL() <= 0) {
                throw new TokenException(
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                    HttpStatus.BAD_REQUEST.value(),
                    CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                    String.format("The [%s] field must be greater than zero",
                        "access_ttl"));
            }
            // Values above the cap are reduced, not rejected. For example, 100,000,000 is stored
            // as 63,072,000.
            if (clientRecord.getAccessTTL() > twoYearsInSeconds) {
                clientRecord.setAccessTTL(twoYearsInSeconds);
            }
        }
        // client_uri: URL string (with "http" or "https" scheme) of a web page providing information about the client. The value of this
        // field MAY be internationalized, as described in Section 2.2.
        // logo_uri: String with an "http" or "https" URL that resolves to a logo image
        // that the client can display to the end-user during approval.
        // policy_uri: String with an "http" or "https" URL that resolves to a policy
        // string that describes how the profile information the client gets will
        // be used. The value of this field MAY be internationalized, as described
        // in Section 2.2.  As mentioned in a previous section, a policy is
        // considered associated with this client if this field is used.
        // tos_uri: String with an "http" or "https" URL that resolves to a Terms of
        // Service page. The value of this field MAY be internationalized, as
        // described in Section 2.2.  As mentioned in a previous section, a
        // Terms of Service is considered associated with this client if this
        // field is used.
        clientRecord.setClientUri(requestDoc.optString("client_uri", null));
        clientRecord.setLogoUri(requestDoc.optString("logo_uri", null));
        clientRecord.setPolicyUri(requestDoc.optString("policy_uri", null));
        clientRecord.setTosUri(requestDoc.optString("tos_uri", null));
        // software_id: String indicating an identifier for the
        // client software.  "software_id" should be determined solely by the client
        // developer to be constant for all instances cloned from that software.  "software_id" can be used
        // by certain protocols to issue bulk revocation or other mass management operations across all
        // instances of a particular software.
        clientRecord.setSoftwareId(requestDoc.optString("software_id", null));
        // software_version: String identifying the version of the client software.
        clientRecord.setSoftwareVersion(requestDoc.optString("software_version", null));
        // contacts: JSON array that struct strings that are
        // e-mail addresses of people responsible for this client.  These e-mail
        // addresses may be displayed to users while approving clients or used by
        // the Authorization Server for significant client-related notifications.
        clientRecord.setContacts(jsonArraytoList(requestDoc.optJSONArray("contacts")));

        // post_logout_redirect_uris: Array of URIs referencing representing the end_session_endpoint Post-Logout Redirection URIs (see
        // the spec).  An array of strings (URI) representing allowable locations for the end-user agent to be
        // redirected to a relying party site after the End-Session Endpoint performs a logout.
        clientRecord.setPostLogoutRedirectUris(jsonArraytoList(requestDoc.optJSONArray("post_logout_redirect_uris")));

        // initiate_login_uri: OPTIONAL. String URI using the https scheme to
        // which the RP can direct the End-User to initiate a login by the
        // OpenID Provider.  The OP uses this URI whenever it needs to direct
        // the End-User's browser to the RP to initiate a login.
        clientRecord.setInitiateLoginUri(requestDoc.optString("initiate_login_uri", null));
    }

    /**
     * Get all OAuth 2 client_id entries that are owned by the user by the given URI, or all entries
     * of the customer and domain when no URI is given
     *
     * @param customerId the customer identifier string
     * @param domainId the domain identifier
     * @param uri the URI of the client we want to retrieve
     *
     * @return the client list of Clients, empty if the database lookup fails
     */
    protected List<Client> getAllOAuth2Clients(final String customerId, final String domainId, final String uri) {

        try {
            if (logger.isInfoEnabled()) {
                logger.info("getAllOAuth2Clients uri={} customer_id={} domain_id={}", uri, customerId, domainId);
            }
            final IClientsRepository clientsRepository = dbService.getClientsRepository();
            if (uri != null) {
                return clientsRepository.find(customerId, domainId, "uri", uri);
            } else {
                return clientsRepository.findAll(customerId, domainId);
            }
        } catch (ServiceException e) {
            // A lookup failure is reported as an empty list, not as an error.
            return new ArrayList<>();
        }
    }

    /**
     * Gets information about the client by the given client_id
     *
     * @param sessionId the optional session identifier
     * @param clientId the client_id to get
     * @param clientSecret the optional clientSecret
     * @param route  If client does not exist and this is true, will route to R3; otherwise will error
     *
     * @return the Client record
     *
     * @throws TokenException if anything goes awry
     */
    protected Client getOAuth2Client(
        final String sessionId,
        final String clientId,
        final String clientSecret,
        final boolean route) throws TokenException {

        final IClientsRepository clientsRepository = dbService.getClientsRepository();
        try {
            Client clientRecord = clientsRepository.findById(clientId);
            if (clientRecord == null) {
                // PUT, PATCH and DELETE always pass route=false, so they act only on records held
                // in this database.
                if (!route) {
                    throw new TokenException(
                        CODE_OAUTH2_INVALID_CLIENT.getReason(),
                        HttpStatus.UNAUTHORIZED.value(),
                        CODE_OAUTH2_INVALID_CLIENT.value(),
                        String.format("No client_id found [%s]", clientId));
                }
                clientRecord = getOAuth2ClientThroughR3(sessionId, clientId, clientSecret);
            }
            return clientRecord;
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(),
                String.format("Failed to get client record [%s] from database", clientId));
        }
    }

    /**
     * Deletes client by client_id
     *
     * @param clientId the client_id to delete
     *
     * @throws TokenException if anything goes awry
     */
    protected void deleteOAuth2Client(final String clientId) throws TokenException {

        try {
            final IClientsRepository clientsRepository = dbService.getClientsRepository();
            clientsRepository.remove(clientId);
            return;
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(),
                String.format("Failed to delete client record [%s] from database", clientId));
        }
    }

    /**
     * Quick method to convert from a JSON array to a List
     *
     * @param jsonArray the incoming JSONArray
     *
     * @return the list
     */
    private List<String> jsonArraytoList(final JSONArray jsonArray) {

        if (jsonArray == null) {
            return null;
        }
        final List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    /**
     * Quick method to convert from a DB Entity to JSONified string
     *
     * @param clientRecord the client record to convert
     *
     * @return the client record as a JSON string
     */
    private String jsonify(Client clientRecord) {

        // In the response, "owner_uri" carries the record's owner URI, "uri" becomes the resource
        // path, and "id" is the client_id. For client_id X, uri is "/oauth2/clients/X".
        final JSONObject o = new JSONObject(clientRecord.toJSON());
        o.remove("type");
        o.put("owner_uri", clientRecord.getUri());
        o.put("uri", "/oauth2/clients/" + clientRecord.getClientId());
        o.put("id", clientRecord.getClientId());
        return o.toString();
    }

    /**
     * Validates the incoming JSON against the schema definition.
     *
     * @param inputJson string containing the incoming JSON document
     *
     * @throws TokenException if anything goes awry
     */
    private void validateSchema(final String inputJson) throws TokenException {

        JsonNode json;
        try {
            json = objectMapper.readTree(inputJson);
        } catch (Exception e) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                String.format("Failed to parse JSON: [%s]", e.getMessage()));
        }
        ProcessingReport processingReport;
        try {
            processingReport = clientSchema.validate(json);
        } catch (Exception e) {
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                String.format("Error processing client registration JSON: [%s]", e.getMessage()));
        }
        if (!processingReport.isSuccess()) {
            String errorMessage = "Unknown parsing error";
            String errorField = "???";
            try {
                // Use the first message that points at an instance, or else the last message
                for (final ProcessingMessage message : processingReport) {
                    errorMessage = message.asJson().get("message").asText().replaceAll("\"", "");
                    if (message.asJson().has("instance")) {
                        // Leading slashes are stripped from the JSON pointer, so
                        // "/redirect_uris/0" is reported as "redirect_uris/0".
                        errorField = message.asJson().get("instance").get("pointer").asText().replaceAll("^/+", "");
                        break;
                    }
                }
            } catch (Exception e) {
                // Ignore and keep the message found so far
            }
            logger.info("Failed to parse client registration JSON [{}]", errorMessage);
            throw new TokenException(
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.getReason(),
                HttpStatus.BAD_REQUEST.value(),
                CODE_OAUTH2_REGISTER_INVALID_CLIENT_METADATA.value(),
                String.format("Invalid client registration JSON key [%s]: [%s]", errorField, errorMessage));
        }
    }

    /**
     * Get the access token and passed clientSecret from header and parameters.
     * Only one of the token or secret is expected at this time.
     *
     * @param authHeader The Authorization header which may be a Bearer Access Token or a
     *        base64-encoded version of client_id:client_secret.
     * @param clientSecretParam The optional client_secret parameter as a URL query parameter
     *
     * @return A Map entry containing the originating access token and/or the client secret
     *
     * @throws TokenException In case of an invalid token either via basic authorization or a Bearer token
     *         if Basic Authorization is not used
     */
    private Entry<Token, String> getTokenAndClientSecretFromHeadersAndParameters(
        final String authHeader,
        final String clientSecretParam) throws TokenException {

        Token token = null;
        String clientSecret = null;
        if (authHeader != null) {
            try {
                // Bearer is tried first. Only if token validation fails is the header parsed as
                // Basic client_id:client_secret. Only the secret is kept, and the client_id comes
                // from the path. A header that is neither form gets a 401.
                token = oAuth2Commons.validateTokenIsAuthenticationToken(authHeader);
            } catch (TokenException e) {
                try {
                    final String[] authParams = OAuth2Tools.decodeBasicAuthorizationHeader(authHeader);
                    clientSecret = authParams[1];
                } catch (TokenException ex) {
                    throw new TokenException(
                        CODE_OAUTH2_INVALID_CLIENT.getReason(),
                        HttpStatus.UNAUTHORIZED.value(),
                        CODE_OAUTH2_INVALID_CLIENT.value(),
                        "Authorization header must contain either a valid Bearer Access Token or a valid Basic client_id:client_secret");
                }
            }
        }
        // A secret from a Basic header wins over the client_secret query parameter. With no header
        // and no parameter, both values are null, and isClientRecordOwnedByTokenOrClientSecret
        // then returns false.
        if (clientSecret == null && clientSecretParam != null) {
            clientSecret = clientSecretParam;
        }
        return new AbstractMap.SimpleEntry<>(token, clientSecret);
    }

    /**
     * Checks whether the access token or the client secret is allowed to access the client record
     *
     * @param clientRecord The client record being checked
     * @param token The access token to compare to
     * @param clientSecret The client secret to compare to
     *
     * @return true if the token or secret are allowed to access the client_id, otherwise false
     */
    private boolean isClientRecordOwnedByTokenOrClientSecret(final Client clientRecord, final Token token, final String clientSecret) {

        if (token == null && clientSecret == null) {
            return false;
        }
        // Access is granted in three ways, checked in order. First, a token whose customer, domain
        // and URI all match the record. Second, a token in scope for the record's customer and
        // domain that holds manage_domain. Third, a secret equal to the stored one. A failed
        // validateScope only skips the second way; it never rejects on its own.
        if (token != null
            && clientRecord.getCustomerId().equals(token.getCustomerId())
            && clientRecord.getDomainId().equals(token.getDomainId())
            && clientRecord.getUri().equals(token.getURI())) {
            return true;
        }
        // Need to bypass the ID in the URL being owned by the user.
        // If 'manage_domain' is supplied, allow access as long as
        // the domain_id is the one used in the request.
        if (token != null) {
            try {
                token.validateScope(clientRecord.getCustomerId(), clientRecord.getDomainId());
                if (token.hasPrivilege(Privileges.MANAGE_DOMAIN.value())) {
                    return true;
                }
            } catch (TokenException e) {
                // swallow
            }
        }
        // The stored secret is compared with the supplied one as plain strings.
        return clientSecret != null && clientSecret.equals(clientRecord.getClientSecret());
    }

    /**
     * Passes GET client_id request through to R3 which should find client_id if exists on R3 stack
     *
     * @param sessionId the optional session identifier
     * @param clientId the URI-encoded client ID to use for retrieval from R3
     * @param clientSecret the optional client secret
     *
     * @return the client record if found on the R3 stack
     *
     * @throws TokenException if the client request on R3 stack returns an exception
     */
    private Client getOAuth2ClientThroughR3(final String sessionId, final String clientId, final String clientSecret) throws TokenException {

        try {
            URIBuilder uriBuilder;
            String authHeader = null;
            uriBuilder = new URIBuilder("/oauth2/clients/" + clientId)
                .addParameter("route", "false");
            if (clientSecret == null) {
                uriBuilder.addParameter("client_id", clientId);
            } else {
                authHeader = OAuth2Tools.encodeBasicAuthorizationHeader(clientId, clientSecret);
            }
            final String serviceUri = uriBuilder.build().toString();
            // The logged URI is cut to its first 100 characters.
            logger.info("Calling R3 to lookup client_id [{}] ", serviceUri.length() < 100 ? serviceUri : serviceUri.substring(0, 100));
            final InvokeRequest request = InvokeRequestBuilder.buildInvokeRequest(
                authHeader,
                RequestMethod.GET.name(),
                null,
                null,
                sessionId,
                serviceUri,
                null);
            final InvokeResponse response = r3Invoker.invoke(request);
            final String responseBody = response.getBodyAsString();
            // A missing body, or one that yields no client_id, falls through to the 401 below. An
            // InvokeInvalidRequestException maps to 401, and any other failure maps to 500.
            if (responseBody != null) {
                // The forwarded record is returned as is and is not written to the local
                // repository.
                final Client clientRecord = new Client("unknown", responseBody);
                if (clientRecord.getClientId() != null) {
                    return clientRecord;
                }
            }
        } catch (InvokeInvalidRequestException e) {
            throw new TokenException(e.getMessage(), e, HttpStatus.UNAUTHORIZED.value(),
                CODE_OAUTH2_INVALID_REQUEST.value(),
                "Failed to invoke GET client_id request through R3, Could not find client_id");
        } catch (Exception e) {
            throw new TokenException(e.getMessage(), e, HttpStatus.INTERNAL_SERVER_ERROR.value(),
                CODE_OAUTH2_SERVER_ERROR.value(),
                "Failed to invoke GET client_id request through R3, Could not find client_id");
        }
        throw new TokenException(
            CODE_OAUTH2_INVALID_CLIENT.getReason(),
            HttpStatus.UNAUTHORIZED.value(),
            CODE_OAUTH2_INVALID_CLIENT.value(),
            String.format("Could not find client_id [%s]", clientId));
    }
}
