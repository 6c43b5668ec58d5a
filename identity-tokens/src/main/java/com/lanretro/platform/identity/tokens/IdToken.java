/*
 * Builds OpenID-style id tokens as RS256 JWTs by copying the claims of a federated provider's
 * token and overlaying claims taken from an access token. create parses the federated token and
 * builds a header carrying the access token's key id. It then rewrites the claim set: audience,
 * issuer, subject, hash and nonce are set, and the short name claims are renamed to standard ones.
 * It returns an unsigned IdToken, which sign then signs with an RSA private key. parse rebuilds an
 * IdToken from a serialized JWS, and failures surface as TokenException with status 400.
 */
package com.lanretro.platform.identity.tokens;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.lanretro.platform.identity.util.TokenIdentifiers;

import java.net.URI;
import java.security.PrivateKey;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN;

public class IdToken extends SignedJWT {

    protected IdToken(JWSHeader header, JWTClaimsSet claimsSet) {
        super(header, claimsSet);
    }

    /**
     * Signing errors from the RSA signer, such as a key unsuited to RSA, become a TokenException
     * with status 400.
     */
    public void sign(PrivateKey privateKey) throws TokenException {
        try {
            // Create RSA signer
            final JWSSigner signer = new RSASSASigner(privateKey);
            // SignedJWT only signs an object still in the unsigned state; a second call throws
            // IllegalStateException, which is not caught here.
            sign(signer);
        } catch (JOSEException e) {
            throw new TokenException(
                CODE_OAUTH2_INVALID_TOKEN.getReason(),
                400,
                CODE_OAUTH2_INVALID_TOKEN.value(),
                String.format("Cannot sign id_token: %s", e.getMessage())
            );
        }
    }

    /**
     * Only the header and claims are copied into a new IdToken, so the result is unsigned, carries
     * no signature and has not been verified; malformed input or claims raise ParseException.
     */
    public static IdToken parse(final String jws) throws ParseException {

        final SignedJWT jwe = SignedJWT.parse(jws);
        return new IdToken(jwe.getHeader(), jwe.getJWTClaimsSet());
    }

    /**
     * A null nonce adds no nonce claim, and atHash is stored exactly as given; any failure other
     * than a TokenException, such as a malformed federated token, is wrapped with status 400.
     */
    protected static IdToken create(final Token accessToken, final String federatedIdToken, final String iss, final String atHash, final String nonce) throws TokenException {
        try {
            // parse the federated id token
            final SignedJWT jwe = parse(federatedIdToken);

            final JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(JOSEObjectType.JWT)
                .keyID(accessToken.getKeyId())
                .build();

            final JWTClaimsSet fedClaims = jwe.getJWTClaimsSet();
            // Starting from the federated claims keeps every provider claim while aud, iss, iat,
            // jti and sub are overwritten; idp_sub and idp_iss read the provider's values from
            // fedClaims, which the builder does not change.
            final JWTClaimsSet.Builder claimsBuilder = new JWTClaimsSet.Builder(fedClaims)
                .audience(accessToken.getClientId())
                .issuer(iss)
                .issueTime(new Date())
                .jwtID(TokenIdentifiers.newUrlSafeBase64Id())
                .subject(getLastPathComponent(accessToken.getURI()))
                .claim("profile", accessToken.getURI())
                .claim("customer_id", accessToken.getCustomerId())
                .claim("domain_id", accessToken.getDomainId())
                .claim("at_hash", atHash)
                .claim("idp_sub", fedClaims.getSubject())
                .claim("idp_iss", fedClaims.getIssuer())
                ;

            // if the specific claims are missing, convert from current Okta get profile format
            final Map<String, Object> oktaClaims = claimsBuilder.getClaims();

            // These checks see the federated claims merged with those just set; a standard name
            // already present is never replaced, so with given_name "Ann" and fname "A",
            // given_name stays "Ann".
            if (!oktaClaims.containsKey("given_name") && oktaClaims.containsKey("fname")) {
                claimsBuilder.claim("given_name", oktaClaims.get("fname"));
            }

            if (!oktaClaims.containsKey("family_name") && oktaClaims.containsKey("lname")) {
                claimsBuilder.claim("family_name", oktaClaims.get("lname"));
            }

            if (!oktaClaims.containsKey("middle_name") && oktaClaims.containsKey("mname")) {
                claimsBuilder.claim("middle_name", oktaClaims.get("mname"));
            }

            if (!oktaClaims.containsKey("nickname") && oktaClaims.containsKey("nname")) {
                claimsBuilder.claim("nickname", oktaClaims.get("nname"));
            }

            // Remove Okta non-compliant claims
            claimsBuilder.claim("fname", null);
            claimsBuilder.claim("lname", null);
            claimsBuilder.claim("mname", null);
            claimsBuilder.claim("nname", null);

            // add nonce if one was given
            final JWTClaimsSet claims = nonce == null ? claimsBuilder.build() : claimsBuilder.claim("nonce", nonce).build();

            // The token is still unsigned here; sign must be called before serializing, because
            // SignedJWT serialization requires a signed state.
            return new IdToken(header, claims);
        } catch (final TokenException e) {
            // Rethrown unchanged so the message from getLastPathComponent is not wrapped a second
            // time.
            throw e;
        } catch (final Exception e) {
           throw new TokenException(
               CODE_OAUTH2_INVALID_TOKEN.getReason(),
               e,
               400,
               CODE_OAUTH2_INVALID_REQUEST.value(),
               String.format("Failed to create id_token: [%s]", e.getMessage())
           );
        }
    }

    private static String getLastPathComponent(String uri) throws TokenException {
        try {
            final URI parsed = new URI(uri);
            String path = parsed.getPath();

            // handle trailing slashes
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            final int lastSlash = path.lastIndexOf('/');

            if (lastSlash >= 0) {
                path = path.substring(lastSlash + 1);
            }

            return path;

        } catch (final Exception e) {
            throw new TokenException(
                CODE_OAUTH2_INVALID_TOKEN.getReason(),
                e,
                400,
                CODE_OAUTH2_INVALID_REQUEST.value(),
                String.format("Failed to create id_token: cannot parse last component of [%s]", uri)
            );
        }
    }
}
