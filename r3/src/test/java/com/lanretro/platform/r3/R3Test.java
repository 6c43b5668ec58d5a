/*
 * Boots R3 once per class on a random port, with a 1.5 s reply timeout, a 1000-byte request limit
 * and a 300 ms exchange-map scan. It is wired to the shared hosts in TestHosts: the statsd socket,
 * a static HTTP route and RabbitMQ. Before R3 starts, a fanout consumer begins collecting its
 * broadcasts. Before the tests run, routes are registered over AMQP and the class waits for the
 * first one to answer. Each test then sends HTTP or AMQP traffic and checks status codes, echoed
 * bodies, captured log output, status pages or UDP metrics. The await helper polls a condition and
 * is shared with the catalog test.
 */
package com.lanretro.platform.r3;

import static org.assertj.core.api.Assertions.assertThat;

import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import java.net.DatagramPacket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * R3 without Global Catalog, started once on a random port against the real RabbitMQ, with one
 * test per job.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "r3-epmp-i.reply-timeout=1500",
        "r3-epmp-i.request-buffer-limit-bytes=1000",
        "r3-epmp-i.service-listener-initialization-delay-millis=0",
        "r3-epmp-i.exchangemap-scan-interval=300",
        "r3-epmp-i.exchangemap-timeout-interval=0",
        "metrics.enable-report=true",
        "metrics.report-interval=1",
        "management.metrics.export.statsd.buffered=false"})
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@AutoConfigureMetrics
@DirtiesContext
@ExtendWith(OutputCaptureExtension.class)
class R3Test {
    // Capacity 10; offer() drops broadcasts once the queue is full instead of blocking the
    // consumer thread.
    private static final BlockingQueue<AMQP.BasicProperties> BROADCASTS = new ArrayBlockingQueue<>(10);
    // Only the connect timeout is set here; each request gets its 10 s timeout in send().
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    @LocalServerPort
    int port;
    @Autowired
    AppProperties properties;

    // Opened in registerRoutes() and closed in close(); the PER_CLASS lifecycle is what lets these
    // callbacks be instance methods.
    private Channel channel;

    // Runs before the context starts, so R3 sees the statsd port and static route at startup, and
    // the broadcast listener is already bound when R3 announces itself.
    @DynamicPropertySource
    static void hosts(DynamicPropertyRegistry registry) throws Exception {
        // Both the app's own metrics and the actuator statsd export are aimed at the same local
        // UDP socket.
        registry.add("metrics.statsd-port", () -> TestHosts.STATSD.getLocalPort());
        registry.add("management.metrics.export.statsd.port", () -> TestHosts.STATSD.getLocalPort());
        // Static route config as JSON: group "0" maps r3t.static to the local HTTP server and
        // exposes it under /r3t-static.
        registry.add("r3-epmp-i.static-http-route-config.routes", () -> new JSONObject().put("0", new JSONObject()
                .put("r3t.static", new JSONObject().put("url", "http://127.0.0.1:" + TestHosts.httpPort())
                        .put("r3Route", "/r3t-static"))).toString());
        // Listens for the new-instance broadcast before R3 starts.
        Channel ch = TestHosts.RABBIT.createChannel();
        // Fanout exchange, non-durable and auto-delete; the server-named queue bound to it
        // receives a copy of every broadcast.
        ch.exchangeDeclare("epmp.r3.notification", "fanout", false, true, null);
        String q = ch.queueDeclare().getQueue();
        ch.queueBind(q, "epmp.r3.notification", "");
        // Auto-ack; only the message properties are kept, because the test checks headers and not
        // bodies.
        ch.basicConsume(q, true, new DefaultConsumer(ch) {
            @Override
            public void handleDelivery(String tag, Envelope env, AMQP.BasicProperties props, byte[] body) {
                BROADCASTS.offer(props);
            }
        });
    }

    // Registers three routes for instance svc1: an open synchronous one, an open async one, and
    // /r3t-secure, which the token test expects to require a token. Registration arrives over a
    // fanout, so it waits until /r3t-svc answers 201.
    @BeforeAll
    void registerRoutes() throws Exception {
        channel = TestHosts.RABBIT.createChannel();
        String ex = TestHosts.SERVICE_EXCHANGE;
        TestHosts.routeMap(new JSONObject().put("command", "registerroutes").put("instanceid", "svc1")
                .put("routes", new org.json.JSONArray()
                        .put(route("/r3t-svc", ex).put("tokenrequired", false))
                        .put(route("/r3t-async", ex).put("tokenrequired", false).put("async", true))
                        .put(route("/r3t-secure", ex))).toString());
        await(() -> get("/r3t-svc/ping", null).statusCode() == 201);
    }

    @AfterAll
    void close() throws Exception {
        channel.close();
    }

    // Minimal route entry; callers add tokenrequired, async or priority as needed.
    private static JSONObject route(String prefix, String exchange) {
        return new JSONObject().put("uriprefix", prefix).put("exchange", exchange).put("httproutable", true);
    }

    // Covers the main HTTP outcomes. Reply headers and body from the service are passed through,
    // and async routes answer 202 at once. An unknown prefix gives a JSON 404, an oversized body
    // gives 413, and an unanswered request gives 504.
    @Test
    void routesHttpRequestsByPrefix() throws Exception {
        HttpResponse<String> ok = send(HttpRequest.newBuilder(uri("/r3t-svc/items?x=1"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"a\":1}")).header("Content-Type", "application/json"));
        assertThat(ok.statusCode()).isEqualTo(201);
        assertThat(ok.headers().firstValue("x-svc")).hasValue("yes");
        JSONObject echo = new JSONObject(ok.body());
        // The service receives the path without the query string and without the /r3_epmp_i
        // context.
        assertThat(echo.getString("uri")).isEqualTo("/r3t-svc/items");
        assertThat(echo.getString("verb")).isEqualTo("POST");
        assertThat(echo.getString("body")).isEqualTo("{\"a\":1}");

        assertThat(get("/r3t-async/job", null).statusCode()).isEqualTo(202);

        HttpResponse<String> unknown = get("/r3t-nothing/here", null);
        assertThat(unknown.statusCode()).isEqualTo(404);
        assertThat(new JSONObject(unknown.body()).getInt("status")).isEqualTo(404);

        // 2000 bytes is twice the configured request-buffer-limit-bytes of 1000.
        HttpResponse<String> big = send(HttpRequest.newBuilder(uri("/r3t-svc/big"))
                .POST(HttpRequest.BodyPublishers.ofString("x".repeat(2000))));
        assertThat(big.statusCode()).isEqualTo(413);

        // The service never answers paths ending in /slow, so R3 gives up after its 1500 ms
        // reply-timeout.
        assertThat(get("/r3t-svc/slow", null).statusCode()).isEqualTo(504);
    }

    @Test
    void routesFormUrlencodedBodies() throws Exception {
        HttpResponse<String> form = send(HttpRequest.newBuilder(uri("/r3t-svc/form"))
                .POST(HttpRequest.BodyPublishers.ofString("a=1")).header("Content-Type", "application/x-www-form-urlencoded"));
        assertThat(form.statusCode()).isEqualTo(201);
    }

    // Sends a request to R3 over AMQP instead of HTTP, via epmp.r3.service_request, with the URI
    // and verb in the x-rest-uri and x-rest-verb headers. The reply arrives on a private queue
    // with the same correlation id and the service's status in x-rest-status.
    @Test
    void routesAmqpRequests(CapturedOutput output) throws Exception {
        // Server-named queue used as the reply-to target.
        String replyQueue = channel.queueDeclare().getQueue();
        Map<String, Object> headers = new HashMap<>();
        headers.put("x-rest-uri", "/r3t-svc/amqp");
        headers.put("x-rest-verb", "PUT");
        channel.basicPublish("epmp.r3.service_request", "", new AMQP.BasicProperties.Builder()
                .replyTo(replyQueue).correlationId("corr-1").contentType("application/json").headers(headers).build(),
                "{\"password\":\"pii-secret-value\"}".getBytes(StandardCharsets.UTF_8));
        GetResponse reply = poll(replyQueue);
        assertThat(reply.getProps().getCorrelationId()).isEqualTo("corr-1");
        assertThat(reply.getProps().getHeaders().get("x-rest-status").toString()).isEqualTo("201");
        assertThat(new JSONObject(new String(reply.getBody(), StandardCharsets.UTF_8)).getString("verb")).isEqualTo("PUT");
        // The access log names the call and masks the message, which may carry personal data.
        await(() -> output.getOut().contains("MN=onMessage, uri=/r3t-svc/amqp, requestMessage=****"));
        assertThat(output.getOut()).doesNotContain("pii-secret-value");
    }

    // A batch whose priority is a string is refused whole, so /r3t-bad stays 404, while a later
    // valid batch for the same instance is accepted. Unregistering then removes /r3t-two again.
    @Test
    void registersAndUnregistersRoutesAgainstTheSchema() throws Exception {
        String ex = TestHosts.SERVICE_EXCHANGE;
        // priority must be an integer, so the whole batch is refused
        TestHosts.routeMap(new JSONObject().put("command", "registerroutes").put("instanceid", "svc2")
                .put("routes", new org.json.JSONArray().put(route("/r3t-bad", ex).put("tokenrequired", false)
                        .put("priority", "high"))).toString());
        TestHosts.routeMap(new JSONObject().put("command", "registerroutes").put("instanceid", "svc2")
                .put("routes", new org.json.JSONArray().put(route("/r3t-two", ex).put("tokenrequired", false))).toString());
        await(() -> get("/r3t-two/a", null).statusCode() == 201);
        assertThat(get("/r3t-bad/a", null).statusCode()).isEqualTo(404);

        // The unregister entry names the route by prefix and exchange only.
        TestHosts.routeMap(new JSONObject().put("command", "unregisterroutes").put("instanceid", "svc2")
                .put("routes", new org.json.JSONArray().put(route("/r3t-two", ex))).toString());
        await(() -> get("/r3t-two/a", null).statusCode() == 404);
    }

    @Test
    void broadcastsNewInstance() throws Exception {
        // Other R3 instances on the broker may broadcast too; this one's announcement must be there.
        AMQP.BasicProperties props;
        // Reads broadcasts until one carries this instance's serviceIdentifier in r3_instanceid.
        // Each poll waits up to 5 s, and a null result fails the test instead of looping forever.
        do {
            props = BROADCASTS.poll(5, TimeUnit.SECONDS);
            assertThat(props).isNotNull();
        } while (!properties.getR3Properties().getServiceIdentifier().equals(String.valueOf(props.getHeaders().get("r3_instanceid"))));
        assertThat(props.getHeaders().get("r3_command").toString()).isEqualTo("r3_onnewr3instance");
    }

    // A request without a token gets 401. A token signed with the key served at identity.keys-url
    // gets 201, and the service sees customer c1 taken from it.
    @Test
    void checksTokensAndAddresses() throws Exception {
        assertThat(get("/r3t-secure/a", null).statusCode()).isEqualTo(401);
        HttpResponse<String> ok = get("/r3t-secure/a", "Bearer " + TestHosts.token(null, TestHosts.KEY));
        assertThat(ok.statusCode()).isEqualTo(201);
        assertThat(new JSONObject(ok.body()).getString("customer")).isEqualTo("c1");

        // Same key id as TestHosts.KEY but different key material, so the signature check must
        // fail.
        RSAKey otherKey = new RSAKeyGenerator(2048).keyID("r3-test").generate();
        assertThat(get("/r3t-secure/a", "Bearer " + TestHosts.token(null, otherKey)).statusCode()).isEqualTo(401);
        assertThat(get("/r3t-secure/a", "Bearer " + TestHosts.token("10.1.2.3", TestHosts.KEY)).statusCode()).isEqualTo(401);
        assertThat(get("/r3t-secure/a", "Bearer " + TestHosts.token("127.0.0.1", TestHosts.KEY)).statusCode()).isEqualTo(201);
    }

    // R3 forwards to the plain HTTP server, which echoes method and URI. The /r3t-static prefix
    // and the query survive, and the 200 status and X-Static header come back unchanged.
    @Test
    void routesStaticHttpRoutes() throws Exception {
        HttpResponse<String> r = get("/r3t-static/hello?q=1", null);
        assertThat(r.statusCode()).isEqualTo(200);
        assertThat(r.body()).isEqualTo("static GET /r3t-static/hello?q=1");
        assertThat(r.headers().firstValue("X-Static")).hasValue("yes");
    }

    // /status reports status 0. /status/routes lists registered prefixes but refuses a request
    // whose X-Forwarded-For names an outside address.
    @Test
    void reportsStatusAndRoutes() throws Exception {
        HttpResponse<String> status = get("/status", null);
        assertThat(status.statusCode()).isEqualTo(200);
        assertThat(new JSONObject(status.body()).getInt("status")).isEqualTo(0);
        HttpResponse<String> routes = get("/status/routes", null);
        assertThat(routes.statusCode()).isEqualTo(200);
        assertThat(routes.body()).contains("/r3t-svc");
        assertThat(send(HttpRequest.newBuilder(uri("/status/routes")).header("X-Forwarded-For", "10.9.9.9"))
                .statusCode()).isEqualTo(401);
    }

    // Registers a route on a fresh exchange, deletes the exchange, and waits for R3's 300 ms
    // exchange-map scan to drop the route.
    @Test
    void removesRoutesWhoseExchangeIsGone() throws Exception {
        // The random suffix keeps the exchange name unique on a shared broker.
        String gone = "r3test.gone." + UUID.randomUUID();
        channel.exchangeDeclare(gone, "direct", false, false, null);
        TestHosts.routeMap(new JSONObject().put("command", "registerroutes").put("instanceid", "svc3")
                .put("routes", new org.json.JSONArray().put(route("/r3t-gone", gone).put("tokenrequired", false))).toString());
        await(() -> get("/status/routes", null).body().contains("/r3t-gone"));
        channel.exchangeDelete(gone);
        await(() -> !get("/status/routes", null).body().contains("/r3t-gone"));
    }

    // Makes one request, then reads UDP packets for up to 8 s. It stops once both the r3-epmp-i.
    // prefix and the r3.in_rq_total name have been seen, possibly in separate packets.
    @Test
    void sendsMetricsToStatsd() throws Exception {
        get("/r3t-svc/metrics", null);
        StringBuilder seen = new StringBuilder();
        // A 1 s receive timeout lets the loop recheck its deadline instead of blocking forever.
        TestHosts.STATSD.setSoTimeout(1000);
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end
                && !(seen.indexOf("r3-epmp-i.") >= 0 && seen.indexOf("r3.in_rq_total") >= 0)) {
            // 65536 bytes is larger than any UDP datagram, so no packet is cut short.
            DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
            try {
                TestHosts.STATSD.receive(p);
                seen.append(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).append('\n');
            } catch (java.net.SocketTimeoutException e) {
                // keep waiting
            }
        }
        assertThat(seen).contains("r3-epmp-i.").contains("r3.in_rq_total");
    }

    // Tries basicGet with auto-ack up to 50 times, 100 ms apart (about 5 s), then fails the test.
    private GetResponse poll(String queue) throws Exception {
        for (int i = 0; i < 50; i++) {
            GetResponse r = channel.basicGet(queue, true);
            if (r != null) {
                return r;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no reply on " + queue);
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + "/r3_epmp_i" + path);
    }

    // Plain GET; the Authorization header is set only when a value is given.
    private HttpResponse<String> get(String path, String authorization) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(uri(path));
        if (authorization != null) {
            b.header("Authorization", authorization);
        }
        return send(b);
    }

    // Adds a 10 s timeout to every request and returns the body as a string.
    static HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        return HTTP.send(b.timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
    }

    // Condition for await; an exception thrown by it ends the wait and fails the test.
    interface Check {
        boolean ok() throws Exception;
    }

    // Checks before each sleep and tests the 10 s deadline only after a failed check. So a
    // condition that first holds at, say, 9 950 ms still passes, and the wait fails at the first
    // failed check past 10 000 ms.
    static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(100);
        }
    }
}
