package com.lanretro.spoc.client.endpoint;

/**
 * Stand-in for the SPOC client library's endpoint: one long-poll per call.
 */
public interface ISpocEndpointClient {

    /**
     * Long-polls for the entity. Returns the entity at its new revision when bumped, or null when
     * the poll timed out without a change.
     */
    SpocEntity poll(SpocEntity entity) throws SpocEndpointException;
}
