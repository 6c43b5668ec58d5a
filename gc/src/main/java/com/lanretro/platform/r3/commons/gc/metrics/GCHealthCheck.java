/*
 * Reports the status of the service behind GlobalCatalogClient as a metrics health check: the
 * client's JSON status reply counts as healthy only when its "status" field is 0, and any failure
 * counts as unhealthy.
 */
package com.lanretro.platform.r3.commons.gc.metrics;

import com.codahale.metrics.health.HealthCheck;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.r3.commons.gc.GlobalCatalogClient;

import java.util.UUID;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCHealthCheck extends HealthCheck {

    public static final Logger LOGGER = LoggerFactory.getLogger(GCHealthCheck.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Built once at class load, so every instance in the JVM sends the same session id.
     */
    private static final String SESSIONID = "GCHealth" + UUID.randomUUID().toString();
    private GlobalCatalogClient gcClient;
    /**
     * Defaults to true, so the one-argument constructor always makes the remote call.
     */
    private boolean gcEnabled = true;

    public GCHealthCheck(final GlobalCatalogClient client) {
        this.gcClient = client;
    }

    public GCHealthCheck(final GlobalCatalogClient client, final boolean gcEnabled) {
        this.gcClient = client;
        this.gcEnabled = gcEnabled;
    }

    @Override
    protected Result check() throws Exception {
        if (!gcEnabled) {
            return Result.healthy();
        } else {
            try {
                // Starts as unhealthy, so any status other than 0, such as {"status":1}, stays a
                // failure.
                Result result = Result.unhealthy("GC health check failed.");
                String response = gcClient.getStatus(SESSIONID);
                JsonNode node = OBJECT_MAPPER.readTree(response);
                // If the "status" field is missing, get returns null and the resulting
                // NullPointerException lands in the generic catch below.
                if (node.get("status").asInt() == 0) {
                    result = Result.healthy();
                }
                return result;
            } catch (HttpResponseException he) {
                LOGGER.debug("Could not get GC status, Error: {}", he);
                return Result.unhealthy("GC is not Healthy");
            } catch (Exception e) {
                LOGGER.debug("Failed to check GCHealth with error: {}", e);
                return Result.unhealthy("Could not get GC Status");
            }
        }
    }

}
