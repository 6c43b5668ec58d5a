package com.lanretro.platform.stubs.identityhosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stand-in for the hosts that the identity service's identity providers call, which this project
 * does not hold. One HTTP server on 127.0.0.1 answers for:
 * <ul>
 * <li>the asset (MDR) service under {@code /v1/mdr/} ({@link AssetServiceStandIn});</li>
 * <li>the user-directory service under {@code /user-directory/v1/} ({@link UserDirectoryStandIn});</li>
 * <li>the access-management service under {@code /authmgmt_epmp_i/v2/} ({@link AccessManagementStandIn});</li>
 * <li>an outside OpenID Connect provider under {@code /oidc/} ({@link OidcProviderStandIn}).</li>
 * </ul>
 * Users and roles are put with PUT requests (see each class) and are held in memory.
 * Usage: {@code java -jar stub-identity-hosts-exec.jar [port]} (default 8490).
 */
public final class IdentityHostsStandIn {
    private IdentityHostsStandIn() {
    }

    public static void main(final String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8490;
        start(port);
        System.out.println("Identity hosts stand-in listening on 127.0.0.1:" + port);
    }

    /** Starts the four stand-ins on one port of 127.0.0.1. */
    public static void start(final int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + port;
        OidcProviderStandIn oidc = new OidcProviderStandIn(base + "/oidc");
        AssetServiceStandIn asset = new AssetServiceStandIn();
        UserDirectoryStandIn uds = new UserDirectoryStandIn();
        AccessManagementStandIn ams = new AccessManagementStandIn();
        server.createContext("/v1/mdr/", ex -> serve(ex, asset::handle));
        server.createContext("/user-directory/v1/", ex -> serve(ex, uds::handle));
        server.createContext("/authmgmt_epmp_i/v2/", ex -> serve(ex, ams::handle));
        server.createContext("/oidc/", ex -> serve(ex, oidc::handle));
        server.start();
    }

    /** A request: method, path, decoded query parameters and body text. */
    static final class Request {
        final String method;
        final String path;
        final String rawPath;
        final Map<String, String> query;
        final String body;
        final String authorization;

        Request(final HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            rawPath = ex.getRequestURI().getRawPath();
            query = form(ex.getRequestURI().getRawQuery());
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            authorization = ex.getRequestHeaders().getFirst("Authorization");
        }
    }

    /** A response: status and JSON text (null for no body). */
    static final class Response {
        final int status;
        final String json;

        Response(final int status, final String json) {
            this.status = status;
            this.json = json;
        }
    }

    interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static void serve(final HttpExchange ex, final Handler handler) throws IOException {
        Response r;
        try {
            r = handler.handle(new Request(ex));
        } catch (Exception e) {
            r = new Response(400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        byte[] body = r.json == null ? new byte[0] : r.json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    static Map<String, String> form(final String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static Response notFound() {
        return new Response(404, "{\"error\":\"not found\"}");
    }

    /**
     * Password hash in the form the identity service checks: iterations:saltHex:keyHex:algorithm.
     */
    static String hashPassword(final String password, final String algorithm) throws Exception {
        byte[] salt = new byte[24];
        new SecureRandom().nextBytes(salt);
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 24 * 8);
        byte[] key = SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        return "1000:" + hex(salt) + ":" + hex(key) + ":" + algorithm;
    }

    static boolean checkPassword(final String password, final String hash) throws Exception {
        String[] f = hash.split(":");
        byte[] salt = unhex(f[1]);
        byte[] key = unhex(f[2]);
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, Integer.parseInt(f[0]), key.length * 8);
        return java.security.MessageDigest.isEqual(key, SecretKeyFactory.getInstance(f[3]).generateSecret(spec).getEncoded());
    }

    private static String hex(final byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static byte[] unhex(final String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
