/*
 * Sends a password update for a principal URI to the asset service in the background, so the
 * caller does not wait for it. Failures are logged and never reach the caller.
 */
package com.lanretro.platform.identity.asset;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.annotation.Async;

public class AssetPasswordHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetPasswordHandler.class);

    AssetServiceClient assetServiceClient;

    AssetPasswordHandler(final AssetServiceClient assetServiceClient) {
        this.assetServiceClient = assetServiceClient;

    }

    @Async
    public void updatePassword(final String customerId, final String domainId, final String sessionId,
            final String serviceUri, final String password, final HttpHeaders httpHeaders) {
        // runAsync runs the update on the common fork-join pool and returns at once; the future is
        // not kept, so its result is never observed.
        CompletableFuture.runAsync(() -> {
            try {
                assetServiceClient.updatePassword(customerId, domainId, sessionId, serviceUri, password,
                        httpHeaders);
            } catch (Exception e) {
                LOGGER.error("Exception occurred while updating password for uri [{}]", serviceUri, e);

            }
        });
    }
}
