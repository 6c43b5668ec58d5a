/*
 * Wraps one JSON object holding a client's authorization for a uri. Customer, domain, type and
 * version fields come from IDBaseDocument, while this class adds typed accessors for uri, client
 * id, scopes, refresh token and last granted scope. A new record starts with an empty scopes
 * object. Records read back from JSON text or a database map keep whatever fields they carry.
 */
package com.lanretro.platform.identity.domain.entity;

import static com.lanretro.platform.identity.domain.constants.DBConstants.AUTHORIZATIONSTYPE;

import java.util.Map;

import org.json.JSONObject;

/**
 * Authorization holds the scopes, refresh token and last granted scope of a client for a uri
 */
public class Authorization extends IDBaseDocument {
    
    private static final int CURVERSION = 1;
    
    public Authorization(final String id, final String customerId,
                         final String domainId, final String uri, final String clientId) {
        super(customerId, domainId, id, AUTHORIZATIONSTYPE, CURVERSION);
        setUri(uri);
        setClientId(clientId);
        // Starting with an empty object rather than no key lets getScopes return a non-null object
        // that callers can fill in place.
        setScopes(new JSONObject("{}"));
        
    }
    
    public Authorization(final String id, final String json) {
        super(id, json);
    }
    
    public Authorization(final String id, final Map<String, Object> map)  {
        super(id, map);
    }
    
    /**
     * Returns the nested object itself, not a copy, so edits to it change this document; it is
     * null when "scopes" is absent or not an object.
     */
    public JSONObject getScopes() {
        return jsonObject.optJSONObject("scopes");
    }
    
    public void setScopes(JSONObject scopes) {
        this.jsonObject.put("scopes", scopes);
    }
    
    public String getUri() {
        return jsonObject.optString("uri", null);
    }
    
    public void setUri(final String uri) {
        this.jsonObject.put("uri", uri);
    }
    
    public String getClientId() {
        return jsonObject.optString("client_id", null);
    }
    
    public void  setClientId(final String clientId) {
        this.jsonObject.put("client_id", clientId);
    }
    
    public String getRefreshToken()  {
        return jsonObject.optString("refresh_token", null);
    }
    
    public void setRefreshToken(final String refreshToken) {
        this.jsonObject.put("refresh_token", refreshToken);
    }
    
    /**
     * Unlike the other getters, an absent value yields an empty string instead of null.
     */
    public String getLastGrantedScope() {
        return jsonObject.optString("last_granted_scope", "");
    }
    
    public void setLastGrantedScope(final String lastGrantedScope) {
        this.jsonObject.put("last_granted_scope", lastGrantedScope);
    }
    
    @Override
    public String toString() {
        return String.format("Authorizations[id=%s, customerId=%s, domainId=%s, uri=%s, clientId=%s scope=%s,"
                             + " created=%s, modified=%s, version=%d]",
                             this.getId(),
                             this.getCustomerId(),
                             this.getDomainId(),
                             this.getUri(),
                             this.getClientId(),
                             this.getScopes(),
                             this.getCreated(),
                             this.getModified(),
                             this.getVer());
        
    }
    
    /**
     * Serializes the whole backing object, including base fields such as created, modified and
     * ver.
     */
    public String toJSON() {
        return this.jsonObject.toString();
    }
}
