/*
 * Publishes JSON route registration and unregistration commands for this service instance to the
 * fanout routing exchange. Both public methods build an object holding the command, the instance
 * name and a routes array from getRoutes. getRoutes turns each distinct path prefix from the
 * Spring MVC handler mappings into a route entry, using flags, priority and policies from
 * ServiceConfiguration. Messages are sent with content type application/json and an empty routing
 * key, and a JSONException is logged rather than thrown.
 */
package com.lanretro.platform.servicelib.rabbitmq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanretro.platform.servicelib.main.ServiceConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * This class is responsible for sending R3 route registrations and unregistrations to the router over the routing
 * exchange.
 */
@Component
public class RabbitRoutingBroadcaster {

    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitRoutingBroadcaster.class);

    /**
     * Set only through setRabbit; registerRoutes reads it, while unregisterRoutes uses the
     * instance it is given instead.
     */
    private RabbitMQ rabbit;

    @Autowired
    private RabbitRequestQueueListener.ServiceExchanges serviceExchanges;
    @Autowired
    private FanoutExchange routingExchange;
    @Autowired
    private RequestMappingHandlerMapping requestMappingHandlerMapping;
    @Autowired
    private ServiceConfiguration serviceConfiguration;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * The RabbitMQ bean is injected lazily through this setter rather than as a field or constructor argument.
     */
    @Autowired
    public void setRabbit(@Lazy RabbitMQ rabbit) {
        this.rabbit = rabbit;
    }

    public RabbitMQ getRabbit() {
        return rabbit;
    }

    /**
     * A null targetR3Instance leaves out the targetr3instanceid field, so the message names no
     * target instance; the broadcast listener passes the announcing instance id here.
     */
    public void registerRoutes(final String targetR3Instance) {
        try {
            final MessageProperties props = new MessageProperties();
            props.setContentType("application/json");
            ObjectNode messageNode = OBJECT_MAPPER.createObjectNode().put("command", "registerroutes")
                    .put("instanceid", serviceExchanges.getServiceInstanceName());
            messageNode.set("routes", getRoutes(rabbit.getRoutePrefix()));
            if (targetR3Instance != null) {
                messageNode.put("targetr3instanceid", targetR3Instance);
            }
            // A fanout exchange ignores the routing key, so the empty key still delivers the
            // message to every queue bound to the routing exchange.
            rabbit.getTemplate().send(routingExchange.getName(), "", new Message(
                    messageNode.toString().getBytes(StandardCharsets.UTF_8), props));
        } catch (JSONException e) {
            LOGGER.error("Failed message [{}], {}", e.getMessage(), e);
        }
    }

    /**
     * Builds the same payload as registerRoutes but publishes it through the template of the
     * RabbitMQ passed in, and takes the route prefix from it too: this runs while that bean is
     * being destroyed, when the lazily injected one can no longer be resolved.
     */
    public void unregisterRoutes(RabbitMQ rabbitMQ) {
        try {
            final MessageProperties props = new MessageProperties();
            props.setContentType("application/json");
            ObjectNode messageNode = OBJECT_MAPPER.createObjectNode().put("command", "unregisterroutes")
                    .put("instanceid", serviceExchanges.getServiceInstanceName());
            messageNode.set("routes", getRoutes(rabbitMQ.getRoutePrefix()));
            rabbitMQ.getTemplate().send(routingExchange.getName(), "", new Message(
                    messageNode.toString().getBytes(StandardCharsets.UTF_8), props));
        } catch (JSONException e) {
            LOGGER.error("Failed message [{}], {}", e.getMessage(), e);
        }
    }

    /**
     * Each route gets the service request exchange, the http-routable and token-required flags,
     * the optional priority and the policies array; when getPolicies() returns null the policies
     * key is left out of every route, whereas an empty list yields an empty array.
     */
    private ArrayNode getRoutes(final String routePrefix) throws JSONException {
        ArrayNode policies;
        if (serviceConfiguration.getPolicies() == null) {
            policies = null;
        } else {
            policies = OBJECT_MAPPER.createArrayNode();
            for (ServiceConfiguration.Policy policy: serviceConfiguration.getPolicies()) {
                policies.addObject().put("policy", policy.type).put("value", policy.value);
            }
        }
        ArrayNode routes = OBJECT_MAPPER.createArrayNode();
        for (String prefix: getServiceURIPrefixes()) {
            // The per-prefix maps override the service-wide defaults, so a prefix missing from
            // getHttpRoutableMap() takes getHttpRoutable().
            boolean isHttpRoutable = serviceConfiguration.getHttpRoutableMap().getOrDefault(prefix,
                    serviceConfiguration.getHttpRoutable());
            boolean isTokenRequired = serviceConfiguration.getTokenRequiredMap().getOrDefault(prefix,
                    serviceConfiguration.getTokenRequired());
            // The route prefix is joined with no separator added, so a route prefix of "v1/" and a
            // path prefix of "orders/items" give "v1/orders/items"; a null route prefix leaves the
            // path prefix as it is.
            ObjectNode route = routes.addObject().put("uriprefix", routePrefix != null ? routePrefix + prefix : prefix)
                    .put("exchange", serviceExchanges.getServiceRequestExchange().getName())
                    .put("httproutable", isHttpRoutable)
                    .put("tokenrequired", isTokenRequired);
            if (serviceConfiguration.getPriority() != null) {
                route.put("priority", serviceConfiguration.getPriority());
            }
            if (policies != null) {
                // The one policies array built above is attached to each route.
                route.set("policies", policies);
            }
        }
        return routes;
    }

    /**
     * Collects up to the first two path segments of every handler pattern, without the leading
     * slash, into a set so duplicates collapse: "/orders/{id}/items" and "/orders/{id}" both give
     * "orders/{id}". A HashSet gives the routes no fixed order.
     */
    private Collection<String> getServiceURIPrefixes() {
        Set<String> prefixes = new HashSet<>();
        for (RequestMappingInfo element: requestMappingHandlerMapping.getHandlerMethods().keySet()) {
            for (String pattern: element.getPatternsCondition().getPatterns()) {
                // Find the first, second and third slashes in the pattern. The prefix is made of up to the first
                // two path segments.
                int start = pattern.indexOf('/');
                // A pattern with no slash leaves start at -1, so the substring calls below take
                // the whole pattern.
                int end = pattern.indexOf('/', start + 1);
                String prefix;
                if (end >= 0) {
                    end = pattern.indexOf('/', end + 1);
                    if (end >= 0) {
                        // The pattern is of the form /<seg1>/<seg2>/... so take the substring between the first
                        // and third slashes
                        prefix = pattern.substring(start + 1, end);
                    } else {
                        // The pattern is of the form /<seg1>/<seg2>
                        prefix = pattern.substring(start + 1);
                    }
                } else {
                    // Single-segment pattern: "/info" gives "info" and "/" gives an empty prefix,
                    // which the filter below drops.
                    prefix = pattern.substring(start + 1);
                }
                // Empty prefixes and the info, status and error endpoints, including
                // "error/{statusCode}", are never registered with the router.
                if (!prefix.isEmpty() && !prefix.equals("info") && !prefix.equals("status") && !prefix.equals("error")
                        && !prefix.equals("error/{statusCode}"))
                    prefixes.add(prefix);
            }
        }
        return prefixes;
    }
}
