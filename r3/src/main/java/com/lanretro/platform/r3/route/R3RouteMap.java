/*
 * Stores routes in a prefix tree keyed by normalized paths: the path is lowercased, split on "/",
 * and each "${name}" segment is replaced by "*" while the names and positions of these segments
 * are recorded. Each tree value maps priority to a RouteMapNode, sorted in descending order.
 * addRoute and removeRoute normalize a path the same way so that they find the same key. findRoute
 * splits a request path and builds one R3Route for each priority found, filling the argument
 * values from that request.
 */
package com.lanretro.platform.r3.route;

import com.lanretro.platform.r3.util.R3PrefixTree;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class R3RouteMap {
    private static final Logger logger = LoggerFactory.getLogger(R3RouteMap.class);
    private final R3PrefixTree<SortedMap<Integer,RouteMapNode>> routeMap;

    public R3RouteMap() {
        this.routeMap = new R3PrefixTree<>();
    }

    public R3RouteMap(R3RouteMap other) {
        this.routeMap = new R3PrefixTree<>(other.routeMap);
    }

    private static boolean isPathArgElement(final String input) {
        // The length test demands at least one character between the braces: "${}" is rejected and
        // "${a}" is accepted.
        return input.length() > 3 && input.startsWith("${") && input.endsWith("}");
    }

    private static String pathArgFromPathElement(final String input) {
        if(isPathArgElement(input)) {
            // Strips the "${" and "}", so "${id}" gives "id".
            return input.substring(2, input.length() - 1);
        }
        return null;
    }

    public void addRoute(final String rawPrefix, final String exchangeName, final boolean asyncRoute,
                         final boolean gzipEnabled, final boolean tokenRequired, final boolean httpRoutable,
                         final String policy, Integer priority) {
        LinkedList<ImmutablePair<String, Integer>> pathArgList = new LinkedList<>();
        int index = 0;
        // The prefix is lowercased before the argument check, so "${userId}" records the name
        // "userid".
        String[] pathElements = StringUtils.tokenizeToStringArray(rawPrefix.toLowerCase(), "/", true, false);
        for(String i : pathElements) {
            String pathArg = pathArgFromPathElement(i);
            if(pathArg != null) {
                // The index is the token's position, and R3Route later reads the value at that
                // same position in the request's tokens.
                pathArgList.add(new ImmutablePair<>(pathArg, index));
                pathElements[index] = "*";
            }
            index++;
        }

        if (priority == null) {
            priority = 0;
        }

        String prefix = StringUtils.arrayToDelimitedString(pathElements, "/");
        SortedMap<Integer, RouteMapNode> data = routeMap.Find(prefix);
        // An existing map is reused only when its routes belong to exactly this normalized path,
        // so priorities from another path are never merged into it; an empty map is reused.
        if (data == null || (data.size() > 0 && !data.get(data.firstKey()).getPath().equals(prefix))) {
            data = new ConcurrentSkipListMap<>(Comparator.reverseOrder());  // reverse so that highest priority is first in the collection
        }
        // A route already stored at the same priority is replaced.
        data.put(priority, new RouteMapNode(prefix, exchangeName, pathArgList.size() == 0 ? null : pathArgList,
                asyncRoute, gzipEnabled, tokenRequired, httpRoutable, policy));
        routeMap.Add(StringUtils.arrayToDelimitedString(pathElements, "/"), data);
    }

    public void removeRoute(final String prefixPath, Integer priority) {
        // A null priority becomes 0, as in addRoute, so removal looks for the same key.
        if (priority == null) {
            priority = 0;
        }
        int index = 0;
        String[] pathElements = StringUtils.tokenizeToStringArray(prefixPath.toLowerCase(), "/", true, false);
        for(String i : pathElements) {
            if (isPathArgElement(i)) {
                pathElements[index] = "*";
            }
            index++;
        }
        String prefix = StringUtils.arrayToDelimitedString(pathElements, "/");
        SortedMap<Integer, RouteMapNode> data = routeMap.Find(prefix);
        // Find may return the map stored under another path; nothing is removed then.
        if (data == null || (data.size() > 0 && !data.get(data.firstKey()).getPath().equals(prefix))) {
            return;
        }
        // Removing a priority that is not present changes nothing, but the size check and the
        // write back to the tree still run.
        data.remove(priority);
        if (data.size() == 0) { // removed last route
            routeMap.Remove(StringUtils.arrayToDelimitedString(pathElements, "/"));
        } else {
            // required so that modified data is re-inserted back into the prefix tree
            routeMap.Add(StringUtils.arrayToDelimitedString(pathElements, "/"), data);
        }
    }

    /*
        Finds all the possible routes that are valid for the path
        May return null if no route is found.
        May return a map of more than one route
     */
    @Nullable
    public final SortedMap<Integer, R3Route> findRoute(final String input) throws JSONException {
        // Tokens are lowercased, so argument values taken from them are lowercase:
        // "/users/ABC/orders" gives the id "abc".
        String[] pathElements = StringUtils.tokenizeToStringArray(input.toLowerCase(), "/", true, false);
        SortedMap<Integer, RouteMapNode> found = routeMap.Find(pathElements);
        if(found == null) {
            logger.info("No route found for: " + input);
            return null;
        }

        // A new map is built on each call, in descending order, so firstKey is the highest
        // priority and callers cannot change the stored nodes through it.
        SortedMap<Integer, R3Route> result = new ConcurrentSkipListMap<>(Comparator.reverseOrder());
        for (Map.Entry<Integer, RouteMapNode> entry : found.entrySet()) {
            RouteMapNode value = entry.getValue();
            // Argument values come from this request's tokens, at the positions recorded when the
            // route was added.
            result.put(entry.getKey(), new R3Route(value.getExchangeName(), value.getPathArgData(), pathElements,
                    value.getAsyncRoute(), value.getGzipEnabled(), value.getTokenRequired(), value.getHttpRoutable(),
                    value.getPolicy()));
        }
        return result;
    }

    private static class RouteMapNode {
        private final String exchangeName;
        private final List<ImmutablePair<String, Integer>> pathArgData;
        private final boolean asyncRoute;
        private final boolean gzipEnabled;
        private final boolean tokenRequired;
        private final boolean httpRoutable;
        private final String policy;
        /**
         * The normalized path this node was stored under, which addRoute and removeRoute compare
         * to tell whether a Find result belongs to exactly their path.
         */
        private final String path;

        RouteMapNode(final String path, final String exchangeName, final List<ImmutablePair<String, Integer>> pathArgData,
                     final boolean asyncRoute, final boolean gzipEnabled, final boolean tokenRequired,
                     final boolean httpRoutable, final String policy) {
            this.path = path;
            this.exchangeName = exchangeName;
            this.pathArgData = pathArgData;
            this.asyncRoute = asyncRoute;
            this.gzipEnabled = gzipEnabled;
            this.tokenRequired = tokenRequired;
            this.httpRoutable = httpRoutable;
            this.policy = policy;
        }

        public String getExchangeName() { return exchangeName; }
        public List<ImmutablePair<String, Integer>> getPathArgData() {
            return pathArgData;
        }

        @Override
        public int hashCode() {
            // Only the exchange name, the argument data and the policy are hashed, which keeps the
            // hash consistent with equals.
            return new HashCodeBuilder(17, 31). // two randomly chosen prime numbers
                    append(exchangeName).
                    append(pathArgData).
                    append(policy).
                    toHashCode();
        }

        @Override
        public boolean equals(final Object other) {
            if (other == null) return false;
            if (other == this) return true;
            if (!(other instanceof RouteMapNode))return false;
            RouteMapNode rhs = (RouteMapNode) other;
            return new EqualsBuilder()
                    .append(exchangeName, rhs.exchangeName)
                    .append(pathArgData, rhs.pathArgData)
                    .append(policy, rhs.policy)
                    .isEquals();
        }

        public boolean getAsyncRoute() {
            return asyncRoute;
        }

        public boolean getGzipEnabled() {
            return gzipEnabled;
        }

        public boolean getTokenRequired() {
            return tokenRequired;
        }

        public boolean getHttpRoutable() {
            return httpRoutable;
        }

        public String getPolicy() {
            return policy;
        }

        public String getPath() {
            return path;
        }
    }
}
