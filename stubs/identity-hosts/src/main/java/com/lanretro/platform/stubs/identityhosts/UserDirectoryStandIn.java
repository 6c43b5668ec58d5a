package com.lanretro.platform.stubs.identityhosts;

import com.lanretro.platform.stubs.identityhosts.IdentityHostsStandIn.Request;
import com.lanretro.platform.stubs.identityhosts.IdentityHostsStandIn.Response;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the user-directory service. Users are held by id, each with its {@code location}
 * ({@code /user-directory/v1/users/<id>}):
 * <ul>
 * <li>{@code PUT /user-directory/v1/users/<id>} with {@code {email, password?, identityProviderId?,
 * identityProviderAccount?}} creates or updates a user (the password is kept as a hash);</li>
 * <li>{@code GET /user-directory/v1/users/<id>} and {@code GET /user-directory/v1/users?sortBy=id&email=}
 * ({@code {"Resources":[...]}}) read users;</li>
 * <li>{@code POST /user-directory/v1/authenticate} with {@code {id|location|email, password}} answers
 * the user when the password matches, else 401;</li>
 * <li>{@code POST /user-directory/v1/authorize} with {@code {identityProviderId, identityProviderAccount}}
 * answers the user linked to that account, or 404;</li>
 * <li>{@code GET /user-directory/v1/status}.</li>
 * </ul>
 */
final class UserDirectoryStandIn {
    private static final String USERS = "/user-directory/v1/users";
    private final Map<String, JSONObject> users = new TreeMap<>();
    private final Map<String, String> hashes = new TreeMap<>();

    synchronized Response handle(final Request r) throws Exception {
        if (r.path.equals("/user-directory/v1/status")) {
            return new Response(200, new JSONObject().put("health", 1).put("users", users.size()).toString());
        }
        if ("PUT".equals(r.method) && r.path.startsWith(USERS + "/")) {
            String id = r.path.substring(USERS.length() + 1);
            JSONObject body = new JSONObject(r.body);
            JSONObject user = users.computeIfAbsent(id, k -> new JSONObject().put("id", k).put("location", USERS + "/" + k));
            for (String key : body.keySet()) {
                if (!key.equals("password")) {
                    user.put(key, body.get(key));
                }
            }
            if (body.has("password")) {
                hashes.put(id, IdentityHostsStandIn.hashPassword(body.getString("password"), "PBKDF2WithHmacSHA256"));
            }
            return new Response(200, user.toString());
        }
        if ("GET".equals(r.method) && r.path.startsWith(USERS + "/")) {
            JSONObject user = users.get(r.path.substring(USERS.length() + 1));
            return user == null ? IdentityHostsStandIn.notFound() : new Response(200, user.toString());
        }
        if ("GET".equals(r.method) && r.path.equals(USERS)) {
            JSONArray found = new JSONArray();
            for (JSONObject user : users.values()) {
                if (!r.query.containsKey("email") || r.query.get("email").equalsIgnoreCase(user.optString("email"))) {
                    found.put(user);
                }
            }
            return new Response(200, new JSONObject().put("Resources", found).toString());
        }
        JSONObject body = r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
        if ("POST".equals(r.method) && r.path.equals("/user-directory/v1/authenticate")) {
            for (JSONObject user : users.values()) {
                boolean named = body.optString("id").equals(user.getString("id"))
                        || body.optString("location").equals(user.getString("location"))
                        || body.optString("email").equalsIgnoreCase(user.optString("email", null));
                String hash = hashes.get(user.getString("id"));
                if (named && hash != null && IdentityHostsStandIn.checkPassword(body.optString("password"), hash)) {
                    return new Response(200, user.toString());
                }
            }
            return new Response(401, "{\"error\":\"invalid credentials\"}");
        }
        if ("POST".equals(r.method) && r.path.equals("/user-directory/v1/authorize")) {
            for (JSONObject user : users.values()) {
                if (body.optString("identityProviderId").equals(user.optString("identityProviderId"))
                        && body.optString("identityProviderAccount").equals(user.optString("identityProviderAccount", null))) {
                    return new Response(200, user.toString());
                }
            }
            return IdentityHostsStandIn.notFound();
        }
        return IdentityHostsStandIn.notFound();
    }
}
