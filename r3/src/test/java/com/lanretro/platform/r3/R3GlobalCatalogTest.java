/*
 * Starts a local Global Catalog server and seeds it with one broker resource, three partitions
 * across two sites, a sibling link, two sites, and a customer with five domains. It then boots R3
 * as site1, pointed at that catalog. The test waits until R3's route status shows partition p1 and
 * registers a route over AMQP. It then checks each domain by status code: local partitions and
 * their siblings are served, the other site's partitions are redirected, and deleted, maintenance
 * or unknown entries are refused. Finally it shows that a new sibling arrives by polling, while a
 * changed customer is only re-read after an invalidation command.
 */
package com.lanretro.platform.r3;

import static com.lanretro.platform.r3.R3Test.await;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanretro.platform.r3.commons.gc.HttpGlobalCatalogClient;
import com.lanretro.platform.stubs.gc.GlobalCatalogStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * R3 in Global Catalog mode against the Global Catalog stand-in: partitions, sites and siblings
 * come from the catalog, and each customer domain is resolved to its partition.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "globalcatalog.enabled=true",
        "globalcatalog.host=127.0.0.1",
        "globalcatalog.username=gc",
        "globalcatalog.password=gc-secret",
        "globalcatalog.pollInterval=300",
        "r3-epmp-i.site=site1"})
@DirtiesContext
class R3GlobalCatalogTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    // Assigned in catalog() before Spring builds the context, so its port can be passed to R3;
    // stopped in stop().
    private static GlobalCatalogStandIn gc;
    // Used both to seed the catalog and, inside the test, to edit it directly without going
    // through R3.
    private static HttpGlobalCatalogClient client;

    @LocalServerPort
    int port;

    // Runs before the application context starts, so every document is already in the catalog when
    // R3 first reads it; only the port is added here because the other globalcatalog settings are
    // fixed in the annotation.
    @DynamicPropertySource
    static void catalog(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the server choose a free port, read back through gc.port().
        gc = GlobalCatalogStandIn.start(0, "gc", "gc-secret");
        client = new HttpGlobalCatalogClient();
        client.setHost("127.0.0.1");
        client.setPort(gc.port());
        client.setCredentials(new UsernamePasswordCredentials("gc", "gc-secret"));
        // Called after host, port and credentials are set, and before any put(), which needs a
        // ready client.
        client.startup();
        // One AMQP broker resource on site1; every partition below refers to it by resource_id b1.
        put("resources", "{\"_id\":\"b1\",\"site_id\":\"site1\",\"resource_type\":\"amqp_broker\","
                + "\"addresses\":[{\"host\":\"127.0.0.1\",\"port\":5672}]}");
        String brokerRef = "\"amqp_vhost\":\"/\",\"resources\":[{\"resource_id\":\"b1\",\"resource_type\":\"amqp_broker\"}]";
        put("partitions", "{\"_id\":\"p1\",\"site_id\":\"site1\"," + brokerRef + "}");
        // p2 and p3 are on site2, so with R3 running as site1 only p1 is local; s1 then links p3
        // back to p1.
        put("partitions", "{\"_id\":\"p2\",\"site_id\":\"site2\"," + brokerRef + "}");
        put("partitions", "{\"_id\":\"p3\",\"site_id\":\"site2\"," + brokerRef + "}");
        put("partition_siblings", "{\"_id\":\"s1\",\"partition_id\":\"p3\",\"sibling_partition_id\":\"p1\"}");
        put("sites", "{\"_id\":\"site1\",\"r3_url\":\"http://r3.site1/\"}");
        put("sites", "{\"_id\":\"site2\",\"r3_url\":\"http://r3.site2/r3_epmp_i/\"}");
        // One domain per checked case: d1 active on p1, d2 on p2 with no status, d3 deleted, d4 in
        // maintenance, d5 on p3.
        put("customers", "{\"_id\":\"c1\",\"domains\":[{\"id\":\"d1\",\"partition_id\":\"p1\",\"status\":\"active\"},"
                + "{\"id\":\"d2\",\"partition_id\":\"p2\"},{\"id\":\"d3\",\"partition_id\":\"p1\",\"status\":\"deleted\"},"
                + "{\"id\":\"d4\",\"partition_id\":\"p1\",\"status\":\"maintenance\"},{\"id\":\"d5\",\"partition_id\":\"p3\"}]}");
        registry.add("globalcatalog.port", gc::port);
    }

    @AfterAll
    static void stop() {
        // Stops the catalog server after every test in the class has run.
        gc.stop();
    }

    // Creates a document in the named collection from a JSON string.
    private static void put(String collection, String json) throws Exception {
        client.createDocument(collection, MAPPER.readTree(json), "test");
    }

    @Test
    void resolvesCustomerDomainsThroughTheCatalog() throws Exception {
        // R3 loads partitions in the background, so the status page is polled until p1 appears
        // before any traffic is sent.
        await(() -> get("/status/routes", null, null).body().contains("\"partitionId\": \"p1\""));
        // Registers /r3t-gc on the shared service exchange without a token, so only the customer
        // and domain headers decide where a request goes.
        TestHosts.routeMap(new JSONObject().put("command", "registerroutes").put("instanceid", "gcsvc")
                .put("routes", new JSONArray().put(new JSONObject().put("uriprefix", "/r3t-gc")
                        .put("exchange", TestHosts.SERVICE_EXCHANGE).put("httproutable", true).put("tokenrequired", false)))
                .toString());
        // Registration arrives asynchronously over AMQP; the first 201 for d1 shows the route is
        // live.
        await(() -> get("/r3t-gc/a", "c1", "d1").statusCode() == 201);

        assertThat(get("/r3t-gc/a", "c1", "d5").statusCode()).isEqualTo(201); // sibling of p1
        HttpResponse<String> moved = get("/r3t-gc/a?x=1", "c1", "d2");
        assertThat(moved.statusCode()).isEqualTo(301);
        assertThat(moved.headers().firstValue("Location")).hasValue("http://r3.site2/r3_epmp_i/r3t-gc/a?x=1");
        // The same domain with a POST is expected to get 307, not the 301 seen for the GET.
        assertThat(HTTP.send(request("/r3t-gc/a", "c1", "d2").POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(307);
        // Expected outcomes: a deleted domain gives 404, a maintenance domain gives 503, and an
        // unknown customer gives 404.
        assertThat(get("/r3t-gc/a", "c1", "d3").statusCode()).isEqualTo(404);
        assertThat(get("/r3t-gc/a", "c1", "d4").statusCode()).isEqualTo(503);
        assertThat(get("/r3t-gc/a", "nobody", "d1").statusCode()).isEqualTo(404);

        // A sibling added to the catalog is picked up by the next poll.
        put("partition_siblings", "{\"_id\":\"s2\",\"partition_id\":\"p2\",\"sibling_partition_id\":\"p1\"}");
        // With a 300 ms poll interval, await's 10 s limit covers many polls for s2 to make p2 a
        // sibling of p1.
        await(() -> get("/r3t-gc/a", "c1", "d2").statusCode() == 201);

        // A changed customer is read again once R3 is told to forget it.
        ObjectNode customer = (ObjectNode) client.getDocument("customers", "c1", null, "test");
        ((ObjectNode) customer.get("domains").get(0)).put("status", "maintenance");
        // Editing the catalog alone is not enough: R3 still answers 201 for d1 from what it read
        // before.
        client.putDocument("customers", "c1", customer, "test");
        assertThat(get("/r3t-gc/a", "c1", "d1").statusCode()).isEqualTo(201);
        // Names customer c1 and domain d1 so that R3 reads them again from the catalog and sees
        // the new maintenance status.
        TestHosts.routeMap(new JSONObject().put("command", "invalidatecustomers")
                .put("customers", new JSONArray().put(new JSONObject().put("customerid", "c1").put("domainid", "d1")))
                .toString());
        await(() -> get("/r3t-gc/a", "c1", "d1").statusCode() == 503);
    }

    // Builds a request under the /r3_epmp_i context path with a 10 s timeout; both customer
    // headers are added only when customer is non-null, and domain is then sent as given.
    private HttpRequest.Builder request(String path, String customer, String domain) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/r3_epmp_i" + path))
                .timeout(Duration.ofSeconds(10));
        if (customer != null) {
            b.header("x-epmp-customer-id", customer).header("x-epmp-domain-id", domain);
        }
        return b;
    }

    private HttpResponse<String> get(String path, String customer, String domain) throws Exception {
        return HTTP.send(request(path, customer, domain).build(), HttpResponse.BodyHandlers.ofString());
    }
}
