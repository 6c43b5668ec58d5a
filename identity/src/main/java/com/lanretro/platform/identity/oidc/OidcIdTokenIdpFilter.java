/*
 * Acts as a filter-style identity provider that enriches an authentication request from an OpenID
 * Connect id_token. When the request JSON holds "id_token", authenticate checks that OIDC is
 * enabled and has the injected IIdTokenJwksValidator verify the token. It then copies each claim
 * named in the configured id_token request map into the request under its mapped name. The request
 * object is changed in place. Every lookup and authenticate method returns null, so this provider
 * never yields a principal or privileges of its own.
 */
package com.lanretro.platform.identity.oidc;

import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.idp.ImpersonatableIdp;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.servicelib.PrivilegeSet;

import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * This IDP is used to provide extended functionality in an openid id_token flow.
 * If a request contains an id_token, then it is validated and the claims
 * listed in {@link IdentityConfig#getOidcIdtokenRequestMap()} are copied
 * into the request under their mapped names.
 */
@Component
public class OidcIdTokenIdpFilter extends ImpersonatableIdp {

    /**
     * The validator is built elsewhere and injected. Each id_token received goes through this
     * single instance.
     */
    private final IIdTokenJwksValidator idTokenValidator;

    @Autowired
    public OidcIdTokenIdpFilter(final IdentityConfig identityConfig,
                                final IIdTokenJwksValidator idTokenValidator) {
        super(identityConfig);
        this.idTokenValidator = Objects.requireNonNull(idTokenValidator, "idTokenValidator");
    }

    @Override
    public String getName() {
        return "oidc";
    }

    /**
     * Always false, so no URI is routed to this provider directly; it only acts through its filter
     * role.
     */
    @Override
    public boolean handlesUri(final String uri) {
        return false;
    }

    /**
     * Marks this provider as a filter, the role in which its authenticate call enriches the
     * request.
     */
    @Override
    public boolean isFilterIdp() {
        return true;
    }

    /**
     * The status is fixed: name "oidc" and health 1. It does not depend on the validator or its
     * remote key sets.
     */
    @Override
    public JSONObject getStatus() {
        JSONObject status = new JSONObject();
        status.put("idprovider_id", getName());
        status.put("health", 1);

        return status;
    }

    @Override
    public JSONObject lookupSecurityPrincipal(final String customerId, final String domainId, final String sessionId,
                                              final JSONObject request, final HttpHeaders headers) {
        // Returns null: this provider resolves no principal.
        return null;
    }

    @Override
    public PrivilegeSet getSecurityPrincipalPrivileges(final String customerId,
                                                       final String domainId, final String sessionId, final JSONObject principal, final String scope,
                                                       final HttpHeaders headers) {
        // Returns null: this provider grants no privileges.
        return null;
    }

    @Override
    public JSONObject authenticate(final String customerId, final String domainId, final String sessionId,
                                   final JSONObject request, final HttpHeaders headers) throws TokenException {
        // A request without "id_token" passes through untouched and the method returns null.
        if (request.has("id_token")) {
            // An id_token sent while OIDC is disabled is rejected with 401 and the invalid-token
            // code rather than ignored.
            if (!identityConfig.isOidcEnabled()) {
                throw new TokenException(
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        HttpServletResponse.SC_UNAUTHORIZED,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "The supplied id_token cannot be valid since OIDC support is not enabled");
            }
            // throws TokenException if invalid
            IDTokenClaimsSet claims = idTokenValidator.validateToken(request.getString("id_token"));
            // Keys are claim names and values are request field names. Example: with the map
            // {email: userEmail}, a token claim email=a@b is written into the request as
            // userEmail=a@b. A mapped claim that the token lacks is skipped, and an existing
            // request field with the target name is overwritten.
            Map<String, String> idtReqMap = identityConfig.getOidcIdtokenRequestMap();
            for(String idtokenField: idtReqMap.keySet()){
                Object field = claims.getClaim(idtokenField);
                if(field != null) {
                    request.put(idtReqMap.get(idtokenField), field);
                }
            }
        }
        // Returns null even after a successful validation; the result of this method is only the
        // mutated request.
        return null;
    }

    @Override
    public JSONObject authenticate(final String customerId, final String domainId, final String sessionId,
                                   final JSONObject request, final JSONObject principal,
                                   final HttpHeaders headers) {
        // The principal-taking overload does nothing and returns null.
        return null;
    }
}
