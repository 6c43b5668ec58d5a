package com.lanretro.platform.r3.util;

import com.codahale.metrics.health.HealthCheck;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;

/**
 * http async client health check
 * used to determine if the the reactor event loop goes down (this should not really happen but
 * for safety's sake we will monitor for it).
 */
public class AsyncHttpClientHealthCheck extends HealthCheck
{
    private final CloseableHttpAsyncClient httpClient;

    /**
     * instantiate the health check
     * @param httpClient is the client that created the reactor
     */
    public AsyncHttpClientHealthCheck(CloseableHttpAsyncClient httpClient)
    {
        this.httpClient = httpClient;
    }

    /**
     * Reports unhealthy whenever isRunning is false, including for a client that was never
     * started.
     */
    protected Result check() throws Exception
    {
        if (this.httpClient.isRunning())
        {
            return Result.healthy();
        }
        else
        {
            return Result.unhealthy("async http client reactor is not running");
        }
    }
}
