/*
 * Health check that reports unhealthy when the JVM's heap use, taken as a whole percentage of the
 * maximum heap, exceeds the configured threshold; any use above 70 percent is also logged.
 */
package com.lanretro.platform.r3.util;

import com.codahale.metrics.health.HealthCheck;
import com.lanretro.platform.r3.AppProperties;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process Heap health check
 * 
 */
public class ProcessHeapHealthCheck extends HealthCheck
{

    /** The Constant logger. */
    private static final Logger logger = LoggerFactory.getLogger(ProcessHeapHealthCheck.class);
    
    private AppProperties properties;

    /**
     * Instantiates a new Process Heap health check
     */
    public ProcessHeapHealthCheck(AppProperties properties)
    {
        super();

        this.properties = properties;
    }

    @Override
    protected Result check() throws Exception
    {
        MemoryMXBean memoryMxBean = ManagementFactory.getMemoryMXBean();
        long allocated = memoryMxBean.getHeapMemoryUsage().getMax();
        long used = memoryMxBean.getHeapMemoryUsage().getUsed();
        
        // Integer division truncates: 750 MB used of a 1000 MB maximum gives 75, and 759 MB still
        // gives 75.
        long usage = (used*100)/allocated;
        
        // The 70 percent logging level is fixed and separate from the configured threshold, so use
        // can be logged while the check still passes.
        if(usage>70)
        {
            logger.info("Heap usage percentage: [{}]", usage);
        }
        
        // Strictly greater than: use equal to the threshold stays healthy.
        if(usage>properties.getR3Properties().getHeapUsageThreshold())
        {
            return Result.unhealthy("Heap usage exceeded threshold. " + "Usage: " + usage + " Threshold: " + properties.getR3Properties().getHeapUsageThreshold());
        }
        
        return Result.healthy();
    }
}
