/*
 * Tests the /v1/tokens API and the certs repository against the shared service and its database.
 * Tokens and codes come from authenticate and are then validated, traded or revoked with the
 * TENANT headers. Two tests go past HTTP through the autowired MySQLService: one calls the certs
 * repository directly, and one ages a code in the tokens table with SQL and runs the purge by
 * hand. That SQL depends on the tokens table keeping its a$e and authorization_code columns.
 */
package com.lanretro.platform.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.platform.identity.domain.entity.Cert;
import com.lanretro.platform.identity.domain.repository.ICertsRepository;
import com.lanretro.platform.identity.domain.service.MySQLService;
import com.lanretro.platform.identity.util.DateTools;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * /v1/tokens: validate, HEAD, key set, code and refresh grants, deprovisioning, and the token purge.
 */
class TokensTest extends IdentityTestBase {
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Taken from the running context, so it uses the same database the service uses.
     */
    @Autowired
    private MySQLService mySQLService;

    @Test
    void validateHeadAndKeySet() throws Exception {
        String token = adminToken();
        // The response's sp.uri names the token's user, and created must parse as a date.
        JSONObject validated = new JSONObject(call("GET", "/v1/tokens/" + token, null, TENANT).body());
        assertEquals("/v1/idusers/admin", validated.getJSONObject("sp").getString("uri"));
        assertNotNull(DateTools.JSONValueToDate(validated.getString("created")));
        // The same token under a different customer id is refused with 403.
        assertEquals(403, call("GET", "/v1/tokens/" + token, null, "x-epmp-customer-id", "c2", "x-epmp-domain-id", "d1").statusCode());

        // HEAD is sent without tenant headers and still returns the expiration header.
        HttpResponse<String> head = call("HEAD", "/v1/tokens/" + token, null);
        assertNotNull(head.headers().firstValue("x-epmp-tokenexpiration").orElse(null));

        JSONArray keys = new JSONObject(call("GET", "/v1/tokens/certs", null).body()).getJSONArray("keys");
        assertEquals("RS256", keys.getJSONObject(0).getString("alg"));
    }

    @Test
    void keypairIdAppendKeepsTheIdAndReportsACertNeverStored() throws Exception {
        ICertsRepository certs = mySQLService.getCertsRepository();
        String id = certs.formatMultitenantIdForAtomicUpdates("c-append", "d-append");
        // Removing the row first lets reruns against the persistent database start with no row for
        // this id.
        certs.removeById(id);
        // The row starts with null keypair ids; appending k2 must give exactly "k2", with no
        // separator or leftover text.
        certs.insert(new Cert("c-append", "d-append", id, (String) null));
        certs.append(new Cert("c-append", "d-append", id, "k2"));
        assertEquals("k2", certs.findById(id).getKeypairIds());
        // the customer id is too long for its column, and no row has this id to append to
        assertThrows(ServiceException.class, () -> certs.append(new Cert("c".repeat(300), "d-append", "v1:none", "k1")));
    }

    @Test
    void codeGrantIsSingleUseAndPurgeDropsExpiredCodes() throws Exception {
        String admin = "{\"user\":\"admin\",\"password\":\"s3cret\"}";
        // response_type=code returns a one-time code instead of tokens.
        String code = new JSONObject(authenticate("?response_type=code", admin).body()).getString("code");
        String grant = "/v1/tokens?grant_type=authorization_code&code=" + code;
        HttpResponse<String> r = call("POST", grant, null, with(TENANT, "Content-Type", FORM));
        assertEquals(200, r.statusCode(), r.body());
        assertNotNull(new JSONObject(r.body()).getString("access_token"));
        // A second trade of the same code is refused with 401.
        assertEquals(401, call("POST", grant, null, with(TENANT, "Content-Type", FORM)).statusCode());

        String expired = new JSONObject(authenticate("?response_type=code", admin).body()).getString("code");
        // Moves this code's a$e value one day into the past so the purge treats it as expired;
        // afterwards the code must be refused.
        mySQLService.getJdbcTemplate().update("update tokens set a$e = date_sub(now(), INTERVAL 1 DAY) where authorization_code = ?", expired);
        mySQLService.purgeExpiredTokens();
        assertEquals(401, call("POST", "/v1/tokens?grant_type=authorization_code&code=" + expired, null,
                with(TENANT, "Content-Type", FORM)).statusCode());
    }

    @Test
    void refreshGrantIssuesNewTokensAndRejectsAnotherTokensRefresh() throws Exception {
        String admin = "{\"user\":\"admin\",\"password\":\"s3cret\"}";
        // Two separate logins give two independent refresh tokens.
        JSONObject first = new JSONObject(authenticate("?response_type=token&refresh=true", admin).body());
        JSONObject other = new JSONObject(authenticate("?response_type=token&refresh=true", admin).body());

        // A refresh sends the access token bare in Authorization, with no Bearer prefix, together
        // with the tenant headers.
        HttpResponse<String> r = call("POST", "/v1/tokens?grant_type=refresh_token&refresh_token=" + first.getString("refresh_token"),
                null, with(TENANT, "Content-Type", FORM, "Authorization", first.getString("access_token")));
        assertEquals(200, r.statusCode(), r.body());
        JSONObject refreshed = new JSONObject(r.body());
        assertNotEquals(first.getString("access_token"), refreshed.getString("access_token"));
        assertNotNull(refreshed.getString("refresh_token"));

        // Sending the other login's refresh token with the first login's access token gets 400.
        assertEquals(400, call("POST", "/v1/tokens?grant_type=refresh_token&refresh_token=" + other.getString("refresh_token"),
                null, with(TENANT, "Content-Type", FORM, "Authorization", first.getString("access_token"))).statusCode());

        // A user's refresh under another tenant's headers is refused.
        JSONObject bob = new JSONObject(authenticate("?response_type=token&refresh=true", "{\"user\":\"bob\",\"password\":\"pw\"}").body());
        assertEquals(403, call("POST", "/v1/tokens?grant_type=refresh_token&refresh_token=" + bob.getString("refresh_token"), null,
                "x-epmp-customer-id", "c2", "x-epmp-domain-id", "d2", "Content-Type", FORM, "Authorization", bob.getString("access_token")).statusCode());
    }

    @Test
    void deprovisioningRemovesTheUsersAuthorizations() throws Exception {
        String bearer = "Bearer " + adminToken();
        // Creates a client and grants the admin an authorization on it, which deprovisioning must
        // then remove.
        String client = new JSONObject(call("POST", "/oauth2/clients", "{\"scope\":\"view_events\",\"grant_types\":[\"client_credentials\"]}",
                "Authorization", bearer, "Content-Type", "application/json").body()).getString("client_id");
        assertEquals(200, call("PUT", "/oauth2/authorizations/" + client + "?scope=view_events", null, "Authorization", bearer).statusCode());

        String bob = new JSONObject(authenticate("?response_type=token", "{\"user\":\"bob\",\"password\":\"pw\"}").body())
                .getString("access_token");
        // A user with only view_events cannot deprovision the admin and gets 401.
        assertEquals(401, call("DELETE", "/v1/tokens?uri=/v1/idusers/admin", null, with(TENANT, "Authorization", bob)).statusCode());
        assertEquals(200, call("DELETE", "/v1/tokens?uri=/v1/idusers/admin", null, with(TENANT, "Authorization", bearer)).statusCode());
        // Deprovisioning the admin's uri removed that authorization, so the lookup now returns
        // 404.
        assertEquals(404, call("GET", "/oauth2/authorizations/" + client, null, "Authorization", bearer).statusCode());
    }
}
