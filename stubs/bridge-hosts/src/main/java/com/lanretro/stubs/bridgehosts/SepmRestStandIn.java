package com.lanretro.stubs.bridgehosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.common.OAuth2RefreshToken;

/**
 * Stand-in for the managing server's (SEPM's) REST API, as the bridge calls it: HTTPS on
 * localhost with a self-signed certificate made at start (keytool).
 *
 * <p>Its OAuth token endpoint checks the refresh-token grant against SEPM's own database (the
 * OAUTH_CLIENT_DETAILS and OAUTH_REFRESH_TOKEN tables the bridge reads too) and issues access
 * tokens that every /sepm/api/v1 call then needs. The reporting-hub check, the enrollment calls
 * and the version also answer from that database. Groups, policies, their assignments,
 * computers, licences and queued commands are held in {@link ResourceStore}: what is put can be
 * read back.
 */
public class SepmRestStandIn {

    private static final Logger logger = LoggerFactory.getLogger(SepmRestStandIn.class);
    private static final String API = "/sepm/api/v1";
    static final String VERSION = "14.3.3521.1100";

    private final String jdbcUrl;
    private final String serverId;
    private final String dbUser;
    private final String dbPassword;
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final ResourceStore store = new ResourceStore();
    private final HttpsServer server;

    /**
     * @param serverId this SEPM server's id (scm.server.id): its site tells whether it is the master site
     */
    public SepmRestStandIn(int port, String serverId, String jdbcUrl, String dbUser, String dbPassword) throws Exception {
        this.serverId = serverId;
        this.jdbcUrl = jdbcUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
        logger.info("SEPM REST stand-in on https://localhost:{}", getPort());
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

    /** Usage: SepmRestStandIn &lt;port&gt; &lt;server id&gt; &lt;jdbc url&gt; &lt;db user&gt; &lt;db password&gt; */
    public static void main(String[] args) throws Exception {
        new SepmRestStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], args.length > 4 ? args[4] : "").start();
    }

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("sepm-standin-tls").toFile();
        File keyStoreFile = new File(dir, "localhost.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        keyStoreFile.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/sepm/oauth/token")) {
                token(exchange);
                return;
            }
            if (!path.startsWith(API)) {
                Exchanges.send(exchange, 404, null, null);
                return;
            }
            String token = Exchanges.bearer(exchange);
            Long expiry = token == null ? null : accessTokens.get(token);
            if (expiry == null || expiry < System.currentTimeMillis()) {
                Exchanges.send(exchange, 401, null, null);
                return;
            }
            api(exchange, method, path.substring(API.length()));
        } catch (SQLException | RuntimeException ex) {
            logger.error("{} {} failed: {}", method, path, ex.toString());
            Exchanges.send(exchange, 500, "text/plain", ex.toString());
        }
    }

    /** POST /sepm/oauth/token?grant_type=refresh_token&refresh_token=&client_id=&client_secret= */
    private void token(HttpExchange exchange) throws IOException, SQLException {
        Map<String, String> query = Exchanges.query(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || !"refresh_token".equals(query.get("grant_type"))) {
            Exchanges.json(exchange, 400, new JSONObject().put("error", "unsupported_grant_type"));
            return;
        }
        if (!refreshTokenValid(query.get("client_id"), query.get("client_secret"), query.get("refresh_token"))) {
            Exchanges.json(exchange, 401, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + 3600_000L);
        Exchanges.json(exchange, 200, new JSONObject().put("access_token", accessToken)
                .put("token_type", "bearer").put("expires_in", 3600));
    }

    private boolean refreshTokenValid(String clientId, String clientSecret, String refreshToken) throws SQLException {
        if (clientId == null || clientSecret == null || refreshToken == null) {
            return false;
        }
        String sql = "select ORT.TOKEN from OAUTH_CLIENT_DETAILS OCD, OAUTH_REFRESH_TOKEN ORT "
                + "where OCD.CLIENT_ID = ? and OCD.CLIENT_SECRET = ? and OCD.CREATED_BY = ORT.USER_ID";
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, clientId);
            stmt.setString(2, clientSecret);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1)))) {
                        if (refreshToken.equals(((OAuth2RefreshToken) in.readObject()).getValue())) {
                            return true;
                        }
                    } catch (IOException | ClassNotFoundException ex) {
                        logger.warn("Unreadable refresh token: {}", ex.toString());
                    }
                }
            }
        }
        return false;
    }

    private void api(HttpExchange exchange, String method, String path) throws IOException, SQLException {
        Map<String, String> query = Exchanges.query(exchange);
        if (path.equals("/cloud/epmp/shouldHubRunByServerId") && method.equals("GET")) {
            Exchanges.send(exchange, 200, "text/plain", Boolean.toString(isReportingServer(query.get("serverId"))));
        } else if (path.equals("/version") && method.equals("GET")) {
            // The version answer is fixed: it always reports version 14.3.3521.1100 with
            // API_SEQUENCE 230101001 and API_VERSION 1.0, whereas a real SEPM server reports the
            // version it actually runs.
            Exchanges.json(exchange, 200, new JSONObject().put("version", VERSION).put("API_SEQUENCE", "230101001")
                    .put("API_VERSION", "1.0"));
        } else if (path.equals("/cloud/epmp/cloud_enrollment") && method.equals("GET")) {
            String domainId = exchange.getRequestHeaders().getFirst("x-epmp-domain-id");
            // The cloud's own status of the enrollment when one was put, else what the database holds.
            Object cloudStatus = store.get("/cloud/epmp/cloud_enrollment/" + domainId);
            Exchanges.send(exchange, 200, "text/plain", cloudStatus != null ? cloudStatus.toString()
                    : epmpEnrollmentExists(domainId) ? "ENROLLED" : "UNENROLLED");
        } else if (path.equals("/cloud/epmp/enroll") && method.equals("GET")) {
            JSONObject enrollment = enrollment(query.get("domainid"));
            Exchanges.json(exchange, enrollment == null ? 404 : 200, enrollment);
        } else if (path.equals("/cloud/epmp/enroll") && method.equals("DELETE")) {
            Exchanges.send(exchange, unenroll(query.get("domainid")) ? 204 : 404, null, null);
        } else if (path.equals("/cloud/epmp/enableAutoPolicySync") && method.equals("POST")) {
            store.put("/cloud/epmp/autoPolicySync", new JSONObject(bodyOrEmpty(exchange)).put("enabled", true));
            Exchanges.send(exchange, 200, null, null);
        } else if (path.equals("/licenses") && method.equals("GET")) {
            // the licences put below /licenses, without the summary beside them
            Map<String, Object> licences = store.entries("/licenses/");
            licences.remove("/licenses/summary");
            Exchanges.json(exchange, 200, new JSONArray(licences.values()));
        } else if (path.startsWith("/policies/summary") && method.equals("GET")) {
            Exchanges.json(exchange, 200, new JSONObject().put("content", policySummaries()));
        } else if (path.startsWith("/command-queue/") && method.equals("POST")) {
            store.create("/command-queue", new JSONObject().put("type", path.substring("/command-queue/".length()))
                    .put("request", bodyOrEmpty(exchange)));
            Exchanges.json(exchange, 200, new JSONObject());
        } else if ((path.equals("/computers") && method.equals("PATCH")) || (path.equals("/computers/delete") && method.equals("POST"))) {
            computers(exchange, method.equals("POST"));
        } else if (path.equals("/ext/groups/synchronization") && method.equals("POST")) {
            JSONObject tree = new JSONObject(bodyOrEmpty(exchange));
            synchronizeGroups(tree);
            store.put("/ext/groups/synchronization", tree);
            Exchanges.json(exchange, 200, new JSONObject());
        } else if (path.startsWith("/ext/groups/synchronization") && method.equals("DELETE")) {
            store.delete("/ext/groups/synchronization");
            Exchanges.json(exchange, 200, new JSONObject());
        } else {
            // Any path and method not matched above falls through to a generic store that keeps
            // whatever body is sent and gives it back, whereas a real SEPM server answers only its
            // defined endpoints.
            generic(exchange, method, path);
        }
    }

    /** Stores, reads back and deletes JSON at the request path; POST to a collection creates. */
    private void generic(HttpExchange exchange, String method, String path) throws IOException {
        String key = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        switch (method) {
            case "GET": {
                Object value = store.get(key);
                if (value == null) {
                    Exchanges.send(exchange, 404, null, null);
                } else {
                    Exchanges.send(exchange, 200, value instanceof String ? "text/plain" : "application/json", value.toString());
                }
                break;
            }
            case "POST": {
                String id = store.create(key, parse(bodyOrEmpty(exchange)));
                exchange.getResponseHeaders().set("Location", "https://localhost:" + getPort() + API + key + "/" + id);
                Exchanges.json(exchange, 201, new JSONObject().put("id", id));
                break;
            }
            case "PUT":
            case "PATCH":
                store.put(key, parse(bodyOrEmpty(exchange)));
                Exchanges.json(exchange, 200, new JSONObject());
                break;
            case "DELETE":
                Exchanges.send(exchange, store.delete(key) ? 204 : 404, null, null);
                break;
            default:
                Exchanges.send(exchange, 405, null, null);
        }
    }

    /** Makes (or keeps) a group per node of a cloud org-unit tree, found by its cloud id. */
    private void synchronizeGroups(JSONObject node) {
        String externalId = node.optString("externalReferenceId", null);
        if (externalId != null) {
            JSONObject known = (JSONObject) store.get("/ext/saep/groups/" + externalId);
            String id = known != null ? known.getString("id") : node.optString("id", "").isEmpty()
                    ? UUID.randomUUID().toString().replace("-", "").toUpperCase() : node.getString("id");
            store.put("/ext/saep/groups/" + externalId, new JSONObject().put("id", id).put("name", node.optString("name"))
                    .put("policyInheritanceEnabled", true));
        }
        JSONArray children = node.optJSONArray("childGroups");
        for (int i = 0; children != null && i < children.length(); i++) {
            synchronizeGroups(children.getJSONObject(i));
        }
    }

    private void computers(HttpExchange exchange, boolean delete) throws IOException {
        Object body = parse(bodyOrEmpty(exchange));
        JSONArray computers = body instanceof JSONArray ? (JSONArray) body : new JSONArray().put(body);
        JSONArray results = new JSONArray();
        for (int i = 0; i < computers.length(); i++) {
            JSONObject computer = computers.optJSONObject(i);
            String hardwareKey = computer == null ? null : computer.optString("hardwareKey", null);
            if (hardwareKey == null) {
                results.put(new JSONObject().put("responseCode", "400"));
            } else if (delete) {
                results.put(new JSONObject().put("hardwareKey", hardwareKey)
                        .put("responseCode", store.delete("/computers/" + hardwareKey) ? "204" : "404"));
            } else {
                store.put("/computers/" + hardwareKey, computer);
                results.put(new JSONObject().put("hardwareKey", hardwareKey).put("responseCode", "200"));
            }
        }
        Exchanges.json(exchange, 207, results);
    }

    private JSONArray policySummaries() {
        JSONArray content = new JSONArray();
        for (Map.Entry<String, Object> entry : store.entries("/policies/").entrySet()) {
            String[] parts = entry.getKey().substring("/policies/".length()).split("/");
            if (parts.length < 2 || "raw".equals(parts[0]) || "summary".equals(parts[0]) || !(entry.getValue() instanceof JSONObject)) {
                continue;
            }
            JSONObject policy = (JSONObject) entry.getValue();
            JSONObject summary = new JSONObject().put("id", parts[parts.length - 1]).put("name", policy.optString("name"))
                    .put("policytype", parts[0]).put("assignedtocloudgroups", assignedGroups(parts[0], parts[parts.length - 1]));
            if (parts.length > 2) {
                summary.put("subtype", parts[1]);
            } else if ("exceptions".equals(parts[0])) {
                JSONObject configuration = policy.optJSONObject("configuration");
                summary.put("subtype", configuration != null && !configuration.isNull("blacklistrules") ? "blacklist" : "whitelist");
            }
            if (policy.has("sources")) {
                summary.put("sources", policy.get("sources"));
            }
            content.put(summary);
        }
        return content;
    }

    /** The groups the policy is assigned to (PUT /ext/groups/{g}/policies/{type}[/{subtype}]). */
    private JSONArray assignedGroups(String type, String policyId) {
        JSONArray groups = new JSONArray();
        for (Map.Entry<String, Object> entry : store.entries("/ext/groups/").entrySet()) {
            String[] parts = entry.getKey().split("/");
            if (parts.length >= 6 && parts[4].equals("policies") && parts[5].equals(type)
                    && entry.getValue() instanceof JSONObject && policyId.equals(((JSONObject) entry.getValue()).optString("id"))) {
                groups.put(parts[3]);
            }
        }
        return groups;
    }

    private boolean isReportingServer(String serverId) throws SQLException {
        // The reporting hub runs beside the first server (by id) of the enrollment's master site.
        String sql = "select S.SERVER_ID from SEM_SERVER S, EPMP_CLOUD_ENROLLMENT E where S.SITE_ID = E.MASTER_SITE_ID order by S.SERVER_ID";
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            return rs.next() && rs.getString(1).trim().equalsIgnoreCase(serverId);
        }
    }

    private boolean epmpEnrollmentExists(String epmpDomainId) throws SQLException {
        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement("select 1 from EPMP_CLOUD_ENROLLMENT where EPMP_DOMAIN_ID = ?")) {
            stmt.setString(1, epmpDomainId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** The enrollment of the SEPM domain, shaped as the bridge's EnrollmentStatus, or null. */
    private JSONObject enrollment(String sepmDomainId) throws SQLException {
        String sql = "select E.EPMP_CUSTOMER_ID, E.EPMP_DOMAIN_ID, E.MASTER_SITE_ID, E.ENROLLMENT_TIMESTAMP, S.SITE_ID "
                + "from EPMP_CLOUD_ENROLLMENT E join SEM_SERVER L on L.SERVER_ID = ? "
                + "left join SITE S on S.SITE_ID = E.MASTER_SITE_ID and S.SITE_ID = L.SITE_ID where E.SEPM_DOMAIN_ID = ?";
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, serverId);
            stmt.setString(2, sepmDomainId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return new JSONObject().put("enrollment_state", 0).put("epmp_customer_id", rs.getString(1))
                        .put("epmp_domain_id", rs.getString(2)).put("master_site_id", rs.getString(3))
                        .put("enrollment_time", rs.getLong(4)).put("is_master_site", rs.getString(5) != null);
            }
        }
    }

    private boolean unenroll(String domainId) throws SQLException {
        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement("delete from EPMP_CLOUD_ENROLLMENT where SEPM_DOMAIN_ID = ?")) {
            stmt.setString(1, domainId);
            return stmt.executeUpdate() > 0;
        }
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);
    }

    private static String bodyOrEmpty(HttpExchange exchange) throws IOException {
        String body = Exchanges.body(exchange);
        return body.isBlank() ? "{}" : body;
    }

    private static Object parse(String body) {
        String trimmed = body.trim();
        if (trimmed.startsWith("{")) {
            return new JSONObject(trimmed);
        }
        if (trimmed.startsWith("[")) {
            return new JSONArray(trimmed);
        }
        return trimmed;
    }
}
