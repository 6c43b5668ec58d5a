/*
 * Checks that DurationMeasurementAspect, applied through a Spring AspectJ proxy, records a timer
 * sample under the name given in @MeasureDuration for every call, including calls that throw.
 */
package com.lanretro.platform.r3.commons.metrics;

import com.codahale.metrics.MetricRegistry;
import com.lanretro.platform.r3.commons.core.metrics.DefaultMetrics;
import com.lanretro.platform.r3.commons.metrics.annotation.MeasureDuration;

import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DurationMeasurementAspectTest {

    public static class Listener {
        @MeasureDuration(name = "listener-timer")
        public String handle(final boolean fail) {
            if (fail) {
                // Unchecked, so it passes through the proxy unchanged and assertThrows sees its
                // own type.
                throw new IllegalStateException("bad");
            }
            return "ok";
        }
    }

    @Test
    void timesEveryCallIncludingFailedOnes() {
        DefaultMetrics metrics = new DefaultMetrics(new MetricRegistry(), new HashMap<>(), false);
        AspectJProxyFactory factory = new AspectJProxyFactory(new Listener());
        factory.addAspect(new DurationMeasurementAspect(metrics));
        Listener listener = factory.getProxy();

        assertEquals("ok", listener.handle(false));
        assertThrows(IllegalStateException.class, () -> listener.handle(true));
        // One successful and one failed call give a count of 2; if failed calls were not timed,
        // the count would be 1.
        assertEquals(2, metrics.timer("listener-timer").getCount());
    }
}
