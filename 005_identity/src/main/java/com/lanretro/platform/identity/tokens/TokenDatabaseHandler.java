package com.lanretro.platform.identity.tokens;

import com.lanretro.platform.identity.domain.repository.ITokensRepository;
import com.lanretro.platform.servicelib.exception.ServiceException;

import org.springframework.scheduling.annotation.Async;

public class TokenDatabaseHandler {

    TokenDatabaseHandler() {
    }

    /**
     * Runs on Spring's async executor when called through the proxy. ServiceException is dropped,
     * so callers never learn of a failed removal.
     */
    @Async
    public void asyncRemove(final ITokensRepository tokensRepository, final String id) {
        try {
            tokensRepository.remove(id);
        } catch (ServiceException ignored) {
        }
    }
}
