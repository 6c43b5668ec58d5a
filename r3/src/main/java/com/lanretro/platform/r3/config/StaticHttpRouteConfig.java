package com.lanretro.platform.r3.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.r3.route.R3Route;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

// Holds the static HTTP routes per partition and exchange, and an R3Route
// for every configured route path.
public class StaticHttpRouteConfig {

    /**
     * This map is never cleared, so a second setRoutes call adds to the earlier entries.
     */
    private final Map<String, Map<String, R3Route>> r3Routes = new HashMap<>();
    private Map<String, Map<String, StaticHttpRoute>> routes;

    /**
     * Parses JSON shaped as partition, then exchange, then StaticHttpRoute. Malformed input throws
     * IOException before routes is replaced.
     */
    public void setRoutes(String routes) throws IOException{
        ObjectMapper mapper = new ObjectMapper();
        TypeReference<Map<String, Map<String, StaticHttpRoute>>> typeRef = new TypeReference<Map<String, Map<String, StaticHttpRoute>>>() {};
        this.routes = mapper.readValue(routes, typeRef);

        // Build an R3Route for each static route that has a route path
        for (Map.Entry<String, Map<String, StaticHttpRoute>> staticRoutes : this.routes.entrySet()) {
            for (Map.Entry<String, StaticHttpRoute> staticRoute : staticRoutes.getValue().entrySet()) {
                if (staticRoute.getValue().getR3Route() != null) {
                    // The R3Route carries the exchange name and is filed under its route path.
                    R3Route r3Route = new R3Route(staticRoute.getKey(), null, null, false, true, false, true, null);
                    Map<String, R3Route> r3RouteMap;
                    if (r3Routes.containsKey(staticRoutes.getKey())) {
                        r3RouteMap = r3Routes.get(staticRoutes.getKey());
                    } else {
                        r3RouteMap = new HashMap<>();
                    }
                    // If two exchanges in one partition share a route path, the first one iterated
                    // is kept, and HashMap order is unspecified.
                    r3RouteMap.putIfAbsent(staticRoute.getValue().getR3Route(), r3Route);
                    r3Routes.putIfAbsent(staticRoutes.getKey(), r3RouteMap);
                }
            }
        }

    }

    /**
     * Returns null when routes were never set or the partition or exchange is unknown.
     */
    public StaticHttpRoute getRoute(String partition, String exchange) {
        if (routes == null) {
            return null;
        }
        Map<String, StaticHttpRoute> p = routes.get(partition);
        if (p == null) {
            return null;
        }
        return p.get(exchange);
    }

    // Returns the R3Route of the longest configured route path that the given path starts with.
    public R3Route getR3RouteByRoutePath(String partition, String r3RoutePath) {
        Map<String, R3Route> p = r3Routes.get(partition);
        if (p == null) {
            return null;
        }
        // This is a longest prefix match. With keys "/a" and "/a/b", the path "/a/b/c"
        // resolves to "/a/b".
        Optional<String> first = p.keySet().
                stream().
                filter(r3RoutePath::startsWith).max(Comparator.comparingInt(String::length));
        return first.map(p::get).orElse(null);
    }
}
