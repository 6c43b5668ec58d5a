/*
 * Authenticates users kept in the builtin users file, which it reads through
 * BuiltinUserController, and registers under the name builtin. A lookup picks an id from the
 * request's uri, user or email field and turns the controller's JSON for that user into the
 * principal. authenticate then tries impersonation, then an ID token, then a password checked
 * against the stored _password_hash. A privilege lookup repeats the principal lookup and, when a
 * scope is given, keeps only the requested privileges the user holds.
 */
package com.lanretro.platform.identity.builtin;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.idp.ImpersonatableIdp;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.servicelib.IPasswordEncoder;
import com.lanretro.platform.servicelib.PBKDFEncoder;
import com.lanretro.platform.servicelib.PrivilegeSet;
import com.lanretro.platform.servicelib.URITools;

import java.util.Objects;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;

/**
 * Builtin Identity Provider
 *
 */
@Component
public class BuiltinIdentityProvider extends ImpersonatableIdp {

    private final IPasswordEncoder passwordEncoder;
    private final BuiltinUserController builtinUserController;

    @Autowired
    public BuiltinIdentityProvider(final IdentityConfig identityConfig, final BuiltinUserController builtinUserController) {
        super(identityConfig);
        this.builtinUserController = Objects.requireNonNull(builtinUserController, "builtinUserController");
        // BuiltinMain hashes passwords with this same configured algorithm, so hashes written by
        // that tool verify here.
        this.passwordEncoder = new PBKDFEncoder(identityConfig.getPeCurrentAlgorithm());
    }

    @Override
    public String getName() {
        return "builtin";
    }

    @Override
    public boolean handlesUri(final String uri) {
        // Plain prefix match; uri must not be null, or startsWith throws.
        return uri.startsWith("/v1/idusers");
    }

    @Override
    public JSONObject getStatus() {
        JSONObject status = new JSONObject();
        status.put("idprovider_id", getName());
        status.put("file", identityConfig.getBuiltinFile());
        // Health is a fixed 1; the users file is not checked here.
        status.put("health", 1);
        return status;
    }

    @Override
    public JSONObject lookupSecurityPrincipal(final String customerId, final String domainId, final String sessionId,
                                              final JSONObject request, final HttpHeaders httpHeaders) throws TokenException {

        try {
            String id;

            // The first field present wins: uri, then user, then email.
            if (request.has("uri")) {
                id = URITools.getLastPathComponent(request.optString("uri"));
            } else if (request.has("user")) {
                id = request.optString("user");
            } else if (request.has("email")) {
                id = request.optString("email");
            } else {
                // No identifying field means no principal rather than an error.
                return null;
            }

            // Each lookup rereads the users file, so changes made by BuiltinMain take effect
            // without a restart.
            return new JSONObject(builtinUserController.getBuiltinUser(customerId, domainId, id));

        } catch (RuntimeException e) {
            // Runtime exceptions reach the caller unchanged; any other exception from the lookup
            // becomes a null principal in the next clause.
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public PrivilegeSet getSecurityPrincipalPrivileges(final String customerId, final String domainId, final String sessionId,
                                                       final JSONObject principal, final String scope,
                                                       final HttpHeaders httpHeaders) throws TokenException {
        // The principal is passed as the request, so its own uri, user or email field selects the
        // user, and the privileges come from the freshly read record.
        final JSONObject p = lookupSecurityPrincipal(customerId, domainId, sessionId, principal, httpHeaders);

        if ((p == null) || !p.has("privileges")) {
            return null;
        } else if ((scope == null) || scope.trim().isEmpty()) {
            return new PrivilegeSet(p.optString("privileges"));
        } else {
            // With a scope the result is an intersection: for example, a scope of view_events and
            // delete against stored manage_domain and view_events yields only view_events.
            final PrivilegeSet fullPrivilegeSet = new PrivilegeSet(p.optString("privileges"));

            final PrivilegeSet scopedPrivilegeSet = new PrivilegeSet();

            for (String requestedPrivilege : OAuth2Tools.splitWords(scope)) {
                if (fullPrivilegeSet.containsPrivilege(requestedPrivilege)) {
                    scopedPrivilegeSet.addPrivilege(requestedPrivilege);
                }
            }

            p.put("privileges", scopedPrivilegeSet.getPrivileges());
            return scopedPrivilegeSet;
        }
    }

    @Override
    public JSONObject authenticate(final String customerId, final String domainId, final String sessionId, final JSONObject request,
                                   final HttpHeaders httpHeaders) throws TokenException {
        // The principal is resolved from the request first; when none is found, the password
        // branch below is skipped.
        return authenticate(customerId, domainId, sessionId, request,
                lookupSecurityPrincipal(customerId, domainId, sessionId, request, httpHeaders), httpHeaders);
    }

    @Override
    public JSONObject authenticate(final String customerId, final String domainId, final String sessionId, final JSONObject request,
                                   final JSONObject principal, final HttpHeaders httpHeaders) throws TokenException {

        // Order matters: an authorized impersonation or a valid ID token returns the principal
        // with no password check.
        if (impersonationRequestedAndAuthorized(customerId, domainId, sessionId, request, principal)) {
            return principal;
        } else if (principalValidatedByIdToken(request, principal)) {
            return principal;
        } else if (request.has("password") && (principal != null) && principal.has("_password_hash")) {
            // Tags the caller's request with this provider's name before the comparison, whatever
            // its outcome.
            request.put("idprovider_id", getName());

            try {
                // Any exception during the comparison, such as a malformed stored hash, is
                // swallowed and counts as a failed login, giving null.
                if (passwordEncoder.isEqual(request.optString("password"), principal.getString("_password_hash"))) {
                    return principal;
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return null;
    }
}
