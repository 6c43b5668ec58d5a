package com.lanretro.platform.stubs.identityhosts;

import com.lanretro.platform.stubs.identityhosts.IdentityHostsStandIn.Request;
import com.lanretro.platform.stubs.identityhosts.IdentityHostsStandIn.Response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the asset (MDR) service's security-principal calls. Principals are held by uri:
 * <ul>
 * <li>{@code PUT /v1/mdr/<kind>/<id>} with {@code {email?, user?, device?, installed_product?, account_guid?, privileges?[],
 * password?, algorithm?}} creates or updates the principal at that uri (a password is stored as a
 * hash, with PBKDF2WithHmacSHA256 unless {@code algorithm} names another); the identity service
 * uses the same call to upgrade a hash;</li>
 * <li>{@code GET /v1/mdr/sp_with_privileges} with a JSON body naming {@code uri}, {@code email},
 * {@code user}, {@code device} or {@code installed_product} answers the principal, or 404;</li>
 * <li>{@code GET /v1/mdr/user_by_idp_account_guid?account_guid=} answers the principal with that
 * account guid, or 404;</li>
 * <li>{@code GET <uri>/privileges[?scope=]} answers the principal's privileges (those named in a non-blank scope);</li>
 * <li>{@code GET /v1/mdr/status} answers {@code {"mdrOverall":1}}.</li>
 * </ul>
 */
final class AssetServiceStandIn {
    private final Map<String, JSONObject> principals = new ConcurrentHashMap<>();

    Response handle(final Request r) throws Exception {
        if ("GET".equals(r.method) && r.path.equals("/v1/mdr/status")) {
            return new Response(200, new JSONObject().put("mdrOverall", 1).put("principals", principals.size()).toString());
        }
        if ("GET".equals(r.method) && r.path.equals("/v1/mdr/sp_with_privileges")) {
            JSONObject q = new JSONObject(r.body.isEmpty() ? "{}" : r.body);
            for (JSONObject p : principals.values()) {
                for (String key : new String[] {"uri", "email", "user", "device", "installed_product"}) {
                    if (q.has(key) && q.optString(key).equalsIgnoreCase(p.optString(key, null))) {
                        return new Response(200, p.toString());
                    }
                }
            }
            return IdentityHostsStandIn.notFound();
        }
        if ("GET".equals(r.method) && r.path.equals("/v1/mdr/user_by_idp_account_guid")) {
            for (JSONObject p : principals.values()) {
                if (r.query.getOrDefault("account_guid", "").equals(p.optString("account_guid"))) {
                    return new Response(200, p.toString());
                }
            }
            return IdentityHostsStandIn.notFound();
        }
        if ("GET".equals(r.method) && r.path.endsWith("/privileges")) {
            JSONObject p = principals.get(r.path.substring(0, r.path.length() - "/privileges".length()));
            if (p == null) {
                return IdentityHostsStandIn.notFound();
            }
            JSONArray privileges = p.optJSONArray("privileges") == null ? new JSONArray() : p.getJSONArray("privileges");
            String scope = r.query.get("scope");
            JSONArray granted = new JSONArray();
            for (Object privilege : privileges) {
                if (scope == null || scope.isBlank() || (" " + scope + " ").contains(" " + privilege + " ")) {
                    granted.put(privilege);
                }
            }
            return new Response(200, granted.toString());
        }
        if ("PUT".equals(r.method)) {
            JSONObject body = new JSONObject(r.body);
            JSONObject p = principals.computeIfAbsent(r.path, uri -> new JSONObject().put("uri", uri));
            synchronized (p) {
                for (String key : body.keySet()) {
                    if (!key.equals("password") && !key.equals("algorithm")) {
                        p.put(key, body.get(key));
                    }
                }
                if (body.has("password")) {
                    p.put("_password_hash", IdentityHostsStandIn.hashPassword(body.getString("password"),
                            body.optString("algorithm", "PBKDF2WithHmacSHA256")));
                }
                return new Response(200, p.toString());
            }
        }
        return IdentityHostsStandIn.notFound();
    }
}
