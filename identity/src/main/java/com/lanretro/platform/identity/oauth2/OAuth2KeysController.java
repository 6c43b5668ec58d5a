/*
 * Serves the public key set that TokenSupport builds, as JSON at GET /oauth2/keys. The path
 * matches the "/keys" suffix that the discovery controller appends to its configured OAuth2 URL.
 * The constructor stores the injected TokenSupport, and each request reads it again, so the key
 * set comes fresh from TokenSupport on every call.
 */
package com.lanretro.platform.identity.oauth2;

import com.lanretro.platform.r3.commons.log.AccessLogging;
import com.lanretro.platform.identity.IDBaseController;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.tokens.TokenSupport;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OAuth2KeysController extends IDBaseController {

    private final static Logger logger = LoggerFactory.getLogger(OAuth2KeysController.class);
    private final TokenSupport tokenSupport;

    public OAuth2KeysController(final IdentityConfig identityConfig,
                                final TokenSupport tokenSupport) {
        super(identityConfig);
        // Failing here on a null TokenSupport stops the bean from being created, so getKeys never
        // has to guard against a missing collaborator.
        this.tokenSupport = Objects.requireNonNull(tokenSupport, "tokenSupport");
    }

    @AccessLogging
    @GetMapping(value = "/oauth2/keys", produces = "application/json")
    public ResponseEntity<String> getKeys(@RequestHeader(value = "x-epmp-session-id", required = false) final String sessionId) {
        logger.debug("GET /oauth2/keys");
        String body = tokenSupport.getPublicKeys();
        HttpHeaders headers = new HttpHeaders();
        // 1209600 seconds is 14 days (14 × 86400). must-revalidate makes caches check back with
        // the server once that age has passed, instead of serving the old key set.
        headers.add(HttpHeaders.CACHE_CONTROL, "max-age=1209600, must-revalidate");
        return new ResponseEntity<String>(body, headers, HttpStatus.OK);
    }
}
