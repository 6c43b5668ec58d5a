/*
 * Checks the service's status endpoints and builtin user lookup over HTTP, then talks to it over
 * RabbitMQ on the local broker. A request sent to the identity request exchange is answered with
 * REST-style status headers. An r3 new-instance notification makes the service publish its routes
 * on the route-map fanout exchange. The RabbitMQ test opens its own connection factory and
 * destroys it in finally.
 */
package com.lanretro.platform.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.lanretro.platform.servicelib.rabbitmq.RabbitRequestQueueListener;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Status and health, the builtin user record, and requests and route registration over RabbitMQ.
 */
class ServiceTest extends IdentityTestBase {

    /**
     * Supplies this service instance's name, which is used to pick its route registration out of
     * everything on the fanout.
     */
    @Autowired
    private RabbitRequestQueueListener.ServiceExchanges serviceExchanges;

    @Test
    void statusHealthAndBuiltinUserRecord() throws Exception {
        JSONObject status = new JSONObject(call("GET", "/v1/authentication/status", null).body());
        assertEquals(1, status.getInt("db_status"));
        // LDAP health depends on the in-memory directory that IdentityTestBase starts.
        assertEquals(1, status.getJSONObject("idps").getJSONObject("ldap").getInt("health"));
        assertEquals(200, call("GET", "/v1/tokens/status", null).statusCode());
        assertTrue(call("GET", "/actuator/health", null).body().contains("UP"));

        String bearer = "Bearer " + adminToken();
        assertEquals("u1", new JSONObject(call("GET", "/v1/idusers/admin", null, "Authorization", bearer).body()).getString("id"));
        // The admin token reads its own record but gets 401 for another user's record.
        assertEquals(401, call("GET", "/v1/idusers/bob", null, "Authorization", bearer).statusCode());
    }

    @Test
    void requestOverRabbitIsAnsweredAndRoutesAreBroadcastToNewR3() throws Exception {
        CachingConnectionFactory cf = new CachingConnectionFactory("127.0.0.1", 5672);
        try {
            RabbitTemplate template = new RabbitTemplate(cf);
            // sendAndReceive returns null if no reply arrives within 10 s, and assertNotNull then
            // fails.
            template.setReplyTimeout(10000);
            // The verb and URI travel as headers with an empty body, and the reply gives its
            // status as a header value.
            Message reply = template.sendAndReceive("test.epmp.identity.request.exchange", "",
                    MessageBuilder.withBody(new byte[0]).setHeader("x-rest-verb", "GET").setHeader("x-rest-uri", "/v1/tokens/certs").build());
            assertNotNull(reply);
            assertEquals("200", reply.getMessageProperties().getHeaders().get("x-rest-status").toString());
            assertTrue(new String(reply.getBody(), StandardCharsets.UTF_8).contains("\"keys\""));

            RabbitAdmin admin = new RabbitAdmin(cf);
            // exclusive, and not auto-deleted between the polling consumers below
            Queue routes = new Queue("identity-test-routes-" + UUID.randomUUID(), false, true, false);
            admin.declareQueue(routes);
            // The exchange flags have to match how the exchange already exists on the broker,
            // otherwise RabbitMQ rejects the declaration.
            admin.declareBinding(BindingBuilder.bind(routes).to(new FanoutExchange("epmp.r3.routemap", false, true)));
            // A fresh r3 instance id lets the loop tell replies to this notification apart from
            // other traffic.
            String r3 = UUID.randomUUID().toString();
            template.send("epmp.r3.notification", "", MessageBuilder.withBody(new byte[0])
                    .setHeader("r3_command", "r3_onNewR3Instance").setHeader("r3_instanceid", r3).build());
            JSONObject registration = null;
            // Polls in receives of up to 1 s each, for up to 10 s in total. It skips messages
            // meant for another r3 instance or sent by another service instance, and stops at the
            // first one that matches.
            for (long end = System.currentTimeMillis() + 10000; registration == null && System.currentTimeMillis() < end; ) {
                Message m = template.receive(routes.getName(), 1000);
                JSONObject json = m == null ? null : new JSONObject(new String(m.getBody(), StandardCharsets.UTF_8));
                if (json != null && r3.equals(json.optString("targetr3instanceid"))
                        && serviceExchanges.getServiceInstanceName().equals(json.optString("instanceid"))) {
                    registration = json;
                }
            }
            assertNotNull(registration);
            assertEquals("registerroutes", registration.getString("command"));
            // Routes are listed with a prefix on the path, for example test.v1/tokens.
            assertTrue(registration.getJSONArray("routes").toString().contains("test.v1/tokens"));
        } finally {
            cf.destroy();
        }
    }
}
