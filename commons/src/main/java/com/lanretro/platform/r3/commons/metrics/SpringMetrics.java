/*
 * Ties DefaultMetrics to the Spring bean lifecycle. Spring calls afterPropertiesSet once the
 * bean's properties are set, which runs startup. It calls destroy when the container disposes of
 * the bean, which runs shutdown.
 */
package com.lanretro.platform.r3.commons.metrics;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.lanretro.platform.r3.commons.core.metrics.DefaultMetrics;

import java.util.Map;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * {@code SpringMetrics} is a framework adapter which extends the {@code DefaultMetrics}
 * to support spring managed execution environment.
 */
public class SpringMetrics extends DefaultMetrics implements InitializingBean, DisposableBean {

    /**
     * All three arguments pass unchanged to DefaultMetrics; this class reads none of them itself.
     */
    public SpringMetrics(final MetricRegistry metricRegistry, final Map<String, Metric> metricMap,
                    final boolean enableReport) {
        super(metricRegistry, metricMap, enableReport);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        startup();
    }

    @Override
    public void destroy() throws Exception {
        shutdown();
    }
}
