/*
 * Checks, without Spring or a broker, the pieces route() relies on: R3RouteMap matching,
 * RoutingPolicyEvaluator selection and schema checks, and RestRequestRouter's redirect path.
 * Routes are added with addRoute and looked up with findRoute, which returns the matching routes
 * keyed by priority. The evaluator then picks one of those for a given partition, customer, domain
 * and site.
 */
package com.lanretro.platform.r3.router;

import static org.assertj.core.api.Assertions.assertThat;

import com.lanretro.platform.r3.partition.R3BrokerPartition;
import com.lanretro.platform.r3.partition.R3Partition;
import com.lanretro.platform.r3.route.R3Route;
import com.lanretro.platform.r3.route.R3RouteMap;
import com.lanretro.platform.r3.util.RoutingPolicyEvaluator;

import java.util.Collections;
import java.util.SortedMap;

import org.junit.jupiter.api.Test;

/**
 * The rules route() rests on: prefix matching with path arguments and priorities, routing
 * policies, the registration schema, and the redirect location.
 */
class RoutingRulesTest {

    @Test
    void matchesLongestPrefixWithPathArgumentsAndPriorities() {
        R3RouteMap map = new R3RouteMap();
        map.addRoute("/svc", "ex.svc", false, true, true, true, null, 0);
        // Same prefix twice, at priorities 0 and 5; the priority-5 entry carries a
        // routing-metadata policy.
        map.addRoute("/svc/users/${id}", "ex.users", false, true, true, true, null, 0);
        map.addRoute("/svc/users/${id}", "ex.users.beta", false, true, true, true,
                "[{\"policy\":\"r3_routing_metadata\",\"value\":\"beta\"}]", 5);

        // Upper-case SVC and a trailing /orders still match the longest prefix. Both priorities
        // come back, highest first, and ${id} binds to 42 in getPathParams as a JSON array.
        SortedMap<Integer, R3Route> found = map.findRoute("/SVC/users/42/orders");
        assertThat(found.keySet()).containsExactly(5, 0);
        assertThat(found.get(0).getExchange()).isEqualTo("ex.users");
        assertThat(found.get(0).getPathParams()).isEqualTo("[{\"id\":\"42\"}]");
        assertThat(map.findRoute("/svc/other").get(0).getExchange()).isEqualTo("ex.svc");
        assertThat(map.findRoute("/nothing")).isNull();

        // The placeholder name x differs from id, yet the priority-5 entry is removed.
        map.removeRoute("/svc/users/${x}", 5);
        assertThat(map.findRoute("/svc/users/42").keySet()).containsExactly(0);
        // Removing a path that was never registered leaves the shorter route in place.
        map.removeRoute("/svc/x", 0);
        assertThat(map.findRoute("/svc/a").get(0).getExchange()).isEqualTo("ex.svc");
    }

    @Test
    void picksTheFirstRouteWhosePoliciesMatch() throws Exception {
        RoutingPolicyEvaluator evaluator = new RoutingPolicyEvaluator(null);
        R3RouteMap map = new R3RouteMap();
        // Priorities 9, 5 and 0 on one prefix: beta metadata, a 0 percent policy that never
        // matches, and a default without policies.
        map.addRoute("/svc", "ex.beta", false, true, true, true, "[{\"policy\":\"r3_routing_metadata\",\"value\":\"beta\"}]", 9);
        map.addRoute("/svc", "ex.never", false, true, true, true, "[{\"policy\":\"percentage\",\"value\":\"0\"}]", 5);
        map.addRoute("/svc", "ex.default", false, true, true, true, null, 0);
        R3BrokerPartition broker = new R3BrokerPartition("/", "127.0.0.1:5672");

        R3Partition plain = new R3Partition("p1", broker, null);
        // p2 carries beta metadata and gets ex.beta; p1 has none and falls past both policy routes
        // to ex.default.
        R3Partition beta = new R3Partition("p2", broker, Collections.singletonList("beta"));
        assertThat(evaluator.evaluate(plain, map.findRoute("/svc/a"), "c", "d", "s").getExchange()).isEqualTo("ex.default");
        assertThat(evaluator.evaluate(beta, map.findRoute("/svc/a"), "c", "d", "s").getExchange()).isEqualTo("ex.beta");
    }

    @Test
    void validatesRegisteredRoutesAgainstTheSchema() throws Exception {
        RoutingPolicyEvaluator evaluator = new RoutingPolicyEvaluator(null);
        // the shape the identity service registers
        assertThat(evaluator.validateJson("[{\"uriprefix\":\"v1/tokens\",\"exchange\":\"epmp.identity.request.exchange\","
                + "\"httproutable\":true,\"tokenrequired\":false,\"priority\":1,"
                + "\"policies\":[{\"policy\":\"percentage\",\"value\":\"50\"}]}]")).isTrue();
        // A route without exchange fails, and so does async given as a string instead of a
        // boolean.
        assertThat(evaluator.validateJson("[{\"uriprefix\":\"/a\"}]")).isFalse();
        assertThat(evaluator.validateJson("[{\"uriprefix\":\"/a\",\"exchange\":\"e\",\"async\":\"yes\"}]")).isFalse();
    }

    @Test
    void redirectsToTheOtherSitesR3() throws Exception {
        // A base without a path gets /r3_epmp_i before the request path. A base with its own path
        // and trailing slash is used as is, without the context name.
        assertThat(RestRequestRouter.makeRedirectionPath("http://r3.site2", "/a/b?x=1", "r3_epmp_i"))
                .isEqualTo("http://r3.site2/r3_epmp_i/a/b?x=1");
        assertThat(RestRequestRouter.makeRedirectionPath("http://r3.site2/base/", "/a", "r3_epmp_i"))
                .isEqualTo("http://r3.site2/base/a");
    }
}
