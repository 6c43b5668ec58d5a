package com.lanretro.platform.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * POST /v1/authentication with each identity provider and response type.
 */
class AuthenticationTest extends IdentityTestBase {

    @Test
    void builtinUserGetsTokenCodeOrPlainAuthenticationAndWrongPasswordIs401() throws Exception {
        String admin = "{\"user\":\"admin\",\"password\":\"s3cret\"}";
        JSONObject token = new JSONObject(authenticate("?response_type=token&refresh=true", admin).body());
        assertEquals("Bearer", token.getString("token_type"));
        assertTrue(token.has("refresh_token"));

        assertTrue(new JSONObject(authenticate("?response_type=code", admin).body()).getString("code").startsWith("O2AC.c1.d1."));
        assertEquals(200, authenticate("", admin).statusCode());
        assertEquals(401, authenticate("?response_type=token", "{\"user\":\"admin\",\"password\":\"nope\"}").statusCode());
    }

    @Test
    void ldapUserAuthenticatesWithGroupPrivilegesAndReadsOwnRecord() throws Exception {
        HttpResponse<String> r = authenticate("?response_type=token",
                "{\"email\":\"alice\",\"password\":\"alicepw\",\"idprovider_id\":\"ldap\"}");
        assertEquals(200, r.statusCode(), r.body());
        String token = new JSONObject(r.body()).getString("access_token");

        JSONObject validated = new JSONObject(call("GET", "/v1/tokens/" + token, null, TENANT).body());
        assertEquals("manage_domain view_events", validated.getJSONObject("sp").getString("privs"));

        JSONObject user = new JSONObject(call("GET", "/v1/ldapusers/alice", null, "Authorization", "Bearer " + token).body());
        assertEquals("c1", user.getString("customer_id"));
        assertEquals(403, call("GET", "/v1/ldapusers/other", null, "Authorization", "Bearer " + token).statusCode());
        assertEquals(401, authenticate("?response_type=token",
                "{\"email\":\"alice\",\"password\":\"wrong\",\"idprovider_id\":\"ldap\"}").statusCode());
    }
}
