/*
 * Holds one client registration as a JSON object, exposing metadata such as redirect uris, grant
 * and response types, secret, key set location, allowed IPs and token lifetime through typed
 * getters and setters. Each accessor reads or writes one snake_case key in the jsonObject
 * inherited from IDBaseDocument, so toJSON and the database map reflect every setter call at once.
 * List-valued fields are stored as JSON arrays and read back as fresh lists by jsonArraytoList.
 * Passing a null list removes the key.
 */
package com.lanretro.platform.identity.domain.entity;

import static com.lanretro.platform.identity.domain.constants.DBConstants.CLIENTSTYPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client represents a generic client
 *
 */
public class Client extends IDBaseDocument {
    
    private static final int CURVERSION = 1;
    
    /**
     * The document id doubles as the client id, so a client created here has client_id equal to id
     * until setClientId changes it.
     */
    public Client(final String id, final String customerId,
                  final String domainId, final String uri) {
        super(customerId, domainId, id, CLIENTSTYPE, CURVERSION);
        setUri(uri);
        setClientId(id);
    }
    
    public Client(final String id, final String json) {
        // Whatever "type" and "ver" the JSON text held are overwritten with the client tag and
        // version 1, so parsed clients are always tagged as clients.
        super(id, json);
        setType(CLIENTSTYPE);
        setVer(CURVERSION);
    }
    
    public Client(final String id, final Map<String, Object> map)  {
        // Unlike the JSON text constructor, this one keeps the type and version found in the map.
        super(id, map);
    }
    
    /**
     * Get the JSON object representation for the Client
     * @return the JSONobject
     */
    public JSONObject getJSON() {
        // Returns the live backing object, not a copy, so changes made through it alter this
        // client.
        return this.jsonObject;
    }
    
    /* Public Client Registration Metadata */
    
    public String getUri() {
        return jsonObject.optString("uri", null);
    }
    
    public void setUri(final String uri) {
        // With org.json, putting a null value removes the key, so passing null clears the uri
        // rather than storing a null.
        this.jsonObject.put("uri", uri);
    }
    
    public String getClientId() {
        return jsonObject.optString("client_id", null);
    }
    
    public void setClientId(final String clientId) {
        this.jsonObject.put("client_id", clientId);
    }
    
    /**
     * The secret is held in the same JSON object as the public metadata and comes back null when
     * not set.
     */
    public String getClientSecret() {
        return jsonObject.optString("client_secret", null);
    }
    
    public void setClientSecret(final String clientSecret) {
        this.jsonObject.put("client_secret", clientSecret);
    }
    
    public String getScope() {
        return jsonObject.optString("scope", null);
    }
    
    public void  setScope(final String scope) {
        this.jsonObject.put("scope", scope);
    }
    
    public String getJwksUri() {
        return jsonObject.optString("jwks_uri", null);
    }
    
    public void setJwksUri(final String jwksUri) {
        this.jsonObject.put("jwks_uri", jwksUri);
    }
    
    /**
     * The key set is kept as one string value, not as a nested object, so it stays a single column
     * in the database map.
     */
    public String getJwks() {
        return jsonObject.optString("jwks", null);
    }
    
    public void setJwks(final String jwks) {
        this.jsonObject.put("jwks", jwks);
    }
    
    public String getClientName() {
        return jsonObject.optString("client_name", null);
    }
    
    public void setClientName(final String clientName) {
        this.jsonObject.put("client_name", clientName);
    }
    
    public String getClientType() {
        return jsonObject.optString("client_type", null);
    }
    
    public void setClientType(final String clientType) {
        this.jsonObject.put("client_type", clientType);
    }
    
    public String getTokenEndpointAuthMethod() {
        return this.jsonObject.optString("token_endpoint_auth_method", null);
    }
    
    public void setTokenEndpointAuthMethod(final String tokenEndpointAuthMethod) {
        this.jsonObject.put("token_endpoint_auth_method", tokenEndpointAuthMethod);
    }
    
    public List<String> getGrantTypes() {
        // optJSONArray yields null both when the key is absent and when it holds a non-array
        // value.
        JSONArray grantTypes = jsonObject.optJSONArray("grant_types");
        return jsonArraytoList(grantTypes);
    }
    
    public void setGrantTypes(final List<String> grantTypes) {
        // Null removes the key, so getGrantTypes later returns null, which tells "unset" apart
        // from an empty list.
        if (grantTypes == null) {
            this.jsonObject.remove("grant_types");
        } else {
            // org.json wraps the collection in a JSONArray, which is what the getter's
            // optJSONArray expects to find.
            this.jsonObject.put("grant_types", grantTypes);
        }
    }
    
    public List<String> getResponseTypes() {
        JSONArray responseTypes = jsonObject.optJSONArray("response_types");
        return jsonArraytoList(responseTypes);
    }
    
    public void setResponseTypes(final List<String> responseTypes) {
        // Follows the same rule as setGrantTypes, where null clears the key; the other list
        // setters below follow it too.
        if (responseTypes == null) {
            this.jsonObject.remove("response_types");
        } else {
            this.jsonObject.put("response_types", responseTypes);
        }
    }
    
    public List<String> getRedirectUris() {
        JSONArray redirectUris = jsonObject.optJSONArray("redirect_uris");
        return jsonArraytoList(redirectUris);
    }
    
    public void setRedirectUris(final List<String> redirectUris) {
        if (redirectUris == null) {
            this.jsonObject.remove("redirect_uris");
        } else {
            this.jsonObject.put("redirect_uris", redirectUris);
        }
    }
    
    public List<String> getPostLogoutRedirectUris() {
        JSONArray postLogoutRedirectUris = jsonObject.optJSONArray("post_logout_redirect_uris");
        return jsonArraytoList(postLogoutRedirectUris);
    }
    
    public void setPostLogoutRedirectUris(final List<String> postLogoutRedirectUris) {
        if (postLogoutRedirectUris == null) {
            this.jsonObject.remove("post_logout_redirect_uris");
        } else {
            this.jsonObject.put("post_logout_redirect_uris", postLogoutRedirectUris);
        }
    }
    
    public List<String> getContacts() {
        JSONArray contacts = jsonObject.optJSONArray("contacts");
        return jsonArraytoList(contacts);
    }
    
    public void setContacts(final List<String> contacts) {
        if (contacts == null) {
            this.jsonObject.remove("contacts");
        } else {
            this.jsonObject.put("contacts", contacts);
        }
    }
    
    public String getInitiateLoginUri() {
        return jsonObject.optString("initiate_login_uri", null);
    }
    
    public void setInitiateLoginUri(final String initiateLoginUri) {
        this.jsonObject.put("initiate_login_uri", initiateLoginUri);
    }
    
    /**
     * Stored as a single string, unlike the list-valued fields.
     */
    public String getClientCredentialsPrivs() {
        return jsonObject.optString("client_credentials_privs", null);
    }
    
    public void setClientCredentialsPrivs(final String clientCredentialsPrivs) {
        this.jsonObject.put("client_credentials_privs", clientCredentialsPrivs);
    }
    
    public List<String> getAllowIPs() {
        JSONArray allowIPs = jsonObject.optJSONArray("allow_ips");
        return jsonArraytoList(allowIPs);
    }
    
    /**
     * Null removes "allow_ips"; any list, even an empty one, is stored as a JSON array, so an
     * empty list reads back as an empty list rather than null.
     */
    public void setAllowIPs(final List<String> allowIPs) {
        if (allowIPs == null) {
            this.jsonObject.remove("allow_ips");
        } else {
            this.jsonObject.put("allow_ips", allowIPs);
        }
    }
    
    /**
     * Returns 0 when "access_ttl" is absent or not numeric, so 0 cannot be told apart from an
     * unset lifetime.
     */
    public int getAccessTTL() {
        return jsonObject.optInt("access_ttl");
    }
    
    public void setAccessTTL(final int access_ttl) {
        this.jsonObject.put("access_ttl", access_ttl);
    }
    
    public String getClientUri() {
        return jsonObject.optString("client_uri", null);
    }
    
    public void setClientUri(final String client_uri) {
        this.jsonObject.put("client_uri", client_uri);
    }
    
    public String getLogoUri() {
        return jsonObject.optString("logo_uri", null);
    }
    
    public void setLogoUri(final String logo_uri) {
        this.jsonObject.put("logo_uri", logo_uri);
    }
    
    public String getPolicyUri() {
        return jsonObject.optString("policy_uri", null);
    }
    
    public void setPolicyUri(final String policy_uri) {
        this.jsonObject.put("policy_uri", policy_uri);
    }
    
    public String getTosUri() {
        return jsonObject.optString("tos_uri", null);
    }
    
    public void setTosUri(final String tos_uri) {
        this.jsonObject.put("tos_uri", tos_uri);
    }
    
    public String getSoftwareId() {
        return jsonObject.optString("software_id", null);
    }
    
    public void setSoftwareId(final String software_id) {
        this.jsonObject.put("software_id", software_id);
    }
    
    public String getSoftwareVersion() {
        return jsonObject.optString("software_version", null);
    }
    
    public void setSoftwareVersion(final String software_version) {
        this.jsonObject.put("software_version", software_version);
    }
    
    /**
     * Returns 0 when the key is absent; the value is stored as given, with no unit conversion.
     */
    public long getClientIdIssuedAt() {
        return jsonObject.optLong("client_id_issued_at");
    }
    
    public void setClientIdIssuedAt(final long client_id_issued_at) {
        this.jsonObject.put("client_id_issued_at", client_id_issued_at);
    }
    
    /**
     * Likewise returns 0 when absent.
     */
    public long getClientSecretExpiresAt() {
        return jsonObject.optLong("client_secret_expires_at");
    }
    
    public void setClientSecretExpiresAt(final long client_secret_expires_at) {
        this.jsonObject.put("client_secret_expires_at", client_secret_expires_at);
    }
    
    @Override
    public String toString() {
        // Lists only identifying fields and timestamps, so the secret and the other metadata stay
        // out of the string.
        return String.format("Clients[id=%s, customerId=%s, domainId=%s, uri=%s, clientId=%s, created=%s, modified=%s, "
                             + "version=%d]",
                             this.getId(),
                             this.getCustomerId(),
                             this.getDomainId(),
                             this.getUri(),
                             this.getClientId(),
                             this.getCreated(),
                             this.getModified(),
                             this.getVer());
        
    }
    
    public String toJSON() {
        // Serializes every stored field, including client_secret when set.
        return this.jsonObject.toString();
    }
    
    /**
     * Copies the array into a new ArrayList, so changing the returned list never changes the
     * document. getString expects each element to be a string. A null array maps to null rather
     * than an empty list.
     */
    private List<String> jsonArraytoList(final JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        
        List<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        
        return list;
    }
    
}
