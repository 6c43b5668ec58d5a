/*
 * Parses a serialized signed JWT refresh token and checks, in order, that the input is non-empty
 * and that ver, iat, exp, iss, sub, cus, dom and tty are present. The first failed check throws a
 * 401 TokenException. Any other exception, such as a parse error or a non-string claim, is
 * rewrapped as an invalid-token 401. A built instance keeps only the expiry and jti, for later
 * expiry checks and lookups.
 */
package com.lanretro.platform.identity.tokens;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.lanretro.platform.identity.constants.AuthStatusCode;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RefreshToken {

    /**
     * Logging goes under the Token category, not RefreshToken.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Token.class);

    public enum TokenType {

        ACCESS,REFRESH
    }

    /**
     * Set from the exp claim only after that claim is checked as non-null, so it is non-null once
     * construction succeeds.
     */
    private final Date   expireDate;
    /**
     * Unlike the other claims, jti is not checked and may be null.
     */
    private final String jti;
    public RefreshToken(final String tokenId) throws TokenException {
        try {
            // Empty input is reported with CODE_NO_TOKEN, while every missing claim below uses the
            // invalid-token code.
            if (tokenId == null || tokenId.isEmpty()) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),401,AuthStatusCode.CODE_NO_TOKEN.value(),"RefreshToken is empty or null");
            }
            // A malformed string makes parse throw, and that is handled by the generic catch
            // below.
            SignedJWT signedJWT = SignedJWT.parse(tokenId);

            JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();

            // Only presence is checked here, so any ver value is accepted.
            Object version = claimsSet.getClaim("ver");
            if (version == null) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),401,AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),"RefreshToken does not contain a version field");
            }

            Date issueTime = claimsSet.getIssueTime();
            if (issueTime == null) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),401,AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),"RefreshToken does not contain a issue time");
            }
            Date expirationTime = claimsSet.getExpirationTime();
            if (expirationTime == null) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),401,AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),"RefreshToken does not contain an expiration time");

            }
            this.expireDate = expirationTime;
            String issuer = claimsSet.getIssuer();
            if (issuer == null) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),401,AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),"RefreshToken does not contain an ISSUER");
            }
            this.jti = claimsSet.getJWTID();
            String subject = claimsSet.getSubject();
            if (subject == null) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),401,AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),"RefreshToken does not contain a subject");
            }
            // cus
            String customerId = (String) claimsSet.getClaim("cus");
            // The String cast above throws ClassCastException for a non-string cus, and that ends
            // in the generic catch rather than this check, as does the same cast for dom and tty.
            if (customerId == null || customerId.isEmpty()) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),401,AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),"RefreshToken does not contain a customer field");
            }
            // dom
            String domainId = (String) claimsSet.getClaim("dom");
            if (domainId == null || domainId.isEmpty()) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),401,AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),"RefreshToken does not contain a domain field");
            }
            String tokenType = (String) claimsSet.getClaim("tty");

            // The type value is only required to be non-empty, so a value other than "refresh"
            // still passes.
            if (tokenType == null || tokenType.isEmpty()) {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),401,AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),"RefreshToken does not contain a token type field");
            }
        }
        catch (TokenException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("RefreshToken decode failed: [{}] [{}] for token [{}]", e.getMessage(), e.getDeveloperMessage(), stripSignature(tokenId), e);
            }
            // Because this clause is listed before catch(Exception), the specific TokenException
            // is rethrown as is instead of being rewrapped as a deprecated format.
            throw e;
        }
        catch (Exception e) { // parse failures and malformed claims
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("RefreshToken decode failed: [{}] for token [{}]", e.getMessage(), stripSignature(tokenId), e);
            }
            // The original exception is kept as the cause, and its message is appended to the
            // developer text.
            throw new TokenException(AuthStatusCode.CODE_INVALID_TOKEN.getReason(), e, 401, AuthStatusCode.CODE_INVALID_TOKEN.value(),
                    "Deprecated Refresh token format : " + e.getMessage());
        }
    }

    // Drops the signature part so that a logged token cannot be replayed.
    private static String stripSignature(final String token) {
        if (token == null) {
            return null;
        }
        // Cuts at the last dot, so "a.b.c" gives "a.b", and input with no dot is returned whole.
        int indexOfLastComponent = token.lastIndexOf('.');
        return indexOfLastComponent == -1 ? token : token.substring(0, indexOfLastComponent);
    }

    public String getJti() {
        return jti;
    }

    public boolean isExpired() {
        // The check uses the current time on each call, and since after() is strict, a token whose
        // expiry equals now still counts as valid.
        return expireDate == null ? true : new Date().after(expireDate);
    }




}
