package com.lanretro.platform.identity.oauth2;

import com.lanretro.platform.r3.commons.core.utils.Identifiers;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.domain.entity.Client;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A bunch of common pieces from the OAuth2 controllers.
 */
@Component
public class OAuth2Commons {
    private final IdentityConfig identityConfig;


    @Autowired
    public OAuth2Commons(final IdentityConfig identityConfig) {
        this.identityConfig = Objects.requireNonNull(identityConfig, "identityConfig");
    }


    /**
     * Validates the given token.
     *
     * @param token The token to validate.
     */
    protected void validateToken(final Token token) throws TokenException {
        token.validate();
    }


    /**
     * requestedScope must be non-null. Each requested word must be registered for the client or be
     * "oauth". When both the client and the request include openid, the standard OpenID scopes are
     * also allowed. For example, client "openid email" with request "openid profile" returns
     * {openid, profile}. Client "read" with request "read" returns {read, oauth}.
     */
    public Set<String> verifyScopeIsRegistered(final String requestedScope, final Client clientRecord) throws TokenException {
        if (requestedScope.trim().isEmpty()) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.getReason(),
                400,
                AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.value(),
                String.format("Scope not allowed to be empty for client [%s] registration record", clientRecord.getClientId()));
        }
        final Set<String> clientScopes = OAuth2Tools.splitWordsToSet(clientRecord.getScope());
        final Set<String> requestedScopes = OAuth2Tools.splitWordsToSet(requestedScope);
        final Set<String> openIdScopes = new HashSet<>(Arrays.asList((new String[]{"openid", "address", "email", "phone", "profile"})));

        // Ensure that any non-oauth requested scopes are registered for the client
        boolean isOpenID = clientScopes.contains("openid") && requestedScopes.contains("openid");

        for (final String scope : requestedScopes) {
            if (!clientScopes.contains(scope) && !"oauth".equals(scope)) {
                if (!isOpenID || !openIdScopes.contains(scope)) {
                    throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.getReason(),
                        400,
                        AuthStatusCode.CODE_OAUTH2_INVALID_SCOPE.value(),
                        String.format("Scope [%s] not allowed by client [%s] registration record", scope, clientRecord.getClientId()));
                }
            }
        }
        // For non-openID requests, append the base scope of "oauth" which is implicitly allowed for all clients
        if (!isOpenID) {
            requestedScopes.add("oauth");
        }
        return requestedScopes;
    }

    /**
     * A value of zero or less, or one above the default, becomes the default. With a default of
     * 3600: 0 gives 3600, 7200 gives 3600, and 600 stays 600.
     */
    public int getAbsoluteOidcAccessTtl(int requestedAccessTtl) {
        if (requestedAccessTtl <= 0) {
            requestedAccessTtl = identityConfig.getDefaultOidcAccessTokenTTL();
        } else if (requestedAccessTtl > identityConfig.getDefaultOidcAccessTokenTTL()) {
            requestedAccessTtl = identityConfig.getDefaultOidcAccessTokenTTL();
        }
        return requestedAccessTtl;
    }

    /**
     * This applies the same clamping as the OIDC version, but to the OAuth2 default TTL.
     */
    public int getAbsoluteOAuth2AccessTtl(int requestedAccessTtl){
        if (requestedAccessTtl <= 0) {
            requestedAccessTtl = identityConfig.getDefaultOAuth2AccessTokenTTL();
        } else if (requestedAccessTtl > identityConfig.getDefaultOAuth2AccessTokenTTL()) {
            requestedAccessTtl = identityConfig.getDefaultOAuth2AccessTokenTTL();
        }
        return requestedAccessTtl;
    }

    /**
     * Encodes the two partition components and the URI as an O2RT identifier.
     *
     * @param customerId The customer Id.
     * @param domainId   The domain Id.
     * @param uri        The URI
     * @return The returned identifier.
     * @throws TokenException if the identifier encoding fails.
     */
    public String encodeRefreshToken(final String customerId, final String domainId, final String uri)
        throws TokenException {
        // The Base64 URL alphabet has no '.', so the first '.' always separates the encoded URI
        // from the random part. For example, "/u" becomes "L3U=" and the id is "L3U=.<random>".
        final String id = Base64.getUrlEncoder().encodeToString(
            uri.getBytes(StandardCharsets.UTF_8)) + "." + Identifiers.newUrlSafeBase64Id();
        return OAuth2Tools.encodeOAuth2Identifier("O2RT", customerId, domainId, id);
    }

    /**
     * Decodes a refresh token into its component parts and, for types other than
     * O2IR and O2AR, also puts the uri and decoded refresh_token into the map.
     *
     * @param identifier The identifier of the refresh token to decode.
     * @return The Map of the entity. If the id type is neither O2IR nor O2AR, then the original uri
     * is added as a key, plus the refresh_token portion.
     * Null if a problem occurred during decoding.
     */
    public Map<String, String> decodeRefreshToken(final String identifier) {
        // A null from decoding the identifier is passed through unchanged.
        final Map<String, String> map = OAuth2Tools.decodeOAuth2Identifier(identifier);
        if (map == null) {
            return null;
        }
        final String idType = map.get("type");
        if ("O2IR".equals(idType) || "O2AR".equals(idType)) {
            // Nothing more to decode for these refresh token types
        } else {
            // A limit of 2 keeps any later '.' inside the refresh_token part. A missing '.' gives
            // one part, and the method returns null.
            final String[] parts = map.get("id").split("\\.", 2);
            if (parts.length != 2) {
                // Malformed identifier
                return null;
            }
            map.put("refresh_token", parts[1]);
            try {
                map.put("uri", new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // Malformed identifier
                return null;
            }
        }
        return map;
    }

    public Token validateTokenIsAuthenticationToken(final String tokenId) throws TokenException {
        final Token token = new Token(tokenId);
        validateToken(token);
        // An OAuth2 Access Token is only accepted here if it carries both the openid and login scopes
        if (OAuth2Tools.isOAuth2AccessToken(token)) {
            final Set<String> scopes = OAuth2Tools.splitWordsToSet(token.getScope());
            if (!scopes.contains("openid") || !scopes.contains("login")) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
                    403,
                    AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
                    "The supplied authorization token must not be an OAuth2 Access Token for this request (must supply an EPMP Access Token instead)");
            }
        }
        return token;
    }

    /**
     * Each ':'-delimited prefix counts as a parent. "a:b:c" is granted by "a", "a:b" or "a:b:c".
     */
    public boolean hasPrivilegeOrParentPrivilege(final Set<String> privs, final String requestedPriv) {
        int idx = requestedPriv.indexOf(":");
        while (idx != -1) {
            if (privs.contains(requestedPriv.substring(0, idx))) {
                return true;
            }
            idx = requestedPriv.indexOf(":", idx + 1);
        }
        return privs.contains(requestedPriv);
    }
}
