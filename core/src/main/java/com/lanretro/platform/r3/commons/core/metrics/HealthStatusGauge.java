package com.lanretro.platform.r3.commons.core.metrics;

import com.codahale.metrics.Gauge;

/**
 * The type Health status gauge is used for a guage health metric for overall health
 */
public class HealthStatusGauge implements Gauge<Boolean> {

    private final HealthStatus healthStatus;

    public HealthStatusGauge(final HealthStatus healthStatus) {
        this.healthStatus = healthStatus;
    }

    /**
     * Each read runs every registered health check, so each report pays their full cost.
     */
    @Override
    public Boolean getValue() {
        return healthStatus.runOverallHealthCheck().isHealthy();
    }
}
