/*
 * Tests HttpGlobalCatalogClient against an in-process JDK HttpServer on a free loopback port,
 * which acts as a small document store keyed by request path. The handler records the method, URI
 * and session id header of each request in a shared list, so tests can check exactly what the
 * client sent. It answers by Basic credentials first, then by path, method and query. A helper
 * builds each client, points it at the server and starts it, and tests shut their clients down at
 * the end.
 */
package com.lanretro.platform.r3.commons.gc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpGlobalCatalogClientTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The only Authorization value the store accepts; a client built with any other password gets
     * 401 on every store request.
     */
    private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("gc:pw".getBytes(StandardCharsets.UTF_8));
    /**
     * Keyed by full path, such as /gc/v1/users/u1, and shared by both tests because the server is
     * started once for the class.
     */
    private static final Map<String, String> docs = new ConcurrentHashMap<>();
    /**
     * Synchronized because the server's dispatcher thread appends to it while the test thread
     * reads it.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which client() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // a small document store under /gc/v1; /gc/v1/broken always fails; the status needs no credentials
        server.createContext("/gc/v1", HttpGlobalCatalogClientTest::handle);
        server.createContext("/gc/status", ex -> reply(ex, 200, "{\"status\":0}"));
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void handle(final HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Recorded before the credential check, so rejected requests are listed too; the session
        // value is null when the header was not sent.
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("x-epmp-session-id"));
        if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "");
        } else if (path.startsWith("/gc/v1/broken")) {
            reply(ex, 500, "");
        } else if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getQuery() != null) {
            reply(ex, 200, "{\"count\":" + docs.size() + ",\"rows\":[" + String.join(",", docs.values()) + "]}");
        } else if (ex.getRequestMethod().equals("GET")) {
            String doc = docs.get(path);
            reply(ex, doc == null ? 404 : 200, doc == null ? "" : doc);
        } else if (ex.getRequestMethod().equals("DELETE")) {
            // Deleting a path that holds nothing gives 404.
            reply(ex, docs.remove(path) == null ? 404 : 200, "{}");
        } else {
            // POST and PUT both store the raw body under the path; POST answers 201 and PUT
            // answers 200.
            docs.put(path, body);
            reply(ex, ex.getRequestMethod().equals("POST") ? 201 : 200, "{\"ok\":true}");
        }
    }

    private static void reply(final HttpExchange ex, final int status, final String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that there is no body, while 0 would mean a chunked body
        // of unknown length.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        // Closing the exchange ends the response; without it the client would keep waiting.
        ex.close();
    }

    private static HttpGlobalCatalogClient client(final String password) {
        HttpGlobalCatalogClient client = new HttpGlobalCatalogClient();
        client.setHost("127.0.0.1");
        client.setPort(server.getAddress().getPort());
        client.setBasePath("/gc/v1");
        client.setStatusPath("/gc/status");
        client.setCredentials(new UsernamePasswordCredentials("gc", password));
        // startup() must run before any request.
        client.startup();
        return client;
    }

    @Test
    void createReadUpdateDeleteRoundTrip() throws Exception {
        requests.clear();
        HttpGlobalCatalogClient gc = client("pw");
        ObjectNode user = MAPPER.createObjectNode().put("_id", "u1").put("name", "Ann");

        // The recorded requests show the create going to users/u1, so the client takes the path id
        // from the document's _id.
        assertTrue(gc.createDocument("users", user, "s1").get("ok").asBoolean());
        assertEquals("Ann", gc.getDocument("users", "u1", null, "s2").get("name").asText());

        // _rev must be set before the update, because putDocument without it fails locally with
        // 400, as the other test shows.
        user.put("_rev", "1").put("name", "Bob");
        gc.putDocument("users", "u1", user, "s3");
        // The query map becomes ?name=Bob; the store returns all of its documents, and u1 is the
        // only one.
        List<JsonNode> found = gc.getDocuments("users", Map.of("name", "Bob"), "s4");
        assertEquals(1, found.size());
        assertEquals("Bob", found.get(0).get("name").asText());

        gc.deleteDocument("users", "u1", "s5");
        // After the delete, the store's 404 comes back as an HttpResponseException carrying that
        // status.
        assertEquals(404, assertThrows(HttpResponseException.class,
                () -> gc.getDocument("users", "u1", null, "s6")).getStatusCode());
        // Each call sent exactly one request, in call order, with its session id in
        // x-epmp-session-id.
        assertEquals(List.of("POST /gc/v1/users/u1 s1", "GET /gc/v1/users/u1 s2", "PUT /gc/v1/users/u1 s3",
                "GET /gc/v1/users?name=Bob s4", "DELETE /gc/v1/users/u1 s5", "GET /gc/v1/users/u1 s6"), requests);
        // A search over an empty store answers 200 with no rows, which gives an empty list rather
        // than an error.
        assertTrue(gc.getDocuments("users", Map.of("name", "Bob"), "s7").isEmpty());
        // The status body comes back as the raw string, with no credentials needed.
        assertEquals("{\"status\":0}", gc.getStatus("s8"));
        gc.shutdown();
    }

    @Test
    void failuresAreReportedWithTheirHttpStatus() throws Exception {
        HttpGlobalCatalogClient gc = client("wrong");
        ObjectNode doc = MAPPER.createObjectNode().put("_rev", "1");
        // With the wrong password, the store's 401 is thrown with that status.
        assertEquals(401, assertThrows(HttpResponseException.class,
                () -> gc.getDocument("users", "u1", null, "s")).getStatusCode());

        HttpGlobalCatalogClient ok = client("pw");
        // A 500 from the store is thrown the same way, with its status.
        assertEquals(500, assertThrows(HttpResponseException.class,
                () -> ok.putDocument("broken", "b1", doc, "s")).getStatusCode());
        // a missing _rev or document id fails locally, before any request
        int sent = requests.size();
        assertEquals(400, assertThrows(HttpResponseException.class,
                () -> ok.putDocument("users", "u1", MAPPER.createObjectNode(), "s")).getStatusCode());
        // An empty document id counts as missing and fails with 400.
        assertEquals(400, assertThrows(HttpResponseException.class,
                () -> ok.deleteDocument("users", "", "s")).getStatusCode());
        assertEquals(sent, requests.size());
        gc.shutdown();
        ok.shutdown();
    }
}
