/*
 * Holds a token record as a JSON document kept in the inherited jsonObject, with each property
 * read and written under a short key such as "sp", "a", "kid" or "jti". The constructors either
 * build a fresh record under type "Toks" at version 1 and fill it through the setters, or rebuild
 * one from stored JSON text or a column map. Nested maps go in through the setters and come back
 * out as JSON text, which toJSON(Set) parses again when it builds a filtered view for callers.
 * toJSON() instead returns the whole document.
 */
package com.lanretro.platform.identity.domain.entity;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TokenEntity extends IDBaseDocument {

    private static final int CURVERSION = 1;

    /**
     * Builds a new record with the core values; refresh token, authorization code, TTLs and id
     * token stay absent until they are set.
     */
    public TokenEntity(
            final String customerId,
            final String domainId,
            final String id,
            final String token,
            final String keyId,
            final String jti,
            final Map<String, Object> securityPrincipal,
            final Map<String, Object> auth) {
        super(customerId, domainId, id, "Toks", CURVERSION);
        setToken(token);
        setKeyId(keyId);
        setJti(jti);
        setSecurityPrincipal(securityPrincipal);
        setAuth(auth);
    }

    /**
     * Calls the core constructor first so the document exists before the optional values are
     * added; a TTL of 0 leaves its key absent.
     */
    public TokenEntity(
            final String customerId,
            final String domainId,
            final String id,
            final String token,
            final String keyId,
            final String jti,
            final Map<String, Object> securityPrincipal,
            final Map<String, Object> auth,
            final String refreshToken,
            final String authorizationCode,
            final int accessTtl,
            final int refreshTtl,
            final String idToken) {
        this(customerId, domainId, id, token, keyId, jti, securityPrincipal, auth);
        setRefreshToken(refreshToken);
        setAuthorizationCode(authorizationCode);
        setAccessTtl(accessTtl);
        setRefreshTtl(refreshTtl);
        setIdToken(idToken);
    }

    /**
     * Rebuilds a record read back from storage from JSON text, and the next constructor does the
     * same from a column map; no setter runs in either.
     */
    public TokenEntity(final String id, final String json) {
        super(id, json);
    }

    public TokenEntity(final String id, final Map<String, Object> map) {
        super(id, map);
    }

    /**
     * A map stored by setSecurityPrincipal comes back as its JSON text rather than as a map,
     * because optString returns the stored object's string form; an absent key gives null.
     */
    public String getSecurityPrincipal() {
        return this.jsonObject.optString("sp", null);
    }

    public void setSecurityPrincipal(final Map<String, Object> securityPrincipal) {
        this.jsonObject.put("sp", securityPrincipal);
    }

    public String getAuth() {
        return this.jsonObject.optString("a", null);
    }

    public void setAuth(final Map<String, Object> auth) {
        this.jsonObject.put("a", auth);
    }

    public String getRefreshToken() {
        return this.jsonObject.optString("refresh_token", null);
    }

    public void setRefreshToken(final String refreshToken) {
        this.jsonObject.put("refresh_token", refreshToken);
    }

    public String getAuthorizationCode() {
        return this.jsonObject.optString("authorization_code", null);
    }

    public void setAuthorizationCode(final String authorizationCode) {
        this.jsonObject.put("authorization_code", authorizationCode);
    }

    public String getToken() {
        return this.jsonObject.optString("token", null);
    }

    /**
     * As with the other string setters, org.json's put removes the key when the value is null, so
     * the getter then returns null.
     */
    public void setToken(final String token) {
        this.jsonObject.put("token", token);
    }

    public String getKeyId() {
        return this.jsonObject.optString("kid", null);
    }

    public void setKeyId(final String keyId) {
        this.jsonObject.put("kid", keyId);
    }

    public int getAccessTtl() {
        return this.jsonObject.optInt("access_ttl", 0);
    }

    /**
     * Zero removes the key instead of storing it, and getAccessTtl defaults to 0, so 0 and absent
     * read back the same; any other value, including a negative one, is stored.
     */
    public void setAccessTtl(final int accessTtl) {
        if (accessTtl == 0) {
            this.jsonObject.remove("access_ttl");
        } else {
            this.jsonObject.put("access_ttl", accessTtl);
        }
    }

    public int getRefreshTtl() {
        return this.jsonObject.optInt("refresh_ttl", 0);
    }

    /**
     * Same rule as setAccessTtl: 0 is kept as an absent key.
     */
    public void setRefreshTtl(final int refreshTtl) {
        if (refreshTtl == 0) {
            this.jsonObject.remove("refresh_ttl");
        } else {
            this.jsonObject.put("refresh_ttl", refreshTtl);
        }
    }

    /**
     * Returns the jti claim, or null if it is not set.
     */
    public String getJti() {
        return this.jsonObject.optString("jti", null);
    }

    /**
     * Sets the jti claim.
     */
    public void setJti(final String jti) {
        this.jsonObject.put("jti", jti);
    }

    public void setIdToken(final String idToken) {
        this.jsonObject.put("id_token", idToken);
    }

    public String getIdToken() {
        return this.jsonObject.optString("id_token", null);
    }

    /**
     * Leaves out the id token, security principal and auth document; TTLs print as 0 when absent.
     */
    @Override
    public String toString() {
        return String.format(
                "Tokens[customerId=%s, domainId=%s, id=%s, token=%s, keyid=%s jti=%s created=%s, modified=%s, version=%d, refreshtoken=%s"
                        + " authorizationCode=%s accessTTL=%d refreshTTL=%d]",
                getCustomerId(),
                getDomainId(),
                getId(),
                getToken(),
                getKeyId(),
                getJti(),
                getCreated(),
                getModified(),
                getVer(),
                getRefreshToken() == null ? "null" : (getRefreshToken() == null ? "null" : getRefreshToken()),
                getAuthorizationCode() == null ? "null" : getAuthorizationCode(),
                getAccessTtl(),
                getRefreshTtl());
    }

    /**
     * Adds only the properties whose constant is in fields, so an empty set yields an empty
     * object. Values from this class's string getters are left out when null, since put with null
     * adds nothing; refresh token and authorization code also check for null explicitly.
     */
    public JSONObject toJSON(final Set<TokenFields> fields) {
        JSONObject json = new JSONObject();

        if (fields.contains(TokenFields.ID)) {
            json.put("id", this.getId());
        }

        if (fields.contains(TokenFields.SECURITYPRINCIPAL)) {
            String securityPrincipal = getSecurityPrincipal();
            if (securityPrincipal != null) {
                // Parses the stored JSON text back into a nested object, so the output carries
                // structure rather than a quoted string.
                json.put("sp", new JSONObject(securityPrincipal));
            }
        }
        if (fields.contains(TokenFields.AUTHDOC)) {
            String auth = getAuth();
            if (auth != null) {
                json.put("a", new JSONObject(auth));
            }
        }

        if (fields.contains(TokenFields.VER)) {
            json.put("ver", this.getVer());
        }
        if (fields.contains(TokenFields.CREATED)) {
            json.put("created", this.getCreated());
        }
        if (fields.contains(TokenFields.MODIFIED)) {
            json.put("modified", this.getModified());
        }
        if (fields.contains(TokenFields.TYPE)) {
            json.put("type", this.getType());
        }

        if (fields.contains(TokenFields.DOMAINID)) {
            json.put("domain_id", this.getDomainId());
        }
        if (fields.contains(TokenFields.CUSTOMERID)) {
            json.put("customer_id", this.getCustomerId());
        }
        if (fields.contains(TokenFields.TOKEN)) {
            // The token is exposed as a path, not under its own key: token "abc" gives uri
            // "/v1/tokens/abc", and a missing token gives "/v1/tokens/null".
            json.put("uri", "/v1/tokens/" + getToken());
        }

        if (fields.contains(TokenFields.KEYID)) {
            json.put("kid", getKeyId());
        }

        if (fields.contains(TokenFields.JTI)) {
            json.put("jti", getJti());
        }

        String refreshToken = getRefreshToken();
        if (refreshToken != null && fields.contains(TokenFields.REFRESHTOKEN)) {
            json.put("refresh_token", refreshToken);
        }

        String authorizationCode = getAuthorizationCode();
        if (authorizationCode != null && fields.contains(TokenFields.AUTHORIZATIONCODE)) {
            json.put("authorization_code", authorizationCode);
        }

        // Unlike the string fields, an absent TTL is still written, as 0.
        if (fields.contains(TokenFields.ACCESSTTL)) {
            json.put("access_ttl", getAccessTtl());
        }

        if (fields.contains(TokenFields.REFRESHTTL)) {
            json.put("refresh_ttl", getRefreshTtl());
        }

        return json;
    }

    /**
     * Returns every stored key, including id_token, which no TokenFields constant selects in
     * toJSON(Set).
     */
    public String toJSON() {
        return this.jsonObject.toString();
    }
}
