/*
 * Shared base for the identity service's HTTP tests. Its static initializer writes the builtin
 * users file, starts an in-memory LDAP directory and starts the IdentityHostsStandIn server; the
 * service runs on a fixed port. Static helpers send requests either to the service (call,
 * authenticate, adminToken) or to the hosts server (putToHosts, outsideTokens). Subclasses usually
 * log in first, then pass the token to call as a header. The initializer runs when the class is
 * initialized, so all subclasses share these fixtures and the data they accumulate.
 */
package com.lanretro.platform.identity;

import com.lanretro.platform.servicelib.PBKDFEncoder;
import com.lanretro.platform.stubs.identityhosts.IdentityHostsStandIn;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;

/**
 * One identity service started for all test classes (same context), on MariaDB and RabbitMQ, with
 * the builtin users file, an in-memory LDAP directory and the identity-hosts stand-in (asset,
 * user-directory, access-management, OIDC provider on port 18490) set up before it starts.
 */
@SpringBootTest(classes = IdentityServiceMain.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@TestPropertySource(locations = "classpath:identity-test.properties")
abstract class IdentityTestBase {
    /**
     * DEFINED_PORT starts the service on its configured port, so BASE has to match the port set in
     * the test properties.
     */
    static final String BASE = "http://127.0.0.1:18480";
    static final String HOSTS = "http://127.0.0.1:18490";
    /**
     * Name/value header pairs in the layout that call expects. Extend it with with() rather than
     * changing it, because every test shares the array.
     */
    static final String[] TENANT = {"x-epmp-customer-id", "c1", "x-epmp-domain-id", "d1"};
    /**
     * One client is shared by every helper and every test.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        try {
            // Only the encoder output is stored, under _password_hash. u1 gets four privileges,
            // including create_system_token; u2 gets only view_events, which tests use for
            // per-user limits and 401 responses.
            PBKDFEncoder encoder = new PBKDFEncoder("PBKDF2WithHmacSHA256");
            JSONArray users = new JSONArray()
                    .put(new JSONObject().put("id", "u1").put("username", "admin").put("_password_hash", encoder.encode("s3cret"))
                            .put("privileges", new JSONArray().put("manage_domain").put("create_system_token").put("view_events").put("login")))
                    .put(new JSONObject().put("id", "u2").put("username", "bob").put("_password_hash", encoder.encode("pw"))
                            .put("privileges", new JSONArray().put("view_events")));
            // The target directory may be missing on a fresh build; createDirectories does nothing
            // if it already exists.
            Files.createDirectories(Path.of("target"));
            Files.writeString(Path.of("target/test-builtin-users.json"), users.toString());

            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
            // LDAP listens on fixed port 18389. All entries are added before startListening, so
            // the directory is already populated when the service first connects.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 18389));
            InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
            ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
            ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
            ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
            ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                    "cn: Alice", "sn: Smith", "givenName: Alice", "mail: alice@example.com", "userPassword: alicepw");
            // The group names the person entry as its member, so the directory holds one user who
            // belongs to one group.
            ldap.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
                    "member: uid=alice,ou=people,dc=example,dc=com");
            ldap.startListening();
            // Serves the hosts endpoints on the same port that HOSTS points at.
            IdentityHostsStandIn.start(18490);
        } catch (Exception e) {
            // A failure here makes the class fail to initialize, so every subclass test errors out
            // instead of running without its fixtures.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Sends a request; headers are name/value pairs, body may be null. */
    static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are read two at a time. An odd-length array throws
        // ArrayIndexOutOfBoundsException on its last name.
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Puts a JSON document to the identity-hosts stand-in. */
    static void putToHosts(String path, String json) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(HOSTS + path))
                .PUT(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 throws, with the response body as the message, so a setup step
        // cannot fail silently.
        if (r.statusCode() != 200) {
            throw new IllegalStateException(r.body());
        }
    }

    /** An id_token for the user from the stand-in OIDC provider (password grant). */
    static String idToken(String email, String password) throws Exception {
        return outsideTokens(email, password).getString("id_token");
    }

    /** The stand-in OIDC provider's token response for the user (password grant). */
    static JSONObject outsideTokens(String email, String password) throws Exception {
        // Registers the password with the provider first, so the password grant that follows can
        // succeed. The form values are not URL-encoded, so the email and password must already be
        // form-safe.
        putToHosts("/oidc/users/" + email, new JSONObject().put("password", password).toString());
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(HOSTS + "/oidc/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=password&client_id=identity-web&username=" + email
                        + "&password=" + password)).build(), HttpResponse.BodyHandlers.ofString());
        return new JSONObject(r.body());
    }

    /**
     * Returns a new array holding a followed by b and leaves both inputs unchanged; for example,
     * with({"n1","v1"}, "n2","v2") gives {"n1","v1","n2","v2"}.
     */
    static String[] with(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** POST /v1/authentication as the given JSON principal. */
    static HttpResponse<String> authenticate(String query, String principal) throws Exception {
        return call("POST", "/v1/authentication" + query, principal, with(TENANT, "Content-Type", "application/json"));
    }

    /** An access token of the builtin admin. */
    static String adminToken() throws Exception {
        // response_type=token makes the reply carry access_token. Every call performs a fresh
        // login and yields a new token.
        return new JSONObject(authenticate("?response_type=token", "{\"user\":\"admin\",\"password\":\"s3cret\"}").body())
                .getString("access_token");
    }
}
