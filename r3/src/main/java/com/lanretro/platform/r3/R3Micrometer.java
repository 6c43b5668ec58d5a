/*
 * Gives every StatsdMeterRegistry that Spring Boot creates the dot naming convention, so
 * Micrometer meter names reach StatsD dot-separated.
 */
package com.lanretro.platform.r3;

import io.micrometer.core.instrument.config.NamingConvention;
import io.micrometer.statsd.StatsdMeterRegistry;

import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class R3Micrometer {
	
    @Bean
    public MeterRegistryCustomizer<StatsdMeterRegistry> statsdMetricsNamingConvention() {
    	
        return registry -> registry
                .config()
                    .namingConvention(NamingConvention.dot);
    }
}
