package com.lanretro.platform.identity.oidc;

import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.lanretro.platform.identity.tokens.TokenException;

/**
 * Validator contract used for OIDC Id tokens (OpenID id_token). An
 * implementation is expected to be a singleton.
 */
public interface IIdTokenJwksValidator {

    /**
     * Validates the provided id_token and returns the id_token claims set
     *
     * @param idTokenId the id_token to validate
     * @return the claims set
     * @throws TokenException An exception thrown if any errors
     *                        occur during the validation or processing of the token
     */
    IDTokenClaimsSet validateToken(String idTokenId) throws TokenException;


}
