package com.lanretro.platform.identity.idp;

import com.lanretro.platform.identity.asset.AssetIdentityProvider;
import com.lanretro.platform.identity.builtin.BuiltinIdentityProvider;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.ldap.LdapIdentityProvider;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.identity.oidc.OidcIdTokenIdpFilter;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.identity.udp.UserDirectoryIdProvider;
import com.lanretro.platform.servicelib.PrivilegeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * This is the main implementation of the IDP executions. This provides the methods for
 * detecting and sending the correct request types to the right IDP implementations.
 */
@Component
public class IdProviders implements IdentityProvider {

    /**
     * Fixed at construction and unmodifiable. List order is the order providers are tried, and the
     * first non-null answer wins.
     */
    private final List<IdentityProvider> identityProviders;

    /**
     * The constructor to initialize the constructs for running the idps.
     * 
     * @param identityConfig the overall configuration parameters for the service
     * @param assetIdentityProvider asset/mdr idp
     * @param builtinIdentityProvider builtin idp
     * @param ldapIdentityProvider ldap idp
     * @param userDirectoryIdProvider user directory idp
     * @param oidcIdTokenIdpFilter oidc idp
     */
    @Autowired
    public IdProviders(final IdentityConfig identityConfig,
            final AssetIdentityProvider assetIdentityProvider,
            final BuiltinIdentityProvider builtinIdentityProvider,
            final LdapIdentityProvider ldapIdentityProvider,
            final UserDirectoryIdProvider userDirectoryIdProvider,
            final OidcIdTokenIdpFilter oidcIdTokenIdpFilter) {
        Objects.requireNonNull(identityConfig, "identityConfig");

        List<IdentityProvider> idps = new ArrayList<>();

        // The OIDC filter is always included and always tried first.
        idps.add(Objects.requireNonNull(oidcIdTokenIdpFilter, "oidcIdTokenIdpFilter"));

        // The rest follow in a fixed order: builtin, LDAP, MDR asset, user directory. Each must be
        // non-null only when its feature is enabled.
        if (identityConfig.isBuiltinEnabled()) {
            idps.add(Objects.requireNonNull(builtinIdentityProvider, "builtinIdentityProvider"));
        }

        if (identityConfig.isLdapEnabled()) {
            idps.add(Objects.requireNonNull(ldapIdentityProvider, "ldapIdentityProvider"));
        }

        if (identityConfig.isMdrEnabled()) {
            idps.add(Objects.requireNonNull(assetIdentityProvider, "assetIdentityProvider"));
        }

        if (identityConfig.isUserDirectoryEnabled()) {
            idps.add(Objects.requireNonNull(userDirectoryIdProvider, "userDirectoryIdProvider"));
        }

        // With every feature off, the list holds only the OIDC filter.
        identityProviders = Collections.unmodifiableList(idps);
    }

    /**
     * @see {@link IdentityProvider#getName()}
     */
    @Override
    public String getName() {
        return "identity_providers";
    }

    /**
     * @see {@link IdentityProvider#handlesUri(String)}
     */
    @Override
    public boolean handlesUri(final String uri) {
        // True if any configured provider, the filter included, claims the URI.
        for (IdentityProvider idp : identityProviders) {
            if (idp.handlesUri(uri)){
                return true;
            }
        }

        return false;
    }

    /**
     * @see {@link IdentityProvider#getStatus()}
     */
    @Override
    public JSONObject getStatus() {
        final JSONObject status = new JSONObject();
        status.put("name", getName());
        status.put("count", identityProviders.size());
        // Overall health starts at 1 and drops to 0 if any provider reports health 0 or omits it,
        // because optInt defaults to 0.
        status.put("health", 1);

        for (IdentityProvider idp : identityProviders) {
            final JSONObject idpStatus = idp.getStatus();
            // Each provider's status is nested under its name; two providers with the same name
            // would overwrite one another.
            status.put(idp.getName(), idpStatus);

            if (idpStatus.optInt("health", 0) == 0){
                status.put("health", 0);
            }
        }

        return status;
    }

    /**
     * @see {@link IdentityProvider#lookupSecurityPrincipal(String, String, String, JSONObject, HttpHeaders)}
     */
    @Override
    public JSONObject lookupSecurityPrincipal(final String customerId, final String domainId,
            final String sessionId, final JSONObject request, final HttpHeaders httpHeaders)
            throws TokenException {
        // Eligible providers are tried in order and a non-null principal ends the loop. An
        // exception ends it only if the provider is authoritative for the request. Otherwise the
        // most recent one is kept and rethrown after the loop. With no exception and no match, a
        // 401 not-found error is raised.
        TokenException lastException = null;

        for (IdentityProvider idp : identityProviders) {
            if (!shouldSendRequestToIdp(request, idp)){
                continue;
            }

            try {
                final JSONObject principal = idp.lookupSecurityPrincipal(customerId, domainId, sessionId, request, httpHeaders);
                if (principal != null){
                    return enrichPrincipalWithEmail(principal, request);
                }
            } catch (final TokenException e) {
                if (idp.isAuthoritativeForRequest(request)){
                    throw e;    // Authoritatively not found by a valid IDP - no need to try other IDPs
                }

                lastException = e;  // Defer an exception until later - keep trying
            }
        }

        throw lastException != null ? lastException : new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), 
                401, AuthStatusCode.CODE_NOT_FOUND.value(), "Unable to load requested security principal");
    }

    /**
     * @see {@link IdentityProvider#getSecurityPrincipalPrivileges(String, String, String, JSONObject, String, HttpHeaders)}
     */
    @Override
    public PrivilegeSet getSecurityPrincipalPrivileges(final String customerId, final String domainId,
            final String sessionId, final JSONObject principal, final String scope,
            final HttpHeaders httpHeaders) throws TokenException {
        TokenException lastException = null;

        // Scope is pruned once, before the loop, so every provider gets the same pruned value,
        // which may be null.
        final String prunedScope = pruneIdServiceScopesFromScope(scope);

        for (IdentityProvider idp : identityProviders){
            // Eligibility and authority are judged from the principal here, not from a request.
            if (!shouldSendRequestToIdp(principal, idp)){
                continue;
            }

            try {
                final PrivilegeSet privilegeSet = idp.getSecurityPrincipalPrivileges(customerId, domainId, sessionId, principal, prunedScope, httpHeaders);
                if (privilegeSet != null){
                    return privilegeSet;
                }
            } catch (final TokenException e) {
                if (idp.isAuthoritativeForRequest(principal)){
                    throw e;    // Authoritatively not found by a valid IDP - no need to try other IDPs
                }

                lastException = e;  // Defer an exception until later - keep trying
            }
        }

        // The default failure here is 403, unlike the 401 used by the lookup and authenticate
        // paths.
        throw lastException != null ? lastException : new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), 
                403, AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), "Unable to find the security principal privileges");
    }

    /**
     * @see {@link IdentityProvider#authenticate(String, String, String, JSONObject, HttpHeaders)}
     */
    @Override
    public JSONObject authenticate(final String customerId, final String domainId,
            final String sessionId, final JSONObject request, final HttpHeaders httpHeaders)
            throws TokenException {
        TokenException lastException = null;

        for (IdentityProvider idp : identityProviders) {
            if (!shouldSendRequestToIdp(request, idp)){
                continue;
            }

            try {
                final JSONObject principal = idp.authenticate(customerId, domainId, sessionId, request, httpHeaders);
                if (principal != null){
                    return enrichPrincipalWithEmail(principal, request);
                }
            } catch (final TokenException e) {
                if (idp.isAuthoritativeForRequest(request)) {
                    throw e;    // Authoritatively not found by a valid IDP - no need to try other IDPs
                }

                lastException = e;  // Defer an exception until later - keep trying
            }
        }

        // With no deferred error, the result is a 401 access-denied error.
        throw lastException != null ? lastException : new TokenException(AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(), 401,
                AuthStatusCode.CODE_UNAUTHORIZED.value(), "Unable to authenticate security principal");
    }

    /**
     * @see {@link IdentityProvider#authenticate(String, String, String, JSONObject, JSONObject, HttpHeaders)}
     */
    @Override
    public JSONObject authenticate(final String customerId, final String domainId,
            final String sessionId, final JSONObject request, JSONObject principal,
            final HttpHeaders httpHeaders) throws TokenException {
        TokenException lastException = null;

        for (IdentityProvider idp : identityProviders) {
            if (!shouldSendRequestToIdp(request, idp)){
                continue;
            }

            try {
                // Each later provider receives the principal supplied by the caller. A null return
                // leaves the previous principal in place, as does a throw.
                final JSONObject authenticated = idp.authenticate(customerId, domainId, sessionId, request, principal, httpHeaders);
                if (authenticated != null){
                    return enrichPrincipalWithEmail(authenticated, request);
                }
            } catch (final TokenException e) {
                // Authority is judged from the current principal, not the request.
                if (idp.isAuthoritativeForRequest(principal)){
                    throw e;    // Authoritatively not found by a valid IDP - no need to try other IDPs
                }

                lastException = e;  // Defer an exception until later - keep trying
            }
        }

        throw lastException != null ? lastException : new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                401, AuthStatusCode.CODE_NOT_FOUND.value(), "Unable to authenticate supplied security principal");
    }


    /**
     * Only fills a missing email and never replaces one already on the principal. The principal is
     * modified in place and returned.
     */
    private JSONObject enrichPrincipalWithEmail(final JSONObject principal, final JSONObject request){
        // If the principal is found by the request rather than by data from the request, it can satisfy the request
        // but fail to provide useful data (such as email). Here, we copy data from the request over to the principal

        if (!principal.has("email") && request.has("email")){
            principal.put("email", request.get("email"));
        }

        return principal;
    }

    /**
     * Filter providers get every request. Otherwise idprovider_id decides, compared
     * case-insensitively with the name. Failing that, a uri decides via handlesUri, and with
     * neither every provider is tried. For example, idprovider_id "Foo" selects a provider named
     * "foo" and ignores any uri.
     */
    private boolean shouldSendRequestToIdp(final JSONObject request, final IdentityProvider idp){
        if (idp.isFilterIdp()){
            return true;
        }

        if (request.has("idprovider_id")){
            return request.optString("idprovider_id").equalsIgnoreCase(idp.getName());
        }

        if (request.has("uri")){
            return idp.handlesUri(request.optString("uri"));
        }

        return true;
    }

    /**
     * Prunes scopes from a scope definition that apply to the identity service and should
     * never be used in the identity system for authorization purposes
     *
     */
    private String pruneIdServiceScopesFromScope(final String scope){
        // Null in, null out.
        if (scope == null){
            return null;
        }

        // Words are collected into a set, so duplicate scopes collapse to one.
        final Set<String> scopes = OAuth2Tools.splitWordsToSet(scope);
        scopes.remove("system");
        scopes.remove("customer");
        scopes.remove("domain");
        scopes.remove("domain");
        scopes.remove("openid");
        scopes.remove("login");
        scopes.remove("address");
        scopes.remove("email");
        scopes.remove("phone");
        scopes.remove("profile");
        scopes.remove("offline_access");

        // Returns null rather than an empty string when only identity-service scopes were given.
        // For example, "openid email" gives null and "openid read" gives "read".
        if (scopes.isEmpty()){
            return null;
        }

        return String.join(" ", scopes);
    }
}
