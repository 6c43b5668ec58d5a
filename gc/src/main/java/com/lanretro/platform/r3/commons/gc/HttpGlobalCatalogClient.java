/*
 * Wraps a JSON document service reached over HTTP, offering create, update, list, fetch and delete
 * on resources plus a status check. Each document operation builds its URI with buildUri from the
 * configured scheme, host, port and base path, adds Accept and session headers, and calls the
 * one-argument send. That send adds a Basic authorization header and passes the request to the
 * two-argument send, which executes it through a caching client and rejects any non-2xx status.
 * Server status errors reach callers unchanged, while URI and I/O errors become 500. startup must
 * run before any request because it creates the client that shutdown later closes.
 */
package com.lanretro.platform.r3.commons.gc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.http.HttpHeaders;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.cache.HttpCacheContext;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.CachingHttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Global Catalog REST API
 */
public class HttpGlobalCatalogClient implements GlobalCatalogClient {

    /**
     * Each of these seeds a field below and stays in effect until the matching setter replaces it;
     * the username and password apply only if no credentials were set before startup.
     */
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_HTTP_PORT = 8080;
    public static final String DEFAULT_BASE_PATH = "/gc_epmp_i/v1";
    public static final String DEFAULT_STATUS_PATH = "/gc_epmp_i/status";
    public static final String DEFAULT_USERNAME = "admin";
    public static final String DEFAULT_PASSWORD = "admin";
    public static final String DEFAULT_SCHEME = "http";
    /**
     * Header that carries the caller's session id on every request, including the status check.
     */
    static final String X_EPMP_SESSION_ID ="x-epmp-session-id";
    /**
     * Matched ignoring case in createDocument, so "Users" or "USERS" also put the document's _id
     * into the POST path.
     */
    static final String GC_RESOURCE_USERS = "users";
    /**
     * Read from the request document in createDocument, never from a response.
     */
    static final String ID = "_id";

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpGlobalCatalogClient.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * These connection fields are read each time a URI is built, so a setter call affects every
     * request built after it.
     */
    private String host = DEFAULT_HOST;
    private int port = DEFAULT_HTTP_PORT;
    private String basePath = DEFAULT_BASE_PATH;
    private String scheme = DEFAULT_SCHEME;
    private String statusPath = DEFAULT_STATUS_PATH;
    /**
     * Stays null until startup and is shared by every request this instance sends.
     */
    private CloseableHttpClient httpClient;
    /**
     * Read on every request by the one-argument send, so credentials set after startup still take
     * effect.
     */
    private Credentials credentials;

    /**
     * For the "users" resource (any case), the document must hold an _id, and that id is appended
     * to the POST path. Other resources are posted to the collection path.
     */
    @Override
    public JsonNode createDocument(final String resource, final JsonNode document, final String sessionId) throws HttpResponseException {
        try {
            URI uri = (resource != null && !resource.isEmpty() && resource.equalsIgnoreCase(GC_RESOURCE_USERS) ?
                    buildUri(resource, document.get(ID).asText(), null) : buildUri(resource, null, null));
            // A Jackson serialization failure is an IOException, so it ends in the second catch as
            // a 500.
            String requestBody = OBJECT_MAPPER.writeValueAsString(document);
            HttpPost httpPost = new HttpPost(uri);
            httpPost.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
            httpPost.addHeader(X_EPMP_SESSION_ID, sessionId);
            httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
            // Non-2xx replies arrive here as HttpResponseException carrying the server's code and
            // reason phrase.
            String responseBody = send(httpPost);
            return OBJECT_MAPPER.readTree(responseBody);
        } catch (HttpResponseException e) {
            // Logged at info and rethrown as is, so a 404 from the server reaches the caller as
            // 404.
            LOGGER.info("createDocument failed. status: {}, message: {}", e.getStatusCode(), e.getMessage());
            throw e;
        } catch (URISyntaxException | IOException e) {
            LOGGER.error("createDocument failed.  error", e);
            // The original exception appears only in the log; callers get a fixed message and
            // status 500.
            throw new HttpResponseException(500, "Failed to create document in Global Catalog");
        }
    }

    @Override
    public JsonNode putDocument(final String resource, final String documentId, final JsonNode document, final String sessionId) throws HttpResponseException {
        try {
            // These checks run before any request is built, so a missing id or _rev fails locally
            // with 400 and no network call is made.
            if (documentId == null || documentId.isEmpty()) {
                // Thrown inside the try, so the first catch logs it at info and rethrows it with
                // status 400 unchanged.
                throw new HttpResponseException(400, "documentId is empty");
            }
            // A _rev that is present but has empty text, such as "", is rejected the same way as a
            // missing one.
            if (document == null || document.get("_rev") == null || document.get("_rev").asText().isEmpty()) {
                throw new HttpResponseException(400, "document does not contain _rev");
            }
            // The id goes into the path, while the whole document, _rev included, is sent as the
            // body.
            URI uri = buildUri(resource, documentId, null);
            String requestBody = OBJECT_MAPPER.writeValueAsString(document);
            HttpPut httpPut = new HttpPut(uri);
            httpPut.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
            httpPut.addHeader(X_EPMP_SESSION_ID, sessionId);
            httpPut.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
            String responseBody = send(httpPut);
            return OBJECT_MAPPER.readTree(responseBody);
        } catch (HttpResponseException e) {
            LOGGER.info("putDocument failed.  status: {}, message: {}", e.getStatusCode(), e.getMessage());
            throw e;
        } catch (URISyntaxException | IOException e) {
            LOGGER.error("putDocument failed.  error", e);
            throw new HttpResponseException(500, "Failed to update document from Global Catalog");
        }
    }

    @Override
    public List<JsonNode> getDocuments(final String resource, final Map<String, String> parameters, final String sessionId) throws HttpResponseException {
        try {
            // No id is passed, so this targets the collection path, and each map entry becomes a
            // query parameter.
            URI uri = buildUri(resource, null, parameters);
            HttpGet httpGet = new HttpGet(uri);
            httpGet.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
            httpGet.addHeader(X_EPMP_SESSION_ID, sessionId);
            String responseBody = send(httpGet);
            // The response is expected to hold "count" and "rows". A count of 0 returns an empty
            // list before rows is read, and rows that are not an array also give an empty list.
            JsonNode rootNode = OBJECT_MAPPER.readTree(responseBody);
            if (rootNode.get("count").asInt() == 0) {
                return Collections.emptyList();
            }
            JsonNode rows = rootNode.get("rows");
            if (rows.getNodeType() != JsonNodeType.ARRAY) {
                return Collections.emptyList();
            }
            List<JsonNode> documents = new ArrayList<>();
            // Elements are copied into a new mutable list in array order, unlike the immutable
            // empty lists returned above.
            for (final Iterator<JsonNode> iterator = rows.elements(); iterator.hasNext(); ) {
                documents.add(iterator.next());
            }
            return documents;
        } catch (HttpResponseException e) {
            LOGGER.info("getDocuments failed.  status: {}, message: {}", e.getStatusCode(), e.getMessage());
            throw e;
        } catch (URISyntaxException | IOException e) {
            LOGGER.error("getDocuments failed.  error", e);
            throw new HttpResponseException(500, "Failed to get documents from Global Catalog");
        }
    }

    @Override
    public JsonNode getDocument(final String resource, final String documentId, final Map<String, String> parameters, final String sessionId)
            throws HttpResponseException {
        try {
            // No id check is made here, so a null documentId makes buildUri address the collection
            // path instead.
            URI uri = buildUri(resource, documentId, parameters);
            HttpGet httpGet = new HttpGet(uri);
            httpGet.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
            httpGet.addHeader(X_EPMP_SESSION_ID, sessionId);
            String responseBody = send(httpGet);
            return OBJECT_MAPPER.readTree(responseBody);
        } catch (HttpResponseException e) {
            LOGGER.info("getDocument failed.  status: {}, message: {}", e.getStatusCode(), e.getMessage());
            throw e;
        } catch (URISyntaxException | IOException e) {
            LOGGER.error("getDocuments failed.  error", e);
            throw new HttpResponseException(500, "Failed to get document from Global Catalog");
        }
    }

    @Override
    public void deleteDocument(final String resource, final String documentId, final String sessionId) throws HttpResponseException {
        try {
            // Without this check an empty id would make buildUri end the path in "/", naming the
            // collection rather than a document.
            if (documentId == null || documentId.isEmpty()) {
                throw new HttpResponseException(400, "documentId is empty");
            }
            URI uri = buildUri(resource, documentId, null);
            HttpDelete httpDelete = new HttpDelete(uri);
            httpDelete.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
            httpDelete.addHeader(X_EPMP_SESSION_ID, sessionId);
            // The response body is read but discarded; a 2xx status is enough.
            send(httpDelete);
        } catch (HttpResponseException e) {
            LOGGER.info("deleteDocument failed.  status: {}, message: {}", e.getStatusCode(), e.getMessage());
            throw e;
        } catch (URISyntaxException | ClientProtocolException e) {
            LOGGER.error("deleteDocument failed.  error", e);
            throw new HttpResponseException(500, "Failed to delete document from Global Catalog");
        }
    }

    @Override
    public String getStatus(final String sessionId) throws HttpResponseException {
        try {
            URIBuilder uriBuilder = new URIBuilder()
                    .setScheme(scheme)
                    .setHost(host)
                    .setPort(port)
                    .setPath(statusPath);
            HttpGet httpGet = new HttpGet(uriBuilder.build());
            httpGet.addHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_JSON.getMimeType());
            httpGet.addHeader(X_EPMP_SESSION_ID, sessionId);
            // Calls the two-argument send directly, so no authorization header is added, and the
            // raw body text is returned without parsing.
            return send(httpGet, HttpCacheContext.create());
        } catch (HttpResponseException e) {
            // Passed on without logging, unlike the document operations.
            throw e;
        } catch (URISyntaxException | IOException e) {
            // A failed status check is logged only at debug level before becoming a 500.
            LOGGER.debug("Status check failed. error", e);
            throw new HttpResponseException(500, "Failed to query status from Global Catalog");
        }
    }

    /**
     * Default credentials are filled in only when none were set before startup. The client is null
     * until this runs, so no request may be sent earlier. Responses may be served from the HTTP
     * cache under the default CacheConfig.
     */
    @PostConstruct
    public void startup() {
        if (credentials == null) {
            credentials = new UsernamePasswordCredentials(DEFAULT_USERNAME, DEFAULT_PASSWORD);
        }
        CacheConfig cacheConfig = CacheConfig.custom().build();
        httpClient = CachingHttpClients.custom().setCacheConfig(cacheConfig).build();
    }

    @PreDestroy
    public void shutdown() throws IOException {
        // Lets shutdown complete without error when startup never ran.
        if (httpClient != null) {
            httpClient.close();
        }
    }

    /**
     * The setters only replace fields; nothing is cached, so the new value is used from the next
     * request on.
     */
    public void setScheme(final String scheme) {
        this.scheme = scheme;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public void setBasePath(final String basePath) {
        this.basePath = basePath;
    }

    /**
     * A null set here after startup is not replaced by the default credentials, since only startup
     * fills them in.
     */
    public void setCredentials(final Credentials credentials) {
        this.credentials = credentials;
    }

    public void setStatusPath(final String statusPath) {
        this.statusPath = statusPath;
    }

    private URI buildUri(final String resource, final String documentId, final Map<String, String> parameters) throws URISyntaxException {
        StringBuilder path = new StringBuilder(basePath).append("/").append(resource);
        // Only null skips the id segment; an empty id still adds a trailing slash.
        if (documentId != null) {
            path.append("/").append(documentId);
        }
        URIBuilder uriBuilder = new URIBuilder()
                .setScheme(scheme)
                .setHost(host)
                .setPort(port)
                .setPath(path.toString());
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Parameters follow the map's iteration order, and URIBuilder encodes them when
                // build is called.
                uriBuilder.addParameter(entry.getKey(), entry.getValue());
            }
        }
        return uriBuilder.build();
    }

    private String send(final HttpUriRequest httpUriRequest) throws HttpResponseException {
        String responseBody = null;
        try {
            // A fresh context per request lets BasicScheme build its header and the caching client
            // record its result for this call alone.
            HttpCacheContext cacheContext = HttpCacheContext.create();
            BasicScheme basicScheme = new BasicScheme();
            // Basic credentials are sent with every request up front rather than after a 401
            // challenge.
            httpUriRequest.addHeader(basicScheme.authenticate(credentials, httpUriRequest, cacheContext));
            responseBody = send(httpUriRequest, cacheContext);
        } catch (HttpResponseException e) {
            // Status failures from the two-argument send keep their code instead of being wrapped.
            throw e;
        } catch (AuthenticationException | IOException e) {
            // Failures to build the authorization header and I/O errors lose their cause for the
            // caller and become 500.
            LOGGER.error("getPartitions failed", e);
            throw new HttpResponseException(500, "Failed to send request to Global Catalog");
        }
        return responseBody;
    }

    private String send(final HttpUriRequest httpUriRequest, final HttpCacheContext cacheContext) throws IOException {
        String responseBody;
        // try-with-resources closes the response even when a non-2xx status throws below.
        try (final CloseableHttpResponse response = httpClient.execute(httpUriRequest, cacheContext)) {
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any status outside 200–299 fails. For example, 404 / 100 = 4, which throws with code
            // 404 and the server's reason phrase. The response is closed by try-with-resources
            // after the body is read.
            if (statusCode / 100 != 2) {
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
            // The whole entity is read into a string before the response closes, which lets the
            // connection be released for reuse.
            responseBody = EntityUtils.toString(response.getEntity());
        }
        return responseBody;
    }
}
