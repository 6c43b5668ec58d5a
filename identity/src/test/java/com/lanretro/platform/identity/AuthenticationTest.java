/*
 * Integration tests that post credentials to /v1/authentication for the builtin, LDAP, asset and
 * user-directory providers and for an OIDC id token. They use the IdentityTestBase helpers to call
 * the service and to seed the stub hosts. Each test checks a successful login, the uri and
 * privileges that token validation reports, and a 401 for bad credentials.
 */
package com.lanretro.platform.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * POST /v1/authentication with each identity provider and response type.
 */
class AuthenticationTest extends IdentityTestBase {

    @Test
    void builtinUserGetsTokenCodeOrPlainAuthenticationAndWrongPasswordIs401() throws Exception {
        String admin = "{\"user\":\"admin\",\"password\":\"s3cret\"}";
        // refresh=true adds a refresh_token next to the Bearer access token.
        JSONObject token = new JSONObject(authenticate("?response_type=token&refresh=true", admin).body());
        assertEquals("Bearer", token.getString("token_type"));
        assertTrue(token.has("refresh_token"));

        // The authorization code starts with "O2AC." followed by the test customer c1 and domain
        // d1.
        assertTrue(new JSONObject(authenticate("?response_type=code", admin).body()).getString("code").startsWith("O2AC.c1.d1."));
        // Without response_type, a good login just answers 200.
        assertEquals(200, authenticate("", admin).statusCode());
        assertEquals(401, authenticate("?response_type=token", "{\"user\":\"admin\",\"password\":\"nope\"}").statusCode());
    }

    @Test
    void ldapUserAuthenticatesWithGroupPrivilegesAndReadsOwnRecord() throws Exception {
        HttpResponse<String> r = authenticate("?response_type=token",
                "{\"email\":\"alice\",\"password\":\"alicepw\",\"idprovider_id\":\"ldap\"}");
        assertEquals(200, r.statusCode(), r.body());
        String token = new JSONObject(r.body()).getString("access_token");

        // Validation uses the TENANT headers. The LDAP user's privileges come back space-joined in
        // sp.privs.
        JSONObject validated = new JSONObject(call("GET", "/v1/tokens/" + token, null, TENANT).body());
        assertEquals("manage_domain view_events", validated.getJSONObject("sp").getString("privs"));

        JSONObject user = new JSONObject(call("GET", "/v1/ldapusers/alice", null, "Authorization", "Bearer " + token).body());
        assertEquals("c1", user.getString("customer_id"));
        // The token reads its own LDAP record, but another user's record is refused with 403.
        assertEquals(403, call("GET", "/v1/ldapusers/other", null, "Authorization", "Bearer " + token).statusCode());
        assertEquals(401, authenticate("?response_type=token",
                "{\"email\":\"alice\",\"password\":\"wrong\",\"idprovider_id\":\"ldap\"}").statusCode());
    }

    @Test
    void assetUserAuthenticatesAndAnOlderHashIsUpgraded() throws Exception {
        // Seeds an asset user whose stored hash is marked PBKDF2WithHmacSHA1, so a successful
        // login should rewrite it.
        putToHosts("/v1/mdr/users/dave", new JSONObject().put("email", "dave@example.com").put("password", "davepw")
                .put("algorithm", "PBKDF2WithHmacSHA1").put("privileges", new JSONArray().put("view_events")).toString());
        String dave = "{\"email\":\"dave@example.com\",\"password\":\"davepw\",\"idprovider_id\":\"asset\"}";
        HttpResponse<String> r = authenticate("?response_type=token", dave);
        assertEquals(200, r.statusCode(), r.body());
        JSONObject validated = new JSONObject(call("GET", "/v1/tokens/" + new JSONObject(r.body()).getString("access_token"), null, TENANT).body());
        assertEquals("/v1/mdr/users/dave", validated.getJSONObject("sp").getString("uri"));

        // The upgrade runs after the login has answered.
        HttpRequest sp = HttpRequest.newBuilder(URI.create(HOSTS + "/v1/mdr/sp_with_privileges"))
                .method("GET", HttpRequest.BodyPublishers.ofString("{\"uri\":\"/v1/mdr/users/dave\"}")).build();
        String hash = "";
        // Polls up to 50 times, 100 ms apart (about 5 seconds), until the stored hash ends with
        // ":PBKDF2WithHmacSHA256".
        for (int i = 0; i < 50 && !hash.endsWith(":PBKDF2WithHmacSHA256"); i++) {
            Thread.sleep(100);
            // The stub reads the sp uri from the body of a GET, hence the custom method with a
            // body.
            hash = new JSONObject(HTTP.send(sp, HttpResponse.BodyHandlers.ofString()).body()).getString("_password_hash");
        }
        assertTrue(hash.endsWith(":PBKDF2WithHmacSHA256"));
        // After the upgrade, a wrong password must still fail against the new hash.
        assertEquals(401, authenticate("?response_type=token", dave.replace("davepw", "bad")).statusCode());
    }

    @Test
    void userDirectoryUserAuthenticatesWithAccessManagementPrivileges() throws Exception {
        putToHosts("/user-directory/v1/users/erin", "{\"email\":\"erin@example.com\",\"password\":\"erinpw\"}");
        // The member id is the user's uri percent-encoded as one path segment:
        // "/user-directory/v1/users/erin" becomes "%2Fuser-directory%2Fv1%2Fusers%2Ferin".
        putToHosts("/authmgmt_epmp_i/v2/members/%2Fuser-directory%2Fv1%2Fusers%2Ferin/roles",
                "{\"Resources\":[{\"name\":\"viewer\",\"privilegeSet\":[\"view_events\"]}]}");
        String erin = "{\"email\":\"erin@example.com\",\"password\":\"erinpw\",\"idprovider_id\":\"user-directory\"}";
        HttpResponse<String> r = authenticate("?response_type=token", erin);
        assertEquals(200, r.statusCode(), r.body());
        JSONObject sp = new JSONObject(call("GET", "/v1/tokens/" + new JSONObject(r.body()).getString("access_token"), null, TENANT).body())
                .getJSONObject("sp");
        assertEquals("/user-directory/v1/users/erin", sp.getString("uri"));
        // The privileges come from the privilegeSet of the stubbed role.
        assertEquals("view_events", sp.getString("privs"));
        assertEquals(401, authenticate("?response_type=token", erin.replace("erinpw", "bad")).statusCode());
    }

    @Test
    void oidcIdTokenStandsInForThePassword() throws Exception {
        String idToken = idToken("bob", "oidc-pw");
        HttpResponse<String> r = authenticate("?response_type=token",
                "{\"id_token\":\"" + idToken + "\",\"idprovider_id\":\"builtin\"}");
        assertEquals(200, r.statusCode(), r.body());
        // Keeps the header and payload but replaces the signature with "AAAA", so the login must
        // fail with 401.
        String forged = idToken.substring(0, idToken.lastIndexOf('.') + 1) + "AAAA";
        assertEquals(401, authenticate("?response_type=token",
                "{\"id_token\":\"" + forged + "\",\"idprovider_id\":\"builtin\"}").statusCode());
    }
}
