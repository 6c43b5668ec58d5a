/*
 * Answers key-set, user and token requests from two in-memory maps and one RSA key made at
 * construction, so users and refresh tokens last only as long as this object, and each new
 * instance signs with a fresh key.
 */
package com.lanretro.platform.stubs.identityhosts;

import com.lanretro.platform.stubs.identityhosts.IdentityHostsStandIn.Request;
import com.lanretro.platform.stubs.identityhosts.IdentityHostsStandIn.Response;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for an outside OpenID Connect provider, with its own RSA key:
 * <ul>
 * <li>{@code GET /oidc/keys}: its key set;</li>
 * <li>{@code PUT /oidc/users/<email>} with {@code {password}}: adds or changes a user;</li>
 * <li>{@code POST /oidc/token} (form, client by Basic or {@code client_id}): {@code grant_type=password}
 * ({@code username}, {@code password}, optional {@code nonce}) or {@code grant_type=refresh_token}
 * (a refresh token it issued) answers {@code {access_token, token_type, expires_in, id_token,
 * refresh_token}}; the id_token (RS256) carries iss, aud = the client, sub, email, iat, exp.</li>
 * </ul>
 */
final class OidcProviderStandIn {
    private final String issuer;
    private final RSAKey key;
    private final Map<String, String> passwordHashes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    OidcProviderStandIn(final String issuer) throws Exception {
        this.issuer = issuer;
        this.key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).keyUse(KeyUse.SIGNATURE)
                .algorithm(JWSAlgorithm.RS256).generate();
    }

    Response handle(final Request r) throws Exception {
        if ("GET".equals(r.method) && r.path.equals("/oidc/keys")) {
            return new Response(200, new JWKSet(key.toPublicJWK()).toString());
        }
        if ("PUT".equals(r.method) && r.path.startsWith("/oidc/users/")) {
            String email = r.path.substring("/oidc/users/".length());
            passwordHashes.put(email, IdentityHostsStandIn.hashPassword(new JSONObject(r.body).getString("password"), "PBKDF2WithHmacSHA256"));
            return new Response(200, new JSONObject().put("email", email).toString());
        }
        if ("POST".equals(r.method) && r.path.equals("/oidc/token")) {
            Map<String, String> form = IdentityHostsStandIn.form(r.body);
            String clientId = form.get("client_id");
            if (r.authorization != null && r.authorization.startsWith("Basic ")) {
                String basic = new String(Base64.getDecoder().decode(r.authorization.substring(6)), StandardCharsets.UTF_8);
                // Only the client id is taken from Basic credentials and the secret is never
                // checked, whereas an OAuth 2.0 token endpoint authenticates confidential clients.
                clientId = basic.substring(0, basic.indexOf(':'));
            }
            String email = null;
            if ("password".equals(form.get("grant_type"))) {
                String hash = passwordHashes.get(form.getOrDefault("username", ""));
                if (hash != null && IdentityHostsStandIn.checkPassword(form.getOrDefault("password", ""), hash)) {
                    email = form.get("username");
                }
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                email = refreshTokens.get(form.getOrDefault("refresh_token", ""));
            }
            // A missing or unknown grant_type also gets invalid_grant here, where OAuth 2.0
            // answers unsupported_grant_type.
            if (email == null || clientId == null) {
                return new Response(400, "{\"error\":\"invalid_grant\"}");
            }
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, email);
            return new Response(200, new JSONObject().put("access_token", UUID.randomUUID().toString())
                    .put("token_type", "Bearer").put("expires_in", 3600).put("refresh_token", refreshToken)
                    .put("id_token", idToken(email, clientId, form.get("nonce"))).toString());
        }
        return IdentityHostsStandIn.notFound();
    }

    private String idToken(final String email, final String clientId, final String nonce) throws Exception {
        Date now = new Date();
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(issuer).audience(clientId)
                .subject(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString())
                .claim("email", email).issueTime(now).expirationTime(new Date(now.getTime() + 3600_000L));
        if (nonce != null) {
            claims.claim("nonce", nonce);
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims.build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }
}
