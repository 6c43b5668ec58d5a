/*
 * Holds one lookup result: the target exchange, the route flags, the policies as a JSON array, and
 * the path arguments taken from the request path. The constructor turns argument positions into a
 * JSON text, so each instance reflects the request it was built for.
 */
package com.lanretro.platform.r3.route;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONStringer;

public class R3Route {
    private final String exchangeName;
    private String pathArgJSON;
    private final boolean asyncRoute;
    private final boolean gzipEnabled;
    private final boolean tokenRequired;
    private final boolean httpRoutable;
    private final JSONArray policies;

    /**
     * pathArgList pairs an argument name with an index into pathElements, and policies is a JSON
     * array text or null.
     */
    public R3Route(final String exchangeName, final List<ImmutablePair<String, Integer>> pathArgList, final String[] pathElements, final boolean asyncRoute, final boolean gzipEnabled, final boolean tokenRequired, final boolean httpRoutable, final String policies) throws JSONException {
        this.exchangeName = exchangeName;
        this.asyncRoute = asyncRoute;
        this.gzipEnabled = gzipEnabled;
        this.tokenRequired = tokenRequired;
        this.httpRoutable = httpRoutable;
        if(pathArgList != null) {
            JSONStringer stringer = new JSONStringer();
            stringer.array();
            for(ImmutablePair<String, Integer> i : pathArgList) {
                // With the pair ("id", 1) and the elements ["users", "42"], the result is
                // [{"id":"42"}]; an index outside pathElements throws
                // ArrayIndexOutOfBoundsException.
                stringer.object().key(i.left).value(pathElements[i.right]).endObject();
            }
            this.pathArgJSON = stringer.endArray().toString();
        } else {
            // Null when the route has no path arguments, so getPathParams returns null rather than
            // an empty array.
            this.pathArgJSON = null;
        }

        if(policies != null) {
            // A policies string that does not parse as a JSON array makes the constructor throw
            // JSONException, while null gives an empty array.
            this.policies = new JSONArray(policies);
        } else {
            this.policies = new JSONArray();
        }
    }

    public String getPathParams() {
        return pathArgJSON;
    }

    public String getExchange() {
        return exchangeName;
    }

    public boolean isAsyncRoute() {
        return asyncRoute;
    }

    public boolean isGzipEnabled() {
        return gzipEnabled;
    }

    public boolean getTokenRequired() { return tokenRequired; }

    public boolean getHttpRoutable() {
        return httpRoutable;
    }

    public JSONArray getPolicies() { return policies; }
}
