/*
 * Serves OIDC userinfo claims on GET and POST of the same path, with both handlers passing the raw
 * optional authorization header to one shared routine. That routine builds and validates a Token,
 * then copies the token's identity fields into a JSON object and returns it as text. Validation
 * failures propagate as TokenException, and a user URI that cannot be parsed is turned into a 400.
 */
package com.lanretro.platform.identity.oidc;

import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.servicelib.URITools;

import java.net.URISyntaxException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * OIDC userinfo endpoints.
 *
 */
@RestController
public class OidcUserinfoController extends IDBaseController {

    private static final Logger logger = LoggerFactory.getLogger(OidcUserinfoController.class);

    @Autowired
    public OidcUserinfoController(final IdentityConfig identityConfig) {
        super(identityConfig);
    }

    @AccessLogging(accessTokens = "authTokenId")
    @GetMapping(value = "/oauth2/userinfo", produces="application/json")
    public String getUserInfo(@RequestHeader(value = "authorization", required=false) final String authTokenId) throws TokenException {

        logger.debug("GET /oauth2/userinfo");
        // Because the header is declared with required=false, Spring does not reject a missing
        // header, so null is passed on and any rejection must come from Token validation.
        return commonUserInfo(authTokenId);
    }

    @AccessLogging(accessTokens = "authTokenId")
    @PostMapping(value = "/oauth2/userinfo", produces="application/json")
    public String postUserInfo(@RequestHeader(value = "authorization", required=false) final String authTokenId) throws TokenException {

        logger.debug("POST /oauth2/userinfo");
        return commonUserInfo(authTokenId);
    }

    /**
     * Returns the token only after validate() completes, and any TokenException from the
     * constructor or from validate propagates unchanged to the handler.
     */
    Token validateToken(final String tokenId)
            throws TokenException {

        Token token = new Token(tokenId);

        token.validate();

        return token;
    }

    private String commonUserInfo(final String tokenId)
            throws TokenException {

        // Validation sits outside the try block, so its TokenException is never rewrapped as the
        // 400 below.
        Token token = validateToken(tokenId);

        try {
            JSONObject user = new JSONObject();
            // Only URITools can raise the URISyntaxException caught below, and the full URI is
            // also kept as the profile claim.
            user.put("sub", URITools.getLastPathComponent(token.getURI()));
            user.put("profile", token.getURI());
            user.put("customer_id", token.getCustomerId());
            user.put("domain_id", token.getDomainId());
            // aud and iss are left out rather than written as null, and org.json's put also drops
            // a key when the value is null.
            if (token.getAudience() != null) {
                user.put("aud", token.getAudience());
            }
            if (token.getIssuer() != null) {
                user.put("iss", token.getIssuer());
            }
            user.put("ver", "1");
            return user.toString();
        } catch (URISyntaxException e) {
            // Reports an unparsable subject URI as an invalid-token 400, with the URI and the
            // parser's message in the developer text.
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(), 400, AuthStatusCode.CODE_INVALID_TOKEN.value(),
                    String.format("Cannot parse user uri: %s [%s]", token.getURI(), e.getMessage()));
        }
    }

}
