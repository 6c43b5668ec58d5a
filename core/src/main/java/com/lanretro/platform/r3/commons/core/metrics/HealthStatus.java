package com.lanretro.platform.r3.commons.core.metrics;

import com.codahale.metrics.health.HealthCheck;

import java.util.SortedMap;

/**
 * The interface HealthStatus provides methods of running health checks
 *
 * HealthChecks can be registered during server initialization phase and can be executed later by using
 * following method
 */
public interface HealthStatus {

    /**
     * Runs all health checks and returns aggregated result
     *
     */
    HealthCheck.Result runOverallHealthCheck();

    /**
     * Runs all health checks and returns a map of health check result
     *
     */
    SortedMap<String, HealthCheck.Result> runHealthCheck();
}
