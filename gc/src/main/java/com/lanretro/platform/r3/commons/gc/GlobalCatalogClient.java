/*
 * Declares create, read, replace and delete calls on JSON documents grouped by resource name, plus
 * a status query, all scoped by a session id; every method may throw HttpResponseException, so
 * callers must handle it on each call.
 */
package com.lanretro.platform.r3.commons.gc;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;

public interface GlobalCatalogClient {

    List<JsonNode> getDocuments(final String resource, final Map<String, String> filters, final String sessionId) throws HttpResponseException;

    JsonNode getDocument(final String resource, final String documentId, final Map<String, String> filters, final String sessionId)
            throws HttpResponseException;

    JsonNode createDocument(final String resource, final JsonNode document, final String sessionId) throws HttpResponseException;

    JsonNode putDocument(final String resource, final String documentId, final JsonNode document, final String sessionId)
            throws HttpResponseException;

    void deleteDocument(final String resource, final String documentId, final String sessionId) throws HttpResponseException;

    /**
     * Unlike the document calls, this takes no resource and returns a plain String rather than a
     * JSON tree.
     */
    String getStatus(final String sessionId) throws HttpResponseException;
}
