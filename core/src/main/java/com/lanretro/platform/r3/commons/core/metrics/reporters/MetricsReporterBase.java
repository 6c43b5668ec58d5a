/*
 * Makes close the same as stop, so reporters can be used in try-with-resources.
 */
package com.lanretro.platform.r3.commons.core.metrics.reporters;

public abstract class MetricsReporterBase implements MetricsReporter {
    @Override
    public void close() {
        this.stop();
    }
}
