/*
 * Wires a StatsdReporter to its own UdpClient and runs both as one MetricsReporter, with rates
 * fixed per second and durations in milliseconds.
 */
package com.lanretro.platform.r3.commons.core.metrics.reporters;

import com.codahale.metrics.MetricRegistry;
import com.lanretro.platform.r3.commons.core.metrics.reporters.statsd.StatsdReporter;
import com.lanretro.platform.r3.commons.core.metrics.reporters.statsd.UdpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsdMetricsReporter extends MetricsReporterBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatsdMetricsReporter.class);
    private final StatsdReporter reporter;
    private final UdpClient udpClient;
    private final long period;
    private final TimeUnit timeUnit;

    public StatsdMetricsReporter (final String prefix, final String hostName, final int port, final long period,
                                  final TimeUnit timeUnit, final MetricRegistry metricRegistry){
        udpClient = new UdpClient(hostName, port);
        reporter = StatsdReporter.forRegistry(metricRegistry)
                .prefixedWith(prefix)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .build(udpClient);
        this.period = period;
        this.timeUnit = timeUnit;
    }

    @Override
    public void start() {
        // The first report runs one period after start, by which time the channel opened below is
        // normally ready; if opening fails, the error is only logged, reports keep being
        // scheduled, and the UdpClient drops their lines.
        reporter.start(period,timeUnit);
        try {
            udpClient.start();
        } catch (IOException e) {
            LOGGER.error("failed to start udp client.");
        }
    }

    @Override
    public void stop() {
        // Stops scheduling first so no new lines are queued while the UdpClient drains its queue
        // and closes.
        reporter.stop();
        udpClient.stop();
    }
}
