/*
 * Builds, once per JVM, the external pieces R3's tests rely on: an RSA key, a loopback HTTP
 * server, a UDP socket for statsd, a RabbitMQ connection, and a consumer answering R3's service
 * requests. The HTTP server publishes the key's public JWK set at /keys and echoes requests under
 * /r3t-static. Everything is created in the static initializer, which runs on first use, for
 * example from R3Test's property-source method before its context starts. It also registers the
 * keys URL with IdentitySupportProperties. Tests then call token() to mint signed tokens and
 * routeMap() to send route commands.
 */
package com.lanretro.platform.r3;

import com.lanretro.platform.identity.util.IdentitySupportProperties;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-ins for what R3's tests talk to, made once per JVM: the identity service's key set over HTTP, a plain
 * HTTP service for static routes, a UDP socket for statsd, a RabbitMQ connection, and an AMQP
 * service that answers R3's requests. Token validation reads identity.keys-url once per JVM, so
 * it is set here before any R3 starts.
 */
final class TestHosts {
    /**
     * Signing key; only its public half is served at /keys.
     */
    static final RSAKey KEY;
    static final HttpServer HTTP;
    static final DatagramSocket STATSD;
    static final Connection RABBIT;
    /**
     * The random suffix gives separate exchanges to runs that share one broker.
     */
    static final String SERVICE_EXCHANGE = "r3test.service." + UUID.randomUUID();

    static {
        try {
            KEY = new RSAKeyGenerator(2048).keyID("r3-test").generate();
            // Loopback on port 0 picks a free port; a backlog of 0 leaves the system default.
            HTTP = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // Serialized once; JWKSet.toString() writes public keys only.
            byte[] jwks = new JWKSet(KEY.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
            HTTP.createContext("/keys", ex -> {
                ex.getResponseHeaders().set("Content-Type", "application/json");
                // The length is given up front, so the body is sent without chunked encoding.
                ex.sendResponseHeaders(200, jwks.length);
                ex.getResponseBody().write(jwks);
                ex.close();
            });
            // The plain HTTP service behind the static route echoes what it got.
            HTTP.createContext("/r3t-static", ex -> {
                // Echoes the method and raw URI with its query, for example "static GET
                // /r3t-static/hello?q=1".
                byte[] body = ("static " + ex.getRequestMethod() + " " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("X-Static", "yes");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            // Started before its URL is registered, so the keys URL points at a listening server.
            HTTP.start();
            Map<String, String> identity = new HashMap<>();
            identity.put("identity.keys-url", "http://127.0.0.1:" + HTTP.getAddress().getPort() + "/keys");
            // Token validation reads identity.keys-url once per JVM, so it must be set before any
            // R3 context starts.
            IdentitySupportProperties.setAdditionalProperties(identity);

            // Loopback socket on a free port; R3Test reads it, sets its timeout and receives on
            // it.
            STATSD = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            ConnectionFactory cf = new ConnectionFactory();
            // Expects a broker on the local host accepting guest credentials.
            cf.setHost("127.0.0.1");
            cf.setUsername("guest");
            cf.setPassword("guest");
            RABBIT = cf.newConnection("r3-tests");
            startService();
        } catch (Exception e) {
            // Any setup failure makes the class unusable, and later uses throw
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestHosts() {
    }

    static int httpPort() {
        return HTTP.getAddress().getPort();
    }

    /**
     * A token signed with the test key, for customer c1 / domain d1.
     */
    static String token(String allowIp, RSAKey key) throws Exception {
        // The subject is itself a JSON string: customer c1, domain d1 and a user uri, plus
        // allow_ip only when one is given.
        JSONObject sub = new JSONObject().put("customer_id", "c1").put("domain_id", "d1").put("uri", "/users/u1");
        if (allowIp != null) {
            sub.put("allow_ip", allowIp);
        }
        // Expires 600 000 ms (10 minutes) after issue; the jwtID is random for each token.
        JWTClaimsSet claims = new JWTClaimsSet.Builder().claim("ver", 1).issuer("test").subject(sub.toString())
                .issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 600_000))
                .jwtID(UUID.randomUUID().toString()).build();
        // The key id is taken from the signing key, so a token signed with another key that has
        // the same id still claims r3-test.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT)
                .keyID(key.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    /**
     * The service behind the registered routes: replies 201 with what it was sent, except for
     * paths ending in /slow, which it never answers.
     */
    private static void startService() throws Exception {
        Channel ch = RABBIT.createChannel();
        ch.exchangeDeclare(SERVICE_EXCHANGE, "direct", false, true, null);
        String q = ch.queueDeclare().getQueue();
        ch.queueBind(q, SERVICE_EXCHANGE, "");
        // Auto-ack consumer. It ignores /slow and messages without reply-to, and otherwise echoes
        // the uri, verb, Authorization header (either case), customer header and body.
        ch.basicConsume(q, true, new DefaultConsumer(ch) {
            @Override
            public void handleDelivery(String tag, Envelope env, AMQP.BasicProperties props, byte[] body) throws java.io.IOException {
                Map<String, Object> h = props.getHeaders();
                // String.valueOf turns a missing header into the text "null" instead of throwing.
                String uri = String.valueOf(h.get("x-rest-uri"));
                if (uri.endsWith("/slow") || props.getReplyTo() == null) {
                    return;
                }
                JSONObject echo = new JSONObject().put("uri", uri).put("verb", String.valueOf(h.get("x-rest-verb")))
                        .put("authorization", String.valueOf(h.get("Authorization") != null ? h.get("Authorization") : h.get("authorization")))
                        .put("customer", String.valueOf(h.get("x-epmp-customer-id")))
                        .put("body", new String(body, StandardCharsets.UTF_8));
                Map<String, Object> replyHeaders = new HashMap<>();
                replyHeaders.put("x-rest-status", "201");
                replyHeaders.put("x-svc", "yes");
                // Published on the default exchange, which routes straight to the reply-to queue;
                // the copied correlation id lets R3 match the reply.
                getChannel().basicPublish("", props.getReplyTo(), new AMQP.BasicProperties.Builder()
                        .correlationId(props.getCorrelationId()).contentType("application/json")
                        .headers(replyHeaders).build(), echo.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * Publishes a route-map command to R3's fanout exchange.
     */
    static void routeMap(String json) throws Exception {
        // A fresh channel for each command, closed by try-with-resources; publishes with an empty
        // routing key.
        try (Channel ch = RABBIT.createChannel()) {
            ch.basicPublish("epmp.r3.routemap", "", new AMQP.BasicProperties.Builder()
                    .contentType("application/json").build(), json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
