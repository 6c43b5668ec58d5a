package com.lanretro.platform.r3;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The bridge's cloud login through R3 under its context path: routed over RabbitMQ to the identity
 * service (its jar from the reactor's 005_identity/target, run as a child process), whose asset
 * provider checks the hub's installed product against the identity-hosts stand-in (its jar).
 * Skipped when those jars are not built (e.g. {@code mvn -pl 007_r3 -am}).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class CloudLoginTest {
    private static final Path IDENTITY = Path.of("../005_identity/target/005_identity-1.0.0-SNAPSHOT-exec.jar");
    private static final Path HOSTS = Path.of("../stubs/identity-hosts/target/stub-identity-hosts-1.0.0-SNAPSHOT-exec.jar");
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
    private static final List<Process> CHILDREN = new ArrayList<>();

    @LocalServerPort
    int port;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(Files.exists(IDENTITY) && Files.exists(HOSTS), "identity service and identity-hosts jars not built");
        // Token validation reads identity.keys-url once per JVM: the other R3 tests' key set is set before this R3 starts.
        assertThat(TestHosts.KEY).isNotNull();
        Path dir = Files.createDirectories(Path.of("target/cloud-login"));
        start(dir, "hosts", "-jar", HOSTS.toAbsolutePath().toString(), "18590");
        String remote = "{\"type\":\"HTTP\",\"httpProps\":{\"prefix\":\"http://127.0.0.1:18590\",\"connectTimeout\":2000,\"socketTimeout\":5000}}";
        start(dir, "identity", "-jar", IDENTITY.toAbsolutePath().toString(), "--server.port=18580", "--http2.port=18581",
                "--identity.issuer=http://127.0.0.1:18580", "--identity.route.prefix=",
                "--spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/identity_test?createDatabaseIfNotExist=true",
                "--identity.databaseMaintenanceInitialDelay=3600000", "--mdr.enabled=true",
                "--servicelib.default-remote-services={\"mdr\":" + remote + ",\"r3\":" + remote + ",\"ams\":" + remote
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
        JSONObject product = new JSONObject().put("installed_product", "hubproduct0001").put("password", "hub-product-password-1")
                .put("device", "hubdevice0001");
        long end = System.currentTimeMillis() + 90000;
        HttpResponse<String> login = null;
        while (System.currentTimeMillis() < end && (login == null || login.statusCode() != 200)
                && CHILDREN.stream().allMatch(Process::isAlive)) {
            Thread.sleep(1000);
            try {
                HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18590/v1/mdr/installed_products/hubproduct0001"))
                        .PUT(HttpRequest.BodyPublishers.ofString(product.toString())).build(), HttpResponse.BodyHandlers.ofString());
                login = login("hub-product-password-1");
            } catch (java.io.IOException notYet) {
                // the stand-in or R3's route to the identity service is not up yet
            }
        }
        assertThat(login).isNotNull();
        assertThat(login.statusCode()).isEqualTo(200);
        JSONObject token = new JSONObject(login.body());
        assertThat(token.getString("access_token")).isNotBlank();
        assertThat(token.getString("refresh_token")).isNotBlank();
        assertThat(token.getInt("expires_in")).isPositive();

        assertThat(login("wrong").statusCode()).isEqualTo(401);
    }

    /** The bridge's login (EpmpClientManager): its product and password, its tenant headers. */
    private HttpResponse<String> login(String password) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                + "/r3_epmp_i/v1/authentication?response_type=token&refresh=true"))
                .header("Content-Type", "application/json")
                .header("x-epmp-customer-id", "hubcustomer0001").header("x-epmp-domain-id", "hubdomain0001")
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("installed_product", "hubproduct0001")
                        .put("password", password).toString())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
