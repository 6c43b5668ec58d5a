package com.lanretro.platform.r3.commons.core.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Timer;

/**
 * The interface Metrics . We use simple wrapper here over {@link com.codahale.metrics.MetricRegistry}
 * to provide access to different type of metrics.
 *
 * Metrics such as counter, timer, Histogram can be created for measure important events in application
 */
public interface Metrics {

    /**
     * Register the given metric with the given name.
     */
    <M extends Metric> M register(final String name, final M metric);

    /**
     * Removes the metric with the given name, if any.
     */
    boolean remove(final String name);

    /**
     * Returns the metric object with a given name
     */
	<M extends Metric> M getMetric(final String name, final Class<M> clazz);

    /**
     * Returns the counter object with a given name
     */
    Counter counter(final String name);

    /**
     * Increments counter by 1
     */
    void incrementCounter(final String name);

    /**
     * Increments counter by n
     */
    void incrementCounter(final String name, final long n);

    /**
     * Returns the timer object with a given name
     */
	Timer timer(final String name);

    /**
     * Returns the histogram object with a given name
     */
    Histogram histogram(final String name);
}
