/*
 * Health check whose result is a stored flag: update sets it from any thread, and each check call
 * reads the latest value without locking because the field is volatile.
 */
package com.lanretro.platform.r3.commons.core.metrics.health;

import com.codahale.metrics.health.HealthCheck;

/**
 * A base class for creating health checks that depend on an isHealthy volatile field
 */
public class SimpleHealthCheck extends HealthCheck {

    protected final String healthName;

    protected volatile boolean isHealthy;

    public SimpleHealthCheck(final String healthName, boolean initialHealth) {
        this.healthName = healthName;
        this.isHealthy = initialHealth;
    }

    /**
     * Synchronized so concurrent updates apply one at a time; an equal value leaves the field
     * untouched.
     */
    public synchronized void update(boolean newIsHealthy){
        if(newIsHealthy != this.isHealthy ) {
            this.isHealthy = newIsHealthy;
        }
    }

    @Override
    protected Result check() throws Exception {
        return isHealthy
                ? HealthCheck.Result.healthy(healthName + " is healthy")
                : HealthCheck.Result.unhealthy(healthName + " is not healthy");
    }
}
