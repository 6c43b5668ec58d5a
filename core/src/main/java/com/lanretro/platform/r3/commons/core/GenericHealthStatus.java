package com.lanretro.platform.r3.commons.core;

/**
 * The interface GenericHealthStatus can be implemented by any sub-component to report it's status
 */
public interface GenericHealthStatus {
    /**
     * Returns status of the sub-component if it is healthy or not.
     */
    boolean getStatus();
}
