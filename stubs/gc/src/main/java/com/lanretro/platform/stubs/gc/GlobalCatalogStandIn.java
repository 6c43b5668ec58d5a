/*
 * Serves a JSON document store held in memory, keeping one document map per collection that is
 * created on first request to it and locked while a request uses it. handle requires the exact
 * Basic header built in the constructor, answers the status path, then splits the rest at its
 * first slash into collection and optional id, so an id may contain slashes. POST and PUT go
 * through store, which stamps _id and a _rev made of a revision number, a dash and random hex, and
 * answers 201; revision reads that number back, so each accepted PUT raises it by one. A PUT whose
 * _rev differs from the stored one gets 409, list keeps the documents whose fields equal every
 * query filter, and runtime failures such as a non-object body become 400.
 */
package com.lanretro.platform.stubs.gc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Global Catalog service, which this project does not hold. An HTTP document
 * store behind Basic authorization, holding what it is given:
 * <ul>
 * <li>{@code GET {base}/{collection}} answers {@code {"count":n,"rows":[...]}} (query parameters
 * other than {@code stale} filter on equal field values); R3 polls {@code resources},
 * {@code partitions}, {@code partition_siblings} and {@code sites} this way;</li>
 * <li>{@code GET {base}/{collection}/{id}} answers the document (e.g. a customer) or 404;</li>
 * <li>{@code POST {base}/{collection}} (or {@code .../{id}}) creates a document, {@code PUT
 * {base}/{collection}/{id}} replaces it when its {@code _rev} is the current one, {@code DELETE}
 * removes it; each document gets {@code _id} and {@code _rev};</li>
 * <li>{@code GET {status path}} answers {@code {"status":"ok"}}.</li>
 * </ul>
 * Run: {@code java -jar stub-gc.jar [port] [username] [password]} (defaults 8090 admin admin).
 */
public final class GlobalCatalogStandIn {
    public static final String BASE_PATH = "/gc_epmp_i/v1";
    public static final String STATUS_PATH = "/gc_epmp_i/status";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Map<String, ObjectNode>> collections = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String authorization;

    private GlobalCatalogStandIn(final int port, final String username, final String password) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    public static GlobalCatalogStandIn start(final int port, final String username, final String password) throws IOException {
        GlobalCatalogStandIn gc = new GlobalCatalogStandIn(port, username, password);
        gc.server.start();
        return gc;
    }

    public static void main(final String[] args) throws IOException {
        GlobalCatalogStandIn gc = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "admin");
        System.out.println("Global Catalog stand-in on 127.0.0.1:" + gc.port() + BASE_PATH);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange ex) throws IOException {
        try {
            if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, MAPPER.createObjectNode().put("error", "unauthorized"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals(STATUS_PATH)) {
                reply(ex, 200, MAPPER.createObjectNode().put("status", "ok"));
                return;
            }
            if (!path.startsWith(BASE_PATH + "/")) {
                reply(ex, 404, MAPPER.createObjectNode().put("error", "not_found"));
                return;
            }
            String[] parts = path.substring(BASE_PATH.length() + 1).split("/", 2);
            String collection = parts[0];
            String id = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
            Map<String, ObjectNode> docs = collections.computeIfAbsent(collection, k -> new LinkedHashMap<>());
            synchronized (docs) {
                switch (ex.getRequestMethod()) {
                    case "GET":
                        if (id == null) {
                            reply(ex, 200, list(docs, ex.getRequestURI().getRawQuery()));
                        } else if (docs.containsKey(id)) {
                            reply(ex, 200, docs.get(id));
                        } else {
                            reply(ex, 404, MAPPER.createObjectNode().put("error", "not_found"));
                        }
                        return;
                    case "POST":
                        ObjectNode created = (ObjectNode) MAPPER.readTree(ex.getRequestBody());
                        String newId = id != null ? id : created.has("_id") ? created.get("_id").asText() : UUID.randomUUID().toString();
                        if (docs.containsKey(newId)) {
                            reply(ex, 409, MAPPER.createObjectNode().put("error", "conflict"));
                            return;
                        }
                        store(ex, docs, newId, created, 1);
                        return;
                    case "PUT":
                        ObjectNode updated = (ObjectNode) MAPPER.readTree(ex.getRequestBody());
                        ObjectNode current = docs.get(id);
                        if (current != null && !current.get("_rev").equals(updated.get("_rev"))) {
                            reply(ex, 409, MAPPER.createObjectNode().put("error", "conflict"));
                            return;
                        }
                        store(ex, docs, id, updated, current == null ? 1 : revision(current) + 1);
                        return;
                    case "DELETE":
                        if (docs.remove(id) == null) {
                            reply(ex, 404, MAPPER.createObjectNode().put("error", "not_found"));
                        } else {
                            reply(ex, 200, MAPPER.createObjectNode().put("ok", true).put("id", id));
                        }
                        return;
                    default:
                        reply(ex, 405, MAPPER.createObjectNode().put("error", "method_not_allowed"));
                }
            }
        } catch (RuntimeException e) {
            reply(ex, 400, MAPPER.createObjectNode().put("error", e.toString()));
        }
    }

    private void store(final HttpExchange ex, final Map<String, ObjectNode> docs, final String id,
                       final ObjectNode doc, final int revision) throws IOException {
        String rev = revision + "-" + UUID.randomUUID().toString().replace("-", "");
        doc.put("_id", id).put("_rev", rev);
        docs.put(id, doc);
        reply(ex, 201, MAPPER.createObjectNode().put("ok", true).put("id", id).put("rev", rev));
    }

    private static int revision(final ObjectNode doc) {
        return Integer.parseInt(doc.get("_rev").asText().split("-")[0]);
    }

    private static ObjectNode list(final Map<String, ObjectNode> docs, final String rawQuery) {
        Map<String, String> filters = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
                if (!key.equals("stale")) {
                    filters.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        ArrayNode rows = MAPPER.createArrayNode();
        for (ObjectNode doc : docs.values()) {
            boolean match = filters.entrySet().stream()
                    .allMatch(f -> doc.has(f.getKey()) && doc.get(f.getKey()).asText().equals(f.getValue()));
            if (match) {
                rows.add(doc);
            }
        }
        ObjectNode result = MAPPER.createObjectNode();
        result.put("count", rows.size());
        result.set("rows", rows);
        return result;
    }

    private static void reply(final HttpExchange ex, final int status, final JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
