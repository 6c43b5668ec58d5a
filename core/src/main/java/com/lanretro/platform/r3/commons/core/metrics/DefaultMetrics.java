/*
 * Wraps a caller-supplied Dropwizard MetricRegistry, optionally pre-registering a map of named
 * metrics, and forwards counter, timer, histogram, register and remove calls to it. Because the
 * registry's get-or-create methods are used, a given name keeps returning the same metric
 * instance. Reporting is optional. A reporter set through setReporter is started and stopped by
 * startup and shutdown only when enableReport was true at construction, so setReporter must be
 * called before startup.
 */
package com.lanretro.platform.r3.commons.core.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.lanretro.platform.r3.commons.core.metrics.reporters.MetricsReporter;

import java.util.Map;

/**
 * Default implementation of metrics
 */
public class DefaultMetrics implements Metrics {

    private final MetricRegistry metricRegistry;
    private MetricsReporter reporter;
    private final boolean enableReport;


    /**
     * MetricRegistry.register throws IllegalArgumentException for a name that already exists, so
     * every metricMap name must be new to the supplied registry.
     */
    public DefaultMetrics(final MetricRegistry metricRegistry, final Map<String, Metric> metricMap, final boolean enableReport) {

        this.metricRegistry = metricRegistry;
        if (metricMap != null) {
            for (final Map.Entry<String, Metric> entry : metricMap.entrySet()) {
                this.metricRegistry.register(entry.getKey(), entry.getValue());
            }
        }
        this.enableReport = enableReport;
    }

    public void startup() {
        if(enableReport && reporter != null) {
            reporter.start();
        }
    }

    public void shutdown() {
        if(enableReport && reporter != null) {
            reporter.stop();
        }
    }

    /**
     * Returns an instance of Metrics Registry may be used to register custom metrics
     *
     *
     */
    public MetricRegistry getRegistry() {
        return metricRegistry;
    }

    public void setReporter(final MetricsReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public Counter counter(final String name) {
        // Creates the counter on first use; a name already bound to another metric type throws
        // IllegalArgumentException.
        return metricRegistry.counter(name);
    }

    @Override
    public void incrementCounter(final String name) {
        metricRegistry.counter(name).inc();
    }

    @Override
    public void incrementCounter(final String name, final long n) {
        metricRegistry.counter(name).inc(n);
    }

    @Override
    public Timer timer(final String name) {
        return metricRegistry.timer(name);
    }

    @Override
    public Histogram histogram(final String name) {
        return metricRegistry.histogram(name);
    }

    @Override
    public <M extends Metric> M register(final String name, final M metric) {
        return metricRegistry.register(name, metric);
    }

    @Override
    public boolean remove(final String name) {
        return metricRegistry.remove(name);
    }

    @Override
    public <M extends Metric> M getMetric(final String name, final Class<M> clazz) {
    	return getMetric(name, clazz, metricRegistry);
    }

    /**
     * Returns null rather than throwing when the name is unknown or bound to a metric of another
     * type, e.g. when asking for a Timer under a counter's name.
     */
    private static <M> M getMetric(final String name, final Class<M> clazz, final MetricRegistry metricRegistry) {
        final Metric metric = metricRegistry.getMetrics().get(name);
        if (metric != null && clazz.isInstance(metric)) {
            return (M) metric;
        }

        return null;
    }
}
