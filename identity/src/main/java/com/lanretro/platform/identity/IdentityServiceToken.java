package com.lanretro.platform.identity;

import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.domain.entity.TokenEntity;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenSupport;
import com.lanretro.platform.servicelib.PrivilegeSet;

import java.util.Date;
import java.util.Objects;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class manages service tokens for the Identity Service
 *
 */
@Component
public class IdentityServiceToken {
    /**
     * The cached token below is shared by all callers. Both public methods synchronize on this
     * instance, so only one thread at a time can check or regenerate it.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(IdentityServiceToken.class);

    private Token serviceToken = null;
    private final TokenSupport tokenSupport;
    private final IdentityConfig identityConfig;

    @Autowired
    public IdentityServiceToken(final TokenSupport tokenSupport, final IdentityConfig identityConfig) {
        this.tokenSupport = Objects.requireNonNull(tokenSupport, "tokenSupport");
        this.identityConfig = Objects.requireNonNull(identityConfig, "identityConfig");
        LOGGER.info("Identity Service service tokens configured to originate from [{}]/[{}]",
                identityConfig.getIdentityServiceTokenCustomerId(), identityConfig.getIdentityServiceTokenDomainId());
    }

    /**
     * Get an Identity Service service token to use when making decisions in a service-to-service environment
     *
     * @return the token id or null if one couldn't be obtained
     */
    public synchronized String getServiceTokenId() {

        // if the service token is valid and it's good for another 5 minutes, just return it
        if (serviceToken != null) {
            // Five minutes is 300,000 ms. A cached token is reused only while it still has more
            // than that left before expiry.
            Date fiveMinutesFromNow = new Date(new Date().getTime() + (5 * 60 * 1000));
            if (fiveMinutesFromNow.before(serviceToken.getExpireDate())) {
                // return the existing service token
                return serviceToken.getTokenId();
            }

            // Clear the stale token before trying again, so a failed creation below leaves nothing
            // expired in the cache.
            serviceToken = null;
        }

        // generate a token
        JSONObject tokenJson = new JSONObject();

        tokenJson.put("uri", "id_epmp_i");
        tokenJson.put("email", "identity-service-user");
        tokenJson.put("scope", identityConfig.getIdentityServiceTokenScope());

        try {
            int accessTTL = tokenSupport.sanitizeAccessTTL(identityConfig.getIdentityServiceTokenTTL());
            TokenEntity tokenEntity = tokenSupport.createDBToken(identityConfig.getIdentityServiceTokenCustomerId(),
                    identityConfig.getIdentityServiceTokenDomainId(), tokenJson,
                    new PrivilegeSet(identityConfig.getIdentityServiceTokenPrivs()),
                    null, null, accessTTL, 0, null, null, null);

            serviceToken = new Token(tokenEntity.getToken());
        } catch (Exception e) {
            LOGGER.error("Failed to create Identity Service service token", e);
            // On any failure the cache stays empty, so the next call tries creation again. Callers
            // must handle a null id.
            serviceToken = null;
            return null;
        }

        return serviceToken.getTokenId();

    }

    /**
     * Drop the currently cached service token in order to force generation of a fresh service token
     */
    public synchronized void refreshServiceToken() {
        LOGGER.info("Forcing regeneration of Identity Service service token");
        // Only clears the cache. The new token is created lazily by the next getServiceTokenId
        // call.
        serviceToken = null;
    }

}
