package com.lanretro.platform.identity.tokens;

import com.lanretro.platform.identity.domain.repository.ITokensRepository;
import com.lanretro.platform.servicelib.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;

public class TokenDatabaseHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDatabaseHandler.class);

    TokenDatabaseHandler() {
    }

    /**
     * Runs on Spring's async executor when called through the proxy. ServiceException is logged,
     * but callers never learn of a failed removal.
     */
    @Async
    public void asyncRemove(final ITokensRepository tokensRepository, final String id) {
        try {
            tokensRepository.remove(id);
        } catch (ServiceException e) {
            LOGGER.warn("Failed to remove token from repository", e);
        }
    }
}
