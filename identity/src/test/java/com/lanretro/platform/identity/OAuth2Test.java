/*
 * Tests the OAuth2 endpoints end to end against the shared service. Each test logs in as the
 * builtin admin, registers a client with createClient and then drives flows with that client's id
 * and secret. Authorize calls return the code in the Location header, and tokens trades it at the
 * token endpoint using HTTP Basic client credentials. Clients and authorizations persist in the
 * shared database across tests, so counts are read rather than assumed to start at zero.
 */
package com.lanretro.platform.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * OAuth2: clients, authorize, the token grants, authorizations, keys, userinfo, discovery,
 * introspect and revoke.
 */
class OAuth2Test extends IdentityTestBase {
    private static final String JSON = "application/json";
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * The redirect URI registered on the clients and sent on authorize. Changing its host has to
     * make authorize fail.
     */
    private static final String CB = "https://app.example/cb";

    /**
     * Asserts a 200 response, so a failed setup stops the test at the creation step. Returns the
     * parsed body, whose client_id and client_secret the later calls depend on.
     */
    private static JSONObject createClient(String bearer, String body) throws Exception {
        HttpResponse<String> r = call("POST", "/oauth2/clients", body, "Authorization", bearer, "Content-Type", JSON);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    /**
     * Base64-encodes client_id:client_secret as UTF-8 for the Basic header. The form is sent
     * exactly as given, so its values must already be form-safe.
     */
    private static HttpResponse<String> tokens(JSONObject client, String form) throws Exception {
        String basic = Base64.getEncoder().encodeToString((client.getString("client_id") + ":" + client.getString("client_secret"))
                .getBytes(StandardCharsets.UTF_8));
        return call("POST", "/oauth2/tokens", form, "Authorization", "Basic " + basic, "Content-Type", FORM);
    }

    @Test
    void clientsCreateListReadUpdatePatchDeleteAndPerUserLimit() throws Exception {
        String bearer = "Bearer " + adminToken();
        // This body has no client_name and gives grant_types as a plain string instead of an
        // array; it is expected to get 400.
        assertEquals(400, call("POST", "/oauth2/clients", "{\"scope\":\"view_events\",\"grant_types\":\"password\"}",
                "Authorization", bearer, "Content-Type", JSON).statusCode());
        JSONObject client = createClient(bearer, "{\"client_name\":\"one\",\"scope\":\"view_events\",\"grant_types\":[\"client_credentials\"]}");
        String path = "/oauth2/clients/" + client.getString("client_id");

        assertTrue(call("GET", "/oauth2/clients", null, "Authorization", bearer).body().contains(client.getString("client_id")));
        assertEquals("one", new JSONObject(call("GET", path, null, "Authorization", bearer).body()).getString("client_name"));

        // The PUT body is a full client record that includes the client_id; the second PUT below
        // swaps only the name.
        String put = new JSONObject().put("client_id", client.getString("client_id")).put("client_name", "two")
                .put("scope", "view_events").put("grant_types", new JSONArray().put("client_credentials")).toString();
        assertEquals("two", new JSONObject(call("PUT", path, put, "Authorization", bearer, "Content-Type", JSON).body()).getString("client_name"));
        // The client's secret stands in for a token.
        assertEquals("three", new JSONObject(call("PUT", path + "?client_secret=" + client.getString("client_secret"), put.replace("two", "three"),
                "Content-Type", JSON).body()).getString("client_name"));
        // A PATCH carrying a uri reassigns the client, and the response reports the new value as
        // owner_uri.
        String patch = new JSONObject().put("client_id", client.getString("client_id")).put("uri", "/v1/idusers/bob").toString();
        assertEquals("/v1/idusers/bob", new JSONObject(call("PATCH", path, patch, "Authorization", bearer, "Content-Type", JSON).body()).getString("owner_uri"));
        // Deleting needs only the client secret in the query; no bearer token is sent.
        assertEquals(204, call("DELETE", path + "?client_secret=" + client.getString("client_secret"), null).statusCode());
        assertEquals(401, call("GET", path, null, "Authorization", bearer).statusCode());

        // bob lacks create_system_token, so he may own at most 64 clients
        String bob = "Bearer " + new JSONObject(authenticate("?response_type=token", "{\"user\":\"bob\",\"password\":\"pw\"}").body())
                .getString("access_token");
        String body = "{\"scope\":\"view_events\",\"grant_types\":[\"client_credentials\"]}";
        // Earlier tests may already have made clients for this user in the shared database. The
        // loop therefore fills up from the current count to 64; for example, with 3 owned it
        // creates 61. The create after that is the 65th and must get 400.
        int owned = new JSONArray(call("GET", "/oauth2/clients", null, "Authorization", bob).body()).length();
        for (int i = owned; i < 64; i++) {
            createClient(bob, body);
        }
        assertEquals(400, call("POST", "/oauth2/clients", body, "Authorization", bob, "Content-Type", JSON).statusCode());
    }

    @Test
    void authorizeThenTokenGrantsAndAuthorizations() throws Exception {
        String bearer = "Bearer " + adminToken();
        // The client allows four grant types. client_credentials_privs sets the privileges that
        // client_credentials tokens receive.
        JSONObject client = createClient(bearer, "{\"scope\":\"view_events\",\"redirect_uris\":[\"" + CB + "\"],"
                + "\"grant_types\":[\"authorization_code\",\"refresh_token\",\"client_credentials\",\"password\"],"
                + "\"client_credentials_privs\":\"view_events\"}");
        String authorize = "/oauth2/authorize?response_type=code&scope=view_events&state=s1&client_id=" + client.getString("client_id")
                + "&redirect_uri=" + URLEncoder.encode(CB, StandardCharsets.UTF_8);

        // With a bearer token, authorize redirects to CB with the code first and the state last.
        // CB contains no '&', so for CB?code=X&state=s1 the substring between "?code=" and the
        // first '&' is X.
        String location = call("GET", authorize, null, "Authorization", bearer).headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith(CB + "?code=") && location.endsWith("&state=s1"), location);
        String code = location.substring((CB + "?code=").length(), location.indexOf('&'));
        // Without a bearer token, authorize still redirects, but with an error in place of a code.
        assertTrue(call("GET", authorize, null).headers().firstValue("Location").orElse("").contains("error=invalid_token"));
        // An unregistered redirect host gets a 400 response instead of a redirect.
        assertEquals(400, call("GET", authorize.replace("app.example", "evil.example"), null, "Authorization", bearer).statusCode());

        // The refresh token from this code grant is used in the next request.
        JSONObject granted = new JSONObject(tokens(client, "grant_type=authorization_code&redirect_uri=" + CB + "&code=" + code).body());
        HttpResponse<String> refreshed = tokens(client, "grant_type=refresh_token&refresh_token=" + granted.getString("refresh_token"));
        assertEquals(200, refreshed.statusCode(), refreshed.body());
        assertEquals(200, tokens(client, "grant_type=client_credentials").statusCode());
        assertEquals(200, tokens(client, "grant_type=password&username=admin&password=s3cret").statusCode());
        assertEquals(401, tokens(client, "grant_type=password&username=admin&password=bad").statusCode());

        String path = "/oauth2/authorizations/" + client.getString("client_id");
        assertTrue(call("GET", "/oauth2/authorizations", null, "Authorization", bearer).body().contains(client.getString("client_id")));
        assertEquals("view_events", new JSONObject(call("GET", path, null, "Authorization", bearer).body()).getString("last_granted_scope"));
        assertEquals(200, call("PUT", path + "?scope=view_events", null, "Authorization", bearer).statusCode());
        assertEquals(204, call("DELETE", path, null, "Authorization", bearer).statusCode());
        assertEquals(404, call("GET", path, null, "Authorization", bearer).statusCode());
    }

    @Test
    void keysUserinfoDiscoveryIntrospectAndRevoke() throws Exception {
        String bearer = "Bearer " + adminToken();
        // The key set holds exactly one key.
        assertEquals(1, new JSONObject(call("GET", "/oauth2/keys", null).body()).getJSONArray("keys").length());
        JSONObject userinfo = new JSONObject(call("GET", "/oauth2/userinfo", null, "Authorization", bearer).body());
        assertEquals("/v1/idusers/admin", userinfo.getString("profile"));
        JSONObject discovery = new JSONObject(call("GET", "/.well-known/openid-configuration", null).body());
        // Both issuer and jwks_uri are built from the same base that BASE uses.
        assertEquals("http://127.0.0.1:18480/oauth2/keys", discovery.getString("jwks_uri"));
        assertEquals("http://127.0.0.1:18480", discovery.getString("issuer"));
        // The token value "x" cannot be recognized, so introspect and revoke each answer 400.
        assertEquals(400, call("POST", "/oauth2/introspect", "token=x", "Authorization", bearer, "Content-Type", FORM).statusCode());
        assertEquals(400, call("POST", "/oauth2/revoke", "token=x", "Authorization", bearer, "Content-Type", FORM).statusCode());
    }

    @Test
    void oidcAuthorizeFullAndAuthOnlyLoginsWithOutsideRefresh() throws Exception {
        String bearer = "Bearer " + adminToken();
        JSONObject client = createClient(bearer, "{\"scope\":\"openid login offline_access\",\"redirect_uris\":[\"" + CB + "\"],"
                + "\"grant_types\":[\"authorization_code\",\"refresh_token\"]}");
        // Registers the user's password with the outside provider and obtains an id_token and
        // refresh_token, which are passed to authorize below.
        JSONObject outside = outsideTokens("bob", "oidc-pw");
        String authorize = "/oauth2/authorize?response_type=code&scope=openid+login+offline_access&client_id=" + client.getString("client_id")
                + "&redirect_uri=" + URLEncoder.encode(CB, StandardCharsets.UTF_8);
        String withIdToken = authorize + "&id_token=" + outside.getString("id_token") + "&refresh_token=" + outside.getString("refresh_token");

        // With neither a bearer token nor an id_token, the redirect carries invalid_scope.
        assertTrue(call("GET", authorize, null).headers().firstValue("Location").orElse("").contains("error=invalid_scope"));
        String full = call("GET", withIdToken, null, "Authorization", bearer).headers().firstValue("Location").orElse("");
        // A full login yields a code that starts with a fixed prefix followed by c1 and d1, the
        // customer and domain ids in TENANT.
        assertTrue(full.startsWith(CB + "?code=O2AC.c1.d1."), full);

        // Without a bearer token, the id_token alone gives an auth-only login. No state was sent,
        // so everything after "?code=" is the code.
        String authOnly = call("GET", withIdToken, null).headers().firstValue("Location").orElse("");
        assertTrue(authOnly.startsWith(CB + "?code="), authOnly);
        HttpResponse<String> granted = tokens(client, "grant_type=authorization_code&redirect_uri=" + CB
                + "&code=" + authOnly.substring((CB + "?code=").length()));
        assertEquals(200, granted.statusCode(), granted.body());
        JSONObject tokens = new JSONObject(granted.body());
        // Codes from an auth-only login still yield an id_token and a refresh token that can be
        // used.
        assertTrue(tokens.has("id_token"));
        HttpResponse<String> refreshed = tokens(client, "grant_type=refresh_token&refresh_token=" + tokens.getString("refresh_token"));
        assertEquals(200, refreshed.statusCode(), refreshed.body());
    }
}
