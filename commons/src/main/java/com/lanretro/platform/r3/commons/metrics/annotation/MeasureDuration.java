/*
 * Marks a method for timing by the duration aspect. Runtime retention lets the aspect read name on
 * each call.
 */
package com.lanretro.platform.r3.commons.metrics.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MeasureDuration {

    String name();

}
