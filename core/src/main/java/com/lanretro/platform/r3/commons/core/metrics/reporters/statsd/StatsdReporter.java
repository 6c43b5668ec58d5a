/*
 * Turns a Dropwizard metric registry into StatsD text lines on a schedule: the ScheduledReporter
 * base calls report with the filtered metrics, and each kind is flattened into "name:value|type"
 * lines queued on a UdpClient. Counters are sent as deltas against the last count sent, kept in a
 * name-keyed map that lives across runs. Timers send their duration statistics plus the same lines
 * a meter gets.
 */
package com.lanretro.platform.r3.commons.core.metrics.reporters.statsd;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsdReporter extends ScheduledReporter {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatsdReporter.class);
	private final UdpClient udpClient;
	private final String prefix;
	/**
	 * Last count sent for each counter name; entries are only added or overwritten, never removed.
	 */
	private final Map<String, Long> savedCounterRegistry = new TreeMap<>();

	public static Builder forRegistry(final MetricRegistry registry) {
        return new Builder(registry);
    }

    @SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
    public static class Builder {
        private final MetricRegistry registry;
        private String prefix;
        private TimeUnit rateUnit;
        private TimeUnit durationUnit;
        private MetricFilter filter;

        private Builder(final MetricRegistry registry) {
            this.registry = registry;
            this.prefix = null;
            this.rateUnit = TimeUnit.SECONDS;
            this.durationUnit = TimeUnit.MILLISECONDS;
            this.filter = MetricFilter.ALL;
        }

        /**
         * Specifies the prefix for the names of all reported metrics.
         *
         * @param prefix the prefix
         * @return {@code this}
         */
        public Builder prefixedWith(final String prefix) {
            this.prefix = prefix;
            return this;
        }

        /**
         * Specifies the unit to which rates are to be converted.
         *
         * @param rateUnit a unit of time
         * @return {@code this}
         */
        public Builder convertRatesTo(final TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        /**
         * Specifies the unit to which durations are to be converted.
         *
         * @param durationUnit a unit of time
         * @return {@code this}
         */
        public Builder convertDurationsTo(final TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        /**
         * Only report metrics which match the given filter.
         *
         * @param filter a {@link MetricFilter}
         * @return {@code this}
         */
        public Builder filter(final MetricFilter filter) {
            this.filter = filter;
            return this;
        }

        /**
         * Builds a {@link StatsdReporter}.
         *
         * @return a {@link StatsdReporter}
         */
        public StatsdReporter build(final UdpClient udpClient) {
            return new StatsdReporter(registry, udpClient, prefix, filter, rateUnit, durationUnit);
        }


    }

    /**
     * The base class uses the given name for its scheduling thread, and the two units drive
     * convertRate and convertDuration below.
     */
    private StatsdReporter(final MetricRegistry registry,
    					   final UdpClient udpClient,
                           final String prefix,
                           final MetricFilter filter,
                           final TimeUnit rateUnit,
                           final TimeUnit durationUnit) {
        super(registry, "statsd-reporter", filter, rateUnit, durationUnit);
        this.udpClient = udpClient;
        this.prefix = prefix;
    }



    /**
     * Sends gauges, then counters, histograms, meters and timers, each in sorted name order; every
     * line is only queued, so this returns without waiting on the network.
     */
    @Override
    public void report(final SortedMap<String, Gauge> gauges,
					   SortedMap<String, Counter> counters,
					   SortedMap<String, Histogram> histograms,
					   SortedMap<String, Meter> meters,
					   SortedMap<String, Timer> timers) {
        try {

            for (Map.Entry<String, Gauge> entry : gauges.entrySet()) {
                reportGauge(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, Counter> entry : counters.entrySet()) {
                reportCounter(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, Histogram> entry : histograms.entrySet()) {
                reportHistogram(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, Meter> entry : meters.entrySet()) {
                reportMetered(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, Timer> entry : timers.entrySet()) {
                reportTimer(entry.getKey(), entry.getValue());
            }
        } catch (IOException e) {
            LOGGER.warn("Unable to report metrics to StatsD", e);
        }
    }

    /**
     * Snapshot durations are in nanoseconds, and convertDuration divides them by the duration
     * unit, so with milliseconds a max of 2,500,000 ns goes out as "2.50". A single snapshot keeps
     * all four statistics from the same samples.
     */
    private void reportTimer(final String name, final Timer timer) throws IOException {
        final Snapshot snapshot = timer.getSnapshot();
        send(prefix(name, "max"), formatNumber(convertDuration(snapshot.getMax())), "ms");
        send(prefix(name, "mean"), formatNumber(convertDuration(snapshot.getMean())), "ms");
        send(prefix(name, "min"), formatNumber(convertDuration(snapshot.getMin())), "ms");
        send(prefix(name, "stddev"), formatNumber(convertDuration(snapshot.getStdDev())), "ms");
        // send metered
        reportMetered(name, timer);
    }

    /**
     * Serves meters and, through reportTimer, timers: the count is sent as an integer, and the
     * rates are scaled to the rate unit (unchanged for per second) and given two decimals.
     */
    private void reportMetered(final String name, final Metered meter) throws IOException {
        send(prefix(name, "samples"), formatNumber(meter.getCount()), "g");
        send(prefix(name, "m1_rate"), formatNumber(convertRate(meter.getOneMinuteRate())), "g");
        send(prefix(name, "mean_rate"), formatNumber(convertRate(meter.getMeanRate())), "g");
    }

    /**
     * Values are sent unconverted; max and min are longs and go out as plain integers, while mean
     * and stddev get two decimals.
     */
    private void reportHistogram(final String name, final Histogram histogram) throws IOException {
        final Snapshot snapshot = histogram.getSnapshot();
        send(prefix(name, "samples"), formatNumber(histogram.getCount()), "g");
        send(prefix(name, "max"), formatNumber(snapshot.getMax()), "g");
        send(prefix(name, "mean"), formatNumber(snapshot.getMean()), "g");
        send(prefix(name, "min"), formatNumber(snapshot.getMin()), "g");
        send(prefix(name, "stddev"), formatNumber(snapshot.getStdDev()), "g");
    }

    /**
     * The registry is used to save the counter value when reporting a counter. This method calculates the difference
     * between the current and saved counter values and updates the registry with the new counter value before
     * returning the difference.
     *
     * @param name    used for saving the counter value in the registry
     * @param counter with which to resolve the current count
     * @return the counter delta since the last successful reporting
     * @throws IOException
     */
    private long getCounterDelta(final String name, final Counter counter) throws IOException {

        long last = 0;
        // putIfAbsent returns null only the first time a name is seen, leaving last at 0;
        // otherwise the saved count is read back. Example: counts 5 then 8 give deltas 5 and 3.
        if (null != savedCounterRegistry.putIfAbsent(name, last)) {
            last = savedCounterRegistry.get(name);
        }

        long currentCount = counter.getCount();
        // If the counter was decremented since the last run, the delta is negative and is sent as
        // it is.
        long delta = currentCount - last;
        // The saved value moves to the current count, so the next run measures from here.
        savedCounterRegistry.put(name, currentCount);
        return delta;
    }

    private void reportCounter(final String name, final Counter counter) throws IOException {
        long delta = getCounterDelta(name, counter);
        // StatsD sums "c" values, so sending deltas keeps the server's total in step with the
        // counter.
        send(prefix(name), formatNumber(delta), "c");
    }

    private void reportGauge(final String name, final Gauge gauge) throws IOException {
        final String value = format(gauge.getValue());
        // format returns null for types it does not handle, such as strings, and those gauges
        // produce no line.
        if (value != null) {
            send(prefix(name), value, "g");
        }
    }

    /**
     * Builds a line such as "app.hits:3|c" and hands it to the UdpClient queue.
     */
    private void send(final String name, final String value, final String type) {
    	udpClient.send(String.format("%s:%s|%s", name, value, type));
    }

    /**
     * Booleans become "1" or "0", floating types and BigDecimal get two decimals, whole-number
     * types and BigInteger become plain digits, and anything else, null included, gives null.
     */
    private String format(final Object o) {
        if (o instanceof Boolean) {
            return formatBoolean((Boolean) o);
        }
        else if (o instanceof Float) {
            return formatNumber(((Float) o).doubleValue());
        }
        else if (o instanceof Double) {
            return formatNumber(((Double) o).doubleValue());
        }
        else if (o instanceof Byte) {
            return formatNumber(((Byte) o).longValue());
        }
        else if (o instanceof Short) {
            return formatNumber(((Short) o).longValue());
        }
        else if (o instanceof Integer) {
            return formatNumber(((Integer) o).longValue());
        }
        else if (o instanceof Long) {
            return formatNumber((Long) o);
        }
        else if (o instanceof BigInteger) {
            return formatNumber((BigInteger) o);
        }
        else if (o instanceof BigDecimal) {
            // Going through double can lose digits of very large or very precise values.
            return formatNumber(((BigDecimal) o).doubleValue());
        }
        return null;
    }

    /**
     * MetricRegistry.name joins the prefix and the parts with dots, skipping null or empty ones,
     * so prefix "app" with "db", "max" gives "app.db.max", and with no prefix just "db.max".
     */
    private String prefix(final String... components) {
        return MetricRegistry.name(prefix, components);
    }

    private String formatNumber(final BigInteger n) {
        return String.valueOf(n);
    }

    private String formatNumber(final long n) {
        return Long.toString(n);
    }

    private String formatBoolean(final boolean b) {
        return b ? "1" : "0";
    }

    /**
     * Width 2 is only a minimum and precision 2 rounds, so 3.14159 becomes "3.14" and 0.5 becomes
     * "0.50"; Locale.US keeps the decimal separator a dot.
     */
    private String formatNumber(final double v) {
        return String.format(Locale.US, "%2.2f", v);
    }
}
