package com.lanretro.platform.identity.idp;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.identity.util.Privileges;

import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides a base class for idps that should be able to create tokens for
 * others
 */
public abstract class ImpersonatableIdp implements IdentityProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImpersonatableIdp.class);

    protected final IdentityConfig identityConfig;

    @Autowired
    public ImpersonatableIdp(final IdentityConfig identityConfig) {
        // Construction fails at once if identityConfig is null.
        this.identityConfig = Objects.requireNonNull(identityConfig, "identityConfig");
    }

    /**
     * A utility function used by concrete implementations that support create
     * tokens of others to determine if this function was requested.
     */
    public boolean impersonationRequestedAndAuthorized(String customerId, String domainId, String sessionId,
            JSONObject request, JSONObject principal) throws TokenException {
        // Without a token, or without a principal that has a uri, this is not impersonation; the
        // method returns false without checking anything.
        if (!request.has("token") || principal == null || !principal.has("uri")) {
            // No impersonation token provided or no principal uri was
            // supplied
            return false;
        }

        // Checked in this order: the token itself, then its customer and domain scope, then the
        // impersonation privilege. A failure at any step propagates to the caller.
        Token token = new Token(request.getString("token"));
        token.validate();
        token.validateScope(customerId, domainId);
        // A supplied token without the privilege is a 403 rather than a false return, so it never
        // falls back to ordinary authentication.
        if (!token.hasPrivilege(Privileges.IMPERSONATE.value())) {
            // No impersonation privilege but a token was provided - this should
            // be rejected
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
                    403, AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
                    "Request includes insufficient privileges in the supplied Token");
        }

        // The principal is modified in place to record the impersonator's customer, domain and uri
        // from the token.
        principal.put("imp_cid", token.getCustomerId());
        principal.put("imp_did", token.getDomainId());
        principal.put("imp_uri", token.getURI());

        LOGGER.info("Successful impersonation using Token jti [{}] for uri [{}]", token.getJti(),
                principal.getString("uri"));
        return true;
    }

    /**
     * Whether or not the supplied request is simply looking up as security
     * principal known to be valid based on an ID Token. This is true if:
     *
     *   - OIDC is enabled
     *   - A security principal is provided (e.g. by email or okta_sub)
     *   - The ID token was also provided
     */
    protected boolean principalValidatedByIdToken(final JSONObject request, JSONObject securityPrincipal){
        // All conditions must hold, and either email or okta_sub satisfies the identifier part.
        return identityConfig.isOidcEnabled() && securityPrincipal != null
                && request.has("id_token")
                && (request.has("email") || request.has("okta_sub"));
    }
}
