/*
 * Times each call to a method that carries MeasureDuration. The around advice starts a timer named
 * by the annotation and runs the method. It stops the timer in a finally block, so a call that
 * throws is recorded too, and then it returns the method's result.
 */
package com.lanretro.platform.r3.commons.metrics;

import com.codahale.metrics.Timer;
import com.lanretro.platform.r3.commons.core.metrics.Metrics;
import com.lanretro.platform.r3.commons.metrics.annotation.MeasureDuration;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class DurationMeasurementAspect {

    private final Metrics metrics;

    public DurationMeasurementAspect(final Metrics metrics) {
        this.metrics = metrics;
    }

    @Around("@annotation(measureDuration)")
    public Object measure(final ProceedingJoinPoint pjp, final MeasureDuration measureDuration) throws Throwable {
        Timer.Context context = metrics.timer(measureDuration.name()).time();
        Object output = null;
        try {
            // Exceptions from the target propagate unchanged, but the finally still closes the
            // context and records the elapsed time.
            output = pjp.proceed();
        } finally {
            if (context != null) {
                context.close();
                context = null;
            }
        }

        return output;
    }

}
