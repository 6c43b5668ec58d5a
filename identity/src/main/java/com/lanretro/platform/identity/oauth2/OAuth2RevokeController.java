/*
 * Declares a POST /oauth2/revoke endpoint that takes form-encoded token and token_type_hint
 * parameters and a required authorization header. Spring rejects a request that lacks the header
 * or the token parameter before the method runs. Any request that gets through is logged with its
 * hint and answered with an OAuth2-style invalid_request error.
 */
package com.lanretro.platform.identity.oauth2;

import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OAuth2RevokeController extends IDBaseController {

    private static final Logger logger = LoggerFactory.getLogger(OAuth2RevokeController.class);

    @Autowired
    public OAuth2RevokeController(final IdentityConfig identityConfig) {
        super(identityConfig);
    }

    @AccessLogging(accessTokens = {"authTokenId", "tokenId"})
    @PostMapping(value = "/oauth2/revoke", consumes = "application/x-www-form-urlencoded")
    public ResponseEntity<String> revokeToken(@RequestHeader(value = "authorization", required = true) String authTokenId,
                                              @RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId,
                                              @RequestParam(value = "token", required = true) String tokenId,
                                              @RequestParam(value = "token_type_hint", required = false) String tokenTypeHint) {
        // Only the hint is logged; the authorization header and the token value are kept out of
        // the debug line.
        logger.debug("/oauth2/revoke: hint={}", tokenTypeHint);

        // Every request that reaches this point gets HTTP 400, with error invalid_request and
        // description "Not implemented". Nothing about the token is looked up or changed.
        return ResponseEntity.badRequest().body("{ \"error\": \"invalid_request\", \"error_description\": \"Not implemented\" }");
    }

}
