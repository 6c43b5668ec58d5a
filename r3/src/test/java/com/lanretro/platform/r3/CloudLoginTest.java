package com.lanretro.platform.r3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lanretro.platform.identity.oauth2.OAuth2Tools;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * R3 under its context path with the real identity service (its jar from the reactor's
 * identity/target, run as a child process, its {@code r3} remote service this R3), whose asset
 * provider checks principals against the identity-hosts stand-in (its jar): the bridge's cloud
 * login, API keys exchanged for tokens, and a client id looked up through R3.
 * Skipped when those jars are not built (e.g. {@code mvn -pl r3 -am}).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "server.port=" + CloudLoginTest.PORT)
@DirtiesContext
class CloudLoginTest {
    static final int PORT = 18570;
    private static final Path IDENTITY = Path.of("../identity/target/identity-1.0.0-SNAPSHOT-exec.jar");
    private static final Path HOSTS = Path.of("../stubs/identity-hosts/target/stub-identity-hosts-1.0.0-SNAPSHOT-exec.jar");
    private static final List<Process> CHILDREN = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(Files.exists(IDENTITY) && Files.exists(HOSTS), "identity service and identity-hosts jars not built");
        // Token validation reads identity.keys-url once per JVM: the other R3 tests' key set is set before this R3 starts.
        assertThat(TestHosts.KEY).isNotNull();
        Path dir = Files.createDirectories(Path.of("target/cloud-login"));
        // The identity service reads its own key set's URL from application.properties files only.
        Files.writeString(dir.resolve("application.properties"), "identity.keys-url=http://127.0.0.1:18580/oauth2/keys\n");
        start(dir, "hosts", "-jar", HOSTS.toAbsolutePath().toString(), "18590");
        String remote = "{\"type\":\"HTTP\",\"httpProps\":{\"prefix\":\"http://127.0.0.1:18590\",\"connectTimeout\":2000,\"socketTimeout\":5000}}";
        String r3 = remote.replace("18590", PORT + "/r3_epmp_i");
        start(dir, "identity", "-jar", IDENTITY.toAbsolutePath().toString(), "--server.port=18580", "--http2.port=18581",
                "--identity.issuer=http://127.0.0.1:18580", "--identity.route.prefix=",
                "--spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/identity_test?createDatabaseIfNotExist=true",
                "--identity.databaseMaintenanceInitialDelay=3600000", "--mdr.enabled=true",
                "--servicelib.default-remote-services={\"mdr\":" + remote + ",\"r3\":" + r3 + ",\"ams\":" + remote
                        + ",\"uds\":" + remote + "}");
    }

    private static void start(Path dir, String name, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        File log = dir.resolve(name + ".log").toFile();
        CHILDREN.add(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(log).start());
    }

    @AfterAll
    static void stop() {
        CHILDREN.forEach(Process::destroy);
    }

    @Test
    void installedProductLogsInThroughR3AndTheIdentityService() throws Exception {
        HttpResponse<String> login = loginWhenUp();
        assertThat(login.statusCode()).isEqualTo(200);
        JSONObject token = new JSONObject(login.body());
        assertThat(token.getString("access_token")).isNotBlank();
        assertThat(token.getString("refresh_token")).isNotBlank();
        assertThat(token.getInt("expires_in")).isPositive();

        assertThat(login("wrong").statusCode()).isEqualTo(401);
    }

    @Test
    void apiKeyIsExchangedForATokenByTheIdentityService() throws Exception {
        assertThat(loginWhenUp().statusCode()).isEqualTo(200);
        // An asset user with manage_domain registers a client_credentials client that holds it.
        R3Test.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18590/v1/mdr/users/carol")).PUT(HttpRequest.BodyPublishers.ofString(
                "{\"email\":\"carol@example.com\",\"password\":\"carolpw\",\"privileges\":[\"manage_domain\"]}")));
        String bearer = "Bearer " + new JSONObject(post("/v1/authentication?response_type=token", "application/json", null,
                "{\"email\":\"carol@example.com\",\"password\":\"carolpw\",\"idprovider_id\":\"asset\"}").body())
                .getString("access_token");
        HttpResponse<String> created = post("/oauth2/clients", "application/json", bearer,
                "{\"scope\":\"customer\",\"grant_types\":[\"client_credentials\"],\"client_credentials_privs\":\"manage_domain\"}");
        assertThat(created.statusCode()).as(created.body()).isEqualTo(200);
        JSONObject client = new JSONObject(created.body());

        TestHosts.routeMap(new JSONObject().put("command", "registerroutes").put("instanceid", "svc-apikey")
                .put("routes", new JSONArray().put(new JSONObject().put("uriprefix", "/r3t-apikey")
                        .put("exchange", TestHosts.SERVICE_EXCHANGE).put("httproutable", true))).toString());
        R3Test.await(() -> apiKeyCall(null).statusCode() == 401);
        HttpResponse<String> ok = apiKeyCall(OAuth2Tools.encodeBasicAuthorizationHeader(client.getString("client_id"),
                client.getString("client_secret")));
        assertThat(ok.statusCode()).as(ok.body()).isEqualTo(201);
        assertThat(new JSONObject(ok.body()).getString("authorization")).startsWith("Bearer ey");
        // The key's token is held to the tenant the request names.
        assertThat(apiKeyCall(OAuth2Tools.encodeBasicAuthorizationHeader(client.getString("client_id"),
                client.getString("client_secret")), "x-epmp-customer-id", "c2", "x-epmp-domain-id", "d2").statusCode()).isEqualTo(403);
        assertThat(apiKeyCall(OAuth2Tools.encodeBasicAuthorizationHeader(client.getString("client_id"), "wrong"))
                .statusCode()).isEqualTo(401);
    }

    @Test
    void unknownClientIdIsLookedUpThroughR3() throws Exception {
        assertThat(loginWhenUp().statusCode()).isEqualTo(200);
        String unknown = OAuth2Tools.encodeOAuth2Identifier("O2ID", "c1", "d1", "nosuch");
        assertThat(post("/oauth2/tokens", "application/x-www-form-urlencoded",
                OAuth2Tools.encodeBasicAuthorizationHeader(unknown, "x"), "grant_type=client_credentials").statusCode())
                .isEqualTo(401);
    }

    /** The bridge's login, tried until R3 routes it to the identity service and the stand-in knows the product. */
    private HttpResponse<String> loginWhenUp() throws Exception {
        JSONObject product = new JSONObject().put("installed_product", "hubproduct0001").put("password", "hub-product-password-1")
                .put("device", "hubdevice0001");
        long end = System.currentTimeMillis() + 90000;
        HttpResponse<String> login = null;
        while (System.currentTimeMillis() < end && (login == null || login.statusCode() != 200)
                && CHILDREN.stream().allMatch(Process::isAlive)) {
            try {
                R3Test.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18590/v1/mdr/installed_products/hubproduct0001"))
                        .PUT(HttpRequest.BodyPublishers.ofString(product.toString())));
                login = login("hub-product-password-1");
            } catch (java.io.IOException notYet) {
                // the stand-in or R3's route to the identity service is not up yet
            }
            if (login == null || login.statusCode() != 200) {
                Thread.sleep(1000);
            }
        }
        assertThat(login).isNotNull();
        return login;
    }

    /** The bridge's login (EpmpClientManager): its product and password, its tenant headers. */
    private HttpResponse<String> login(String password) throws Exception {
        return R3Test.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT
                + "/r3_epmp_i/v1/authentication?response_type=token&refresh=true"))
                .header("Content-Type", "application/json")
                .header("x-epmp-customer-id", "hubcustomer0001").header("x-epmp-domain-id", "hubdomain0001")
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("installed_product", "hubproduct0001")
                        .put("password", password).toString())));
    }

    /** A POST straight to the identity service, for tenant c1/d1. */
    private static HttpResponse<String> post(String path, String type, String authorization, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18580" + path)).header("Content-Type", type)
                .header("x-epmp-customer-id", "c1").header("x-epmp-domain-id", "d1").POST(HttpRequest.BodyPublishers.ofString(body));
        if (authorization != null) {
            b.header("Authorization", authorization);
        }
        return R3Test.send(b);
    }

    /** A GET of the token route through R3 to the routed service, which echoes the Authorization it got. */
    private static HttpResponse<String> apiKeyCall(String authorization, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + "/r3_epmp_i/r3t-apikey/a"));
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        if (authorization != null) {
            b.header("Authorization", authorization);
        }
        return R3Test.send(b);
    }
}
