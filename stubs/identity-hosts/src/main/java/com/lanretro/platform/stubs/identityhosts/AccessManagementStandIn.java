package com.lanretro.platform.stubs.identityhosts;

import com.lanretro.platform.stubs.identityhosts.IdentityHostsStandIn.Request;
import com.lanretro.platform.stubs.identityhosts.IdentityHostsStandIn.Response;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the access-management service's member roles. Roles are held per member uri:
 * {@code PUT /authmgmt_epmp_i/v2/members/<url-encoded member uri>/roles} with
 * {@code {"Resources":[{"name":..., "privilegeSet":[...]}]}} sets them, and
 * {@code GET .../roles?expandedPrivileges=true} answers them (an empty list for an unknown member).
 */
final class AccessManagementStandIn {
    private static final String MEMBERS = "/authmgmt_epmp_i/v2/members/";
    private final Map<String, JSONArray> roles = new ConcurrentHashMap<>();

    Response handle(final Request r) {
        if (!r.rawPath.startsWith(MEMBERS) || !r.rawPath.endsWith("/roles")) {
            return IdentityHostsStandIn.notFound();
        }
        String member = URLDecoder.decode(r.rawPath.substring(MEMBERS.length(), r.rawPath.length() - "/roles".length()),
                StandardCharsets.UTF_8);
        if ("PUT".equals(r.method)) {
            roles.put(member, new JSONObject(r.body).getJSONArray("Resources"));
        } else if (!"GET".equals(r.method)) {
            return IdentityHostsStandIn.notFound();
        }
        return new Response(200, new JSONObject().put("Resources", roles.getOrDefault(member, new JSONArray())).toString());
    }
}
