package com.lanretro.stubs.bridgehosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the cloud services the bridge calls that the project does not hold (bootstrap,
 * assets, opstates, policies, commands, admin app, upgrade imports) and for the SPOC server, over
 * plain HTTP. In the deployment R3 reaches it through static HTTP routes and the identity service
 * answers /v1/authentication; reached directly (root_url pointed here) it answers
 * /v1/authentication itself for the installed products it knows.
 *
 * <p>Resources are held by path ({@link ResourceStore}). Commands are listed to their agent while
 * not in a final state; queuing a command ({@code POST /v1/endpoint-console/commands/agents/<device>}
 * with the command's JSON) or changing a policy resource bumps the device's SPOC command or policy
 * channel. SPOC: {@code GET /poll?entity&channel&revision&duration} answers
 * {@code {revision,payload}} once the entity's channel revision is above the one given, else 204;
 * {@code POST /bump?entity&channel} raises it.
 */
public class CloudStandIn {

    private static final Logger logger = LoggerFactory.getLogger(CloudStandIn.class);

    public static final int POLICY_CHANNEL = 1;
    public static final int COMMAND_CHANNEL = 2;

    private final HttpServer server;
    private final ResourceStore store = new ResourceStore();
    private final Map<String, String[]> products = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> revisions = new HashMap<>();
    private final Map<String, String> payloads = new HashMap<>();
    private final boolean trustRouter;
    private volatile String rootUrl;

    /**
     * @param rootUrl the root_url bootstrap hands out (R3's base, or null for this server itself)
     * @param trustRouter accept bearer tokens this stand-in did not issue (R3 checks them)
     */
    public CloudStandIn(int port, String rootUrl, boolean trustRouter) throws IOException {
        this.trustRouter = trustRouter;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        this.rootUrl = rootUrl != null ? rootUrl : "http://127.0.0.1:" + getPort();
    }

    /** Usage: CloudStandIn &lt;port&gt; &lt;root_url|-&gt; &lt;product id&gt; &lt;password&gt; &lt;device id&gt; [trust-router] */
    public static void main(String[] args) throws IOException {
        CloudStandIn cloud = new CloudStandIn(Integer.parseInt(args[0]), "-".equals(args[1]) ? null : args[1],
                args.length > 5 && "trust-router".equals(args[5]));
        cloud.addInstalledProduct(args[2], args[3], args[4]);
        cloud.start();
    }

    public void start() {
        server.start();
        logger.info("Cloud stand-in on http://127.0.0.1:{} (root_url {})", getPort(), rootUrl);
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public ResourceStore getStore() {
        return store;
    }

    /** Registers the hub's installed product (its password) and its device asset. */
    public void addInstalledProduct(String productId, String password, String deviceId) {
        products.put(productId, new String[] {password, deviceId});
        store.put("/v1/assets/devices/" + deviceId, new JSONObject().put("id", deviceId).put("is_master", false)
                .put("props", new JSONObject().put("policySyncEnabled", false)));
    }

    /** Queues a command for the device and bumps its SPOC command channel. Returns the command id. */
    public String queueCommand(String deviceId, JSONObject command) {
        String id = store.create("/v1/endpoint-console/commands/agents/" + deviceId, command.put("state", "queued"));
        command.put("id", id);
        bump(deviceId, COMMAND_CHANNEL, id);
        return id;
    }

    public synchronized int revision(String entity, int channel) {
        return revisions.getOrDefault(entity + "/" + channel, 0);
    }

    public synchronized void bump(String entity, int channel, String payload) {
        String key = entity + "/" + channel;
        revisions.merge(key, 1, Integer::sum);
        payloads.put(key, payload);
        notifyAll();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = normalise(exchange.getRequestURI().getPath());
        try {
            if (path.equals("/poll")) {
                poll(exchange);
            } else if (path.equals("/bump") && method.equals("POST")) {
                Map<String, String> query = Exchanges.query(exchange);
                bump(query.get("entity"), Integer.parseInt(query.get("channel")), Exchanges.body(exchange));
                Exchanges.json(exchange, 200, new JSONObject().put("revision", revision(query.get("entity"), Integer.parseInt(query.get("channel")))));
            } else if (path.equals("/v2/bootstrap/configuration") && method.equals("GET")) {
                Exchanges.json(exchange, 200, new JSONObject().put("root_url", rootUrl).put("spoc_url", "127.0.0.1:" + getPort()));
            } else if (path.equals("/v1/authentication") && method.equals("POST")) {
                authenticate(exchange);
            } else if (!authorised(exchange)) {
                Exchanges.send(exchange, 401, null, null);
            } else {
                api(exchange, method, path);
            }
        } catch (RuntimeException | InterruptedException ex) {
            logger.error("{} {} failed: {}", method, path, ex.toString());
            Exchanges.send(exchange, 500, "text/plain", ex.toString());
        }
    }

    /** Drops a router prefix (such as /r3_epmp_i) in front of the service path. */
    private static String normalise(String path) {
        int first = -1;
        for (String start : new String[] {"/v1/", "/v2/", "/saep/", "/poll", "/bump"}) {
            int at = path.indexOf(start);
            if (at >= 0 && (first < 0 || at < first)) {
                first = at;
            }
        }
        return first < 0 ? path : path.substring(first);
    }

    private boolean authorised(HttpExchange exchange) {
        String token = Exchanges.bearer(exchange);
        if (token == null) {
            return false;
        }
        Long expiry = tokens.get(token);
        return (expiry != null && expiry > System.currentTimeMillis()) || (expiry == null && trustRouter);
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        JSONObject body = new JSONObject(Exchanges.body(exchange));
        String[] known = products.get(body.optString("installed_product"));
        if (known == null || !known[0].equals(body.optString("password"))) {
            Exchanges.json(exchange, 401, new JSONObject().put("error", "invalid_credentials"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        tokens.put(accessToken, System.currentTimeMillis() + 7200_000L);
        Exchanges.json(exchange, 200, new JSONObject().put("access_token", accessToken).put("expires_in", 7200)
                .put("refresh_token", UUID.randomUUID().toString()).put("token_type", "Bearer"));
    }

    private void poll(HttpExchange exchange) throws IOException, InterruptedException {
        Map<String, String> query = Exchanges.query(exchange);
        String entity = query.get("entity");
        int channel = Integer.parseInt(query.get("channel"));
        int seen = Integer.parseInt(query.getOrDefault("revision", "0"));
        long deadline = System.currentTimeMillis() + Math.max(1, Integer.parseInt(query.getOrDefault("duration", "30"))) * 1000L;
        JSONObject answer = null;
        synchronized (this) {
            while (revision(entity, channel) <= seen && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
            if (revision(entity, channel) > seen) {
                answer = new JSONObject().put("revision", revision(entity, channel))
                        .put("payload", payloads.getOrDefault(entity + "/" + channel, ""));
            }
        }
        if (answer == null) {
            Exchanges.send(exchange, 204, null, null);
        } else {
            Exchanges.json(exchange, 200, answer);
        }
    }

    private void api(HttpExchange exchange, String method, String path) throws IOException {
        String commandsOfAgent = "/v1/endpoint-console/commands/agents/";
        if (path.matches(commandsOfAgent + "[^/]+") && method.equals("GET")) {
            JSONArray open = new JSONArray();
            for (Object command : store.entries(path + "/").values()) {
                String state = ((JSONObject) command).optString("state");
                if (!state.equals("completed") && !state.equals("failed") && !state.equals("notsupported")) {
                    open.put(command);
                }
            }
            Exchanges.json(exchange, 200, open);
        } else if (path.startsWith(commandsOfAgent) && method.equals("POST")) {
            String id = queueCommand(path.substring(commandsOfAgent.length()), new JSONObject(Exchanges.body(exchange)));
            Exchanges.json(exchange, 201, new JSONObject().put("id", id));
        } else if (path.matches("/v1/endpoint-console/commands/[^/]+/status") && method.equals("POST")) {
            JSONObject status = new JSONObject(Exchanges.query(exchange).getOrDefault("commandStatus", "{}"));
            String commandId = path.split("/")[4];
            for (Map.Entry<String, Object> entry : store.entries(commandsOfAgent).entrySet()) {
                if (entry.getKey().endsWith("/" + commandId)) {
                    ((JSONObject) entry.getValue()).put("state", status.optString("status"));
                }
            }
            Exchanges.json(exchange, 200, new JSONObject().put("id", commandId).put("status", status.optString("status")));
        } else if (path.startsWith("/v1/assets/hubs/") && method.equals("PUT")) {
            String deviceId = path.substring("/v1/assets/hubs/".length());
            JSONObject device = (JSONObject) store.get("/v1/assets/devices/" + deviceId);
            JSONObject update = new JSONObject(Exchanges.body(exchange));
            if (device == null) {
                Exchanges.send(exchange, 404, null, null);
                return;
            }
            JSONObject props = device.optJSONObject("props") == null ? new JSONObject() : device.getJSONObject("props");
            JSONObject newProps = update.optJSONObject("props") == null ? update : update.getJSONObject("props");
            for (String key : newProps.keySet()) {
                props.put(key, newProps.get(key));
            }
            device.put("props", props);
            Exchanges.send(exchange, 204, null, null);
        } else if (path.startsWith("/v1/policy/assignments/") && method.equals("POST")) {
            store.put(path, new JSONObject().put("applied", true));
            Exchanges.json(exchange, 200, new JSONObject().put("applied", true));
        } else if (path.equals("/v1/assets/devices") && method.equals("GET")) {
            Exchanges.json(exchange, 200, devices(Exchanges.query(exchange)));
        } else if (path.equals("/v1/asset-groups/org_units") && method.equals("GET")) {
            JSONArray roots = store.get(path) instanceof JSONArray ? (JSONArray) store.get(path) : new JSONArray();
            Exchanges.json(exchange, 200, new JSONObject().put("count", roots.length()).put("results", roots));
        } else if (path.matches("/v1/policy/managedfeatures/[^/]+/assignments") && method.equals("GET")) {
            JSONArray assignments = assignments(path, "changed".equals(Exchanges.query(exchange).get("duration")));
            Exchanges.send(exchange, assignments.length() == 0 ? 204 : 200, "application/json", assignments.length() == 0 ? null : assignments.toString());
        } else if (path.startsWith("/saep/v1/upgrade/") && method.equals("POST")) {
            String id = store.create(path, upgradeImport(exchange));
            Exchanges.json(exchange, 200, new JSONObject().put("id", id));
        } else {
            generic(exchange, method, path);
        }
    }

    /**
     * The devices the where filter picks ({@code included_org_unit.name='x'},
     * {@code included_installed_products.agent_status='x'}, {@code source_info~'x'},
     * {@code modified>`t`}), sorted and paged: {@code {count, results}}.
     */
    private JSONObject devices(Map<String, String> query) {
        String where = query.getOrDefault("where", "");
        List<JSONObject> matches = new ArrayList<>();
        for (Object value : store.entries("/v1/assets/devices/").values()) {
            JSONObject device = (JSONObject) value;
            if (matches(device, where)) {
                matches.add(device);
            }
        }
        String sort = query.get("sort");
        if (sort != null) {
            matches.sort(Comparator.comparing(device -> device.optString(sort)));
        }
        int offset = Math.min(matches.size(), Integer.parseInt(query.getOrDefault("offset", "0")));
        int end = Math.min(matches.size(), offset + Integer.parseInt(query.getOrDefault("limit", "1000")));
        return new JSONObject().put("count", matches.size()).put("results", new JSONArray(matches.subList(offset, end)));
    }

    private static boolean matches(JSONObject device, String where) {
        Matcher ou = Pattern.compile("included_org_unit\\.name='([^']*)'").matcher(where);
        if (ou.find() && (device.optJSONObject("included_org_unit") == null
                || !ou.group(1).equals(device.getJSONObject("included_org_unit").optString("name")))) {
            return false;
        }
        Matcher status = Pattern.compile("agent_status='([^']*)'").matcher(where);
        if (status.find() && !anyHas(device.optJSONArray("installed_products"), "agent_status", status.group(1))) {
            return false;
        }
        Matcher source = Pattern.compile("source_info~'([^']*)'").matcher(where);
        if (source.find() && !anyHas(device.optJSONArray("source_info"), "name", source.group(1))) {
            return false;
        }
        Matcher modified = Pattern.compile("modified>`([^`]*)`").matcher(where);
        return !modified.find() || device.optString("modified").compareTo(modified.group(1)) > 0;
    }

    private static boolean anyHas(JSONArray items, String key, String value) {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key))) {
                return true;
            }
        }
        return false;
    }

    /** A feature's assignments; changed ones are those with a policy version not yet set applied. */
    private JSONArray assignments(String path, boolean changedOnly) {
        JSONArray all = store.get(path) instanceof JSONArray ? (JSONArray) store.get(path) : new JSONArray();
        if (!changedOnly) {
            return all;
        }
        JSONArray changed = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject assignment = all.getJSONObject(i);
            JSONArray policies = assignment.getJSONObject("targetPolicyList").getJSONArray("policies");
            for (int j = 0; j < policies.length(); j++) {
                if (store.get("/v1/policy/assignments/assetgroups/" + assignment.getJSONObject("targetAssetGroup").optString("id")
                        + "/policies/" + policies.getJSONObject(j).getString("id") + "/versions/"
                        + policies.getJSONObject(j).get("version") + "/setapplied/true") == null) {
                    changed.put(assignment);
                    break;
                }
            }
        }
        return changed;
    }

    /** An upgrade import: its JSON payload, and for a multipart upload the zip's entries by name. */
    private static JSONObject upgradeImport(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (type == null || !type.startsWith("multipart/")) {
            return new JSONObject().put("payload", new JSONObject(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
        }
        JSONObject stored = new JSONObject();
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue;
            }
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (name.group(1).equals("file")) {
                // Read through the zip's central directory, as an archive reader does.
                Path file = Files.createTempFile("policy-import", ".zip");
                JSONObject files = new JSONObject();
                try {
                    Files.write(file, content);
                    try (ZipFile zip = new ZipFile(file.toFile())) {
                        for (ZipEntry entry : Collections.list(zip.entries())) {
                            files.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                } finally {
                    Files.delete(file);
                }
                stored.put("files", files);
            } else {
                stored.put(name.group(1), new JSONObject(new String(content, StandardCharsets.UTF_8)));
            }
        }
        return stored;
    }

    private void generic(HttpExchange exchange, String method, String path) throws IOException {
        switch (method) {
            case "GET": {
                Object value = store.get(path);
                Exchanges.send(exchange, value == null ? 404 : 200, "application/json", value == null ? null : value.toString());
                break;
            }
            case "POST": {
                String body = Exchanges.body(exchange);
                String id = store.create(path, body.trim().startsWith("{") ? new JSONObject(body) : body);
                if (path.startsWith("/v1/policy/")) {
                    bumpAllDevices(POLICY_CHANNEL, id);
                }
                Exchanges.json(exchange, 201, new JSONObject().put("id", id));
                break;
            }
            case "PUT":
            case "PATCH": {
                String body = Exchanges.body(exchange);
                store.put(path, body.trim().startsWith("{") ? new JSONObject(body) : body.trim().startsWith("[") ? new JSONArray(body) : body);
                if (path.startsWith("/v1/policy/")) {
                    bumpAllDevices(POLICY_CHANNEL, path);
                }
                Exchanges.json(exchange, 200, new JSONObject());
                break;
            }
            case "DELETE":
                Exchanges.send(exchange, store.delete(path) ? 204 : 404, null, null);
                break;
            default:
                Exchanges.send(exchange, 405, null, null);
        }
    }

    private void bumpAllDevices(int channel, String payload) {
        for (String[] product : products.values()) {
            bump(product[1], channel, payload);
        }
    }
}
