/*
 * Lifecycle for a metrics reporter: start begins reporting and stop ends it.
 */
package com.lanretro.platform.r3.commons.core.metrics.reporters;

import java.io.Closeable;

public interface MetricsReporter extends Closeable{
    void start();

    void stop();

}
