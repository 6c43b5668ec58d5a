package com.lanretro.platform.r3.commons.core.metrics.health;

import com.codahale.metrics.health.HealthCheck;
import com.google.common.util.concurrent.RateLimiter;

/**
 * A base class for performing health checks that do not need to be polled too frequently, e.g. database pings
 */
public abstract class RateLimitedHealthCheck extends SimpleHealthCheck {

    private final static double CHECK_PERIOD_SECONDS = 60; //Limited to once per 60 seconds

    private final RateLimiter throttleRateLimiter;

    public RateLimitedHealthCheck(final String healthName, boolean initialHealth, Double permitsPerSecond) {
        super(healthName, initialHealth);

        // The period is in seconds, so the default rate is 1/60 ≈ 0.0167 permits per second, which
        // allows one real check per minute.
        double rate = (permitsPerSecond != null) ? permitsPerSecond.doubleValue() : 1.0/CHECK_PERIOD_SECONDS; //Limited to one check per minute
        throttleRateLimiter = RateLimiter.create(rate);
    }

    /**
     * Performs a potentially expensive health check
     */
    @Override
    protected Result check() throws Exception {
        // This call does not block. Without a permit, the last stored result is returned. If
        // checkHealth throws, the permit is already spent and isHealthy keeps its old value.
        if(throttleRateLimiter.tryAcquire()){
            update(checkHealth());
        }
        return isHealthy
                ? HealthCheck.Result.healthy(healthName + " is healthy")
                : HealthCheck.Result.unhealthy(healthName + " is not healthy");
    }

    protected abstract boolean checkHealth();
}
