package com.lanretro.platform.r3.commons.core.metrics;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;

import java.util.Map;
import java.util.SortedMap;

/**
 * Default implementation of HealthStatus
 */
public class DefaultHealthStatus implements HealthStatus {

    private final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();

    /**
     * A null map leaves the registry empty, so the overall result is healthy.
     */
    public DefaultHealthStatus(final Map<String, HealthCheck> healthCheckMap) {
        if (healthCheckMap != null) {
            for (final Map.Entry<String, HealthCheck> entry : healthCheckMap.entrySet()) {
                healthCheckRegistry.register(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Runs all health checks and returns aggregated result
     *
     */
    @Override
    public HealthCheck.Result runOverallHealthCheck() {
        return aggregateHealthCheckResult(runHealthCheck());
    }

    /**
     * Runs all health checks and returns a map of health check result
     */
    @Override
    public SortedMap<String, HealthCheck.Result> runHealthCheck() {
        return healthCheckRegistry.runHealthChecks();
    }

    /**
     * Aggregate the individual health check result into single overall result
     *
     */
    public static HealthCheck.Result aggregateHealthCheckResult(final SortedMap<String, HealthCheck.Result> healthCheckResultMap) {
        // An empty result map yields healthy. Results are visited in name order. Only the first
        // unhealthy message is kept; its exception and the other failures are dropped.
        HealthCheck.Result result = HealthCheck.Result.healthy("Overall health is healthy");
        // The first unhealthy result makes the overall result unhealthy
        for (final HealthCheck.Result entry : healthCheckResultMap.values()) {
            if (!entry.isHealthy()) {
                result = HealthCheck.Result.unhealthy(entry.getMessage());
                break;
            }
        }
        return result;
    }

    /**
     * Checks added after construction run on the next call.
     */
    public void registerHealthCheck(final String name, final HealthCheck healthCheck) {
        healthCheckRegistry.register(name, healthCheck);
    }
}
