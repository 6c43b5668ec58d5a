/*
 * Generates an RSA key pair and serves its public half as a JWK set with key id "k1" from a local
 * HTTP server. That server's URL is set as identity.keys-url, the address the default validator
 * fetches keys from. Tests then sign tokens with the private key and check that validate accepts a
 * good token and reports the right code for each bad one. stop clears the property and shuts the
 * server down.
 */
package com.lanretro.platform.identity.tokens;

import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.util.IdentitySupportProperties;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Tokens signed here are validated by the default validator, which fetches its keys from a local key set.
 */
class TokenTest {

    private static KeyPair keyPair;
    private static HttpServer server;

    @BeforeAll
    static void serveKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        byte[] keys = new JWKSet(new RSAKey.Builder((RSAPublicKey) keyPair.getPublic()).keyID("k1").build())
                .toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, read back when the keys URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/keys", ex -> {
            ex.sendResponseHeaders(200, keys.length);
            ex.getResponseBody().write(keys);
            ex.close();
        });
        server.start();
        IdentitySupportProperties.setAdditionalProperties(
                Map.of("identity.keys-url", "http://127.0.0.1:" + server.getAddress().getPort() + "/keys"));
    }

    @AfterAll
    static void stop() {
        IdentitySupportProperties.setAdditionalProperties(null);
        server.stop(0);
    }

    private static String signed(final String keyId) throws TokenException {
        Token token = new Token("https://issuer", "c1", "d1", "client-1", "urn:svc", null, null, null, null,
                600, null, null, null, null);
        // The key id goes into the token header. signed("k2") names a key the served set lacks.
        return token.sign(keyPair.getPrivate(), keyId);
    }

    private static int rejectionCode(final String tokenId) {
        // Returns the code of the TokenException that validate throws, and fails the test if none
        // is thrown.
        return assertThrows(TokenException.class, () -> new Token(tokenId).validate()).getCode();
    }

    @Test
    void signedTokenDecodesAndValidates() throws TokenException {
        // The constructor accepts a "Bearer " prefix before the serialized token.
        Token decoded = new Token("Bearer " + signed("k1")).validate();
        assertEquals("client-1", decoded.getClientId());
    }

    @Test
    void rejectsTamperedUnknownKeyAndExpiredTokens() throws Exception {
        String tokenId = signed("k1");
        // Points 20 characters into the signature segment. Swapping that character between A and B
        // keeps valid base64url text but breaks the signature, so validation must report an
        // invalid token rather than a parse error.
        int at = tokenId.lastIndexOf('.') + 20;
        String tampered = tokenId.substring(0, at) + (tokenId.charAt(at) == 'A' ? 'B' : 'A') + tokenId.substring(at + 1);
        assertEquals(AuthStatusCode.CODE_INVALID_TOKEN.value(), rejectionCode(tampered));
        // A signature made with the right key but labelled "k2" can't be matched to a served key,
        // which gives the no-certificate code.
        assertEquals(AuthStatusCode.CODE_NO_CERT.value(), rejectionCode(signed("k2")));

        long now = System.currentTimeMillis();
        // Built directly with Nimbus: issued two minutes ago and expired one minute ago, signed
        // with the correct key and id, so expiry is the only reason left to reject it.
        SignedJWT expired = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                new JWTClaimsSet.Builder().claim("ver", 1).issuer("https://issuer")
                        .issueTime(new Date(now - 120_000)).expirationTime(new Date(now - 60_000))
                        .subject("{\"customer_id\":\"c1\",\"domain_id\":\"d1\",\"uri\":\"urn:svc\"}").build());
        expired.sign(new RSASSASigner(keyPair.getPrivate()));
        assertEquals(AuthStatusCode.CODE_EXPIRED.value(), rejectionCode(expired.serialize()));
    }
}
